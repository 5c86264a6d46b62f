package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;

/**
 * An upgrade of a module, whose key in t_systemconfig is the task's package name and whose value
 * is the version the repository was last upgraded to.
 */
public abstract class UpgradeTask {
	public abstract String getNewVersion();

	public abstract boolean doUpgrade(Connection conn, DBType type);

	/** Runs the task unless the repository holds its version or a newer one, and records the version when it succeeds. */
	public void upgrade(Connection conn, DBType type) throws SQLException {
		String key = getClass().getPackage().getName();
		String version = null;
		PreparedStatement prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?");
		try {
			prep.setString(1, key);
			ResultSet rs = prep.executeQuery();
			if (rs.next()) {
				version = rs.getString(1);
			}
		} finally {
			prep.close();
		}
		if ((version != null && compareVersion(version, getNewVersion()) >= 0) || !doUpgrade(conn, type)) {
			return;
		}
		prep = conn.prepareStatement(version == null ? "insert into t_systemconfig (c_value, c_key) values (?, ?)"
				: "update t_systemconfig set c_value = ? where c_key = ?");
		try {
			prep.setString(1, getNewVersion());
			prep.setString(2, key);
			prep.executeUpdate();
		} finally {
			prep.close();
		}
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
