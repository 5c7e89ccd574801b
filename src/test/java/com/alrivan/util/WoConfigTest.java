package com.alrivan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class WoConfigTest {

    /** Tags match by local name in any case, empty ones stay null, parsing ends at the first closing config tag. */
    @Test
    public void parsesConfig() throws Exception {
        WoConfig c = WoConfig.parse("<?xml version='1.0'?><config xmlns:w='urn:w'><w:AppId>999WMP</w:AppId>"
                + "<protocolver>3.0.0</protocolver><downfrom></downfrom></config><encryptionkey>late</encryptionkey>");
        assertEquals("999WMP 3.0.0", c.getAppId() + " " + c.getProtoVer());
        assertNull(c.getDownFrom());
        assertNull(c.getKey());
    }

    /** getTagValue reads the element that follows at once, and nothing for another tag. */
    @Test
    public void tagValue() throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader("<key>v</key>"));
        assertEquals("v", XmlResourceParserHelper.getTagValue(xpp, "key"));
        xpp.setInput(new StringReader("<key>v</key>"));
        assertNull(XmlResourceParserHelper.getTagValue(xpp, "other"));
        xpp.setInput(new StringReader("<config>\n  <key>v</key>\n</config>"));
        xpp.next();
        assertEquals("v", XmlResourceParserHelper.getTagValue(xpp, "key"));
    }
}
