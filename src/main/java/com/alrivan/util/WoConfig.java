/*
 * Holds four configuration strings read from XML and fills them with a pull parser. parse(String)
 * builds a namespace-aware parser over the text and hands it to parse(XmlPullParser). That method
 * walks events from the parser's current position and reads the text of the appid, protocolver,
 * downfrom and encryptionkey elements through XmlResourceParserHelper.getTextValue. It stops at
 * the closing config tag or at the end of the document.
 */
package com.alrivan.util;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML配置
 */
public class WoConfig {
    private String mAppId;
    private String mProtocolVer;
    private String mDownFrom;
    private String mKey;
    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }
    public String getAppId() {
        return mAppId;
    }
    public void setProtoVer(String mProtocolVer) {
        this.mProtocolVer = mProtocolVer;
    }
    public String getProtoVer() {
        return mProtocolVer;
    }
    public void setDownFrom(String mDownFrom) {
        this.mDownFrom = mDownFrom;
    }
    public String getDownFrom() {
        return mDownFrom;
    }
    public void setKey(String mKey) {
        this.mKey = mKey;
    }
    public String getKey() {
        return mKey;
    }

    public static final WoConfig parse(String content) throws XmlPullParserException, IOException {
        XmlPullParserFactory parserFac = XmlPullParserFactory.newInstance();
        parserFac.setNamespaceAware(true);
        XmlPullParser parser = parserFac.newPullParser();
        parser.setInput(new StringReader(content));
        return parse(parser);
    }

    public static final WoConfig parse(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        WoConfig config = new WoConfig();

        int event = parser.getEventType(); // 触发第一个事件
        while (event != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();
            // Text and document-start events have no name; they are skipped here, which also steps
            // past the text event that getTextValue leaves the parser on.
            if (tag == null) {
                event = parser.next();
                continue;
            }
            switch (event) {
                case XmlPullParser.START_TAG:
                    // Names match case-insensitively, other elements are ignored, and a repeated
                    // element overwrites the earlier value. An empty appid element yields null,
                    // since getTextValue stops at its end tag; text is kept untrimmed.
                    if ("appid".equalsIgnoreCase(tag)) {
                        config.setAppId(XmlResourceParserHelper.getTextValue(parser, "appid"));
                    } else if ("protocolver".equalsIgnoreCase(tag)) {
                        config.setProtoVer(XmlResourceParserHelper.getTextValue(parser, "protocolver"));
                    } else if ("downfrom".equalsIgnoreCase(tag)) {
                        config.setDownFrom(XmlResourceParserHelper.getTextValue(parser, "downfrom"));
                    } else if ("encryptionkey".equalsIgnoreCase(tag)) {
                        config.setKey(XmlResourceParserHelper.getTextValue(parser, "encryptionkey"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the config end tag leaves any later content unread.
                    if ("config".equalsIgnoreCase(tag)) {
                        return config;
                    }
                    break;
            }
            event = parser.next();
        }

        return config;
    }
}
