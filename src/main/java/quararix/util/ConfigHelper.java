/*
 * Keeps the servlet context in static state and locates the main configuration file, either under
 * /WEB-INF or in an external directory named in a properties file under an application-prefixed
 * key. setContext must run before getInstance, which otherwise throws, and the stored context
 * backs every lookup here.
 */
package quararix.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * 配置文件帮助类
 * 
 * 
 */
public class ConfigHelper {
	private static ConfigHelper instance = null;
	private static ServletContext context = null;

	private static final String FILE_SEP = System.getProperty("file.separator");

	/**
	 * Integer.MIN_VALUE marks "not checked"; only results 1 and 2 are stored, so 0 and -1 are
	 * recomputed on each call.
	 */
	private static int configFile = Integer.MIN_VALUE;// 配置文件的类型

	private ConfigHelper() {
	}

	public static void setContext(ServletContext c) {
		// Only the first non-null context is kept; later calls change nothing, including the
		// directory and product name settings.
		if (context == null && c != null) {
			context = c;
			
			String productName = c.getInitParameter("ProductName");
			
			// The system property wins over the ConfigFileDir init parameter; without a
			// ProductName parameter its key is "Quararix.ConfigFileDir".
			String configDir = System.getProperty((productName == null ? "Quararix" : productName) + ".ConfigFileDir");
			if (configDir != null) {
				ServerUtil.setConfigFileDir(configDir);
			} else if (c.getInitParameter("ConfigFileDir") != null) {
				ServerUtil.setConfigFileDir(c.getInitParameter("ConfigFileDir"));
			}
			if (productName != null) {
				ServerUtil.setProductName(productName);
			}
		}
	}

	public static synchronized ConfigHelper getInstance() {
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException("Please call setContext method first.");
			}
			instance = new ConfigHelper();
		}
		return instance;
	}
	
	public ServletContext getContext() {
		return context;
	}

	/**
	 * 检查配置文件
	 * @return 
	 * 		0: 属性文件存在，但未找到配置文件<br>
	 * 		1: 配置文件在外部文件夹<br>
	 * 		2: 配置文件在WEB-INF<br>
	 * 		-1: 属性文件不存在时<br>
	 */
	public int checkConfigFile() {
		if (configFile == Integer.MIN_VALUE) {// 第一次获取后记录下来，以免每次都读取。
			//如果是web应用，用相对路径来读取配置文件
			if (context.getResourceAsStream("/WEB-INF/" + ServerUtil.getConfigName()) != null) {
				//配置文件在WEB-INF目录下
				configFile = 2;
				return 2;
			}
			//如果不是web应用，或者配置文件在classpath下，或者在配置文件所在的外部文件夹
			else if (fileExists(ServerUtil.getPropertiesName())) {
				PropertiesUtil prop = new PropertiesUtil(ServerUtil.getPropertiesName());
				// For an application named quararix the key is "quararix.configFileDir".
				String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
				String fileName = prop.getValue(key);
				if (fileName != null && fileExists(fileName + "/" + ServerUtil.getConfigName())) {
					// 配置文件在外部文件夹
					configFile = 1;
					return 1;
				} else {
					return 0;
				}
			} else {
				return -1;
			}
		} else {
			return configFile;
		}
	}

	/**
	 * 获取配置文件的路径
	 * 
	 * @return
	 */
	public String getConfigFileName() {
		// Unlike checkConfigFile this rechecks on every call; it returns a context-relative path
		// for /WEB-INF, a file-system path for the external directory, or null.
		String fileName = null;
		//应用的根目录
		if (context.getResourceAsStream("/WEB-INF/" + ServerUtil.getConfigName()) != null) {
			fileName = "/WEB-INF/" + ServerUtil.getConfigName();
		}
		//不是web应用，或者是web应用且classpath目录下有这个Properties文件
		else if (fileExists(ServerUtil.getPropertiesName())) {
			PropertiesUtil prop = new PropertiesUtil(ServerUtil.getPropertiesName());
			String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
			fileName = prop.getValue(key);
			if (fileName != null) {
				// A slash is added only when missing, so "/etc/app" and "/etc/app/" both give
				// "/etc/app/" plus the config name.
				if (!fileName.endsWith("/"))
					fileName += "/";
				fileName += ServerUtil.getConfigName();
			}
		}
		return fileName;
	}

	
	/**
	 * 获取配置文件(classpath)的绝对路径
	 * @return
	 */
	public String getConfigPropFileLocation(){
		try {
			File f = new File(ServerUtil.getPropertiesName());
			if (f.exists())
				return f.getParentFile().getCanonicalPath();
			else {
				String p = f.getCanonicalPath();
				int index = p.lastIndexOf(ServerUtil.getPropertiesFileName());
				// index - 1 also drops the separator before the file name; an absent name gives
				// index -1, and the resulting exception falls to the catch.
				p = p.substring(0, index - 1);
				return p;
			}
		} catch (Exception e) {
			return System.getProperty("user.dir") + FILE_SEP + ServerUtil.getConfigFileDir();
		}
	}

	/**
	 * 获取配置文件(classpath)的文件名全称
	 * @return
	 */
	public String getConfigPropFileName(){
		String configDir = getConfigPropFileLocation();
		File file = new File(configDir);
		if (!file.exists()) {
			file.mkdirs();			
		}
		String name = ServerUtil.getPropertiesFileName();
		try {
			return new File(file, name).getCanonicalPath();
		} catch (IOException e) {
			return ServerUtil.getPropertiesName();//获取失败，返回老方式
		}
	}
	
	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @return
	 */
	public boolean fileExists(String fileName) {
		return fileName != null && (new File(fileName)).exists();
	}

	/**
	 * 是否为开发模式的部署
	 * @return
	 */
	public boolean isDevEnv(){
		// Only the exact value "true" enables development mode.
		return "true".equals(context.getInitParameter("DevEnv"));
	}
	
	/**
	 * 在转发时，是否开启Referer的检查
	 * @return
	 */
	public boolean needCheckReferer(){
		// Checking stays on unless the parameter is exactly "false", including when it is absent.
		return !"false".equals(context.getInitParameter("CheckReferer"));
	}
	
}
