/*
 * Builds a request document with XmlDoc, packs it with XmlPacker, parses that text back with
 * XmlParser, and checks both the exact packed string and the rebuilt tree.
 */
package com.iflytek.yd.util.xml;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Test
    public void packAndParseRoundTripWithEscaping() throws Exception {
        XmlDoc doc = new XmlDoc();
        XmlElement root = doc.addRoot("request");
        // Only <, > and & come out escaped; the quote, apostrophe and semicolon pass as they are.
        root.addSubElement("log").setValue("a<b>&c;\"d'");
        // A null value packs as an empty element and parses back as "", not null.
        root.addSubElement("base").addSubElement("uid").setValue(null);
        root.addSubElement("log").setValue("第二");
        String xml = XmlPacker.pack(doc);
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><request><log>a&lt;b&gt;&amp;c;\"d'</log>"
                + "<base><uid></uid></base><log>第二</log></request>", xml);
        XmlElement back = XmlParser.parse(xml).getRoot();
        assertEquals("request", back.getName());
        // Repeated names share one list, and keys keep the order each name first appeared in: log,
        // then base.
        assertEquals(Arrays.asList("log", "base"), new ArrayList<>(back.getSubElements().keySet()));
        List<XmlElement> logs = back.getSubElements().get("log");
        assertEquals("a<b>&c;\"d'", logs.get(0).getValue());
        assertEquals("第二", logs.get(1).getValue());
        assertEquals("", back.getSubElements().get("base").get(0).getSubElements().get("uid").get(0).getValue());
    }
}
