package quararix.repository;

import quararix.util.DBType;
import quararix.util.DbUtil;

/** The settings of a repository database. */
public class Repository {
	private static final String INIT_COUNT = "8";
	private static final String MAX_COUNT = "100";

	private DBType databaseType;
	private String serverName;
	private String databaseName;
	private String username;
	private String pass;

	public DBType getDatabaseType() {
		return databaseType;
	}

	/** Takes the type by its name, in any case. */
	public void setDatabaseType_1_4(String databaseType) {
		this.databaseType = DBType.valueOf(databaseType.trim().toUpperCase());
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/** {driver class, JDBC URL, user, password, initial connection count, most connections} of the repository. */
	public String[] getRepositoryInfo(Repository repo) {
		String[] driverInfo = DbUtil.translateDriverInfo(repo.databaseType, repo.serverName, repo.databaseName);
		return new String[] { driverInfo[0], driverInfo[1], repo.username, repo.pass, INIT_COUNT, MAX_COUNT };
	}
}
