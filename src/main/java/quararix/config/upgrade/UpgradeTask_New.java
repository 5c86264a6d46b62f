/*
 * Upgrade step for version 0.0.1 that adds SQL logging to the framework's XML configuration. It
 * looks up the configFileDir property and parses the XML file in that folder. It then appends
 * log4j properties for a rolling "sql" appender to the text of framework/log-config and writes the
 * file back. Finally it attaches a matching appender to the running common.sql logger. Any
 * exception is logged and makes doUpgrade return false; if the property key is absent, nothing
 * changes and it returns true.
 */
package quararix.config.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.config.ConfigErrorCode;
import quararix.framework.Framework;
import quararix.repository.UpgradeTask;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.DBType;
import quararix.util.PropertiesUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class UpgradeTask_New extends UpgradeTask {
	
	private static final Logger LOG = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public String getNewVersion() {
		return "0.0.1"; // 此升级任务对应的版本
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			//读取用户在配置文件中configFileDir项的值
			String propFile = ConfigHelper.getInstance().getConfigPropFileName();
			// A missing property-file name is turned into an exception so the outer catch reports
			// the upgrade as failed.
			if(propFile == null){
				throw new NullPointerException();
			}
			PropertiesUtil prop = new PropertiesUtil(propFile);
			Set<String> keySet = prop.getKeys();
			ServletContext context = (ServletContext)Framework.getInstance().getServletContext();
			// The key name comes from the servlet context, so the literal "configFileDir" may not
			// be the key actually looked up.
			String configFileDirKey = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir"); //配置项名称
			// Without the key the whole block is skipped and the method still returns true.
			if(keySet != null && keySet.contains(configFileDirKey))
			{
				String configFileDir = prop.getValue(configFileDirKey);
				if(StringUtil.isNullOrEmpty(configFileDir))
				{
					throw new NullPointerException();
				}
				// Only one trailing separator is removed: "/opt/conf/" becomes "/opt/conf", but
				// "/opt/conf//" becomes "/opt/conf/".
				configFileDir = configFileDir.trim();
				//格式化文件目录的“/”
				if(configFileDir.endsWith("/")||configFileDir.endsWith("\\")){
					configFileDir = configFileDir.substring(0, configFileDir.length()-1);
				}
				// The platform separator is used here, while the log path below always uses "/".
				String fileName = configFileDir + System.getProperty("file.separator") + ServerUtil.getConfigName();//配置文件路径
				
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = null;
				Element root = null;
				try{
					doc = docBuilder.parse(new File(fileName));
					// 获得根元素结点
					root = doc.getDocumentElement();
					// Only direct children of the root are searched, so a nested framework element
					// is not found.
					Element frameworkElement = getChildElementByTagName(root, "framework");
					if (frameworkElement == null) {
						throw new NullPointerException();
					}
					//获取framework下的log-config节点
					Element logConfigElement = getChildElementByTagName(frameworkElement, "log-config");
					if (logConfigElement == null) {
						throw new NullPointerException();
					}
					//设置sqls.log的路径
					String logFile = configFileDir+"/mlogs-quararix/sql/sqls.log";
					
					// Each line ends with "\n" so the block reads as separate properties lines
					// inside the element text.
					StringBuffer value = new StringBuffer();
					value.append("log4j.appender.sql=org.apache.log4j.RollingFileAppender\n");
					value.append("log4j.appender.sql.File=" + logFile+"\n");
					value.append("log4j.appender.sql.MaxFileSize=10240KB\n");
					value.append("log4j.appender.sql.MaxBackupIndex=5\n");
					value.append("log4j.appender.sql.layout=org.apache.log4j.PatternLayout\n");
					value.append("log4j.appender.sql.layout.ConversionPattern=%m%n\n");
					value.append("log4j.logger.common.sql=info,sql\n");//设置日志输出的记录点
	
					//log-config配置节点的第一个子节点
					Node childNode = logConfigElement.getFirstChild(); 
					// An empty log-config element has no first child and fails the upgrade.
					if (childNode == null) {
						throw new NullPointerException();
					}
					//如果第一个子节点不包含配置内容则添加,预防被多次执行
					if(!childNode.getTextContent().contains("log4j.appender.sql")){
						//@创建一个新的文本节点，然后用其替换原子节点，以改变元素内容
						logConfigElement.replaceChild(doc.createTextNode((childNode.getTextContent().endsWith("\n")
								?childNode.getTextContent():childNode.getTextContent()+ "\n")+ value.toString()),childNode);
						// 写入原始XML文件
						this.save(doc,fileName);
						//为common.sql日志配置输出
						Logger log =Logger.getLogger("common.sql");
						log.setLevel(Level.INFO);
						Layout layout = new PatternLayout("%m%n");
						RollingFileAppender appender;  
						appender = new RollingFileAppender(layout,logFile); 
						appender.setMaxFileSize("10240KB");  
						appender.setMaxBackupIndex(5);  
				     	log.addAppender(appender);  
					}
				}catch(Exception e){
					// Rethrown so the outer handler logs it and returns false.
					throw e;
				}
			}
		} catch (Exception e) {
			// The message names the package and target version, e.g. "Upgrade module
			// 'quararix.config.upgrade' to 0.0.1 fail.".
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}
	
	private Element getChildElementByTagName(Element parent, String name){
		// Walks the direct children in document order and returns the first element with an exact
		// name match, skipping text and comment nodes; returns null when none matches.
		for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()){
			if(node.getNodeType() != Node.ELEMENT_NODE)	continue;
			if(node.getNodeName().equals(name))
				return (Element)node;
		}
		return null;
	}

	/**
	 * Overwrites the whole file with indented output; errors become QuararixException, which the
	 * catch in doUpgrade turns into false. A failure while closing is ignored.
	 */
	private void save(Node doc,String fileName){
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(new File(fileName));
			Result result = new StreamResult(os);
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer transformer = transFact.newTransformer();
			// Indenting may add whitespace text nodes around existing elements in the rewritten
			// file.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);
		}
		catch (TransformerConfigurationException ex)
		{
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		}
		catch (TransformerException ex)
		{
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		}
		catch (FileNotFoundException ex)
		{
			throw new QuararixException(ConfigErrorCode.SAVE_FAILED, ex);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

}
