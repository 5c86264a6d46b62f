<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.beans.Introspector,java.beans.PropertyDescriptor,java.util.ArrayList,java.util.Arrays,java.util.List,quararix.QuararixException,quararix.config.BIConfigService,quararix.config.ConfigDataBean,quararix.net.sf.json.JSONObject" %><%!
	private static final String[] STORAGE = { "database-type", "server-name", "database-name", "username", "password" };

	private static String h(Object value) {
		return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The String properties of ConfigDataBean that the form edits. */
	private static List<PropertyDescriptor> fields() throws Exception {
		List<PropertyDescriptor> fields = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor p : Introspector.getBeanInfo(ConfigDataBean.class).getPropertyDescriptors()) {
			if (p.getPropertyType() == String.class && p.getWriteMethod() != null) {
				fields.add(p);
			}
		}
		return fields;
	}
%><%
	request.setCharacterEncoding("UTF-8");
	BIConfigService service = BIConfigService.getInstance();
	String action = request.getParameter("action");
	String message = null;
	// actions come by POST through MonitorFilter, but for the first password, set by GET on config
	if (action != null && ("POST".equals(request.getMethod()) || ("saveLoginInfo".equals(action) && service.isFirstAccess()))) {
		try {
			if ("saveLoginInfo".equals(action)) {
				service.saveLoginInfo(null, request.getParameter("password"));
				message = "The config password is saved.";
			} else if ("logout".equals(action)) {
				service.logout();
			} else if ("saveConfig".equals(action)) {
				ConfigDataBean bean = service.loadConfig(null);
				for (PropertyDescriptor p : fields()) {
					if (request.getParameter(p.getName()) != null) {
						p.getWriteMethod().invoke(bean, request.getParameter(p.getName()));
					}
				}
				for (String key : STORAGE) {
					String name = "smartbix.data-storage." + key;
					if (request.getParameter(name) != null) {
						bean.getExtension().put(name, request.getParameter(name));
					}
				}
				service.saveConfig(bean);
				message = "The configuration is saved.";
			} else if ("applyConfig".equals(action)) {
				service.applyConfig();
				message = "The configuration is applied.";
			} else if ("testConnection".equals(action)) {
				message = service.testConnection(request.getParameter("dbType"), request.getParameter("dbAddr"),
						request.getParameter("dbName"), request.getParameter("dbUser"), request.getParameter("dbPass"));
			} else if ("testQuararixXDataStorageConnection".equals(action)) {
				String[] s = new String[STORAGE.length];
				for (int i = 0; i < s.length; i++) {
					s[i] = request.getParameter("smartbix.data-storage." + STORAGE[i]);
				}
				message = service.testQuararixXDataStorageConnection(s[0], s[1], s[2], s[3], s[4]);
			} else if ("delUsers".equals(action)) {
				String[] ids = request.getParameterValues("userId");
				service.delUsers(ids == null ? null : Arrays.asList(ids));
				message = "The users are deleted.";
			}
		} catch (QuararixException e) {
			message = e.getMessage();
		}
	}
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= h(service.getProductName()) %> configuration</title>
<script>
function uploadDone(ok, msg) {
	document.getElementById("uploadMessage").textContent = msg;
}
function uploadExtensionFileDone(ok, msg) {
	uploadDone(ok, msg);
}
</script>
</head>
<body>
<h1><%= h(service.getProductName()) %> configuration</h1>
<% if (message != null) { %><p id="message"><%= h(message) %></p><% } %>
<p id="uploadMessage"></p>
<% if (!service.isConfigLogin()) { %>
<% if (service.isFirstAccess()) { %>
<form action="config" method="get">
	<input type="hidden" name="action" value="saveLoginInfo">
	Set the config password: <input type="password" name="password"> <button>Save</button>
</form>
<% } else { %>
<p><a href="config.jsp">Log in with the config password</a></p>
<% } %>
<% } else {
	ConfigDataBean bean = service.loadConfig(null); %>
<h2>Status</h2>
<table>
<tr><th>Status</th><td id="status"><%= service.getStatus() %></td></tr>
<tr><th>License</th><td><%= service.hasLicense() ? "valid" : "none" %></td></tr>
<tr><th>User count within the license</th><td><%= service.checkLicenseCounts() %></td></tr>
<tr><th>Repository password loaded</th><td><%= service.isDbPassLoad() %></td></tr>
<tr><th>Product</th><td><%= h(service.getProductName()) %></td></tr>
<tr><th>Config file</th><td><%= h(service.getConfigName()) %></td></tr>
<tr><th>Entry file</th><td><%= h(service.getConfigPropFileLocation() + "/" + service.getPropertiesFileName()) %></td></tr>
<tr><th>Max memory</th><td><%= service.getMaxMemory() / (1024 * 1024) %> MB</td></tr>
<tr><th>IP addresses</th><td><%= h(service.getIPList()) %></td></tr>
</table>

<h2>Configuration</h2>
<form action="config.jsp" method="post">
<table>
<% for (PropertyDescriptor p : fields()) {
	boolean pass = "dbPass".equals(p.getName()); %>
<tr><th><%= p.getName() %></th><td><input name="<%= p.getName() %>" type="<%= pass ? "password" : "text" %>" value="<%= pass ? "" : h(p.getReadMethod().invoke(bean)) %>"></td></tr>
<% } %>
<% for (String key : STORAGE) { String name = "smartbix.data-storage." + key; %>
<tr><th><%= name %></th><td><input name="<%= name %>" type="<%= "password".equals(key) ? "password" : "text" %>" value="<%= h(bean.getExtension().get(name)) %>"></td></tr>
<% } %>
</table>
<button name="action" value="saveConfig">Save</button>
<button name="action" value="applyConfig">Apply</button>
<button name="action" value="testConnection">Test repository</button>
<button name="action" value="testQuararixXDataStorageConnection">Test data storage</button>
</form>

<h2>Users</h2>
<% try {
	List<JSONObject> users = service.getAllUser(); %>
<form action="config.jsp" method="post">
<table>
<tr><th></th><th>Id</th><th>Name</th><th>Alias</th><th>Default group</th><th>Description</th></tr>
<% for (JSONObject user : users) { %>
<tr><td><input type="checkbox" name="userId" value="<%= h(user.optString("id")) %>"></td><td><%= h(user.optString("id")) %></td><td><%= h(user.optString("name")) %></td>
<td><%= h(user.optString("alias")) %></td><td><%= h(user.optString("groupName")) %></td><td><%= h(user.optString("desc")) %></td></tr>
<% } %>
</table>
<button name="action" value="delUsers">Delete</button>
</form>
<% } catch (QuararixException e) { %>
<p><%= h(e.getMessage()) %></p>
<% } %>

<h2>Config password</h2>
<form action="config.jsp" method="post">
	New password: <input type="password" name="password"> <button name="action" value="saveLoginInfo">Change</button>
</form>
<form action="config.jsp" method="post"><button name="action" value="logout">Log out</button></form>

<h2>License file</h2>
<form action="config" method="post" enctype="multipart/form-data" target="uploadFrame">
	Directory: <input name="licenseFileDir" value="<%= h(bean.getLicenseFileDir()) %>">
	<input type="file" name="licenseFile"> <button>Upload</button>
</form>

<h2>Extension file</h2>
<form action="configUploadExtension" method="post" enctype="multipart/form-data" target="uploadFrame">
	Directory: <input name="extensionFileDir" value="<%= h(bean.getExtensionDirectory()) %>">
	<input type="file" name="extensionFile"> <button>Upload</button>
</form>
<iframe name="uploadFrame" style="display: none"></iframe>
<% } %>
</body>
</html>
