package quararix.config;

public enum ConfigStatus {
	/**文件配置存在于WEB-INF下*/
	EXISTS_IN_WEB_INF,
	/**没有跳转文件*/
	NO_ENTRY_FILE,
	/**跳转文件中没有指向配置文件*/
	NO_CONFIG_FILE,
	/**无法连接资源库*/
	CONNECT_REPO_FAIL,
	/**无法访问保存的服务器*/
	SERVER_FAIL,
	/**配置状态正常*/
	NORMAL,
	/**未知状态*/
	UNKNOWN,
}
