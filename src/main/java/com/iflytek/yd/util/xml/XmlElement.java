package com.iflytek.yd.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An element with its text and sub-elements; getSubElements groups them by name (names in the
 * order first seen, each list in document order).
 */
public class XmlElement {

	private final String name;
	private String value = "";
	final XmlElement parent;
	/** All sub-elements in document order, for packing. */
	final List<XmlElement> children = new ArrayList<XmlElement>();
	private final LinkedHashMap<String, List<XmlElement>> subElements = new LinkedHashMap<String, List<XmlElement>>();

	XmlElement(String name, XmlElement parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public XmlElement addSubElement(String name) {
		XmlElement element = new XmlElement(name, this);
		List<XmlElement> list = subElements.get(name);
		if (list == null) {
			list = new ArrayList<XmlElement>();
			subElements.put(name, list);
		}
		list.add(element);
		children.add(element);
		return element;
	}

	public LinkedHashMap<String, List<XmlElement>> getSubElements() {
		return subElements;
	}
}
