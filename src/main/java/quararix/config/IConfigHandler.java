/*
 * Implementations move settings between an XML DOM document and a ConfigDataBean.
 */
package quararix.config;

import org.w3c.dom.Document;

public interface IConfigHandler {
	public void saveConfig(Document doc, ConfigDataBean config);
	public void loadConfig(Document doc, ConfigDataBean config);
}
