package quararix.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;
import quararix.util.XmlUtility;

/**
 * The framework configuration: the configuration file (quararix-config.xml) and the files beside it,
 * found in WEB-INF or in the folder that the properties file names (ConfigHelper), and the parsed
 * document. A text "${name:default}" in the document is the system property of that name, else the
 * default. No licence is read: the licence tables are empty, and no valid licence exists.
 */
public class FrameworkConfiguration implements IFrameworkConfiguration {
	private static final Logger log = Logger.getLogger(FrameworkConfiguration.class);

	private static final FrameworkConfiguration instance = new FrameworkConfiguration();

	/**
	 * "${db.host:localhost}" gives the system property db.host, else "localhost". "${x}" with x
	 * unset gives "". A name cannot hold ':' or '}'.
	 */
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^:}]+)(?::([^}]*))?\\}");

	private ServletContext context;

	/**
	 * The folder of the configuration files: a path of the web application ("/WEB-INF/") or of the
	 * file system.
	 */
	private String configDir;

	private boolean inWebApp;

	private Document document;

	/**
	 * Both tables are empty and unmodifiable: put throws UnsupportedOperationException.
	 */
	private final Map<Integer, Integer> licenseMap = Collections.unmodifiableMap(new HashMap<Integer, Integer>());

	private final Map<String, Integer> licenseKeyMap = Collections.unmodifiableMap(new HashMap<String, Integer>());

	private FrameworkConfiguration() {
	}

	public static FrameworkConfiguration getInstance() {
		return instance;
	}

	/**
	 * Finds and reads the configuration of this web application.
	 */
	public synchronized void init(ServletContext context) {
		this.context = context;
		ConfigHelper.setContext(context);
		ConfigHelper helper = ConfigHelper.getInstance();
		int where = helper.checkConfigFile();
		String fileName = helper.getConfigFileName();
		// 2 means the file is inside the web application, 1 in the file system. Any other answer,
		// or no file name, fails the startup.
		if (where != 1 && where != 2 || fileName == null)
			throw new QuararixException(CommonErrorCode.SERVER_STARTUP_FAIL).setDetail("No " + ServerUtil.getConfigName() + " in /WEB-INF/ nor in the folder that " + ServerUtil.getPropertiesName() + " names");
		inWebApp = where == 2;
		// "/WEB-INF/quararix-config.xml" gives "/WEB-INF/". The folder keeps its trailing
		// separator.
		configDir = fileName.substring(0, fileName.length() - ServerUtil.getConfigName().length());
		InputStream is = getConfigFile(ServerUtil.getConfigName());
		try {
			document = XmlUtility.parse(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		// Only text nodes are resolved. "${...}" in an attribute, such as a class or ref, stays as
		// written.
		resolveProperties(document.getDocumentElement());
		log.info("Configuration: " + fileName);
	}

	private static void resolveProperties(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				Matcher m = PROPERTY.matcher(child.getNodeValue());
				StringBuffer sb = new StringBuffer();
				while (m.find())
					m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group(2) == null ? "" : m.group(2))));
				m.appendTail(sb);
				child.setNodeValue(sb.toString());
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				resolveProperties(child);
			}
		}
	}

	public ServletContext getContext() {
		return context;
	}

	public boolean isConfigDone() {
		return document != null;
	}

	/**
	 * The URL of a file beside the configuration file, or null when there is none.
	 */
	public URL getConfigFileURL(String name) {
		try {
			// Inside the web application the path is resolved through the servlet context, else
			// relative to the folder in the file system.
			if (inWebApp)
				return context.getResource(configDir + name);
			File file = new File(configDir, name);
			return file.exists() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public InputStream getConfigFile(String name) {
		URL url = getConfigFileURL(name);
		// A missing file gives null. A file that cannot be opened throws, with its name as detail.
		if (url == null)
			return null;
		try {
			return url.openStream();
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(name);
		}
	}

	public Document getDocument() {
		return document;
	}

	public Map<Integer, Integer> getLicenseMap() {
		return licenseMap;
	}

	public Map<String, Integer> getLicenseKeyMap() {
		return licenseKeyMap;
	}

	/**
	 * No licence is read, so there is none that is valid.
	 */
	public boolean isExistsValidLicense() {
		return false;
	}

	/**
	 * The text of the licence: none.
	 */
	public String getLicenseContent() {
		return null;
	}

	/**
	 * The file of the licence: none.
	 */
	public String getLicenseFile() {
		return null;
	}
}
