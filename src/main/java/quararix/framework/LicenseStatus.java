package quararix.framework;

/**
 * The state of the licence server as the listener registered here keeps it; without a listener there
 * is nothing to remind of.
 */
public class LicenseStatus {
	/**
	 * One listener for the whole class: setting another replaces it, and null clears it.
	 */
	private static ILicenseStatusListener listener;

	private LicenseStatus() {
	}

	public static void setLicenseStatusListener(ILicenseStatusListener licenseStatusListener) {
		listener = licenseStatusListener;
	}

	public static boolean isLicenseServerDwonRemind() {
		return listener != null && listener.isLicenseServerDwonRemind();
	}

	public static String getRemindMessage() {
		// An empty text, never null, when no listener is set.
		return listener == null ? "" : listener.getRemindMessage();
	}
}
