/*
 * Holds one set of application settings, each with a default, that the rest of the program reads
 * and changes through getters and setters; IConfigHandler implementations receive it together with
 * an XML document. Nearly every value, including counts, sizes and on/off flags, is kept as a
 * String, so callers parse it themselves and an unparsable value is not caught here. The three
 * directory settings are the only ones normalized: the String constructor and their setters turn
 * backslashes into forward slashes, and the setters also reduce a path that names a file to its
 * parent directory. Every other setter stores its argument unchanged, null included.
 */
package quararix.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import quararix.util.ServerUtil;

/**
 * There are two constructors: the no-argument one keeps every directory at ".", and the other sets
 * all three directories from one base path.
 */
public class ConfigDataBean {
	/**
	 * The three directories start as the working directory "." and are replaced together by the
	 * String constructor or one at a time by their setters.
	 */
	private String configFileDir = ".";
	private String licenseFileDir = ".";
	private String logFileDir = ".";
	
	/**
	 * The database settings are plain text, and none of them is checked or parsed here.
	 */
	private String dbType = "MYSQL";
	private String dbAddr = "localhost:6688";
	/**
	 * Numeric settings such as these are stored as text, "100" and "8", and are converted, if at
	 * all, by whoever reads them.
	 */
	private String maxCount = "100";
	private String initCount="8";
	/**
	 * This default is computed from ServerUtil each time a bean is built, unlike the literal
	 * defaults around it.
	 */
	private String dbName = ServerUtil.getProductNameLowerCase();
	private String dbUser = "";
	private String dbPass = "";
	private String dbPassEncryptType = "0";
	
	private String dbLang = "zh_CN";
	private String dbEncoding = "GBK";
	private String dbValMethod = "0";

	private String globalLogLevel = "INFO";
	private String quararixLogLevel = "DEBUG";
	private String logFileSize = "10240";
	private String logFileCount = "5";
	
	/**
	 * Flags are the strings "true" or "false" rather than booleans, and any other text is stored
	 * as given.
	 */
	private String showFunctionManager = "false";
	private String oracleSpecial = "false";
	private String encryptType = "MD5";
	/**
	 * This default is a fully qualified class name held as text; the bean never loads it.
	 */
	private String validationClass = "quararix.usermanager.auth.impl.ADAuthentication";
	private String adPropDir = "./quararix";

	private String notifierClasses = "";
	private String bi3svrAddr = "";
	private String runAt = "local";
	private String appServerUrl = "";
	private String remoteUrl = "http://localhost:8081/scheduletask";
	
	private String defaultTitle = "";
	private String showMyPasswordModifyBtn = "true";
	private String userSynchronizationClass = "";

	private String extensionDirectory = "";
	private String showInternationalOption = "false";
	private String showSubMenuStyleOption = "false";

	private String skipLog4jHandler = "true";
	private String showPCPageThemeSetting = "false";

	private String scriptableObjectPoolInitCount = "0";
	private String scriptableObjectPoolMaxActive = "10";

	private String mysqlCluster = "false";

	private String mysql8 = "false";

	/**
	 * The map starts empty, and getExtension hands out this same instance, so callers that put
	 * entries into it change the bean directly.
	 */
	private Map<String,Object> extension = new HashMap<String, Object>();

	/**
	 * This is a relative default, so as a file path it resolves against the working directory of
	 * the process.
	 */
	private String dynamicLibraryPath = "./dynamicLibraryPath";
	/**
	 * Unlike the string settings, these two have no default and stay null until set.
	 */
	private EhCacheConfig ehcache;
	private String ehcacheMaxElements;

	public String getMysqlCluster() {
		return mysqlCluster;
	}

	public void setMysqlCluster(String mysqlCluster) {
		this.mysqlCluster = mysqlCluster;
	}

	public ConfigDataBean(){
	}
	
	public String getShowInternationalOption() {
		return showInternationalOption;
	}

	public void setShowInternationalOption(String showInternationalOption) {
		this.showInternationalOption = showInternationalOption;
	}

