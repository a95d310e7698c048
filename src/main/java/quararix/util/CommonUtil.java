/*
 * Shared helpers for a servlet application, behind one eagerly created instance: resolving the web
 * application name, reading and writing properties keys prefixed with that name, choosing the
 * user's locale, listing network interfaces as JSON, and managing a shared timer. getWebAppName
 * caches the name in a static field, and every key built by getConfigKeyName goes through it, so
 * the first resolved name fixes the prefix unless a forced lookup replaces it.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * 支持Bof的通用工具(单例)
 * 
 */
public class CommonUtil {

	// 实例
	private static CommonUtil instance = new CommonUtil();
	private static final Logger log = Logger.getLogger(CommonUtil.class);

	private CommonUtil() {
	}

	/**
	 * 获取Bof当前实例
	 * 
	 * @return Bof当前实例
	 */
	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * 获取web应用名称
	 * 
	 * @param context
	 * @param force 是否强制执行(true:忽略第一次缓存，重新获取)
	 * @return web应用名称
	 */
	private static String webAppName = null;
	/**
	 * Returns the cached name unless force is true; a forced lookup that fails leaves the earlier
	 * cached value, possibly null, in place and returns it.
	 */
	public String getWebAppName(ServletContext context, boolean force) {
		if (webAppName != null && !force) return webAppName;
		
		String as[] = null;
		if (context != null) {
			//方案1：通过当前类的constext对象，反射区调用getContextPath方法，获取应用名称
			try {
				// getDeclaredMethod sees only methods declared on the context's own runtime class,
				// so an inherited getContextPath is not found and the resource path below is
				// tried.
				String name = (String)context.getClass().getDeclaredMethod("getContextPath").invoke(context);
				if (name != null) as = name.split("/");
			} catch (Exception e) {
				log.info("getDeclaredMethod \"getContextPath\" fail! \n"+e.getMessage());
			}
			//方案2：通过servletContext对象，调用getResource方法得到URL对象，取路径的最后一段
			if (as == null) {
				try {
					// A null resource URL throws NullPointerException, which the catch logs; for
					// "/srv/apps/quararix/" split drops the trailing empty string, so the last
					// element is "quararix".
					String url = context.getResource("/").getPath();
					as = url.split("/");
				} catch (Exception e) {
					log.info("getWebAppName fail! \n"+e.getMessage());
				}
			}
		}
		// The last path segment becomes the name. For example "/quararix" gives "quararix". A root
		// context "" splits into [""], so the name becomes empty, and getConfigKeyName then treats
		// that as a failure.
		if (as != null && as.length > 0) {
			// A split result of length 0, as from "/", keeps the previous value.
			webAppName = as[as.length-1];
		}

		return webAppName;
	}
	
	/**
	 * 获取配置中带有应用名称前缀的key名
	 * @param context
	 * @param keyName
	 * @return
	 */
	public String getConfigKeyName(ServletContext context, String keyName) {
		String appName = getWebAppName(context, false);
		if (appName == null || "".equals(appName)) {
			appName = "quararix";
			log.warn("getWebAppName fail, uses default value \"quararix\"!");
		}
		// A null key gives just the app name. For example, app "quararix" with key "configFileDir"
		// gives "quararix.configFileDir".
		String resourceName = (keyName == null ? "" : ("." + keyName));	
		return appName + resourceName;
	}
	
