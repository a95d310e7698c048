package quararix;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import quararix.util.ServerUtil;

/**
 * The JDBC driver catalogs: each folder of "dynamicLibs" in the configuration folder is a catalog (named
 * like the database type it serves) whose jar files are loaded by a class loader of their own, so that
 * drivers of several versions can stand side by side.
 */
public class DynamicLoadLibManager {
	private static final Logger log = Logger.getLogger(DynamicLoadLibManager.class);

	/**
	 * Built once, on first use. Folders added to dynamicLibs afterwards are not seen while this
	 * map lives.
	 */
	private static Map<String, ClassLoader> catalogs;

	private DynamicLoadLibManager() {
	}

	private static File getLibDir() {
		return new File(ServerUtil.getConfigFileDir() + "dynamicLibs");
	}

	/**
	 * Loads the class from the jars of the catalog; a class not there, or a catalog that does not
	 * exist, gives ClassNotFoundException.
	 */
	public static Class<?> loadClass(String catalog, String className) throws ClassNotFoundException {
		// A null catalog is turned away here, because TreeMap.get(null) would throw
		// NullPointerException.
		ClassLoader loader = catalog == null ? null : getCatalogs().get(catalog);
		if (loader == null)
			throw new ClassNotFoundException(className + " (no driver catalog " + catalog + ")");
		// Passing true runs the class's static initializer now, in the catalog's loader.
		return Class.forName(className, true, loader);
	}

	public static Set<String> getDriverCatalogs() {
		return getCatalogs().keySet();
	}

	private static synchronized Map<String, ClassLoader> getCatalogs() {
		if (catalogs == null) {
			// A TreeMap, so getDriverCatalogs lists the catalog names sorted.
			Map<String, ClassLoader> map = new TreeMap<String, ClassLoader>();
			File[] dirs = getLibDir().listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (!dir.isDirectory())
						continue;
					List<URL> urls = new ArrayList<URL>();
					File[] jars = dir.listFiles();
					// listFiles gives null for a folder it cannot read. Such a folder still
					// becomes a catalog, whose loader sees only the parent's classes.
					for (File jar : jars == null ? new File[0] : jars) {
						if (jar.getName().endsWith(".jar")) {
							try {
								urls.add(jar.toURI().toURL());
							} catch (MalformedURLException e) {
								log.warn(e.getMessage(), e);
							}
						}
					}
					// The parent is this class's loader, and URLClassLoader asks the parent first,
					// so classes found there win over the catalog's jars.
					map.put(dir.getName(), new URLClassLoader(urls.toArray(new URL[urls.size()]), DynamicLoadLibManager.class.getClassLoader()));
				}
			}
			// Unmodifiable, so the key set that getDriverCatalogs hands out cannot change the
			// catalogs.
			catalogs = Collections.unmodifiableMap(map);
		}
		return catalogs;
	}
}
