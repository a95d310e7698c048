/*
 * Detects which servlet container hosts the code by probing the classpath for one vendor class
 * each of Tomcat, WebLogic and WebSphere, and caches the result in a static field behind a
 * synchronized getter.
 */
package quararix.util;

public class AppServerUtil {

	public static final int TOMCAT = 1;

	public static final int WEBLOGIC = 2;

	public static final int WEBSPHERE = 3;

	/**
	 * 0 means not detected; when no probe matches it stays 0, so each later call probes again.
	 */
	private static int serverType = 0;

	public synchronized static int getServerType() {
		if (serverType == 0) {
			if (isTomcat()) {
				serverType = AppServerUtil.TOMCAT;
			} else if (isWebLogic()) {
				serverType = AppServerUtil.WEBLOGIC;
			} else if (isWebSphere()) {
				serverType = AppServerUtil.WEBSPHERE;
			}
		}
		return serverType;
	}

	private static boolean isWebSphere() {
		try {
			Class
					.forName("com.ibm.wsspi.jsp.context.translation.JspTranslationContext");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static boolean isWebLogic() {
		try {
			Class
					.forName("weblogic.servlet.internal.ServletRequestImpl");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static boolean isTomcat() {
		try {
			Class
					.forName("org.apache.jasper.servlet.JspServlet");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
