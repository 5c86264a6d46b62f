/*
 * Carries the settings of one JDBC connection; RepositoryConnectionProvider reads the driver
 * class, URL, user and password through the getters.
 */
package quararix.connectionpool;

import quararix.util.DBType;

/** What a JDBC connection is opened with. */
public class DefaultConnectionInfo {
	private String id;
	private String alias;
	private String driver;
	private String url;
	private String user;
	/**
	 * Holds clear text: DbUtil.getRepoConnection decrypts a DES password before setting it here.
	 */
	private String password;
	private int maxConnection;
	private DBType driverType;

	public void setId(String id) {
		this.id = id;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}
}
