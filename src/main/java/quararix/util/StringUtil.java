package quararix.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class StringUtil {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** The text of the key in the language bundle quararix/util/language.properties; a null locale is the default one. */
	public static String getLanguageValue(String key, Locale locale) {
		return ResourceBundle.getBundle("quararix.util.language", locale == null ? Locale.getDefault() : locale).getString(key);
	}
}
