package quararix.config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import quararix.util.ConfigHelper;

/**
 * The web app started once in Jetty from src/main/webapp, the repository database "test" on the
 * local MariaDB, and a clean state for each test.
 */
public class TestEnv {
	public static final String DB_ADDR = "127.0.0.1:3306";
	public static final String DB_NAME = "test";
	public static final String DB_USER = "quararix";
	public static final String DB_PASS = "quararix-pw";

	private static Server server;

	private static String base;

	/** Starts the web app when it is not running; removes the entry file and builds the repository schema anew. */
	public static synchronized void reset() throws Exception {
		new File(ConfigHelper.getInstance().getConfigPropFileName()).delete();
		if (server == null) {
			server = new Server(0);
			Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
					"org.eclipse.jetty.annotations.AnnotationConfiguration");
			server.setHandler(new WebAppContext("src/main/webapp", "/"));
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		Connection conn = db();
		try {
			Statement stmt = conn.createStatement();
			stmt.execute("create user if not exists " + DB_USER + " identified by '" + DB_PASS + "'");
			stmt.execute("grant all on " + DB_NAME + ".* to " + DB_USER);
			for (String table : new String[] { "t_user", "t_group", "t_group_user", "t_userattr", "t_userconfig", "t_user_role", "t_systemconfig" }) {
				stmt.execute("drop table if exists " + table);
			}
			InputStream in = TestEnv.class.getResourceAsStream("/repository.sql");
			for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
				if (sql.trim().length() > 0) {
					stmt.execute(sql);
				}
			}
		} finally {
			conn.close();
		}
	}

	public static String url(String path) {
		return base + path;
	}

	/** An HTTP client with cookies of its own, which does not follow redirects. */
	public static HttpClient client() throws Exception {
		HttpClient client = new HttpClient();
		client.setFollowRedirects(false);
		client.start();
		return client;
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://" + DB_ADDR + "/" + DB_NAME, "root", "");
	}

	public static void execute(String... sqls) throws Exception {
		Connection conn = db();
		try {
			for (String sql : sqls) {
				conn.createStatement().execute(sql);
			}
		} finally {
			conn.close();
		}
	}

	/** A new empty directory for the config XML and the logs. */
	public static File newDir() throws Exception {
		return Files.createTempDirectory(new File("target").toPath(), "config").toFile();
	}

	/** Saves a configuration in the directory for the test repository, with the password. */
	public static ConfigDataBean saveConfig(File dir, String dbPass) {
		ConfigDataBean config = new ConfigDataBean(dir.getPath());
		config.setDbAddr(DB_ADDR);
		config.setDbName(DB_NAME);
		config.setDbUser(DB_USER);
		config.setDbPass(dbPass);
		BIConfigService.getInstance().saveConfig(config);
		return config;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
