package quararix.config;

/**
 * The server settings that the configuration page shows: the repository's connection limit from the
 * framework configuration's "dao" element, and the folder of ad.properties from the properties file.
 */
public class ConfigDataBean {
	/**
	 * Kept as text: the dao element's value is stored without parsing, and callers convert it.
	 */
	private String maxCount;
	private String adPropDir;

	/**
	 * The largest number of repository connections (the dao element's max-count), as written there.
	 */
	public String getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * The folder that holds ad.properties; null when the properties file names none.
	 */
	public String getAdPropDir() {
		return adPropDir;
	}

	public void setAdPropDir(String adPropDir) {
		this.adPropDir = adPropDir;
	}
}
