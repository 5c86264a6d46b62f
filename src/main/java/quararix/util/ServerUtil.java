/*
 * Derives file names from the product name: "quararix" gives the config XML "quararix-config.xml"
 * and the entry file "quararix-config.properties".
 */
package quararix.util;

public class ServerUtil {
	public static String getProductName() {
		return "Quararix";
	}

	public static String getProductNameLowerCase() {
		return getProductName().toLowerCase();
	}

	public static String getConfigName() {
		return getPropertiesName() + ".xml";
	}

	public static String getPropertiesName() {
		return getProductNameLowerCase() + "-config";
	}

	public static String getPropertiesFileName() {
		return getPropertiesName() + ".properties";
	}
}
