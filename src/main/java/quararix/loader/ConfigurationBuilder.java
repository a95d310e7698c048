/*
 * Builds one configuration object by merging JSON fragments in turn. addSubConfig minifies each
 * fragment with JSMin, cuts it down to its outermost braces, parses it and passes it to
 * addSubConfigIntern, which merges it over the current config through a JSONMergeTool. doPatch
 * follows the same route but skips the minify step. Incoming values override existing primitives,
 * and arrays stored under any key named "actions" are ordered with ActionComparator. getConfig
 * renders the merged result as a JavaScript variable assignment.
 */
package quararix.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.inconspicuous.jsmin.JSMin;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;

/**
 * 增量式加载配置信息
 *
 */
public class ConfigurationBuilder {

	/**
	 * Each merge returns a new object, and that object replaces this one; the old one is not
	 * changed in place.
	 */
	private JSONObject config = new JSONObject();
	private JSONMergeTool mergeTool = new JSONMergeTool();
	public static final String EOL = "\r\n";

	public ConfigurationBuilder() {
		// The merge tool looks comparators up by property name at every nesting level, so an
		// "actions" array anywhere in a fragment uses this ordering.
		mergeTool.registerComparator("actions", new ActionComparator());
	}

	/**
	 * 添加子配置部分
	 * 
	 * @param cfg
	 *            子配置内容
	 * @throws QuararixException
	 */
	public void addSubConfig(String cfg) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// getBytes and the later baos.toString both use the platform default charset, so the
			// text keeps its encoding through JSMin.
			new JSMin(new ByteArrayInputStream(cfg.getBytes()), baos).jsmin();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}

		cfg = baos.toString();
		// Keeps everything from the first '{' to the last '}', so var a = {"k":1}; becomes
		// {"k":1}; text with no braces makes substring throw.
		cfg = cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}') + 1);
		addSubConfigIntern(JSONObject.fromObject(cfg));
	}

	public void addSubConfigIntern(JSONObject jsonObject) {
		// The new fragment is the from side, so its primitive values win over values already
		// merged.
		config = mergeTool.mergeObject(jsonObject, config);
	}

	public String getConfig() {
		String cfg = "var Configuration = " + config.toString() + ";";
		StringBuffer sb = new StringBuffer();
		format(config, sb, 0);
		return cfg;
	}

	/**
	 * 插件执行顺序比较器 若两个插件按照升序排列，则根据before字段确定顺序
	 */
	static class ActionComparator implements Comparator {

		/**
		 * Decides where an incoming action goes relative to an existing one, using the codes
		 * mergeArray expects rather than a sort order: 0 for the same id (merge them), -1 when the
		 * incoming action's before names the existing id, 1 when the existing action's before
		 * names the incoming id, and 2 for no relation. A missing id is first filled in from
		 * className, which changes the objects themselves. For example, {"id":"a","before":"b"}
		 * against {"id":"b"} gives -1, so a is inserted ahead of b.
		 */
		public int compare(Object o1, Object o2) {
			JSONObject fromObject = (JSONObject) o1;
			if (!fromObject.has("id")) {
				String className = fromObject.getString("className");
				fromObject.accumulate("id", className);
			}

			JSONObject toObject = (JSONObject) o2;
			if (!toObject.has("id")) {
				String className = toObject.getString("className");
				toObject.accumulate("id", className);
			}

			if (toObject.getString("id").equals(fromObject.getString("id")))
				return 0;

			if (fromObject.has("before")
					&& toObject.getString("id").equals(
							fromObject.getString("before")))
				return -1;

			if (toObject.has("before")
					&& fromObject.getString("id").equals(
							toObject.getString("before"))) {
				return 1;
			}
			return 2;

		}

	}

	/**
	 * Pretty-prints a json-lib value into sb with one tab of indent per depth level and CRLF line
	 * endings, recursing into objects and arrays; strings are wrapped in double quotes and every
	 * other value is appended through its string form.
	 */
	public static void format(Object object, StringBuffer sb, int depth) {
		String indent = "";
		for (int i = 0; i < depth; i++) {
			indent += "\t";
		}

		if (object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			// json-lib's null object is printed as a bare null instead of braces.
			if (jsonObject.isNullObject()) {
				sb.append("null");
				return;
			}

			sb.append("{" + EOL);

			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				sb.append(indent + "\t\"" + key + "\": ");
				format(jsonObject.get(key), sb, depth + 1);
				// A comma follows every entry except the last, in both objects and arrays.
				if (iter.hasNext())
					sb.append(",");
				sb.append(EOL);
			}
			sb.append(indent + "}");
		} else if (object instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) object;

			sb.append("[" + EOL);
			for (int i = 0; i < jsonArray.length(); i++) {
				Object item = jsonArray.get(i);
				sb.append(indent + "\t");
				format(item, sb, depth + 1);
				if (i != (jsonArray.length() - 1))
					sb.append(",");
				sb.append(EOL);
			}
			sb.append(indent + "]");
		} else if (object instanceof String) {
			sb.append("\"" + object + "\"");
		} else {
			sb.append(object);
		}
	}

	/**
	 * 执行补丁包
	 * 
	 * @param cfg
	 *            补丁配置内容
	 */
	public void doPatch(String cfg) {
		final String KEY_PATCHES = "patches";
		// There is no JSMin pass here, so the fragment must already be plain JSON between its
		// outer braces.
		cfg = cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}') + 1);
		JSONObject cfgObject = JSONObject.fromObject(cfg);

		JSONArray patches = null;
		if (cfgObject.has(KEY_PATCHES)) {
		}

		// The whole object, including any patches key, is merged like a sub-config.
		addSubConfigIntern(cfgObject);

		if (patches != null) {
			doPatchIntern(patches);
		}
	}

	/**
	 * 执行补丁
	 * 
	 * @param patches
	 */
	private void doPatchIntern(JSONArray patches) {
		Logger.getLogger(getClass()).debug("do patch ..");
	}

}
