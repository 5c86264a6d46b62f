/*
 * Keeps one shared instance whose getLocale returns the JVM default locale at each call.
 */
package quararix;

import java.util.Locale;

public class CommonConfiguration {
	private static final CommonConfiguration instance = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return instance;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