	/**
	 * Null or blank input leaves all three at "."; otherwise the trimmed path is used with slashes
	 * turned forward, so " C:\data\app " becomes "C:/data/app" for the config, license and log
	 * directories alike. This constructor does not call ensureDir, so a file path passed here is
	 * kept as a file path.
	 */
	public ConfigDataBean(String defaultDir){
		if ((defaultDir != null) && (! "".equals(defaultDir.trim()))){
			String dir = defaultDir.trim().replaceAll("\\\\", "/");
			configFileDir = dir;
			licenseFileDir = dir;
			logFileDir = dir;
		}
	}
	
	/**
	 * Null comes back as null; a path that is an existing file or ends in .log or .xml is replaced
	 * by its parent, or by "." when it has none; any other path only has its backslashes turned
	 * into slashes. For example "/opt/app/conf/config.xml" becomes "/opt/app/conf", "server.log"
	 * becomes ".", and "logs\app" becomes "logs/app".
	 */
	private String ensureDir(String dir){
		if (dir != null){
			File f = new File(dir);
			// The suffix test is case sensitive, so a name ending in .XML that does not exist yet
			// is kept whole; isFile only matches paths that exist on disk at the time of the call.
			if (f.isFile() || dir.endsWith(".log") || dir.endsWith(".xml")){
				dir = f.getParent() == null ? "." : f.getParent().replaceAll("\\\\", "/");
			}else{
				dir = dir.replaceAll("\\\\", "/");
			}
		}
		return dir;
	}
	public String getConfigFileDir() {
		return configFileDir;
	}

	public void setConfigFileDir(String configFileDir) {
		// Because this goes through ensureDir, passing the path of a config file stores the folder
		// that holds it.
		this.configFileDir = ensureDir(configFileDir);
	}

	public String getLicenseFileDir() {
		return licenseFileDir;
	}

	public void setLicenseFileDir(String licenseFileDir) {
		// This uses the same normalization as the other directory setters, so a path to an
		// existing license file is stored as its folder.
		this.licenseFileDir = ensureDir(licenseFileDir);
	}

	public String getLogFileDir() {
		return logFileDir;
	}

