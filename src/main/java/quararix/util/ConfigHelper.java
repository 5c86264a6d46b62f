package quararix.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import quararix.framework.Framework;

/**
 * The entry properties file in the user's home directory names, per web app, the directory of the
 * config XML ("configFileDir").
 */
public class ConfigHelper {
	private static final ConfigHelper instance = new ConfigHelper();

	public static ConfigHelper getInstance() {
		return instance;
	}

	public String getConfigPropFileLocation() {
		return System.getProperty("user.home");
	}

	public String getConfigPropFileName() {
		return getConfigPropFileLocation() + "/" + ServerUtil.getPropertiesFileName();
	}

	/** The config XML that the entry file names, or null when it names none. */
	private File getConfigFile() {
		ServletContext context = (ServletContext) Framework.getInstance().getServletContext();
		String dir = new PropertiesUtil(getConfigPropFileName()).getValue(CommonUtil.getInstance().getConfigKeyName(context, "configFileDir"));
		return StringUtil.isNullOrEmpty(dir) ? null : new File(dir, ServerUtil.getConfigName());
	}

	/** The root element of the config XML that the entry file names. */
	public Element getConfigRoot() throws Exception {
		File file = getConfigFile();
		if (file == null) {
			throw new FileNotFoundException(getConfigPropFileName());
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder().parse(file).getDocumentElement();
	}

	/**
	 * 2 when the web app's WEB-INF holds the config XML, -1 without the entry file, 0 when the entry
	 * names no config XML, 1 when the config XML it names exists.
	 */
	public int checkConfigFile() {
		ServletContext context = (ServletContext) Framework.getInstance().getServletContext();
		if (context != null) {
			String path = context.getRealPath("/WEB-INF/" + ServerUtil.getConfigName());
			if (path != null && new File(path).exists()) {
				return 2;
			}
		}
		if (!new File(getConfigPropFileName()).exists()) {
			return -1;
		}
		File file = getConfigFile();
		return file != null && file.exists() ? 1 : 0;
	}
}
