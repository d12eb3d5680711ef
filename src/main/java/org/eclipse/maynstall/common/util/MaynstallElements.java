package org.eclipse.maynstall.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading the direct children of maynstall XML elements.
 */
public class MaynstallElements {

	/**
	 * Returns the first direct child element with the given tag name, or
	 * <code>null</code> if there is none.
	 */
	public static Element findFirstChild(Element parent, String name) {
		// Names are compared with getNodeName, so a prefixed element such as "m:item" matches only
		// when the prefix is given.
		List<Element> children = findChildren(parent, name);

		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * Returns the direct child elements with the given tag name, in document
	 * order.
	 */
	public static List<Element> findChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();

		for (Node child = parent.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Only direct children are checked, unlike getElementsByTagName, which searches all
			// descendants.
			if (child instanceof Element && name.equals(child.getNodeName()))
				children.add((Element) child);
		}

		return children;
	}

	/**
	 * Returns the text and CDATA directly beneath the element, joined; an
	 * empty string for a <code>null</code> element.
	 */
	public static String extractText(Element element) {
		StringBuilder text = new StringBuilder();

		// A null element gives an empty string, not an exception.
		for (Node child = element == null ? null : element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Comments are CharacterData too, so their text is included. Text inside nested
			// elements is not: <a>x<b>y</b></a> gives "x".
			if (child instanceof CharacterData)
				text.append(((CharacterData) child).getData());
		}

		return text.toString();
	}
}
