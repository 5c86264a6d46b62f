/*
 * Reads and writes the server's XML configuration file and a separate properties file, and backs
 * the setup pages with login, license, user and connection-test operations. The properties file
 * records the config directory and a hashed setup password. loadConfig reads the directory, parses
 * the XML into a ConfigDataBean, and keeps the decrypted repository password in a static field
 * instead of the bean. saveConfig rebuilds each XML section from the bean, falls back to that
 * cached password, and writes the file. Registered IConfigHandler instances then read or write
 * their own parts of the same Document. Setup-login state lives in an HTTP session attribute
 * shared by the login, logout and save methods.
 */
package quararix.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IFramework;
import quararix.framework.IModule;
import quararix.net.sf.json.JSONObject;
import quararix.repository.Repository;
import quararix.util.AESCryption;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.EncryptUtil;
import quararix.util.MD5HashUtil;
import quararix.util.PropertiesUtil;
import quararix.util.SQLLogUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;
import quararix.virtual.database.VirtualDatabaseUtil;

public class BIConfigService implements IModule {

	/**
	 * Extension handlers, called in registration order after the built-in sections in both
	 * loadConfig and saveConfig.
	 */
	private List<IConfigHandler> handlers = new ArrayList<IConfigHandler>();

	private static final Logger log = Logger.getLogger(BIConfigService.class);

	/**
	 * Lazily created single instance; getInstance creates it on first call.
	 */
	private static BIConfigService _instance = null;

	/**
	 * Property keys resolved once in init from the servlet context, plus the properties file name.
	 * _savedDbPass caches the plain repository password read by loadConfig; it is shared by
	 * saveConfig, testConnection and isDbPassLoad.
	 */
	private static String configFileDirKey, passwordKey, isFirstLoginKey, propFile, _savedDbPass;

	/**
	 * Construction runs init, so a Framework instance with a servlet context must already exist
	 * when getInstance is first called.
	 */
	protected BIConfigService() {
		init();
	}

	/**
	 * Handlers added after a load or save only take part in later calls.
	 */
	public void addConfigHandler(IConfigHandler handler) {
		handlers.add(handler);
	}

	/**
	 * No work on activation; keys are resolved and old properties are cleaned when the instance is
	 * constructed.
	 */
	public void activate() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static BIConfigService getInstance() {
		if (_instance == null) {
			_instance = new BIConfigService();
		}
		return _instance;
	}

	/**
	 * True only when the framework's license map is non-null, has at least one entry, and the
	 * license version check also passes.
	 */
	public boolean hasLicense() {
		FrameworkConfiguration configuration = FrameworkConfiguration.getInstance();
		if (configuration.getLicenseMap() != null && configuration.getLicenseMap().size() > 0 && configuration.licenseVersionMatch()) {
			return true;
		}
		return false;
	}

