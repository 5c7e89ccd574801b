/*
 * Checks that a ViaAsrResult survives Parcel marshalling. The first test nests it in a Bundle and
 * compares toString before and after, so a field that toString leaves out would not be checked
 * there. The second test writes the fields by hand in the order the CREATOR reads them, then
 * compares the bytes writeToParcel produces.
 */
package com.iflytek.yd.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViaAsrResultTest {

    /** a result in a Bundle crosses a Parcel and comes back through its CREATOR. */
    @Test
    public void crossesParcel() {
        ViaAsrResult r = new ViaAsrResult("1.0", 2, 90, "music", "play", "<x/>", 1, 2, 3, (byte) 4, (byte) 5, "ts", 6, "{\"a\":1}");
        r.setWaitCloudDelay(7);
        r.setSessionId("sid");
        Bundle b = new Bundle();
        b.putParcelable("asr", r);
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        // writeToParcel leaves the position at the end of the data, so it has to go back to 0
        // before reading.
        p.setDataPosition(0);
        // The class loader lets the Bundle find ViaAsrResult's CREATOR when it unparcels the "asr"
        // entry.
        Bundle back = p.readBundle(ViaAsrResult.class.getClassLoader());
        assertEquals(r.toString(), back.getParcelable("asr").toString());
    }

    /** The wire order that another process writes: read through CREATOR, written back byte for byte. */
    @Test
    public void fieldOrder() {
        Parcel p = Parcel.obtain();
        // The first int is the engine and the second the confidence, as the expected toString
        // shows (Confidence=2 Engine=1). Then come focus, content and XML, three mode ints, two
        // bytes, the timestamp, the result type, the JSON, the wait-cloud delay and the session
        // id.
        p.writeString("v"); p.writeInt(1); p.writeInt(2); p.writeString("f"); p.writeString("c"); p.writeString("x");
        p.writeInt(3); p.writeInt(4); p.writeInt(5); p.writeByte((byte) 6); p.writeByte((byte) 7); p.writeString("t");
        p.writeInt(8); p.writeString("{}"); p.writeInt(9); p.writeString("s");
        p.setDataPosition(0);
        ViaAsrResult r = (ViaAsrResult) ViaAsrResult.CREATOR.createFromParcel(p);
        assertEquals("Ver=v Confidence=2 Engine=1 Focus=f Content=c XML=x EntryMode=3 EntryType=4 PromptMode=5 TextSearchMode=6"
                + " mTestMode=7 mTimeStamp=t mResultType=8 mJsonStr={} WaitCloudDelay=9 mSessionId=s", r.toString());
        Parcel out = Parcel.obtain();
        r.writeToParcel(out, 0);
        // Equal bytes mean writeToParcel writes in exactly the order the CREATOR reads, so what
        // one side writes the other reads back unchanged.
        assertArrayEquals(p.marshall(), out.marshall());
    }
}
