/*
 * Tests BIConfigService round trips: saving a config writes the entry file and a config XML with
 * passwords encrypted, and loading reads every field back. The config page password can be set
 * once without login and changed afterwards only when logged in. getStatus reports which file is
 * missing, and statusTellsWhatIsMissing relies on TestEnv.reset leaving no entry file.
 */
package quararix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import quararix.QuararixException;
import quararix.util.ConfigHelper;

public class BIConfigServiceTest {
	private final BIConfigService service = BIConfigService.getInstance();

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	@Test
	public void saveWritesConfigAndEntryFileThatLoadReadsBack() throws Exception {
		File dir = TestEnv.newDir();
		ConfigDataBean config = new ConfigDataBean(dir.getPath());
		config.setDbAddr("db.example:3306");
		config.setDbUser("repo");
		config.setDbPass("repo-secret");
		// Type "1" keeps the repository password DES-encrypted, since DbUtil decrypts any type
		// other than null or "0".
		config.setDbPassEncryptType("1");
		config.setQuararixLogLevel("WARN");
		config.setAppServerUrl("http://app.example/");
		config.setEhcacheMaxElements("500");
		config.getExtension().put("smartbix.data-storage.username", "storage");
		config.getExtension().put("smartbix.data-storage.password", "storage-secret");
		service.saveConfig(config);

		Properties entry = new Properties();
		entry.load(new FileInputStream(ConfigHelper.getInstance().getConfigPropFileName()));
		// The key is ROOT.configFileDir because CommonUtil uses ROOT when there is no context or
		// its path is empty.
		assertEquals(dir.getPath(), entry.getProperty("ROOT.configFileDir"));
		String xml = TestEnv.read(new File(dir, "quararix-config.xml"));
		// Neither password may appear in clear text; the data-storage one is written with an {AES}
		// prefix.
		assertFalse(xml, xml.contains("secret"));
		assertTrue(xml, xml.contains("<password>{AES}"));

		ConfigDataBean loaded = service.loadConfig(null);
		assertEquals("db.example:3306", loaded.getDbAddr());
		assertEquals("repo", loaded.getDbUser());
		assertEquals("1", loaded.getDbPassEncryptType());
		assertEquals("WARN", loaded.getQuararixLogLevel());
		assertEquals("http://app.example/", loaded.getAppServerUrl());
		assertEquals("500", loaded.getEhcacheMaxElements());
		assertEquals(dir.getPath(), loaded.getLogFileDir());
		assertEquals("storage", loaded.getExtension().get("smartbix.data-storage.username"));
		// Loading decrypts the data-storage password back to clear text.
		assertEquals("storage-secret", loaded.getExtension().get("smartbix.data-storage.password"));
		assertTrue(service.isDbPassLoad());
	}

	@Test
	public void configPasswordIsSetOnceThenChangedOnlyWhenLoggedIn() throws Exception {
		assertTrue(service.isFirstAccess());
		service.saveLoginInfo(null, "first");
		assertFalse(service.isFirstAccess());
		try {
			service.saveLoginInfo(null, "second");
			fail();
		} catch (QuararixException e) {
			// The exception has no detail, so its message is exactly the error code's text.
			assertEquals(ConfigErrorCode.CLIENT_USER_NOT_LOGIN.toString(), e.getMessage());
		}
		assertTrue(service.checkLoginInfo(null, "first"));
		assertFalse(service.checkLoginInfo(null, "second"));
	}

	@Test
	public void statusTellsWhatIsMissing() throws Exception {
		assertEquals(ConfigStatus.NO_ENTRY_FILE, service.getStatus());
		service.saveConfigFileDir(TestEnv.newDir().getPath());
		// The entry file now names a directory that holds no config XML.
		assertEquals(ConfigStatus.NO_CONFIG_FILE, service.getStatus());
		assertTrue(service.isDbPassLoad());
	}
}
