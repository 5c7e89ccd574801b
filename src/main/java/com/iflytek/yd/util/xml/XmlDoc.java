package com.iflytek.yd.util.xml;

/**
 * An XML document: one root element.
 */
public class XmlDoc {

	private XmlElement root;

	public XmlElement addRoot(String name) {
		root = new XmlElement(name, null);
		return root;
	}

	public XmlElement getRoot() {
		return root;
	}
}
