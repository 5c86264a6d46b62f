package quararix.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;

public class RepositoryConnectionProvider {
	/** Opens a JDBC connection with the driver, URL, user and password of the info. */
	public Connection getConnection(DefaultConnectionInfo info) throws Exception {
		Class.forName(info.getDriver());
		return DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
	}
}
