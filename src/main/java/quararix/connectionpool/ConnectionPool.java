/*
 * Each getConnection call opens a new connection through RepositoryConnectionProvider; nothing is
 * reused, so the caller must close it.
 */
package quararix.connectionpool;

import java.sql.Connection;

public class ConnectionPool {
	private static final ConnectionPool instance = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return instance;
	}

	public Connection getConnection(DefaultConnectionInfo info) throws Exception {
		return new RepositoryConnectionProvider().getConnection(info);
	}
}