	/**
	 * Counts repository users other than the three built-in accounts and compares the count with
	 * the user limit from the framework license map.
	 */
	public boolean checkLicenseCounts() {
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		int count = 0;

		// The three built-in accounts are left out so that they never use up a licensed seat.
		String countSql = "select count(*) from " + "t_user user where user.c_userid <> 'ADMIN' and user.c_userid <> 'SCHEDULEADMIN' and user.c_userid <> 'SERVICE'";

		try {
            conn = DbUtil.getRepoConnection();
			prep = conn.prepareStatement(countSql);

			rs = prep.executeQuery();

			// count(*) returns a single row, so the loop just takes its one value.
			while (rs.next()) {
				count = rs.getInt(1);
			}
            Framework instance = Framework.getInstance();
            // With no framework instance there is no license map to compare against, so the check
            // passes.
            if(instance == null){
            	return true;
            }
			Map<Integer, Integer> map = ((IFramework) instance).getFrameworkConfiguraion()
					.getLicenseMap();
			// The limit is read from the license map under a fixed integer key; when that entry is
			// absent the limit defaults to 20.
			Integer accounts = map.get(-1848654307);
			int acc = 20;
			if(accounts != null) {
				acc = accounts.intValue();
			}
			// Equal is allowed: with a limit of 20, 20 users pass and 21 fail.
			if(count > acc){
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			DbUtil.closeDBObject(rs, prep, conn);
		}

	}

	@SuppressWarnings("deprecation")
	public List<JSONObject> getAllUser() {
		List<JSONObject> userList = new ArrayList<JSONObject>();
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		try {
            conn = DbUtil.getRepoConnection();
            // 获取所有用户
			sql = "select t1.c_userid, t2.c_groupname, t1.c_username, t1.c_useralias, t1.c_userdesc"
					+ " from (select u.c_userid,u.c_username,u.c_useralias,u.c_userdesc,gu.c_groupid from "
					+ "	t_user u,t_group_user gu where u.c_userid <> 'ADMIN' and u.c_userid <> 'SCHEDULEADMIN' "
					+ " and u.c_userid <> 'SERVICE' and gu.c_isdefault = '1' and u.c_userid = gu.c_userid )"
					+ " t1,"
					+ "  (select g.c_groupname,g.c_groupid from t_group g) t2 where t1.c_groupid = t2.c_groupid";
			prep = conn.prepareStatement(sql);

			rs = prep.executeQuery();

			// Columns are read by position in the select order: id, group name, user name, alias,
			// description.
			while (rs.next()) {
				JSONObject user = new JSONObject();
				user.put("id", rs.getString(1));
				user.put("groupName", rs.getString(2));
				user.put("name", rs.getString(3));
				// A null alias or description becomes "" so that callers always get a string.
				user.put("alias", (rs.getString(4) == null ? "" : rs.getString(4)));
				user.put("desc", (rs.getString(5) == null ? "" : rs.getString(5)));
				userList.add(user);
			}

		} catch (Exception e) {
			// Any failure, from the connection or from the query, is reported as
			// GET_USERLIST_FAILED with the cause attached.
			throw new QuararixException(ConfigErrorCode.GET_USERLIST_FAILED, e);
		} finally {
			DbUtil.closeDBObject(rs, prep, conn);
		}
		return userList;
	}

	/**
	 * Deletes the given user ids from the user table and its four related tables in one
	 * transaction. A null or empty list returns 1 without touching the database.
	 */
	public int delUsers(List<String> ids) {
		boolean succ = true;
		String idStr = "";
		if (ids != null && ids.size() > 0) {
			// Builds one placeholder per id; for three ids the loop yields "(?,?,?)". The same
			// string is reused by all five delete statements.
			for (int i = 0; i < ids.size(); i++) {
				if (i == 0) {
					idStr = "(?";
				} else {
					idStr = idStr + ",?";
				}
			}
			idStr = idStr + ")";

			Connection conn = null;
			PreparedStatement prep = null;
			ResultSet rs = null;
			try {
				conn = DbUtil.getRepoConnection();
				// Auto-commit is turned off so that the five deletes commit or roll back together.
				conn.setAutoCommit(false);
				// 删除用户
				String sqlUser = "delete from t_user where c_userid in " + idStr;
				// All five statements filter on c_userid, so each one takes the same parameter
				// list.
				String sqlUserAttr = "delete from t_userattr where c_userid in " + idStr;
				String sqlUserconfig = "delete from t_userconfig where c_userid in " + idStr;
				String sqlUserRole = "delete from t_user_role where c_userid in " + idStr;
				String sqlUserGroup = "delete from t_group_user where c_userid in " + idStr;

				// Each statement is closed before the next is prepared; only the last one is left
				// for the finally block.
				prep = conn.prepareStatement(sqlUser);
				setIdParams(prep, ids);
				prep.execute();
				prep.close();

				prep = conn.prepareStatement(sqlUserAttr);
				setIdParams(prep, ids);
				prep.execute();
				prep.close();

				prep = conn.prepareStatement(sqlUserconfig);
				setIdParams(prep, ids);
				prep.execute();
				prep.close();

				prep = conn.prepareStatement(sqlUserRole);
				setIdParams(prep, ids);
				prep.execute();
				prep.close();

				prep = conn.prepareStatement(sqlUserGroup);
				setIdParams(prep, ids);
				prep.execute();

				// Reached only when all five deletes succeed.
				conn.commit();

			} catch (Exception e) {
				// The rollback undoes partial deletes. A DELETE_FAILED exception is thrown whether
				// or not the rollback succeeds, and it carries the original cause.
				try {
					succ = false;
					if (conn != null) {
						conn.rollback();
					}
				} catch (SQLException e1) {
					throw new QuararixException(ConfigErrorCode.DELETE_FAILED, e);
				}
				throw new QuararixException(ConfigErrorCode.DELETE_FAILED, e);
			} finally {
				// Closes the last prepared statement and the connection; rs is never assigned here
				// and stays null.
				DbUtil.closeDBObject(rs, prep, conn);
			}
			return succ ? 1 : 0;
		} else {
			// Nothing to delete counts as success.
			return 1;
		}

	}

	// Binds the user ids to the "in (?,...)" placeholders
	private void setIdParams(PreparedStatement prep, List<String> ids) throws SQLException {
		// JDBC parameters are 1-based, so list index i binds to placeholder i + 1.
		for (int i = 0; i < ids.size(); i++) {
			prep.setString(i + 1, ids.get(i));
		}
	}

	/**
	 * Resolves the property key names used by the login and directory methods and removes entries
	 * left by older versions. It must run before any method that reads propFile or the keys.
	 */
	private void init() {
		// Needs the framework's servlet context, because key names are looked up against it.
		ServletContext context = (ServletContext) Framework.getInstance().getServletContext();
		propFile = ConfigHelper.getInstance().getConfigPropFileName();
		configFileDirKey = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
		passwordKey = CommonUtil.getInstance().getConfigKeyName(context, "password");
		isFirstLoginKey = CommonUtil.getInstance().getConfigKeyName(context, "isFirstLogin");

		// 删除老版本遗留的配置项（用户名、密码、初装标记）
		deleteOldPropertyItems();
	}

	// 删除老版本遗留的配置项（用户名、密码、初装标记）
	private void deleteOldPropertyItems() {
		// With no properties file there is nothing to clean.
		if (!propertyFileExists()) {
			return;
		}

		// Literal key names from older versions; the current keys come from getConfigKeyName and
		// may differ.
		String[] keys = { "username", "password", "isFirstLogin", "configFileDir", "index.dir", "indexDir" };
		int count = 0;

		PropertiesUtil prop = new PropertiesUtil(propFile);
		Set<String> keySet = prop.getKeys();
		for (String key : keys) {
			if (keySet.contains(key)) {
				prop.deleteValue(key);
				count++;
			}
		}
		// The file is rewritten only when at least one key was removed.
		if (count > 0) {
			prop.save();
		}
	}

	/**
	 * Overwrites fileName with a file holding only an empty root element named after the
	 * lower-case product name, so that the next parse succeeds. I/O errors are logged, not thrown.
	 */
	private void createQuararixConfigFile(String fileName) {
		File f = new File(fileName);
		try {
			FileOutputStream out = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(out);
			pw.println("<" + ServerUtil.getProductNameLowerCase() + "/>");
			pw.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Serialises the DOM node to fileName, replacing any existing content. Transformer and file
	 * errors become SAVE_FAILED.
	 */
	private void save(Node doc, String fileName) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(new File(fileName));
			Result result = new StreamResult(os);
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer transformer = transFact.newTransformer();
			// Indented output keeps the saved file readable by hand.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);
		} catch (TransformerConfigurationException ex) {
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		} catch (TransformerException ex) {
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		} catch (FileNotFoundException ex) {
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		} finally {
			// The stream is closed even when the transform fails; a failure while closing is
			// ignored.
			if (os != null) {
				try {
                    os.close();
                } catch (IOException e) {
                }
			}
		}
	}

	/**
	 * Returns the text between the before and after patterns, or null when there is no match. Both
	 * arguments are regex fragments, so callers escape dots and commas.
	 */
	private String getBetween(String text, String before, String after) {
		// Builds "(before)(.+)(after)". Because .+ is greedy and does not cross line breaks, it
		// takes the longest run on one line that ends just before the last match of after.
		String regex = new StringBuffer().append("(").append(before).append(")").append("(.+)").append("(").append(after).append(")").toString();
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		// Group 2 is the captured middle part. For "log4j.rootLogger=debug, R, C" with after "\\,"
		// this is "debug, R", since the greedy .+ reaches the last comma.
		if (matcher.find())
			return matcher.group(2);
		return null;
	}

	/**
	 * Sets the element's text by replacing only its first child with a new text node. An empty
	 * element gets the text appended instead.
	 */
	private void updateElementValue(Document doc, Element el, String value) {
		Node childNode = el.getFirstChild();
		if (childNode == null) {
			el.appendChild(doc.createTextNode(value));
		} else {
			el.replaceChild(doc.createTextNode(value), childNode);
		}
	}

	/**
	 * Returns the trimmed value of the first child node, or "" when the element has no child or
	 * the child has no value.
	 */
	private String getElementValue(Element el) {
		Node childNode = el.getFirstChild();
		if (childNode != null && childNode.getNodeValue() != null) {
			return childNode.getNodeValue().trim();
		}
		return "";
	}

	/**
	 * Searches direct children only and returns the first element whose name matches, or null.
	 * Deeper descendants are never matched.
	 */
	private Element getChildElementByTagName(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Scans the item children of a hibernate element for the hibernate.jdbc.batch_size key.
	 * Returns -1 when that key is absent, -2 when the key has no value attribute, and otherwise
	 * the parsed value.
	 */
	private int getHibernateJdbcBatchSize(Element parent) {
		int result = -1;
		// The loop stops at the first matching item; the result != -1 condition and the break end
		// it in the same way.
		for (Node childNode = parent.getFirstChild(); childNode != null && result == -1; childNode = childNode.getNextSibling()) {
			if ("item".equals(childNode.getNodeName())) {
				NamedNodeMap map = childNode.getAttributes();
				Node key = map.getNamedItem("key");
				if (key != null) {
					String k = key.getNodeValue();
					if ("hibernate.jdbc.batch_size".equals(k)) {
						Node value = map.getNamedItem("value");
						if (value != null) {
							result = Integer.parseInt(value.getNodeValue());
						} else {
							// -2 marks a key without a value, so callers can tell it apart from a
							// missing key (-1) and from an explicit 0.
							result = -2;
						}
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Joins the trimmed text of each class child with ";" and skips empty ones. The result is ""
	 * when there are none.
	 */
	private String getNotifierClasses(Element parent) {
		StringBuilder sb = new StringBuilder();
		for (Node childNode = parent.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if ("class".equals(childNode.getNodeName())) {
				Element el = (Element) childNode;
				String v = getElementValue(el);
				if (!"".equals(v)) {
					sb.append(v).append(";");
				}
			}
		}
		String result = sb.toString();
		// Drops the trailing separator: classes a and b give "a;b;", then "a;b".
		if (result.length() > 1) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * False if any item is null or only whitespace; an empty array gives true.
	 */
	private boolean checkValid(String[] items) {
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item == null || "".equals(item.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null name counts as missing, so no File is built for it.
	 */
	public static boolean fileExists(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	/**
	 * propFile is set in init, so before the instance exists this gets a null name and returns
	 * false.
	 */
	public static boolean propertyFileExists() {
		return fileExists(propFile);
	}

	/**
	 * True when there is no properties file, when no password has been set yet, or when the
	 * first-login flag is "1" or "true" in any case.
	 */
	public boolean isFirstAccess() {
		if (!propertyFileExists())
			return true;
		PropertiesUtil prop = new PropertiesUtil(propFile);
		if (prop.getValue(passwordKey) == null)
			return true;// 还未设置密码
		// A missing flag defaults to "0", so once a password exists the setup is treated as done.
		String isFirstLogin = prop.getValue(isFirstLoginKey, "0");
		return "1".equals(isFirstLogin) || "true".equalsIgnoreCase(isFirstLogin);
	}

	/**
	 * True only when a config directory is recorded and the XML config file exists inside it.
	 */
	public boolean configFileExists() {
		if (!propertyFileExists())
			return false;
		PropertiesUtil prop = new PropertiesUtil(propFile);
		String fileName = prop.getValue(configFileDirKey, "");
		if ("".equals(fileName))
			return false;
		// The directory is joined with "/" and the server's config file name.
		fileName = fileName + "/" + ServerUtil.getConfigName();
		return fileExists(fileName);
	}

	/**
	 * Stores the directory in the properties file and saves it at once.
	 */
	public void saveConfigFileDir(String configFileDir) {
		PropertiesUtil prop = new PropertiesUtil(propFile);
		prop.setValue(configFileDirKey, configFileDir);
		prop.save();
	}

	/**
	 * Stores the MD5 hash of the password and clears the first-login flag. A null password is
	 * hashed as "". The username is not stored.
	 */
	public void saveLoginInfo(String username, String password) {
		PropertiesUtil prop = new PropertiesUtil(propFile);
		if (password == null) {
			password = "";
		}
		try {
			password = MD5HashUtil.hashCode(password);
		} catch (NoSuchAlgorithmException e) {
		}
		// After first setup, changing the password requires an existing setup login in the current
		// session; otherwise CLIENT_USER_NOT_LOGIN is thrown and nothing is written.
		if (!isFirstAccess()) {
			if (!isConfigLogin()) {
				throw new QuararixException(ConfigErrorCode.CLIENT_USER_NOT_LOGIN);
			}
		}
		prop.setValue(passwordKey, password);
		// Writing "0" makes isFirstAccess return false on later calls.
		prop.setValue(isFirstLoginKey, "0");
		prop.save();

		// Saving also logs the current session in, so the user is not asked for the new password
		// straight away.
		HttpSession session = VirtualDatabaseUtil.getSession();
		if (session != null) {
			session.setAttribute("is_config_login", "true");
		}
	}

	/**
	 * Hashes the given password the same way as saveLoginInfo and compares it with the stored
	 * hash. A missing properties file always fails.
	 */
	public boolean checkLoginInfo(String username, String password) {
		if (!propertyFileExists())
			return false;
		PropertiesUtil prop = new PropertiesUtil(propFile);
		if (password == null) {
			password = "";
		}
		try {
			password = MD5HashUtil.hashCode(password);
		} catch (NoSuchAlgorithmException e) {
		}
		// A missing stored password compares against "", so it never equals a real hash.
		boolean loginResult = prop.getValue(passwordKey, "").equals(password);
		// 在session中保存登录标志
		if (loginResult) {
			HttpSession session = VirtualDatabaseUtil.getSession();
			if (session != null) {
				session.setAttribute("is_config_login", "true");
			}
		}
		return loginResult;
	}

	/**
	 * Removing the session flag makes isConfigLogin return false for this session.
	 */
	public void logout() {
		HttpSession session = VirtualDatabaseUtil.getSession();
		if (session != null) {
			session.removeAttribute("is_config_login");
		}
	}

	/**
	 * True only when a session exists and holds the exact string "true" under the setup-login
	 * attribute.
	 */
	public boolean isConfigLogin() {
		HttpSession session = VirtualDatabaseUtil.getSession();
		if (session != null) {
			Object configLogin = session.getAttribute("is_config_login");
			return "true".equals(configLogin);
		}
		return false;
	}

	/**
	 * True when there is no config file to load a password from, or when loadConfig has already
	 * cached the repository password.
	 */
	public boolean isDbPassLoad() {
		if (getStatus() == ConfigStatus.NO_CONFIG_FILE) {
			return true;
		}
		return _savedDbPass != null;
	}

	/**
	 * Builds a ConfigDataBean from the XML config file. Missing files, a wrong root element and
	 * parse errors all return a bean filled only as far as reading got; errors are logged, not
	 * thrown.
	 */
	public ConfigDataBean loadConfig(String filePath) {
		// With no path given, the default location is used, unless the properties file records a
		// non-empty config directory, which takes precedence.
		if (filePath == null) {
			filePath = ConfigHelper.getInstance().getConfigPropFileLocation();
			if (propertyFileExists()) {
				PropertiesUtil prop = new PropertiesUtil(propFile);
				String fileDir = prop.getValue(configFileDirKey, "");
				if (!"".equals(fileDir)) {
					filePath = fileDir;
				}
			}
		}
		// The directory is read back from the bean, so any change the bean makes to it is used for
		// the file lookup.
		ConfigDataBean config = new ConfigDataBean(filePath);
		filePath = config.getConfigFileDir();
		// A missing directory or file returns the bean with only the directory set.
		if (!fileExists(filePath))
			return config;
		// 找到系统配置文件
		String fileName = filePath + "/" + ServerUtil.getConfigName();
		File file = new File(fileName);
		if (!file.exists()) {
			return config;
		}

		// 开始读属性文件
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        Element root = null, daoElement, userManagerElement, freequeryElement, scheduletaskElement, frameworkElement;
		try {
			// External general and parameter entities are turned off so that parsing does not load
			// outside content.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			root = doc.getDocumentElement();
			// A root element not named after the lower-case product name means the file is not
			// recognised, so no further values are read.
			if (!ServerUtil.getProductNameLowerCase().equals(root.getTagName())) {
				return config;
			}
			Element commonElement = getChildElementByTagName(root, "common");
			if (commonElement != null) {
				Element languageElement = getChildElementByTagName(commonElement, "language");
				if (languageElement != null) {
					config.setDbLang(getElementValue(languageElement));
				}
			}
			// Each dao child is optional; absent elements leave the bean's own value unchanged.
			daoElement = getChildElementByTagName(root, "dao");
			if (daoElement != null) {
				Element dbTypeElement = getChildElementByTagName(daoElement, "database-type");
				if (dbTypeElement != null)
					config.setDbType(getElementValue(dbTypeElement).toUpperCase());

				Element dbAddrElement = getChildElementByTagName(daoElement, "server-name");
				if (dbAddrElement != null) {
					config.setDbAddr(getElementValue(dbAddrElement));
				}

				Element dbNameElement = getChildElementByTagName(daoElement, "database-name");
				if (dbNameElement != null)
					config.setDbName(getElementValue(dbNameElement));

				Element dbUserElement = getChildElementByTagName(daoElement, "username");
				if (dbUserElement != null) {
					config.setDbUser(getElementValue(dbUserElement));
				}

				Element dbPassEncryptTypeElement = getChildElementByTagName(daoElement, "encrypt-type");
				if (dbPassEncryptTypeElement != null) {
					config.setDbPassEncryptType(getElementValue(dbPassEncryptTypeElement));
				}

				// The password is not placed in the bean; it goes only to the static cache, where
				// saveConfig and testConnection fall back to it.
				Element dbPassElement = getChildElementByTagName(daoElement, "pass");
				if (dbPassElement != null) {
					String dbPassValue = getElementValue(dbPassElement);
					String enType = config.getDbPassEncryptType();
					// An encrypt-type of null or "0" means the stored password is plain text; any
					// other value means DES, so it is decrypted.
					if (enType == null || "0".equals(enType)) {
						// do nothing
					} else {
						dbPassValue = EncryptUtil.decryptDES(dbPassValue);
					}
					_savedDbPass = dbPassValue;
				}

				Element dbEncodingElement = getChildElementByTagName(daoElement, "database-encoding");
				if (dbEncodingElement != null) {
					String dbEncodingValue = getElementValue(dbEncodingElement);
					if (!StringUtil.isNullOrEmpty(dbEncodingValue)) {
						config.setDbEncoding(dbEncodingValue);
					}
				}

				Element mysqlClusterElement = getChildElementByTagName(daoElement, "mysql-cluster");
				if (mysqlClusterElement != null) {
					config.setMysqlCluster(getElementValue(mysqlClusterElement));
				}

				Element mysql8Element = getChildElementByTagName(daoElement, "mysql8");
				if (mysql8Element != null) {
					config.setMysql8(getElementValue(mysql8Element));
				}

				Element maxCountElement = getChildElementByTagName(daoElement, "max-count");
				if (maxCountElement != null) {
					config.setMaxCount(getElementValue(maxCountElement));
				}

				Element initCountElement = getChildElementByTagName(daoElement, "init-count");
				if (initCountElement != null) {
					config.setInitCount(getElementValue(initCountElement));
				}

				// The Oracle flag is set only for an explicit batch size of 0; a missing key (-1),
				// a key without a value (-2) or any other number leaves it alone.
				Element hibernateElement = getChildElementByTagName(daoElement, "hibernate");
				if (hibernateElement != null && getHibernateJdbcBatchSize(hibernateElement) == 0) {
					config.setOracleSpecial("true");
				}

				Element dbValMethodElement = getChildElementByTagName(daoElement, "validation-query-method");
				if (dbValMethodElement != null) {
					config.setDbValMethod(getElementValue(dbValMethodElement));
				}

			} // end if daoElement
			frameworkElement = getChildElementByTagName(root, "framework");
			if (frameworkElement != null) {
				Element logConfigElement = getChildElementByTagName(frameworkElement, "log-config");
				if (logConfigElement != null) {
					String logConfig = getElementValue(logConfigElement);
					String ret = null;

					// For "log4j.rootLogger=debug, R, C" the match is "debug, R".
					ret = getBetween(logConfig, "log4j\\.rootLogger=", "\\,");
					if (ret != null) {
						// Splitting at the first comma keeps only the level, so "debug, R" becomes
						// "debug".
						ret = ret.split("\\s*,")[0];
						config.setGlobalLogLevel(ret);
					}

					// log4j.logger.quararix=debug
					ret = getBetween(logConfig, "log4j\\.logger\\.quararix=", "\\s+");
					if (ret != null)
						config.setQuararixLogLevel(ret);

					// log4j.logger.quararix.freequery=debug
					ret = getBetween(logConfig, "log4j\\.logger\\.quararix\\.freequery=", "\\s+");
					if (ret != null)
						config.setFqLogLevel(ret);

					// With "\\s+" as the end, the value runs to the line break, for example a full
					// file path.
					ret = getBetween(logConfig, "log4j\\.appender\\.R\\.File=", "\\s+");
					if (ret != null)
						config.setLogFileDir(ret);

					// log4j.appender.R.MaxFileSize=2048KB
					ret = getBetween(logConfig, "log4j\\.appender\\.R\\.MaxFileSize=", "KB");
					// The case-insensitive match drops the unit, so "2048KB" yields "2048".
					if (ret != null)
						config.setLogFileSize(ret);

					// log4j.appender.R.MaxBackupIndex=20
					ret = getBetween(logConfig, "log4j\\.appender\\.R\\.MaxBackupIndex=", "\\s+");
					if (ret != null)
						config.setLogFileCount(ret);
				}

				Element licenseFileElement = getChildElementByTagName(frameworkElement, "license-file");
				if (licenseFileElement != null) {
					String licenseFileDir = getElementValue(licenseFileElement);
					config.setLicenseFileDir(licenseFileDir);
				}

				// The ehcache element's values are copied onto a fresh EhCacheConfig through
				// XmlUtility.loadObject.
				Element ehcacheElement = getChildElementByTagName(frameworkElement, "ehcache");
				if (ehcacheElement != null) {
					EhCacheConfig ehcacheConfig = new EhCacheConfig();
					XmlUtility.loadObject(ehcacheElement, ehcacheConfig);
					config.setEhcache(ehcacheConfig);
					// maxElements is also copied into its own bean field; saveConfig copies it
					// back the other way before writing.
					config.setEhcacheMaxElements(ehcacheConfig.getMaxElements());
				}

				Element bi3serverElement = getChildElementByTagName(frameworkElement, "bi3server");
				if (bi3serverElement != null) {
					Element addressElement = getChildElementByTagName(bi3serverElement, "address");
					if (addressElement != null) {
						String bi3svrAddr = getElementValue(addressElement);
						config.setBi3svrAddr(bi3svrAddr);
					}
				}

				Element skipLog4jHandlerElement = getChildElementByTagName(frameworkElement, "skip-log4j-handler");
				if (skipLog4jHandlerElement != null) {
					config.setSkipLog4jHandler(getElementValue(skipLog4jHandlerElement));
				}
			}

			userManagerElement = getChildElementByTagName(root, "usermanager");
			if (userManagerElement != null) {
				// 显示功能管理
				Element showFunctionManagerElement = getChildElementByTagName(userManagerElement, "show-function-manager");
				if (showFunctionManagerElement != null) {
					config.setShowFunctionManager(getElementValue(showFunctionManagerElement));
				}

				Element defEncryptTypeElement = getChildElementByTagName(userManagerElement, "default-encrypt-type");
				if (defEncryptTypeElement != null) {
					config.setEncryptType(getElementValue(defEncryptTypeElement));
				}

				// the value of validation-class
				Element validationClassElement = getChildElementByTagName(userManagerElement, "validation-class");
				if (validationClassElement != null) {
					config.setValidationClass(getElementValue(validationClassElement));
				}

				Element adPropDirElement = getChildElementByTagName(userManagerElement, "ad-prop-dir");
				if (adPropDirElement != null) {
					config.setAdPropDir(getElementValue(adPropDirElement));
				}

				Element notifierClassElement = getChildElementByTagName(userManagerElement, "usermanagerNotifier-class");
				if (notifierClassElement != null) {
					String notifierClasses = getNotifierClasses(notifierClassElement);
					if (notifierClasses != null) {
						config.setNotifierClasses(notifierClasses);
					}
				}

				Element showMyPasswordModifyElement = getChildElementByTagName(userManagerElement, "show-mypassword-modify-btn");
				if (showMyPasswordModifyElement != null) {
					config.setShowMyPasswordModifyBtn(getElementValue(showMyPasswordModifyElement));
				}

				// The older element name is read only when the current one is absent; saveConfig
				// writes the current name and removes the older one.
				Element userSynchronizationClassElement = getChildElementByTagName(userManagerElement, "user-synchronization-class");
				if (userSynchronizationClassElement == null) {
					userSynchronizationClassElement = getChildElementByTagName(userManagerElement, "userSynchronization-class"); // 老版本中错误写法
				}
				if (userSynchronizationClassElement != null) {
					config.setUserSynchronizationClass(getElementValue(userSynchronizationClassElement));
				}
			}

			freequeryElement = getChildElementByTagName(root, "freequery");
			if (freequeryElement != null) {
				Element defaultDialogTitleElement = getChildElementByTagName(freequeryElement, "default-dialog-title");
				if (defaultDialogTitleElement != null) {
					config.setDefaultTitle(getElementValue(defaultDialogTitleElement));
				}

				Element showInternationalOptionElement = getChildElementByTagName(freequeryElement, "show-international-option");
				if (showInternationalOptionElement != null) {
					config.setShowInternationalOption(getElementValue(showInternationalOptionElement));
				}

				Element showSubMenuStyleOptionElement = getChildElementByTagName(freequeryElement, "show-sub-menu-style-option");
				if (showSubMenuStyleOptionElement != null) {
					config.setShowSubMenuStyleOption(getElementValue(showSubMenuStyleOptionElement));
				}

				Element showPCPageThemeSettingElement = getChildElementByTagName(freequeryElement, "show-pc-page-theme-setting");
				if (showPCPageThemeSettingElement != null) {
					config.setShowPCPageThemeSetting(getElementValue(showPCPageThemeSettingElement));
				}
			}

			scheduletaskElement = getChildElementByTagName(root, "scheduletask");
			if (scheduletaskElement != null) {
				Element runAtElement = getChildElementByTagName(scheduletaskElement, "run-at");
				if (runAtElement != null)
					config.setRunAt(getElementValue(runAtElement));

				Element appserverUrlElement = getChildElementByTagName(scheduletaskElement, "appserver-url");
				if (appserverUrlElement != null)
					config.setAppServerUrl(getElementValue(appserverUrlElement));

				Element remoteUrlElement = getChildElementByTagName(scheduletaskElement, "remote-url");
				if (remoteUrlElement != null)
					config.setRemoteUrl(getElementValue(remoteUrlElement));
			}

			// 如果找到Extensions根节点, 则设置对应参数
			Element extensionsElement = getChildElementByTagName(root, "extensions");
			if(extensionsElement != null)
			{
				Element extDirElement = getChildElementByTagName(extensionsElement, "extensions-dir");
				if(extDirElement != null)
				{
					config.setExtensionDirectory(getElementValue(extDirElement));
				}
			}

			// 如果找到objectpool根节点, 则设置对应参数
	        Element objectPoolElement = getChildElementByTagName(root, "objectpool");
	        if(objectPoolElement != null) {
	        	Element maxActiveElement = getChildElementByTagName(objectPoolElement, "scriptableobjectpool-max-active");
	        	if(maxActiveElement != null)
	        	{
	        		config.setScriptableObjectPoolMaxActive(getElementValue(maxActiveElement));
	        	}

	        	Element initCountElement = getChildElementByTagName(objectPoolElement, "scriptableobjectpool-init-count");
	        	if(initCountElement != null)
	        	{
	        		config.setScriptableObjectPoolInitCount(getElementValue(initCountElement));
	        	}
	        }
	        // 动态链接库目录和外联目录分开（与外联无关）
	        Element dynamicLibrary = getChildElementByTagName(root, "dynamiclibrary");
	        if(dynamicLibrary != null)
	        {
	        	Element dynamicLibraryPath = getChildElementByTagName(dynamicLibrary,"dynamic-library-path");
	        	if(dynamicLibraryPath != null)
	        	{
	        		config.setDynamicLibraryPath(getElementValue(dynamicLibraryPath));
	        	}
	        }

	        // Storage settings are read after all built-in sections.
	        loadStorageConfig(doc, config);

			// Handlers see the parsed Document and the bean after all built-in values are filled,
			// so they can read or override any of them.
			for (IConfigHandler handler : handlers) {
				handler.loadConfig(doc, config);
			}

		} catch (Exception e) {
			// Any failure is logged and the partly filled bean is still returned.
			log.error(e.getMessage(), e);
		}
		return config;
	}

	/**
	 * Writes the bean to the XML config file in its directory, creating the file and any missing
	 * sections. The properties file also records the directory. Missing elements are added; some
	 * are removed when their value says so.
	 */
	public void saveConfig(ConfigDataBean config) {
		// A bean without an ehcache section gets a default one, so the ehcache element can always
		// be written.
		if (config.getEhcache() == null) {
			config.setEhcache(new EhCacheConfig());
		}
		// The separately edited maxElements field goes back into the ehcache object before the
		// object is serialised.
		config.getEhcache().setMaxElements(config.getEhcacheMaxElements());

		String configFileDir = config.getConfigFileDir();
		ConfigHelper configHelper = ConfigHelper.getInstance();
		// An empty directory falls back to the default config location.
		if (StringUtil.isNullOrEmpty(configFileDir)) {
			configFileDir = configHelper.getConfigPropFileLocation();
		}
		configFileDir = configFileDir.trim();
		// One trailing slash or backslash is dropped: "/opt/conf/" becomes "/opt/conf". Only one
		// is removed, so "/opt/conf//" keeps one.
		if (configFileDir.endsWith("/") || configFileDir.endsWith("\\")) {//删除文件路径后面的/或\
			configFileDir = configFileDir.substring(0, configFileDir.length() - 1);
		}
		// The directory is recorded in the properties file before the XML is written, so it is
		// kept even if writing fails later.
		saveConfigFileDir(configFileDir);

		// Unlike loadConfig, the platform file separator is used here.
		String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			String newDbPass;
            Element root, daoElement, userManagerElement, freequeryElement, scheduletaskElement, frameworkElement;

			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// A file that does not parse, or whose root has the wrong name, is treated as
			// unusable.
			boolean fileIsOk = true;
			// 开始读属性文件
			Document doc = null;
			root = null;
			try {
				doc = docBuilder.parse(new File(fileName));
				root = doc.getDocumentElement();
				if (!ServerUtil.getProductNameLowerCase().equals(root.getTagName())) {
					fileIsOk = false;
				}
			} catch (Exception e) {
				fileIsOk = false;
			}
			// An unusable file is overwritten with an empty root, so any content it had is lost.
			if (!fileIsOk) {
				createQuararixConfigFile(fileName);
			}

			try {
				// The file is parsed again, so the rest of the method always works on a valid
				// document with the expected root.
				doc = docBuilder.parse(new File(fileName));
				root = doc.getDocumentElement();
				frameworkElement = getChildElementByTagName(root, "framework");
				if (frameworkElement == null) {
					frameworkElement = doc.createElement("framework");
					root.appendChild(frameworkElement);
				}

				Element logConfigElement = getChildElementByTagName(frameworkElement, "log-config");
				if (logConfigElement == null) {
					logConfigElement = doc.createElement("log-config");
					frameworkElement.appendChild(logConfigElement);
				}
				// The whole log configuration text is rebuilt from the bean, so any other lines in
				// the existing element are replaced.
				StringBuffer logConfigValue = new StringBuffer();
				// log4j.rootLogger=debug, R, C
				logConfigValue.append("log4j.rootLogger=").append(config.getGlobalLogLevel()).append(", R, C").append("\n");
				logConfigValue.append("log4j.logger.org.hibernate=ERROR").append("\n");
				logConfigValue.append("log4j.logger.org.quartz=ERROR").append("\n");
				logConfigValue.append("log4j.logger.quararix=").append(config.getQuararixLogLevel()).append("\n");
				logConfigValue.append("log4j.logger.smartbix=").append(config.getQuararixLogLevel()).append("\n");
				logConfigValue.append("log4j.appender.R=org.apache.log4j.RollingFileAppender").append("\n");
				// The file path is the directory plus "/" plus the lower-case product name and
				// ".log"; "/" is added only when the directory does not already end with it.
				if (config.getLogFileDir() != null && !"".equals(config.getLogFileDir().trim())) {
					logConfigValue.append("log4j.appender.R.File=").append(config.getLogFileDir());
					if (!config.getLogFileDir().endsWith("/"))
						logConfigValue.append("/");
					logConfigValue.append(ServerUtil.getProductNameLowerCase() + ".log\n");
				}
				if (config.getLogFileSize() != null && !"".equals(config.getLogFileSize().trim())) {
					// Sizes are stored in the bean without a unit and written with "KB" added,
					// matching what loadConfig removes.
					logConfigValue.append("log4j.appender.R.MaxFileSize=").append(config.getLogFileSize()).append("KB\n");
				}
				if (config.getLogFileCount() != null && !"".equals(config.getLogFileCount().trim())) {
					logConfigValue.append("log4j.appender.R.MaxBackupIndex=").append(config.getLogFileCount()).append("\n");
				}
				logConfigValue.append("log4j.appender.R.layout=org.apache.log4j.PatternLayout").append("\n");
				logConfigValue.append("log4j.appender.R.layout.ConversionPattern=%d{MM-dd HH:mm:ss} %5p %M(%c:%L) - %m%n").append("\n");

				logConfigValue.append("log4j.appender.C=org.apache.log4j.ConsoleAppender").append("\n");
				logConfigValue.append("log4j.appender.C.layout=org.apache.log4j.PatternLayout").append("\n");
				logConfigValue.append("log4j.appender.C.layout.ConversionPattern=%d{MM-dd HH:mm:ss} %5p %M(%c:%L) - %m%n").append("\n");

				// A second rolling appender for SQL logging uses the same directory, size and
				// backup count as the main log.
				logConfigValue.append("log4j.appender.sql=org.apache.log4j.RollingFileAppender").append("\n");
				if (config.getLogFileDir() != null && !"".equals(config.getLogFileDir().trim())) {
					logConfigValue.append("log4j.appender.sql.File=").append(config.getLogFileDir());
					if (!config.getLogFileDir().endsWith("/"))
						logConfigValue.append("/");
					logConfigValue.append(SQLLogUtil.getLogFolderPath() + ".log\n");
				}
				if (config.getLogFileSize() != null && !"".equals(config.getLogFileSize().trim())) {
					logConfigValue.append("log4j.appender.sql.MaxFileSize=").append(config.getLogFileSize()).append("KB\n");
				}
				if (config.getLogFileCount() != null && !"".equals(config.getLogFileCount().trim())) {
					logConfigValue.append("log4j.appender.sql.MaxBackupIndex=").append(config.getLogFileCount()).append("\n");
				}
				logConfigValue.append("log4j.appender.sql.layout=org.apache.log4j.PatternLayout").append("\n");
				logConfigValue.append("log4j.appender.sql.layout.ConversionPattern=%m%n").append("\n");
				logConfigValue.append("log4j.logger.common.sql=info,sql").append("\n");
				// All the log lines are stored as one text node of the log-config element.
				updateElementValue(doc, logConfigElement, logConfigValue.toString());

				// license位置
				Element licenseFileElement = getChildElementByTagName(frameworkElement, "license-file");
				if (licenseFileElement == null) {
					licenseFileElement = doc.createElement("license-file");
					frameworkElement.appendChild(licenseFileElement);
				}
				updateElementValue(doc, licenseFileElement, config.getLicenseFileDir());

				// ehcache
				Element ehcacheElement = getChildElementByTagName(frameworkElement, "ehcache");
				if (ehcacheElement == null) {
					ehcacheElement = doc.createElement("ehcache");
					frameworkElement.appendChild(ehcacheElement);
				}
				updateEhCacheElement(ehcacheElement, config.getEhcache());

				// bi3server
				Element bi3serverElement = getChildElementByTagName(frameworkElement, "bi3server");
				// An empty server address removes the whole bi3server section; any other value
				// creates or updates its address child.
				if ("".equals(config.getBi3svrAddr())) {
					if (bi3serverElement != null) {
						frameworkElement.removeChild(bi3serverElement);
					}
				} else {
					if (bi3serverElement == null) {
						bi3serverElement = doc.createElement("bi3server");
						frameworkElement.appendChild(bi3serverElement);
					}
					Element bi3svrAddrElement = getChildElementByTagName(bi3serverElement, "address");
					if (bi3svrAddrElement == null) {
						bi3svrAddrElement = doc.createElement("address");
						bi3serverElement.appendChild(bi3svrAddrElement);
					}
					updateElementValue(doc, bi3svrAddrElement, config.getBi3svrAddr());
				}

				// skip-log4j-handler
				Element skipLog4jHandlerElement = getChildElementByTagName(frameworkElement, "skip-log4j-handler");
				if (skipLog4jHandlerElement == null) {
					skipLog4jHandlerElement = doc.createElement("skip-log4j-handler");
					frameworkElement.appendChild(skipLog4jHandlerElement);
				}
				updateElementValue(doc, skipLog4jHandlerElement, config.getSkipLog4jHandler());

				// 国际化
				Element commonElement = getChildElementByTagName(root, "common");
				// For the language "zh_CN" the common section is removed entirely; any other
				// language is written into common/language.
				if (config.getDbLang().equals("zh_CN")) {
					if (commonElement != null) {
						commonElement.getParentNode().removeChild(commonElement);
					}
				} else {
					if (commonElement == null) {
						commonElement = doc.createElement("common");
						root.appendChild(commonElement);
					}
					Element languageElement = getChildElementByTagName(commonElement, "language");
					if (languageElement == null) {
						languageElement = doc.createElement("language");
						commonElement.appendChild(languageElement);
					}
					updateElementValue(doc, languageElement, config.getDbLang());
				}

				// 数据库连接
				daoElement = getChildElementByTagName(root, "dao");
				if (daoElement == null) {
					daoElement = doc.createElement("dao");
					root.appendChild(daoElement);
				}

				Element dbTypeElement = getChildElementByTagName(daoElement, "database-type");
				if (dbTypeElement == null) {
					dbTypeElement = doc.createElement("database-type");
					daoElement.appendChild(dbTypeElement);
				}
				updateElementValue(doc, dbTypeElement, config.getDbType());

				Element dbAddrElement = getChildElementByTagName(daoElement, "server-name");
				if (dbAddrElement == null) {
					dbAddrElement = doc.createElement("server-name");
					daoElement.appendChild(dbAddrElement);
				}
				updateElementValue(doc, dbAddrElement, config.getDbAddr());

				Element dbNameElement = getChildElementByTagName(daoElement, "database-name");
				if (dbNameElement == null) {
					dbNameElement = doc.createElement("database-name");
					daoElement.appendChild(dbNameElement);
				}
				updateElementValue(doc, dbNameElement, config.getDbName());

				Element dbUserElement = getChildElementByTagName(daoElement, "username");
				if (dbUserElement == null) {
					dbUserElement = doc.createElement("username");
					daoElement.appendChild(dbUserElement);
				}
				updateElementValue(doc, dbUserElement, config.getDbUser());

				// encrypt-type is written only when non-blank; a blank value leaves any existing
				// element unchanged.
				String dbPassEncryptType = config.getDbPassEncryptType();
				if (dbPassEncryptType != null && !"".equals(dbPassEncryptType.trim())) {
					Element dbPassEncryptTypeElement = getChildElementByTagName(daoElement, "encrypt-type");
					if (dbPassEncryptTypeElement == null) {
						dbPassEncryptTypeElement = doc.createElement("encrypt-type");
						daoElement.appendChild(dbPassEncryptTypeElement);
					}
					updateElementValue(doc, dbPassEncryptTypeElement, dbPassEncryptType);
				}

				Element dbPassElement = getChildElementByTagName(daoElement, "pass");
				if (dbPassElement == null) {
					dbPassElement = doc.createElement("pass");
					daoElement.appendChild(dbPassElement);
				}
				// Set only when the bean carries a new password, so that the cache is replaced
				// only after the file has been written.
				newDbPass = null;
				String dbPass = config.getDbPass();
				// An empty password in the bean means the cached password from the last load or
				// save is written back.
				if (StringUtil.isNullOrEmpty(dbPass)) {//使用保存过的密码
					dbPass = _savedDbPass;
				} else {//保存新密码
					newDbPass = dbPass;
				}
				// Mirrors loadConfig: a type of null or "0" writes plain text, any other value
				// writes the DES-encrypted password.
				if (dbPassEncryptType == null || "0".equals(dbPassEncryptType)) {
					// do nothing
				} else {
					dbPass = EncryptUtil.encryptDES(dbPass);
				}
				updateElementValue(doc, dbPassElement, dbPass);

				Element dbEncodingElement = getChildElementByTagName(daoElement, "database-encoding");
				// The encoding "GBK" removes the database-encoding element; any other value is
				// written.
				if (config.getDbEncoding().equals("GBK")) {
					if (dbEncodingElement != null) {
						dbEncodingElement.getParentNode().removeChild(dbEncodingElement);
					}
				} else {
					if (dbEncodingElement == null) {
						dbEncodingElement = doc.createElement("database-encoding");
						daoElement.appendChild(dbEncodingElement);
					}
					updateElementValue(doc, dbEncodingElement, config.getDbEncoding());
				}

				// Pool sizes are written only when non-blank, so an empty field leaves the
				// existing value in the file.
				String maxCount = config.getMaxCount();
				if (maxCount != null && !"".equals(maxCount.trim())) {
					Element maxCountElement = getChildElementByTagName(daoElement, "max-count");
					if (maxCountElement == null) {
						maxCountElement = doc.createElement("max-count");
						daoElement.appendChild(maxCountElement);
					}
					updateElementValue(doc, maxCountElement, maxCount);
				}

				String initCount = config.getInitCount();
				if (initCount != null && !"".equals(initCount.trim())) {
					Element initCountElement = getChildElementByTagName(daoElement, "init-count");
					if (initCountElement == null) {
						initCountElement = doc.createElement("init-count");
						daoElement.appendChild(initCountElement);
					}
					updateElementValue(doc, initCountElement, initCount);
				}

				// The batch-size item is handled only for the database type "ORACLE", and the
				// MySQL options only for "MYSQL"; other types leave both untouched.
				if ("ORACLE".equals(config.getDbType())) {
					boolean checked = "true".equals(config.getOracleSpecial());
					Element hibernateElement = getChildElementByTagName(daoElement, "hibernate");
					if (hibernateElement != null) {
						// -1 (no item): add one with value 0 if the flag is set. Any other result
						// with the flag set: leave it as is. Flag cleared: remove the item.
						int batchSize = getHibernateJdbcBatchSize(hibernateElement);
						if (batchSize == -1) {
							if (checked) {
								// 添加配置项
								Element itemElement = doc.createElement("item");
								itemElement.setAttribute("key", "hibernate.jdbc.batch_size");
								itemElement.setAttribute("value", "0");
								hibernateElement.appendChild(itemElement);
							}
						} else if (checked) {
							// 不需要更新
						} else {
							// 需要删除节点<item key="hibernate.jdbc.batch_size"
							// value="21" />
							boolean flag = false;
							// The loop stops with childNode on the matching item, which is then
							// removed.
							Node childNode = hibernateElement.getFirstChild();
							while (childNode != null && !flag) {
								if ("item".equals(childNode.getNodeName())) {
									NamedNodeMap map = childNode.getAttributes();
									Node key = map.getNamedItem("key");
									if (key != null) {
										String k = key.getNodeValue();
										if ("hibernate.jdbc.batch_size".equals(k)) {
											flag = true;
											break;
										}
									}
								}
								childNode = childNode.getNextSibling();
							}
							if (flag) {
								hibernateElement.removeChild(childNode);
							}
						}
					} else {
						// No hibernate section exists, so one is created together with the item
						// only when the flag is set.
						if (checked) {
							hibernateElement = doc.createElement("hibernate");
							daoElement.appendChild(hibernateElement);
							Element itemElement = doc.createElement("item");
							itemElement.setAttribute("key", "hibernate.jdbc.batch_size");
							itemElement.setAttribute("value", "0");
							hibernateElement.appendChild(itemElement);
						}
					}
				} else if ("MYSQL".equals(config.getDbType())) {
					String mysqlCluster = config.getMysqlCluster();
					if (mysqlCluster != null && !"".equals(mysqlCluster.trim())) {
						Element mysqlClusterElement = getChildElementByTagName(daoElement, "mysql-cluster");
						if (mysqlClusterElement == null) {
							mysqlClusterElement = doc.createElement("mysql-cluster");
							daoElement.appendChild(mysqlClusterElement);
						}
						updateElementValue(doc, mysqlClusterElement, mysqlCluster);
					}
					String mysql8 = config.getMysql8();
					if (mysql8 != null && !"".equals(mysql8.trim())) {
						Element mysql8Element = getChildElementByTagName(daoElement, "mysql8");
						if (mysql8Element == null) {
							mysql8Element = doc.createElement("mysql8");
							daoElement.appendChild(mysql8Element);
						}
						updateElementValue(doc, mysql8Element, mysql8);
					}
				}

				String dbValMethod = config.getDbValMethod();
				if (dbValMethod != null && !"".equals(dbValMethod.trim())) {
					Element dbValMethodElement = getChildElementByTagName(daoElement, "validation-query-method");
					if (dbValMethodElement == null) {
						dbValMethodElement = doc.createElement("validation-query-method");
						daoElement.appendChild(dbValMethodElement);
					}
					updateElementValue(doc, dbValMethodElement, dbValMethod);
				}

				// Catalog tree配置
				Element catalogTreeElement = getChildElementByTagName(root, "catalogtree");
				// The catalog tree section is always present after a save, and its
				// purview-type-compare child is always removed.
				if (catalogTreeElement == null) {
					catalogTreeElement = doc.createElement("catalogtree");
					root.appendChild(catalogTreeElement);
				}
				Element purviewTypeCompareElement = getChildElementByTagName(catalogTreeElement, "purview-type-compare");
				if (purviewTypeCompareElement != null) {
					catalogTreeElement.removeChild(purviewTypeCompareElement);
				}

				//用户管理模块配置
				userManagerElement = getChildElementByTagName(root, "usermanager");
				if (userManagerElement == null) {
					userManagerElement = doc.createElement("usermanager");
					root.appendChild(userManagerElement);
				}

				// 密码加密方式
				Element defEncryptTypeElement = getChildElementByTagName(userManagerElement, "default-encrypt-type");
				if (defEncryptTypeElement == null) {
					defEncryptTypeElement = doc.createElement("default-encrypt-type");
					userManagerElement.appendChild(defEncryptTypeElement);
				}
				updateElementValue(doc, defEncryptTypeElement, config.getEncryptType());

				// the value of validation-class
				Element validationClassElement = getChildElementByTagName(userManagerElement, "validation-class");
				if (validationClassElement == null) {
					validationClassElement = doc.createElement("validation-class");
					userManagerElement.appendChild(validationClassElement);
				}
				updateElementValue(doc, validationClassElement, config.getValidationClass());

				Element adPropDirElement = getChildElementByTagName(userManagerElement, "ad-prop-dir");
				if (adPropDirElement == null) {
					adPropDirElement = doc.createElement("ad-prop-dir");
					userManagerElement.appendChild(adPropDirElement);
				}
				updateElementValue(doc, adPropDirElement, config.getAdPropDir());

				Element showFunctionManagerElement = getChildElementByTagName(userManagerElement, "show-function-manager");
				if (showFunctionManagerElement == null) {
					showFunctionManagerElement = doc.createElement("show-function-manager");
					userManagerElement.appendChild(showFunctionManagerElement);
				}
				updateElementValue(doc, showFunctionManagerElement, config.getShowFunctionManager());

				// Splits on ";" with surrounding whitespace, so "a ; b;c" gives a, b and c.
				String notifierClasses = config.getNotifierClasses();
				String[] ncs = notifierClasses.split("\\s*;\\s*");
				Element notifierClassElement = getChildElementByTagName(userManagerElement, "usermanagerNotifier-class");
				if (!"".equals(notifierClasses) && ncs.length > 0) {
					if (notifierClassElement == null) {
						notifierClassElement = doc.createElement("usermanagerNotifier-class");
						userManagerElement.appendChild(notifierClassElement);
					} else { // 清空现有的节点.
						// Existing class children are removed from the end until none are left,
						// then the list is rebuilt from the bean.
						Node node = notifierClassElement.getLastChild();
						while (node != null) {
							notifierClassElement.removeChild(node);
							node = notifierClassElement.getLastChild();
						}
					}
					for (String notifier : ncs) {
						if (!"".equals(notifier.trim())) {
							Element el = doc.createElement("class");
							notifierClassElement.appendChild(el);
							updateElementValue(doc, el, notifier);
						}
					}
				} else {
					// An empty notifier string removes the whole notifier element.
					if (notifierClassElement != null) {
						userManagerElement.removeChild(notifierClassElement);
					}
				}

				Element showMyPasswordModifyElement = getChildElementByTagName(userManagerElement, "show-mypassword-modify-btn");
				if (showMyPasswordModifyElement == null) {
					showMyPasswordModifyElement = doc.createElement("show-mypassword-modify-btn");
					userManagerElement.appendChild(showMyPasswordModifyElement);
				}
				updateElementValue(doc, showMyPasswordModifyElement, config.getShowMyPasswordModifyBtn());

				Element userSynchronizationClassElement = getChildElementByTagName(userManagerElement, "user-synchronization-class");
				if (userSynchronizationClassElement == null) {
					userSynchronizationClassElement = doc.createElement("user-synchronization-class");
					userManagerElement.appendChild(userSynchronizationClassElement);
				}
				updateElementValue(doc, userSynchronizationClassElement, config.getUserSynchronizationClass());

				// Only the current element name is kept; the older spelling is dropped once the
				// value has moved to it.
				Element oldUserSyncClassElem = getChildElementByTagName(userManagerElement, "userSynchronization-class");
				if(oldUserSyncClassElem != null){//不再支持老版本写法
					userManagerElement.removeChild(oldUserSyncClassElem);
				}

				//自由查询配置
				freequeryElement = getChildElementByTagName(root, "freequery");
				if (freequeryElement == null) {
					freequeryElement = doc.createElement("freequery");
					root.appendChild(freequeryElement);
				}

				Element defaultDialogTitleElement = getChildElementByTagName(freequeryElement, "default-dialog-title");
				if (defaultDialogTitleElement == null) {
					defaultDialogTitleElement = doc.createElement("default-dialog-title");
					freequeryElement.appendChild(defaultDialogTitleElement);
				}
				updateElementValue(doc, defaultDialogTitleElement, config.getDefaultTitle());

				Element showInternationalOptionElement = getChildElementByTagName(freequeryElement, "show-international-option");
				if (showInternationalOptionElement == null) {
					showInternationalOptionElement = doc.createElement("show-international-option");
					freequeryElement.appendChild(showInternationalOptionElement);
				}
				updateElementValue(doc, showInternationalOptionElement, config.getShowInternationalOption());


				Element showSubMenuStyleOptionElement = getChildElementByTagName(freequeryElement, "show-sub-menu-style-option");
				if (showSubMenuStyleOptionElement == null) {
					showSubMenuStyleOptionElement = doc.createElement("show-sub-menu-style-option");
					freequeryElement.appendChild(showSubMenuStyleOptionElement);
				}
				updateElementValue(doc, showSubMenuStyleOptionElement, config.getShowSubMenuStyleOption());

				Element showPCPageThemeSettingElement = getChildElementByTagName(freequeryElement, "show-pc-page-theme-setting");
				if (showPCPageThemeSettingElement == null) {
					showPCPageThemeSettingElement = doc.createElement("show-pc-page-theme-setting");
					freequeryElement.appendChild(showPCPageThemeSettingElement);
				}
				updateElementValue(doc, showPCPageThemeSettingElement, config.getShowPCPageThemeSetting());

				//定时任务配置
				scheduletaskElement = getChildElementByTagName(root, "scheduletask");
				if (scheduletaskElement == null) {
					scheduletaskElement = doc.createElement("scheduletask");
					root.appendChild(scheduletaskElement);
				}

				Element runAtElement = getChildElementByTagName(scheduletaskElement, "run-at");
				if (runAtElement == null) {
					runAtElement = doc.createElement("run-at");
					scheduletaskElement.appendChild(runAtElement);
				}
				updateElementValue(doc, runAtElement, config.getRunAt());

				Element appserverUrlElement = getChildElementByTagName(scheduletaskElement, "appserver-url");
				if (appserverUrlElement == null) {
					appserverUrlElement = doc.createElement("appserver-url");
					scheduletaskElement.appendChild(appserverUrlElement);
				}
				updateElementValue(doc, appserverUrlElement, config.getAppServerUrl());

				Element remoteUrlElement = getChildElementByTagName(scheduletaskElement, "remote-url");
				if (remoteUrlElement == null) {
					remoteUrlElement = doc.createElement("remote-url");
					scheduletaskElement.appendChild(remoteUrlElement);
				}
				updateElementValue(doc, remoteUrlElement, config.getRemoteUrl());

				// 外联目录配置设置
				Element extensionsElement = getChildElementByTagName(doc.getDocumentElement(), "extensions");
				// An empty extension directory removes the extensions section; any other value is
				// written into extensions-dir.
				if ("".equals(config.getExtensionDirectory())) {
					if (extensionsElement != null) {
						doc.getDocumentElement().removeChild(extensionsElement);
					}
				} else {
					if (extensionsElement == null) {
						extensionsElement = doc.createElement("extensions");
						doc.getDocumentElement().appendChild(extensionsElement);
					}

					Element extDirElement = getChildElementByTagName(extensionsElement, "extensions-dir");
					if (extDirElement == null) {
						extDirElement = doc.createElement("extensions-dir");
						extensionsElement.appendChild(extDirElement);
					}
					updateElementValue(doc, extDirElement, config.getExtensionDirectory());
				}

				// ScriptableObjectPool配置
				Element objectPoolElement = getChildElementByTagName(doc.getDocumentElement(), "objectpool");
				// The object pool section is always created, but its two values are written only
				// when non-blank.
				if (objectPoolElement == null) {
					objectPoolElement = doc.createElement("objectpool");
					doc.getDocumentElement().appendChild(objectPoolElement);
				}

				String scriptableObjectPoolMaxActive = config.getScriptableObjectPoolMaxActive();
				if (scriptableObjectPoolMaxActive != null && !"".equals(scriptableObjectPoolMaxActive.trim())) {
					Element maxCountElement = getChildElementByTagName(objectPoolElement, "scriptableobjectpool-max-active");
					if (maxCountElement == null) {
						maxCountElement = doc.createElement("scriptableobjectpool-max-active");
						objectPoolElement.appendChild(maxCountElement);
					}
					updateElementValue(doc, maxCountElement, scriptableObjectPoolMaxActive);
				}

				String scriptableObjectPoolInitCount = config.getScriptableObjectPoolInitCount();
				if (scriptableObjectPoolInitCount != null && !"".equals(scriptableObjectPoolInitCount.trim())) {
					Element initCountElement = getChildElementByTagName(objectPoolElement, "scriptableobjectpool-init-count");
					if (initCountElement == null) {
						initCountElement = doc.createElement("scriptableobjectpool-init-count");
						objectPoolElement.appendChild(initCountElement);
					}
					updateElementValue(doc, initCountElement, scriptableObjectPoolInitCount);
				}

				// 动态链接库目录和外联目录分开（与外联无关）
				Element dynamicLibraryElement = getChildElementByTagName(doc.getDocumentElement(), "dynamiclibrary");
				// The dynamic library section is separate from extensions; it is always created,
				// and its path is written only when non-blank.
				if (dynamicLibraryElement == null) {
					dynamicLibraryElement = doc.createElement("dynamiclibrary");
					doc.getDocumentElement().appendChild(dynamicLibraryElement);
				}

				String dynamicLibraryPath = config.getDynamicLibraryPath();
				if (dynamicLibraryPath != null && !"".equals(dynamicLibraryPath.trim())) {
					Element dynamicLibraryPathElem = getChildElementByTagName(dynamicLibraryElement, "dynamic-library-path");
					if (dynamicLibraryPathElem == null) {
						dynamicLibraryPathElem = doc.createElement("dynamic-library-path");
						dynamicLibraryElement.appendChild(dynamicLibraryPathElem);
					}
					updateElementValue(doc, dynamicLibraryPathElem, dynamicLibraryPath);
				}

				// Storage settings from the bean's extension map go into their own section before
				// the handlers run.
				saveStorageConfig(doc, config);

				// Handlers edit the same Document before it is written, so their changes are saved
				// together with the built-in sections.
				for (IConfigHandler handler : handlers) {
					handler.saveConfig(doc, config);
				}

				// The complete document replaces the file in one write.
				save(doc, fileName);

				// The cache takes the new password only after the file has been written, so a
				// failed save keeps the old password.
				if (newDbPass != null) {
					_savedDbPass = newDbPass;
				}

			} catch (SAXException e) {
				// Parse and I/O failures on the second parse are logged and raised as SAVE_FAILED.
				log.error(e.getMessage(), e);
				throw new QuararixException(ConfigErrorCode.SAVE_FAILED, e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new QuararixException(ConfigErrorCode.SAVE_FAILED, e);
			}
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage(), e);
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, e);
		}
	}

	/**
	 * Writes each EhCacheConfig value to a same-named child element. Ports of zero or below are
	 * written as "", so a port of 0 leaves the element empty.
	 */
	private void updateEhCacheElement(Element ehcacheElement, EhCacheConfig ehcache) {
		updateEhCacheItemElement(ehcacheElement, "rmiAddress", ehcache.getRmiAddress());
		updateEhCacheItemElement(ehcacheElement, "type", ehcache.getType());
		updateEhCacheItemElement(ehcacheElement, "multicastAddress", ehcache.getMulticastAddress());
		updateEhCacheItemElement(ehcacheElement, "multicastPort",
				ehcache.getMulticastPort() <= 0 ? "" : Integer.toString(ehcache.getMulticastPort()));
		updateEhCacheItemElement(ehcacheElement, "servers", ehcache.getServers());
		updateEhCacheItemElement(ehcacheElement, "listenPort", ehcache.getListenPort() <= 0 ? "" : Integer.toString(ehcache.getListenPort()));
		updateEhCacheItemElement(ehcacheElement, "remoteObjectPort",
				ehcache.getRemoteObjectPort() <= 0 ? "" : Integer.toString(ehcache.getRemoteObjectPort()));

		updateEhCacheItemElement(ehcacheElement, "maxElements", ehcache.getMaxElements());
	}

	/**
	 * Creates the child element if it is missing; a null value is written as "" instead of the
	 * text "null".
	 */
	private void updateEhCacheItemElement(Element ehcacheElement, String key, Object value) {
		Document doc = ehcacheElement.getOwnerDocument();

		Element element = getChildElementByTagName(ehcacheElement, key);
		if (element == null) {
			element = doc.createElement(key);
			ehcacheElement.appendChild(element);
		}
		updateElementValue(doc, element, value == null ? "" : String.valueOf(value));
	}

	/**
	 * Restarts the framework so that saved settings take effect; any failure is logged and raised
	 * as ACTIVATION_FAILED.
	 */
	public void applyConfig() {
		try {
			Framework.getInstance().reactivate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new QuararixException(ConfigErrorCode.ACTIVATION_FAILED, e);
		}
	}

	/**
	 * Opens a test connection to a data storage database through the shared ConnectionPool and
	 * returns "OK" on success. Any failure becomes CONNECTION_FAILED with a message detail.
	 */
	public String testQuararixXDataStorageConnection(String dbType, String dbAddr, String dbName, String dbUser, String dbPass) {
		// Type, address and name are required; user and password may be empty here.
		if (!checkValid(new String[] { dbType, dbAddr, dbName })) {
			throw new QuararixException(ConfigErrorCode.LACK_MPP_CONDITIONS);
		}

		DefaultConnectionInfo connInfo = new DefaultConnectionInfo();
		DBType type = DBType.valueOf(dbType);
		// Index 0 of the translated info is the driver class and index 1 the URL.
		String[] driverInfos = DbUtil.translateDriverInfo(type, dbAddr, dbName);
		connInfo.setId(UUIDGenerator.generate());
		connInfo.setAlias("QuararixXDataStorage");
		connInfo.setDriver(driverInfos[0]);
		connInfo.setUrl(driverInfos[1]);
		// For a URL starting with "JNDI:", user, password, pool size and driver type are not set.
		if (!connInfo.getUrl().startsWith("JNDI:")) {
			connInfo.setUser(dbUser);

			// A value with the "{AES}" prefix, as written by saveStorageConfig, is decrypted
			// before use; any other value is used as given.
			if (dbPass != null && dbPass.startsWith("{AES}")) {
				dbPass = dbPass.substring("{AES}".length());
				dbPass = AESCryption.decrypt(dbPass);
			}
			connInfo.setPassword(dbPass);
			// Fixed pool maximum of 100 for the test connection.
			connInfo.setMaxConnection(100);
			connInfo.setDriverType(type);
		}

		Connection conn = null;
		try {
			// A null connection is turned into an exception here so that it gets the same detail
			// handling below.
			conn = ConnectionPool.getInstance().getConnection(connInfo);
			if (conn == null) {
				throw new QuararixException(ConfigErrorCode.CONNECTION_FAILED);
			}
		} catch (Exception e) {
			// When the caught error is a QuararixException with a cause, the detail shows the
			// cause's message; otherwise it shows the caught error's own message.
			QuararixException ex = new QuararixException(ConfigErrorCode.CONNECTION_FAILED, e);
			ex.setErrorCode(ConfigErrorCode.CONNECTION_FAILED);
			if (e instanceof QuararixException && e.getCause() != null) {
				ex.setDetail(e.getCause().getMessage());
			} else {
				ex.setDetail(e.getMessage());
			}
			throw ex;
		}
		// The test connection is closed once it has been obtained.
		DbUtil.closeDBObject(null, null, conn);
		return "OK";
	}

	/**
	 * Tests repository settings by connecting with them, then lists the repository's system
	 * configuration keys that have the fixed prefix. Returns "OK" followed by "&&key: value"
	 * pairs, or a localised empty-repository note.
	 */
	public String testConnection(String dbType, String dbAddr, String dbName, String dbUser, String dbPass) {
		// The user is required here, unlike the data storage test.
		if (!checkValid(new String[] { dbType, dbAddr, dbName, dbUser })) {
			throw new QuararixException(ConfigErrorCode.LACK_CONDITIONS);
		}
		
		Repository repo = new Repository();
		repo.setDatabaseName(dbName);
		repo.setDatabaseType_1_4(dbType);
		// An empty password reuses the cached one, so the form can be tested without typing the
		// password again.
		if(StringUtil.isNullOrEmpty(dbPass)) { //使用保存过的密码
			dbPass = _savedDbPass;
		}
		repo.setPass(dbPass);
		repo.setServerName(dbAddr);
		repo.setUsername(dbUser);
		// The returned array is read by index: 0 driver, 1 URL, 2 user, 3 password, 5 maximum
		// connections.
		String[] repositoryInfo = repo.getRepositoryInfo(repo);

		DefaultConnectionInfo connInfo = new DefaultConnectionInfo();
		connInfo.setId(UUIDGenerator.generate());
		connInfo.setAlias("Repository");
		connInfo.setDriver(repositoryInfo[0]);
		connInfo.setUrl(repositoryInfo[1]);
		if (!connInfo.getUrl().startsWith("JNDI:")) {
			connInfo.setUser(repositoryInfo[2]);
			connInfo.setPassword(repositoryInfo[3]);
			// Index 5 must hold a number, or parseInt throws before any connection is tried.
			connInfo.setMaxConnection(Integer.parseInt(repositoryInfo[5]));
			connInfo.setDriverType(repo.getDatabaseType());
		}

		Connection conn = null;
		try {
			// A fresh provider is used instead of the shared pool.
			conn = new RepositoryConnectionProvider().getConnection(connInfo);
			if (conn == null) {
				throw new QuararixException(ConfigErrorCode.CONNECTION_FAILED);
			}
		} catch (Exception e) {
			QuararixException ex = new QuararixException(ConfigErrorCode.CONNECTION_FAILED, e);
			ex.setErrorCode(ConfigErrorCode.CONNECTION_FAILED);
			if (e instanceof QuararixException && e.getCause() != null) {
				ex.setDetail(e.getCause().getMessage());
			} else {
				ex.setDetail(e.getMessage());
			}
			throw ex;
		}

		// Example result with two matching keys: "OK&&<key1>: v1&&<key2>: v2".
		StringBuffer ret = new StringBuffer();
		ret.append("OK");
		try {
			PreparedStatement prep = null;
			ResultSet rs = null;
			try {
				prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
				rs = prep.executeQuery();
				int c = 0;
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					// Only keys with the prefix are reported, and rows with a null key are
					// skipped.
					if (key != null && key.startsWith("quararix.")) {
						c++;
						ret.append("&&").append(key).append(": ").append(value);
					}
				}
				// No matching key gives the same localised message as a failed query.
				if (c == 0) {
					ret.append("&&" + getProperty("KnowledgeBase") + getProperty("IsNull"));
				}
			} catch (SQLException e) {
				// A missing table or other SQL error is reported as an empty repository rather
				// than as a failure.
				ret.append("&&" + getProperty("KnowledgeBase") + getProperty("IsNull"));
			} finally {
				try {
                    if(rs != null) {
                        rs.close();
                    }
                } catch(SQLException e) {}
				try {
                    if(prep != null) {
                        prep.close();
                    }
                } catch(SQLException e) {}
			}
			// Errors while closing are ignored, so the built result is still returned.
			conn.close();
		} catch (Exception e1) {
		}
		return ret.toString();
	}

	/**
	 * Maps the status code from ConfigHelper.checkConfigFile to a ConfigStatus.
	 */
	public ConfigStatus getStatus() {
		int fileStatus = ConfigHelper.getInstance().checkConfigFile();
		switch (fileStatus) {
		// -1 means no entry file, 0 no config file, 1 configured, 2 config found under WEB-INF;
		// any other code gives UNKNOWN.
		case -1:
			return ConfigStatus.NO_ENTRY_FILE;
		case 0:
			return ConfigStatus.NO_CONFIG_FILE;
		case 1:
			// When configured but not active, a repository connection that opens shows the
			// database is reachable, so the fault is reported as SERVER_FAIL; a connection error
			// gives CONNECT_REPO_FAIL.
			if (!Framework.getInstance().isActived()) {
				try {
					DbUtil.getRepoConnection().close();
					return ConfigStatus.SERVER_FAIL;
				} catch (Exception e) {
					return ConfigStatus.CONNECT_REPO_FAIL;
				}
			}
			return ConfigStatus.NORMAL;
		case 2:
			return ConfigStatus.EXISTS_IN_WEB_INF;
		}
		// Reached only for codes outside -1..2.
		return ConfigStatus.UNKNOWN;
	}

	/**
	 * Looks up a localised string for the key in the locale of the common configuration.
	 */
	public String getProperty(String key) {
		return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}
	
	/**
	 * These getters pass through to ConfigHelper and ServerUtil so that setup pages can reach them
	 * through this service.
	 */
	public String getConfigPropFileLocation() {
		return ConfigHelper.getInstance().getConfigPropFileLocation();
	}
	
	public String getProductName() {
		return ServerUtil.getProductName();
	}
	
	public String getPropertiesName() {
		return ServerUtil.getPropertiesName();
	}
	
	public String getPropertiesFileName() {
		return ServerUtil.getPropertiesFileName();
	}
	
	public String getConfigName() {
		return ServerUtil.getConfigName();
	}
	
	/**
	 * Copies extension entries whose keys start with the data-storage prefix into child elements
	 * of a data-storage section, creating the section and children as needed.
	 */
	private void saveStorageConfig(Document doc, ConfigDataBean config) {
		Element smartbix = XmlUtility.getChildElementByTagName(doc.getDocumentElement(), "smartbix");
		if(smartbix == null) {
			smartbix = doc.createElement("smartbix");
			doc.getDocumentElement().appendChild(smartbix);
		}
		Element dataStorage = XmlUtility.getChildElementByTagName(smartbix, "data-storage");
		if(dataStorage == null) {
			dataStorage = doc.createElement("data-storage");
			smartbix.appendChild(dataStorage);
		}
		try {
			// The prefix is removed to form the element name; for example the prefix followed by
			// "url" becomes a url element. Keys without the prefix are ignored.
			for(Map.Entry<String, Object> entry: config.getExtension().entrySet()) {
				String key = entry.getKey();
				if(key.startsWith("smartbix.data-storage.")) {
					key = key.substring("smartbix.data-storage.".length());
					Element element = XmlUtility.getChildElementByTagName(dataStorage, key);
					if(element == null) {
						element = doc.createElement(key);
						dataStorage.appendChild(element);
					}
					
					String value = String.valueOf(entry.getValue());
					// The password element is stored as "{AES}" plus the encrypted value, which
					// loadStorageConfig and testQuararixXDataStorageConnection both recognise.
					if(key.equals("password")) {
						value = "{AES}" + AESCryption.encrypt(value);
					}
					XmlUtility.setTextContent(element, value);
				}
			}
		} catch (Exception e) {
			// Any failure, including encryption, becomes UNKOWN_ERROR.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	/**
	 * The reverse of saveStorageConfig: each child element of the data-storage section becomes an
	 * extension entry keyed by the prefix plus the tag name. A missing section adds nothing.
	 */
	private void loadStorageConfig(Document document, ConfigDataBean config) {
		Element smartbix = XmlUtility.getChildElementByTagName(document.getDocumentElement(), "smartbix");
		if(smartbix == null) {
			return;
		}
		Element storageElement = XmlUtility.getChildElementByTagName(smartbix, "data-storage");
		if(storageElement == null) {
			return;
		}
		NodeList childList = storageElement.getChildNodes();
		for(int i = 0; i < childList.getLength(); i++) {
			Node node = childList.item(i);
			// Text, whitespace and comment nodes between elements are skipped.
			if(!(node instanceof Element))
				continue;
			Element elem = (Element) node;
			String name = elem.getTagName();
			String value = XmlUtility.getTextContent(elem);
			// The password drops its "{AES}" prefix by length and is decrypted, so the bean holds
			// the plain value.
			if(name.equals("password")) {
				value = AESCryption.decrypt(value.substring("{AES}".length()));
			}
			// The extension map is created only when there is at least one element to store.
			if(config.getExtension() == null) {
				config.setExtension(new HashMap<String, Object>());
			}
			config.getExtension().put("smartbix.data-storage." + name, value);
		}
	}

	/**
	 * The JVM's maximum heap size in bytes, as reported by Runtime.
	 */
	public long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}
	
	/**
	 * Lists every address of every network interface as a host-address string, with no filtering
	 * by interface or address type. A SocketException while enumerating becomes UNKOWN_ERROR.
	 */
	public List<String> getIPList() {
		List<String> ips = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
				NetworkInterface net = en.nextElement();
				Enumeration<InetAddress> e =net.getInetAddresses();
				while(e.hasMoreElements()) {
					ips.add(e.nextElement().getHostAddress());
				}
			}
		} catch (SocketException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return ips;
	}
}
