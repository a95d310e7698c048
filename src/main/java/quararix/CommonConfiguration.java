package quararix;

import java.util.Locale;

/**
 * The settings of the "common" element of the framework configuration, which DAOModule loads at its
 * activation.
 */
public class CommonConfiguration {
	private static final CommonConfiguration instance = new CommonConfiguration();

	private Locale locale = Locale.getDefault();

	protected CommonConfiguration() {
	}

	public static CommonConfiguration getInstance() {
		return instance;
	}

	/**
	 * The language of the server's messages; the JVM's default until the configuration names one.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * A locale name such as "zh_CN" or "en".
	 */
	public void setLocale(String locale) {
		// Splits on '_' or '-', so "zh_CN" and "zh-CN" both give Locale("zh", "CN"). A third part
		// is dropped, and a null name throws NullPointerException.
		String[] parts = locale.trim().split("[_-]");
		this.locale = parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
	}
}
