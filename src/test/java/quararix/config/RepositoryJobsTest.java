/*
 * Tests BIConfigService jobs against a MySQL repository reached through TestEnv: connection tests
 * and their error codes, user listing and deletion, the user-count licence check, applying the
 * config to activate Framework, and the upgrade task that adds a SQL log appender to the log4j
 * settings. Each test starts from TestEnv.reset, and tests that need a config write one with
 * TestEnv.saveConfig.
 */
package quararix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import quararix.QuararixException;
import quararix.framework.Framework;
import quararix.net.sf.json.JSONObject;
import quararix.util.AESCryption;

public class RepositoryJobsTest {
	private final BIConfigService service = BIConfigService.getInstance();

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	/**
	 * Passes only when the job throws QuararixException whose message starts with the code's text
	 * and contains the detail; an empty detail checks the code alone, and a job that returns
	 * normally fails the test.
	 */
	private static void assertFails(ConfigErrorCode code, String detail, Callable<?> job) throws Exception {
		try {
			job.call();
			fail();
		} catch (QuararixException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code.toString()));
			assertTrue(e.getMessage(), e.getMessage().contains(detail));
		}
	}

	/**
	 * Reads the single number of a count query over a fresh test connection, which is closed
	 * afterwards.
	 */
	private static int count(String sql) throws Exception {
		Connection conn = TestEnv.db();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void testConnectionListsTheSystemConfigOfTheRepository() throws Exception {
		String[] db = { "MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, TestEnv.DB_USER, TestEnv.DB_PASS };
		// With an empty t_systemconfig the reply after "OK&&" reports an empty knowledge base.
		assertEquals("OK&&Knowledge base is empty", service.testConnection(db[0], db[1], db[2], db[3], db[4]));
		TestEnv.execute("insert into t_systemconfig values ('quararix.a', '1')", "insert into t_systemconfig values ('other.b', '2')");
		// Only the quararix.a row is listed, as "key: value"; the other.b row is left out.
		assertEquals("OK&&quararix.a: 1", service.testConnection(db[0], db[1], db[2], db[3], db[4]));
	}

	@Test
	public void testConnectionRefusesWrongSettings() throws Exception {
		// With a wrong password the detail carries the database driver's refusal text.
		assertFails(ConfigErrorCode.CONNECTION_FAILED, "Access denied", () -> service.testConnection("MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, TestEnv.DB_USER, "wrong"));
		// An empty user name gives LACK_CONDITIONS.
		assertFails(ConfigErrorCode.LACK_CONDITIONS, "", () -> service.testConnection("MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, "", "x"));
	}

	@Test
	public void testDataStorageConnectionTakesAnAesPassword() throws Exception {
		// Takes the password as "{AES}" plus AESCryption Base64 text, the form the saved config
		// uses.
		String pass = "{AES}" + AESCryption.encrypt(TestEnv.DB_PASS);
		assertEquals("OK", service.testQuararixXDataStorageConnection("MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, TestEnv.DB_USER, pass));
		assertFails(ConfigErrorCode.CONNECTION_FAILED, "Access denied",
				() -> service.testQuararixXDataStorageConnection("MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, TestEnv.DB_USER, "wrong"));
		// An empty database name gives LACK_MPP_CONDITIONS.
		assertFails(ConfigErrorCode.LACK_MPP_CONDITIONS, "", () -> service.testQuararixXDataStorageConnection("MYSQL", TestEnv.DB_ADDR, "", "u", "p"));
	}

	@Test
	public void usersAreListedWithTheirDefaultGroupAndDeletedFromAllTables() throws Exception {
		TestEnv.saveConfig(TestEnv.newDir(), TestEnv.DB_PASS);
		// The last t_group_user column marks the default group: u1 gets g1 (Sales) and u2 gets g2
		// (Other); ADMIN is in g1 too but is not listed.
		TestEnv.execute("insert into t_user values ('ADMIN', 'admin', null, null), ('u1', 'ann', 'Ann', 'd1'), ('u2', 'bob', null, null)",
				"insert into t_group values ('g1', 'Sales'), ('g2', 'Other')",
				"insert into t_group_user values ('g1', 'ADMIN', '1'), ('g1', 'u1', '1'), ('g2', 'u1', '0'), ('g2', 'u2', '1')",
				"insert into t_userattr values ('u1')", "insert into t_userconfig values ('u1')", "insert into t_user_role values ('u1')");
		List<String> users = new ArrayList<String>();
		for (JSONObject user : service.getAllUser()) {
			users.add(user.getString("id") + " " + user.getString("name") + " " + user.getString("alias") + " " + user.getString("groupName"));
		}
		users.sort(null);
		// bob has a null alias, which the listing gives as an empty string, hence the two spaces.
		assertEquals(Arrays.asList("u1 ann Ann Sales", "u2 bob  Other"), users);

		// delUsers returns the number of users deleted, and the loop checks every table that holds
		// u1 by c_userid.
		assertEquals(1, service.delUsers(Arrays.asList("u1")));
		for (String table : new String[] { "t_user", "t_userattr", "t_userconfig", "t_user_role", "t_group_user" }) {
			assertEquals(table, 0, count("select count(*) from " + table + " where c_userid = 'u1'"));
		}
		assertEquals(1, count("select count(*) from t_user where c_userid = 'u2'"));
	}

	@Test
	public void licenseCountsRefuseMoreThan20UsersWithoutLicense() throws Exception {
		TestEnv.saveConfig(TestEnv.newDir(), TestEnv.DB_PASS);
		// 20 plain users plus ADMIN, 21 rows, still pass the check without a licence; the 22nd
		// row, u20, makes it fail.
		for (int i = 0; i < 20; i++) {
			TestEnv.execute("insert into t_user (c_userid) values ('u" + i + "')");
		}
		TestEnv.execute("insert into t_user (c_userid) values ('ADMIN')");
		assertFalse(service.hasLicense());
		assertTrue(service.checkLicenseCounts());
		TestEnv.execute("insert into t_user (c_userid) values ('u20')");
		assertFalse(service.checkLicenseCounts());
	}

	@Test
	public void applyActivatesTheFrameworkOrReportsTheRepositoryFailure() throws Exception {
		File dir = TestEnv.newDir();
		TestEnv.saveConfig(dir, TestEnv.DB_PASS);
		// Success shows as isActived, NORMAL status and a quararix.log in the config directory.
		service.applyConfig();
		assertTrue(Framework.getInstance().isActived());
		assertEquals(ConfigStatus.NORMAL, service.getStatus());
		assertTrue(new File(dir, "quararix.log").exists());

		// A config with a wrong repository password makes apply fail with ACTIVATION_FAILED, and
		// the status then reports CONNECT_REPO_FAIL.
		TestEnv.saveConfig(dir, "wrong");
		assertFails(ConfigErrorCode.ACTIVATION_FAILED, "", () -> {
			service.applyConfig();
			return null;
		});
		assertEquals(ConfigStatus.CONNECT_REPO_FAIL, service.getStatus());
	}

	/**
	 * Overwrites the file with the text in UTF-8.
	 */
	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void upgradeAddsTheSqlAppenderOnceAndRecordsItsVersion() throws Exception {
		File dir = TestEnv.newDir();
		File xml = new File(dir, "quararix-config.xml");
		TestEnv.saveConfig(dir, TestEnv.DB_PASS);
		// (?s) lets .* cross newlines, so this keeps only the dao element with the saved
		// repository settings.
		String dao = TestEnv.read(xml).replaceAll("(?s).*(<dao>.*</dao>).*", "$1");
		// An older log-config with just a console appender and no sql appender, which the upgrade
		// task is expected to extend.
		String old = "<quararix><framework><log-config>log4j.rootLogger=INFO, C\nlog4j.appender.C=org.apache.log4j.ConsoleAppender\nlog4j.appender.C.layout=org.apache.log4j.SimpleLayout\n</log-config></framework>"
				+ dao + "</quararix>";
		write(xml, old);
		service.applyConfig();
		String upgraded = TestEnv.read(xml);
		// The task appends the sql RollingFileAppender lines right after the last existing log4j
		// line.
		assertTrue(upgraded, upgraded.contains("log4j.appender.C.layout=org.apache.log4j.SimpleLayout\nlog4j.appender.sql=org.apache.log4j.RollingFileAppender\n"));
		// The file is the config directory plus SQLLogUtil.getLogFolderPath() plus ".log", giving
		// dir/mlogs-quararix/sql/sqls.log.
		assertTrue(upgraded, upgraded.contains("log4j.appender.sql.File=" + dir.getPath() + "/mlogs-quararix/sql/sqls.log\n"));
		// UpgradeTask.upgrade stores the version under the task's package name, so a task in
		// quararix.config.upgrade shows as "quararix.config.upgrade: 0.0.1".
		assertEquals("OK&&quararix.config.upgrade: 0.0.1",
				service.testConnection("MYSQL", TestEnv.DB_ADDR, TestEnv.DB_NAME, TestEnv.DB_USER, TestEnv.DB_PASS));

		// the task finds its appender: the file stays as it is
		TestEnv.execute("delete from t_systemconfig");
		service.applyConfig();
		assertEquals(upgraded, TestEnv.read(xml));
		// With no stored version UpgradeTask.upgrade calls doUpgrade, which succeeds without
		// changing the file, and inserts the version row again.
		assertEquals(1, count("select count(*) from t_systemconfig where c_value = '0.0.1'"));

		// the recorded version keeps the task from running
		write(xml, old);
		// The stored 0.0.1 equals the task's version, so compareVersion gives 0, doUpgrade is
		// skipped and the old file stays unchanged.
		service.applyConfig();
		assertEquals(old, TestEnv.read(xml));

		// a failed task records nothing
		TestEnv.execute("delete from t_systemconfig");
		write(xml, "<quararix>" + dao + "</quararix>");
		service.applyConfig();
		// UpgradeTask.upgrade writes the version only after doUpgrade returns true, so a count of
		// 0 shows the task reported failure while the apply itself completed.
		assertEquals(0, count("select count(*) from t_systemconfig"));
	}
}
