package com.alrivan.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML解析辅助器
 */
public class XmlResourceParserHelper {
    public static String getTagValue(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException {
        String result = null;
        // Expects the element to follow next: nextTag() skips whitespace text before it, so the
        // name is read on a tag event.
        xpp.nextTag();
        if (xpp.getName().equals(tag) && xpp.getEventType() == XmlPullParser.START_TAG) {
            xpp.next();
            if (xpp.getEventType() == XmlPullParser.TEXT) {
                result = xpp.getText();
                xpp.next();
            }
        }
        return result;
    }

    /**
     * 解析Text值，读取到文本事件或该tag的结束标签为止
     * @param xpp
     * @param tag
     */
    public static String getTextValue(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        // Stops at the first text event, or at this tag's end tag, whichever comes first. Empty
        // elements return null. Whitespace before nested children counts as text.
        while (xpp.getEventType() != XmlPullParser.TEXT) {
            if (xpp.getName() == null || !xpp.getName().equals(tag)
                    || xpp.getEventType() != XmlPullParser.END_TAG) {
                xpp.next();
                continue;
            }
            break;
        }
        return xpp.getEventType() == XmlPullParser.TEXT ? xpp.getText():null;
    }
}
