package quararix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a class (an error-code enum, for example) from the resource bundle named after it, in the
 * locale set for the current thread. A key the bundle does not hold is its own message.
 */
public class MessageHelper {

	/**
	 * Each thread keeps its own locale until it sets another, so a reused thread keeps the last
	 * one set.
	 */
	private static final ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

	private final String baseName;

	private MessageHelper(String baseName) {
		this.baseName = baseName;
	}

	public static MessageHelper getInstance(Class<?> clazz) {
		return new MessageHelper(clazz.getName());
	}

	public static void setCurrentLocale(Locale locale) {
		currentLocale.set(locale);
	}

	public static Locale getCurrentLocale() {
		Locale locale = currentLocale.get();
		return locale == null ? Locale.getDefault() : locale;
	}

	public String getMessage(String key) {
		try {
			// A missing bundle also throws MissingResourceException, so then every key is returned
			// as its own message.
			return ResourceBundle.getBundle(baseName, getCurrentLocale()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