	/**
	 * 获取Properties文件配置值
	 * @param sc
	 * @param filePath
	 * @param keyName
	 * @return
	 */
	public String getPropConfigValue(ServletContext sc, String filePath, String keyName) {
		// Reads the file fresh on each call; a missing path, a directory or a read failure returns
		// null, as does an absent key.
		keyName = getConfigKeyName(sc, keyName);
		String value = null;
		File file = new File(filePath);
		if (file.isFile()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				value = prop.getProperty(keyName);
			} catch (IOException e) {
				log.warn(e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * 设置Properties文件配置值
	 * @param sc
	 * @param filePath
	 * @param keyName
	 * @param value
	 * @return
	 */
	public boolean setPropConfigValue(ServletContext sc, String filePath, String keyName, String value) {
		boolean result = true;
		// All existing entries are loaded, the one key is set, and the whole file is rewritten, so
		// its comments and entry order are lost; a null value makes Properties throw
		// NullPointerException, which this catch does not cover.
		keyName = getConfigKeyName(sc, keyName);
		File file = new File(filePath);
		FileInputStream fis = null;
		Properties prop = new Properties();
		FileOutputStream fos = null;
		try {
			if (file.isFile()) {
				fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
			} else {
				file.createNewFile();
			}
			prop.setProperty(keyName, value);
			fos = new FileOutputStream(file);
			prop.store(fos, null);
			fos.close();
		} catch (IOException e) {
			log.warn(e.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * 获取用户Locale对象
	 * 
	 * @param request
	 * @return 用户Locale对象
	 */
	public Locale getUserLocale(HttpServletRequest request) {
		// The configured default applies only when neither the request parameter "l" nor the
		// session attribute "BOF_Locale" is set; getSession creates a session if none exists.
		Locale locale = CommonConfiguration.getInstance().getLocale();
		// 先从链接中获取用户语言环境信息。
		String l = request.getParameter("l");
		// 如果为空，再从Session中获取用户设置的语言环境。
		if (l == null) {
			l = (String) request.getSession().getAttribute("BOF_Locale");
		}
		if (l != null) {
			if ("en".equals(l)) {
				locale = Locale.ENGLISH;
			} else if ("tw".equals(l) || "zh_TW".equals(l)) {
				locale = Locale.TAIWAN;
			} else {
				// Any other non-null code, such as "fr", falls back to Locale.CHINA.
				locale = Locale.CHINA;
			}
		}
		MessageHelper.setCurrentLocale(locale);
		return locale;
	}
	
	/**
	 * 获取本机IP、Mac地址信息
	 * @return
	 */
	public JSONArray getIPAndMacInfos() throws IOException {
		// Only interfaces with a hardware address and at least one address that is not loopback,
		// wildcard or link-local produce an entry of name, mac and ip.
		JSONArray items = new JSONArray();
		char[] ADDR = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();	
		while (en.hasMoreElements()) {
			NetworkInterface intf = en.nextElement();
			Enumeration<InetAddress> enAddr = intf.getInetAddresses();
			byte[] hardAddr = intf.getHardwareAddress();
			List<String> ips = new ArrayList<String>();
			while (enAddr.hasMoreElements()) {
				InetAddress addr = enAddr.nextElement();
				if (addr.getHostAddress() != null && 
						!addr.isLoopbackAddress() &&
						!addr.isAnyLocalAddress() &&
						!addr.isLinkLocalAddress()) {
					ips.add(addr.getHostAddress());
				}
			}
			
			if (hardAddr == null || hardAddr.length == 0 || ips.size() == 0)
				continue;
			String name = intf.getDisplayName();
			StringBuilder buf = new StringBuilder();
			
			if (hardAddr != null) {
				for (int i = 0; i < hardAddr.length; i++) {
					// Masking turns the signed byte into 0..255 before splitting it into two hex
					// digits: byte -1 becomes "FF" and 10 becomes "0A"; six bytes give twelve
					// characters with no separators.
					int value = hardAddr[i] & 0xFF;
					buf.append("" + ADDR[value / 16] + ADDR[value % 16]);
				}
			}
			
			String mac = buf.toString();
			// The buffer is cleared and reused to join the addresses with commas, so two addresses
			// a and b become "a,b".
			buf.setLength(0);
			
			if (ips.size() > 0) {
				for (int i = 0; i < ips.size(); i++) {
					if (i > 0) {
						buf.append(',');
					}
					String s = ips.get(i);
					buf.append(s);
				}
			}
			String ip = buf.toString();
			JSONObject item = new JSONObject();
			item.put("name", name);
			item.put("mac", mac);
			item.put("ip", ip);
			items.put(item);
		}
		return items;
	}
	
	public Timer stuckTimer;
	/**
	 * Synchronized so two concurrent calls cannot both replace the field; the previous timer is
	 * cancelled first so its thread ends.
	 */
	public synchronized void initStuckTimer() {
        if (stuckTimer != null) {
        	stuckTimer.cancel();
        }

        stuckTimer = new Timer("Quararix Stuck Timer") {
            // Cancellation always happens; when no frame on the calling stack belongs to
            // quararix.config.BIConfigService, the stack and thread name are logged first,
            // including for the cancel in initStuckTimer.
            public void cancel() {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    if (trace[i].getClassName().contentEquals("quararix.config.BIConfigService")) {
                        super.cancel();
                        return;
                    }
                }
                for (int i = 0; i < trace.length; i++) {
                	log.info("\tat " + trace[i]);
                }
                log.info("Thread [" + Thread.currentThread().getName() + "]");

                super.cancel();
            }
        };
	}
}
