package quararix.util;

import java.util.ResourceBundle;

/** Texts from the bundle named after a class, such as quararix/config/ConfigErrorCode.properties. */
public class MessageHelper {
	private final ResourceBundle bundle;

	private MessageHelper(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public static MessageHelper getInstance(Class<?> clazz) {
		return new MessageHelper(ResourceBundle.getBundle(clazz.getName()));
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}
}
