/*
 * Drives the running web app over HTTP as a browser would, covering redirects, the config
 * password, saving and applying the configuration, and file uploads. Each test starts from
 * TestEnv.reset(), which deletes the config properties file and rebuilds the repository tables, so
 * no password or configuration carries over between tests. Each TestEnv.client() keeps its own
 * cookies and so its own session, which lets one test compare a logged-in client with a fresh one.
 * Clients do not follow redirects, so tests read each 302 and its Location header directly.
 */
package quararix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Base64;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;
import org.junit.Before;
import org.junit.Test;

/** The web app as a browser uses it: web.xml, the listener, MonitorFilter, the servlets and the page. */
public class WebAppTest {
	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	private static ContentResponse get(HttpClient client, String path) throws Exception {
		return client.GET(TestEnv.url(path));
	}

	/**
	 * Sends "user:password" as UTF-8 Base64 in the Authorization header; for example,
	 * "admin:first" becomes "Basic YWRtaW46Zmlyc3Q=".
	 */
	private static ContentResponse basic(HttpClient client, String userAndPassword) throws Exception {
		return client.newRequest(TestEnv.url("/vision/config.jsp"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes("UTF-8"))).send();
	}

	/**
	 * Arguments alternate name, value, name, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static String post(HttpClient client, String... namesAndValues) throws Exception {
		Fields fields = new Fields();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return client.newRequest(TestEnv.url("/vision/config.jsp")).method(HttpMethod.POST).content(new FormContentProvider(fields)).send()
				.getContentAsString();
	}

	/**
	 * Builds a multipart body with the target directory as a text field and a file part whose body
	 * is always "content", so tests can compare the written file with that string.
	 */
	private static String upload(HttpClient client, String path, String dirField, File dir, String fileField, String fileName) throws Exception {
		MultiPartContentProvider parts = new MultiPartContentProvider();
		parts.addFieldPart(dirField, new StringContentProvider(dir.getPath()), null);
		parts.addFilePart(fileField, fileName, new StringContentProvider("content"), null);
		// close() marks the multipart content complete; the body must be closed before it is sent.
		parts.close();
		return client.newRequest(TestEnv.url(path)).method(HttpMethod.POST).content(parts).send().getContentAsString();
	}

	/** A client that has set the first config password, "first". */
	private static HttpClient loggedIn() throws Exception {
		HttpClient client = TestEnv.client();
		// On a fresh state no password exists yet, so this request both sets the password and logs
		// this client's session in.
		String page = get(client, "/vision/config?action=saveLoginInfo&password=first").getContentAsString();
		assertTrue(page, page.contains("The config password is saved."));
		return client;
	}

