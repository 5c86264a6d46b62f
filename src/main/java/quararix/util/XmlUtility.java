package quararix.util;

import java.lang.reflect.Method;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;

public class XmlUtility {
	/** The first direct child element of the name, or null. */
	public static Element getChildElementByTagName(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	public static String getTextContent(Element element) {
		return element.getTextContent().trim();
	}

	public static void setTextContent(Element element, String text) {
		element.setTextContent(text);
	}

	/**
	 * Each child element sets the bean property of its name, an int or a String one; an empty text
	 * leaves an int property as it is.
	 */
	public static void loadObject(Element element, Object bean) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			String value = getTextContent((Element) node);
			try {
				for (Method method : bean.getClass().getMethods()) {
					if (!method.getName().equals(setter) || method.getParameterTypes().length != 1) {
						continue;
					}
					Class<?> type = method.getParameterTypes()[0];
					if (type == String.class) {
						method.invoke(bean, value);
					} else if (type == int.class && value.length() > 0) {
						method.invoke(bean, Integer.parseInt(value));
					}
				}
			} catch (Exception e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
	}
}
