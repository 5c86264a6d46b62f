/*
 * Holds the single framework instance, the servlet context it runs in and whether activation last
 * succeeded. reactivate reads the config XML through ConfigHelper, configures log4j from the
 * framework/log-config text, opens one repository connection with DbUtil and hands it, with the
 * dao database type, to each upgrade task the context names, in listed order. The servlet context
 * must be set first, or no tasks run.
 */
package quararix.framework;

import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Element;

import quararix.repository.UpgradeTask;
import quararix.util.ConfigHelper;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.XmlUtility;

public class Framework implements IFramework {
	private static final Framework instance = new Framework();

	private ServletContext servletContext;

	private volatile boolean actived;

	public static Framework getInstance() {
		return instance;
	}

	public Object getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public boolean isActived() {
		return actived;
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return FrameworkConfiguration.getInstance();
	}

	/**
	 * Activates the framework from the config XML: its framework/log-config properties configure
	 * log4j, then the upgrade tasks that the context parameter "upgradeTasks" names run on the
	 * repository.
	 */
	public synchronized void reactivate() throws Exception {
		// Cleared first and set only after every step returned, so any exception leaves isActived
		// false.
		actived = false;
		Element root = ConfigHelper.getInstance().getConfigRoot();
		Element frameworkElement = XmlUtility.getChildElementByTagName(root, "framework");
		Element logConfigElement = frameworkElement == null ? null : XmlUtility.getChildElementByTagName(frameworkElement, "log-config");
		if (logConfigElement != null) {
			Properties props = new Properties();
			props.load(new StringReader(XmlUtility.getTextContent(logConfigElement)));
			PropertyConfigurator.configure(props);
		}
		// One connection is shared by all tasks and closed in the finally even when a task throws.
		Connection conn = DbUtil.getRepoConnection();
		try {
			Element dbTypeElement = XmlUtility.getChildElementByTagName(XmlUtility.getChildElementByTagName(root, "dao"), "database-type");
			DBType type = DBType.valueOf(XmlUtility.getTextContent(dbTypeElement).toUpperCase());
			String tasks = servletContext == null ? null : servletContext.getInitParameter("upgradeTasks");
			// For example "a.TaskOne, ,b.TaskTwo" runs a.TaskOne then b.TaskTwo, skipping the
			// blank name; a task that throws stops the rest.
			for (String name : tasks == null ? new String[0] : tasks.split(",")) {
				if (name.trim().length() > 0) {
					((UpgradeTask) Class.forName(name.trim()).newInstance()).upgrade(conn, type);
				}
			}
		} finally {
			conn.close();
		}
		actived = true;
	}
}
