package quararix.virtual.database;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class VirtualDatabaseUtil {
	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	/** Binds the request that the current thread serves; null unbinds it. */
	public static void setRequest(HttpServletRequest req) {
		if (req == null) {
			request.remove();
		} else {
			request.set(req);
		}
	}

	/** The session of the current request, created when missing; null outside a request. */
	public static HttpSession getSession() {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getSession();
	}
}
