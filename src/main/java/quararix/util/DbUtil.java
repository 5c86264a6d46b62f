/*
 * Turns the dao settings of the config XML into a JDBC connection: each dao child text goes into a
 * Repository, whose driver class and URL come from translateDriverInfo, then
 * RepositoryConnectionProvider opens a new connection that the caller must close. closeDBObject is
 * the matching cleanup for results, statements and connections.
 */
package quararix.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

import quararix.connectionpool.DefaultConnectionInfo;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.repository.Repository;

public class DbUtil {
	/** {driver class, JDBC URL} of a database at the address ("host:port") with the name. */
	public static String[] translateDriverInfo(DBType type, String addr, String name) {
		switch (type) {
		case ORACLE:
			return new String[] { "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@" + addr + ":" + name };
		default:
			return new String[] { "com.mysql.cj.jdbc.Driver", "jdbc:mysql://" + addr + "/" + name };
		}
	}

	/** A connection to the repository that the dao settings of the config XML name. */
	public static Connection getRepoConnection() throws Exception {
		// The config XML is parsed anew on each call, so edits to the file apply to the next
		// connection.
		Element dao = XmlUtility.getChildElementByTagName(ConfigHelper.getInstance().getConfigRoot(), "dao");
		Repository repo = new Repository();
		repo.setDatabaseType_1_4(getValue(dao, "database-type"));
		repo.setServerName(getValue(dao, "server-name"));
		repo.setDatabaseName(getValue(dao, "database-name"));
		repo.setUsername(getValue(dao, "username"));
		String encryptType = getValue(dao, "encrypt-type");
		String pass = getValue(dao, "pass");
		// A missing or "0" encrypt-type means the pass text is plain; any other value means DES in
		// Base64, decrypted by EncryptUtil.
		repo.setPass(encryptType == null || "0".equals(encryptType) ? pass : EncryptUtil.decryptDES(pass));
		String[] info = repo.getRepositoryInfo(repo);
		DefaultConnectionInfo connInfo = new DefaultConnectionInfo();
		connInfo.setDriver(info[0]);
		connInfo.setUrl(info[1]);
		connInfo.setUser(info[2]);
		connInfo.setPassword(info[3]);
		return new RepositoryConnectionProvider().getConnection(connInfo);
	}

	/**
	 * Returns null when the child element is missing, which the encrypt-type check relies on.
	 */
	private static String getValue(Element parent, String name) {
		Element element = XmlUtility.getChildElementByTagName(parent, name);
		return element == null ? null : XmlUtility.getTextContent(element);
	}

	/**
	 * Closes in result set, statement, connection order and swallows each failure, so one failing
	 * close still lets the later ones run; null arguments are skipped.
	 */
	public static void closeDBObject(ResultSet rs, Statement stmt, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		}
	}
}
