package quararix.util;

public class SQLLogUtil {
	/** The SQL log beneath the log directory, without its ".log" ending. */
	public static String getLogFolderPath() {
		return "mlogs-" + ServerUtil.getProductNameLowerCase() + "/sql/sqls";
	}
}
