/*
 * Builds the tree by tracking the open element: a start tag becomes the root or a child of it,
 * text is appended to its value, and an end tag steps back to the parent. Text outside the root is
 * dropped.
 */
package com.iflytek.yd.util.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads XML text into an XmlDoc; an element's value is its text, entities resolved.
 */
public final class XmlParser {

	public static XmlDoc parse(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		XmlDoc doc = new XmlDoc();
		XmlElement current = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				current = current == null ? doc.addRoot(parser.getName()) : current.addSubElement(parser.getName());
			} else if (event == XmlPullParser.TEXT && current != null) {
				// Text pieces split by child elements, whitespace included, join into one value;
				// for example, <a>x<b/>y</a> gives a the value xy.
				current.setValue(current.getValue() + parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				current = current.parent;
			}
		}
		return doc;
	}
}
