package quararix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the values of a properties file. A file that is missing or can't be read holds no values.
 */
public class PropertiesUtil {

	private static final Logger log = Logger.getLogger(PropertiesUtil.class);

	private final Properties properties = new Properties();

	public PropertiesUtil(String fileName) {
		// A null file name leaves the properties empty, so getValue gives null or the default.
		if (fileName == null)
			return;
		InputStream in = null;
		try {
			in = new FileInputStream(fileName);
			properties.load(in);
		} catch (IOException e) {
			// A missing file (FileNotFoundException) lands here too and is logged only at debug
			// level.
			log.debug(e.getMessage());
		} finally {
			if (in != null) {
				try {
					// A failed close is ignored; the values already loaded stay.
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}

	public String getValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