	public void setLogFileDir(String logFileDir) {
		this.logFileDir = ensureDir(logFileDir);
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbAddr() {
		return dbAddr;
	}

	public void setDbAddr(String dbAddr) {
		this.dbAddr = dbAddr;
	}

	public String getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPass() {
		return dbPass;
	}

	public void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

	public String getDbPassEncryptType() {
		return dbPassEncryptType;
	}

	public void setDbPassEncryptType(String dbPassEncryptType) {
		this.dbPassEncryptType = dbPassEncryptType;
	}

	public String getDbLang() {
		return dbLang;
	}

	public void setDbLang(String dbLang) {
		this.dbLang = dbLang;
	}

	public String getDbEncoding() {
		return dbEncoding;
	}

	public void setDbEncoding(String dbEncoding) {
		this.dbEncoding = dbEncoding;
	}

	public String getDbValMethod() {
		return dbValMethod;
	}

	public void setDbValMethod(String dbValMethod) {
		this.dbValMethod = dbValMethod;
	}

	public String getGlobalLogLevel() {
		return globalLogLevel;
	}

	public void setGlobalLogLevel(String globalLogLevel) {
		this.globalLogLevel = globalLogLevel;
	}

	public String getQuararixLogLevel() {
		return quararixLogLevel;
	}

	public void setQuararixLogLevel(String quararixLogLevel) {
		this.quararixLogLevel = quararixLogLevel;
	}

	/**
	 * This reads the same field as getQuararixLogLevel, so both names always report one value.
	 */
	public String getFqLogLevel(){
		return this.getQuararixLogLevel();
	}
	
	public void setFqLogLevel(String fqLogLevel){
		
	}
	public String getLogFileSize() {
		return logFileSize;
	}

	public void setLogFileSize(String logFileSize) {
		this.logFileSize = logFileSize;
	}

	public String getLogFileCount() {
		return logFileCount;
	}

	public void setLogFileCount(String logFileCount) {
		this.logFileCount = logFileCount;
	}

	public String getShowFunctionManager() {
		return showFunctionManager;
	}

	public void setShowFunctionManager(String showFunctionManager) {
		this.showFunctionManager = showFunctionManager;
	}

	public String getOracleSpecial() {
		return oracleSpecial;
	}

	public void setOracleSpecial(String oracleSpecial) {
		this.oracleSpecial = oracleSpecial;
	}

	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	public String getValidationClass() {
		return validationClass;
	}

	public void setValidationClass(String validationClass) {
		this.validationClass = validationClass;
	}

	public String getAdPropDir() {
		return adPropDir;
	}

	public void setAdPropDir(String adPropDir) {
		this.adPropDir = adPropDir;
	}

	public String getNotifierClasses() {
		return notifierClasses;
	}

	public void setNotifierClasses(String notifierClasses) {
		this.notifierClasses = notifierClasses;
	}

	public String getBi3svrAddr() {
		return bi3svrAddr;
	}

	public void setBi3svrAddr(String bi3svrAddr) {
		this.bi3svrAddr = bi3svrAddr;
	}

	public String getRunAt() {
		return runAt;
	}

	public void setRunAt(String runAt) {
		this.runAt = runAt;
	}

	public String getAppServerUrl() {
		return appServerUrl;
	}

	public void setAppServerUrl(String appServerUrl) {
		this.appServerUrl = appServerUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	public String getShowMyPasswordModifyBtn() {
		return showMyPasswordModifyBtn;
	}

	public void setShowMyPasswordModifyBtn(String showMyPasswordModifyBtn) {
		this.showMyPasswordModifyBtn = showMyPasswordModifyBtn;
	}

	public String getUserSynchronizationClass() {
		return userSynchronizationClass;
	}

	public void setUserSynchronizationClass(String userSynchronizationClass) {
		this.userSynchronizationClass = userSynchronizationClass;
	}

	public String getExtensionDirectory() {
		return extensionDirectory;
	}

	public void setExtensionDirectory(String extensionDirectory) {
		this.extensionDirectory = extensionDirectory;
	}

	public String getInitCount() {
		return initCount;
	}

	public void setInitCount(String initCount) {
		this.initCount = initCount;
	}

	public String getShowSubMenuStyleOption() {
		return showSubMenuStyleOption;
	}

	public void setShowSubMenuStyleOption(String showSubMenuStyleOption) {
		this.showSubMenuStyleOption = showSubMenuStyleOption;
	}

	public String getShowPCPageThemeSetting() {
		return showPCPageThemeSetting;
	}

	public void setShowPCPageThemeSetting(String showPCPageThemeSetting) {
		this.showPCPageThemeSetting = showPCPageThemeSetting;
	}

	public String getSkipLog4jHandler() {
		return skipLog4jHandler;
	}

	public void setSkipLog4jHandler(String skipLog4jHandler) {
		this.skipLog4jHandler = skipLog4jHandler;
	}

	public String getScriptableObjectPoolInitCount() {
		return scriptableObjectPoolInitCount;
	}

	public void setScriptableObjectPoolInitCount(String scriptableObjectPoolInitCount) {
		this.scriptableObjectPoolInitCount = scriptableObjectPoolInitCount;
	}

	public String getScriptableObjectPoolMaxActive() {
		return scriptableObjectPoolMaxActive;
	}

	public void setScriptableObjectPoolMaxActive(String scriptableObjectPoolMaxActive) {
		this.scriptableObjectPoolMaxActive = scriptableObjectPoolMaxActive;
	}


	public String getDynamicLibraryPath() {
		return dynamicLibraryPath;
	}

	public void setDynamicLibraryPath(String dynamicLibraryPath) {
		this.dynamicLibraryPath = dynamicLibraryPath;
	}


	public Map<String, Object> getExtension() {
		return extension;
	}

	/**
	 * This replaces the map reference itself; a null argument is stored, and later getExtension
	 * calls then return null.
	 */
	public void setExtension(Map<String, Object> extension) {
		this.extension = extension;
	}


	public EhCacheConfig getEhcache() {
		return ehcache;
	}

	public void setEhcache(EhCacheConfig ehcache) {
		this.ehcache = ehcache;
	}

	public String getMysql8() {
		return mysql8;
	}

	public void setMysql8(String mysql8) {
		this.mysql8 = mysql8;
	}

	public String getEhcacheMaxElements() {
		return ehcacheMaxElements;
	}

	public void setEhcacheMaxElements(String ehcacheMaxElements) {
		this.ehcacheMaxElements = ehcacheMaxElements;
	}

}
