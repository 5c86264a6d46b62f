/*
 * Servlet listener: at web app start it stores the servlet context in Framework before reactivate,
 * because the upgrade task list comes from a context parameter, and a failed activation is only
 * logged so the app still starts. Around each HTTP request it binds the request to the thread for
 * VirtualDatabaseUtil and removes it afterwards, so pooled threads keep no stale request.
 */
package quararix.framework;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.virtual.database.VirtualDatabaseUtil;

/** Starts the framework with the web app, and binds each request for VirtualDatabaseUtil.getSession(). */
public class FrameworkListener implements ServletContextListener, ServletRequestListener {
	private static final Logger log = Logger.getLogger(FrameworkListener.class);

	public void contextInitialized(ServletContextEvent event) {
		Framework framework = Framework.getInstance();
		framework.setServletContext(event.getServletContext());
		try {
			framework.reactivate();
		} catch (Exception e) {
			log.warn("Framework not activated, the config page sets it up: " + e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void requestInitialized(ServletRequestEvent event) {
		if (event.getServletRequest() instanceof HttpServletRequest) {
			VirtualDatabaseUtil.setRequest((HttpServletRequest) event.getServletRequest());
		}
	}

	public void requestDestroyed(ServletRequestEvent event) {
		VirtualDatabaseUtil.setRequest(null);
	}
}
