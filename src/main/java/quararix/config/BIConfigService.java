package quararix.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.PropertiesUtil;
import quararix.util.ServerUtil;
import quararix.util.XmlUtility;

/**
 * The server's configuration as the configuration page reads it (the remote service
 * "BIConfigService", which the login filters let through): the product name, and the settings of a
 * framework configuration file.
 */
public class BIConfigService implements IModule {
	private static final Logger log = Logger.getLogger(BIConfigService.class);

	private static final BIConfigService instance = new BIConfigService();

	protected BIConfigService() {
	}

	public static BIConfigService getInstance() {
		return instance;
	}

	public void activate() {
	}

	public String getProductName() {
		return ServerUtil.getProductName();
	}

	/**
	 * Reads the settings of a framework configuration file.
	 * 
	 * @param configFile
	 *            a configuration file of the server's configuration folder, found there by its file name;
	 *            null for the one the server runs with
	 * @return the settings; those the file does not hold stay null
	 */
	public ConfigDataBean loadConfig(String configFile) {
		ConfigDataBean bean = new ConfigDataBean();
		Document doc = null;
		if (configFile != null) {
			try {
				InputStream is = FrameworkConfiguration.getInstance().getConfigFile(new File(configFile).getName());
				if (is == null)
					throw new FileNotFoundException(configFile);
				try {
					doc = XmlUtility.parse(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(configFile);
			}
		} else if (FrameworkConfiguration.getInstance().isConfigDone()) {
			doc = FrameworkConfiguration.getInstance().getDocument();
		}
		if (doc != null) {
			Element dao = XmlUtility.getChildElementByTagName(doc.getDocumentElement(), "dao");
			XmlUtility.loadObject(dao, bean);
		}
		ServletContext context = FrameworkConfiguration.getInstance().getContext();
		if (context != null) {
			String propFile = ConfigHelper.getInstance().getConfigPropFileName();
			if (new File(propFile).isFile()) {
				String key = CommonUtil.getInstance().getConfigKeyName(context, "adPropDir");
				bean.setAdPropDir(new PropertiesUtil(propFile).getValue(key));
			}
		} else {
			log.debug("No servlet context: no properties file to read");
		}
		return bean;
	}
}
