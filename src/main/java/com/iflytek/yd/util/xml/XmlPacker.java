package com.iflytek.yd.util.xml;

/**
 * Writes an XmlDoc as text; element text is escaped.
 */
public final class XmlPacker {

	public static String pack(XmlDoc doc) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		if (doc.getRoot() != null) {
			pack(doc.getRoot(), sb);
		}
		return sb.toString();
	}

	private static void pack(XmlElement element, StringBuilder sb) {
		sb.append('<').append(element.getName()).append('>').append(escape(element.getValue()));
		for (XmlElement child : element.children) {
			pack(child, sb);
		}
		sb.append("</").append(element.getName()).append('>');
	}

	// A null value is written as empty text.
	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
