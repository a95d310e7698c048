package quararix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * Holds the locator of the web application's resources (pages, scripts, style sheets, version.txt),
 * which the framework sets when it starts; the resources read through it are cached until clearCache().
 */
public class GbkJsp {

	/**
	 * Null until the framework sets it. clearCache allows for that, but readers of this field must
	 * check it themselves.
	 */
	public static ResourceLocator resourceLocator;

	private GbkJsp() {
	}

	public static void clearCache() {
		if (resourceLocator != null)
			resourceLocator.cache.clear();
	}

	/**
	 * Finds the resources of the web application in its servlet context.
	 */
	public static class ResourceLocator {
		private static final String VERSION_FILE = "/vision/version.txt";

		private final ServletContext context;

		private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

		public ResourceLocator(ServletContext context) {
			this.context = context;
		}

		/**
		 * The resource at this path of the web application (cached), or null when it does not exist.
		 */
		public InputStream getResourceAsStream(String path) throws IOException {
			// Each resource is read whole once per path. Every call gets its own
			// ByteArrayInputStream, so callers read and close independently.
			byte[] content = cache.get(path);
			if (content == null) {
				InputStream is = context.getResourceAsStream(path);
				// A missing resource is not cached and is looked up again on each call.
				if (is == null)
					return null;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buff = new byte[8192];
					int read;
					// Only -1 marks the end; a read of 0 bytes keeps looping.
					while ((read = is.read(buff)) >= 0)
						out.write(buff, 0, read);
					content = out.toByteArray();
				} finally {
					is.close();
				}
				// Two threads may both read the same path; the last put wins, with the same
				// content.
				cache.put(path, content);
			}
			return new ByteArrayInputStream(content);
		}

		/**
		 * The resource as the servlet context gives it, read afresh.
		 */
		public InputStream getResourceAsStreamWithoutEncoding(String path) {
			// Not cached; the caller must close the stream, and gets null for a missing resource.
			return context.getResourceAsStream(path);
		}

		/**
		 * The version of each package the server runs: the war only, as {"name": "war", "version": ...};
		 * empty when the war has no version file.
		 */
		public JSONArray getVersionList() throws IOException {
			JSONArray list = new JSONArray();
			String version = getWarVersion();
			if (version != null) {
				JSONObject war = new JSONObject();
				war.put("name", "war");
				war.put("version", version);
				list.put(war);
			}
			return list;
		}

		/**
		 * The newest package the server runs, {"extName": "WAR", "version": ...}, or null without a
		 * version file.
		 */
		public JSONObject getVersionObject() throws IOException {
			String version = getWarVersion();
			if (version == null)
				return null;
			JSONObject obj = new JSONObject();
			obj.put("extName", "WAR");
			obj.put("version", version);
			return obj;
		}

		/**
		 * Read through the cache, so a changed version file shows only after clearCache.
		 */
		private String getWarVersion() throws IOException {
			InputStream is = getResourceAsStream(VERSION_FILE);
			if (is == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[100];
			int read;
			while ((read = is.read(buff)) >= 0)
				out.write(buff, 0, read);
			// The trim drops the trailing newline the file may end with.
			return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		}
	}
}
