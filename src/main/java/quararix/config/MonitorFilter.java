/*
 * Gates each HTTP request it is mapped to, letting it through when the session belongs to the
 * configured admin user, when the session carries the config-login flag, or when HTTP Basic
 * credentials pass BIConfigService.checkLoginInfo. The checks run in that order, and on first
 * access the filter redirects to the config page before any Basic credentials are looked at. A
 * request that passes none of these gets a 401 with a Basic challenge and a localized hint, and
 * non-HTTP requests pass through untouched.
 */
package quararix.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.state.IState;
import quararix.user.IUser;
import quararix.util.StringUtil;

import sun.misc.BASE64Decoder;

public class MonitorFilter implements Filter {
	/**
	 * This is set once in init from the adminUser init parameter, falling back to "admin" when
	 * that parameter is missing or empty.
	 */
	private String adminUser;
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		if (request instanceof HttpServletRequest){
			HttpServletResponse resp = (HttpServletResponse) response;
			HttpServletRequest req = (HttpServletRequest) request;
			
			// getSession() creates a session when none exists, so every checked request ends up
			// with one.
			IState state = (IState)req.getSession().getAttribute("state");
			if (state != null){
				IUser user = state.getUser();
				// The name comparison is exact and case sensitive.
				if (user != null &&user.getName().equals(adminUser)){
					chain.doFilter(request, response);
					return;
				}
			}
			// The flag must be the String "true"; a Boolean attribute would not match.
			if ("true".equals(req.getSession().getAttribute("is_config_login"))){
				chain.doFilter(request, response);
				return;
			}
			boolean firstAccess = BIConfigService.getInstance().isFirstAccess();
			if (firstAccess){
				resp.sendRedirect(req.getContextPath() + "/vision/config");
				return;
			}
			String authorization = req.getHeader("Authorization");
			// The scheme is matched without regard to case. After decoding, the text is split at
			// the first colon, so "user:pa:ss" gives user "user" and password "pa:ss", and a
			// leading colon, which means an empty user name, is refused.
			if (!StringUtil.isNullOrEmpty(authorization) && authorization.toLowerCase().startsWith("basic ")){
				authorization = authorization.substring("basic ".length());
				BASE64Decoder decoder = new BASE64Decoder();
				authorization = new String(decoder.decodeBuffer(authorization),"UTF-8");
				int index = authorization.indexOf(':');
				if (index > 0){
					String user = authorization.substring(0, index);
					String password = authorization.substring(index+1);
					boolean ok = BIConfigService.getInstance().checkLoginInfo(user, password);
					if (ok){
						chain.doFilter(request, response);
						return;
					}
				}
			}
			// The WWW-Authenticate header makes browsers prompt for a user name and password.
			resp.setStatus(401);
			resp.setHeader("WWW-Authenticate", "Basic realm=\"Input username/password in config\"");
			resp.setContentType("text/html;charset=UTF-8");
			PrintWriter pw = resp.getWriter();
			String msg = StringUtil.getLanguageValue("Pleaseuseconfigaccounts", null);
			pw.println(msg);
		}else{
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.adminUser = config.getInitParameter("adminUser");
		if (StringUtil.isNullOrEmpty(adminUser)){
			adminUser = "admin";
		}
	}

}