	@Test
	public void firstAccessLeadsFromConfigToThePasswordForm() throws Exception {
		HttpClient client = TestEnv.client();
		// The chain traced here is /config to config.jsp, then config.jsp to /vision/config, which
		// serves the password form.
		ContentResponse response = get(client, "/config");
		assertEquals(302, response.getStatus());
		assertTrue(response.getHeaders().get("Location").endsWith("/vision/config.jsp"));
		response = get(client, "/vision/config.jsp");
		assertEquals(302, response.getStatus());
		assertTrue(response.getHeaders().get("Location").endsWith("/vision/config"));
		response = get(client, "/vision/config");
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString().contains("<input type=\"hidden\" name=\"action\" value=\"saveLoginInfo\">"));
	}

	@Test
	public void configPasswordGuardsThePage() throws Exception {
		HttpClient first = loggedIn();
		assertEquals(200, get(first, "/vision/config.jsp").getStatus());

		HttpClient other = TestEnv.client();
		get(other, "/vision/config?action=saveLoginInfo&password=other");
		ContentResponse response = get(other, "/vision/config.jsp");
		assertEquals(401, response.getStatus());
		assertTrue(response.getHeaders().get("WWW-Authenticate").startsWith("Basic "));
		assertEquals("Please log in with the config password.", response.getContentAsString().trim());
		assertEquals(401, basic(other, "admin:other").getStatus());
		assertEquals(200, basic(other, "admin:first").getStatus());
		// After one successful Basic login, the session stays logged in without the header.
		assertEquals(200, get(other, "/vision/config.jsp").getStatus());

		post(other, "action", "saveLoginInfo", "password", "changed");
		assertEquals(200, basic(TestEnv.client(), "anyone:changed").getStatus());
		// Logout ends only this client's session, so the next page request is refused.
		post(other, "action", "logout");
		assertEquals(401, get(other, "/vision/config.jsp").getStatus());
	}

	@Test
	public void pageSavesAndAppliesTheConfiguration() throws Exception {
		HttpClient client = loggedIn();
		File dir = TestEnv.newDir();
		// The extra field smartbix.data-storage.username is written into the saved XML as a
		// username element, as checked two lines below.
		String page = post(client, "action", "saveConfig", "configFileDir", dir.getPath(), "logFileDir", dir.getPath(), "dbAddr", TestEnv.DB_ADDR,
				"dbName", TestEnv.DB_NAME, "dbUser", TestEnv.DB_USER, "dbPass", TestEnv.DB_PASS, "smartbix.data-storage.username", "storage");
		assertTrue(page, page.contains("The configuration is saved."));
		assertTrue(page, page.contains("<input name=\"dbUser\" type=\"text\" value=\"quararix\">"));
		assertTrue(TestEnv.read(new File(dir, "quararix-config.xml")).contains("<username>storage</username>"));

		// Applying uses the configuration saved just before; the page then reports the status
		// NORMAL.
		page = post(client, "action", "applyConfig");
		assertTrue(page, page.contains("The configuration is applied."));
		assertTrue(page, page.contains("<td id=\"status\">NORMAL</td>"));
	}

	@Test
	public void uploadsTakeOnlyTheirFileTypeAndOnlyWhenLoggedIn() throws Exception {
		HttpClient client = loggedIn();
		File dir = TestEnv.newDir();
		File extDir = new File(dir, "ext");
		// The extension check ignores case, so "my.XML" is accepted, and the file is stored under
		// the fixed name Quararix-License.xml.
		assertEquals("<script>parent.uploadDone(true, 'Upload successful!')</script>",
				upload(client, "/vision/config", "licenseFileDir", dir, "licenseFile", "my.XML"));
		assertEquals("content", TestEnv.read(new File(dir, "Quararix-License.xml")));
		assertTrue(upload(client, "/vision/config", "licenseFileDir", dir, "licenseFile", "my.txt")
				.startsWith("<script>parent.uploadDone(false, 'Upload failed! The file is not valid"));
		assertEquals("<script>parent.uploadExtensionFileDone(true, 'Upload successful!')</script>",
				upload(client, "/vision/configUploadExtension", "extensionFileDir", extDir, "extensionFile", "C:\\files\\my.ext"));
		assertEquals("content", TestEnv.read(new File(extDir, "my.ext")));
		assertTrue(upload(client, "/vision/configUploadExtension", "extensionFileDir", extDir, "extensionFile", "my.zip")
				.startsWith("<script>parent.uploadExtensionFileDone(false, 'Upload failed! The file is not valid"));
		// A rejected upload writes no file.
		assertFalse(new File(extDir, "my.zip").exists());

		// A client that never logged in gets a refusal script that reloads the parent page, and
		// neither upload servlet writes anything.
		HttpClient anonymous = TestEnv.client();
		String refused = "<script>parent.uploadDone(false, 'Not logged in with the config password');parent.location.reload();</script>";
		assertEquals(refused, upload(anonymous, "/vision/config", "licenseFileDir", extDir, "licenseFile", "my.xml"));
		assertEquals(refused, upload(anonymous, "/vision/configUploadExtension", "extensionFileDir", extDir, "extensionFile", "other.ext"));
		assertFalse(new File(extDir, "other.ext").exists());
		assertFalse(new File(extDir, "Quararix-License.xml").exists());
	}
}
