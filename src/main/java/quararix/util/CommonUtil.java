package quararix.util;

import javax.servlet.ServletContext;

public class CommonUtil {
	private static final CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/** The name of an entry of the web app in the shared properties file: "context.name", "ROOT.name" for the root. */
	public String getConfigKeyName(ServletContext context, String name) {
		String path = context == null ? "" : context.getContextPath().replace("/", "");
		return (path.length() == 0 ? "ROOT" : path) + "." + name;
	}
}
