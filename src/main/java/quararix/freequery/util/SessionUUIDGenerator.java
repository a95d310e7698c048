/*
 * Maps string ids to short sequential numbers, kept in a per-thread table when one is set and
 * otherwise in a shared static table. A repeated id gets its earlier number from the same table,
 * and prefixed forms serve as table and field ids. getMissingUUIDs lists cached keys that are not
 * ids of resource tree nodes.
 */
package quararix.freequery.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;

public class SessionUUIDGenerator {
	private static Hashtable<String, Integer> keyCache = new Hashtable<String, Integer>();

	/**
	 * The counter is stored in the same table under the key lastId, so numbering is per table: the
	 * first new id gets 0, the next 1, and a repeated id gets its earlier number back.
	 */
	synchronized public static String getTempID(String ID) {
		Hashtable<String, Integer> keyCache = local.get();
		if (keyCache == null) {
			keyCache = SessionUUIDGenerator.keyCache;
		}

		Integer tmpId = keyCache.get(ID);
		if (tmpId == null) {
			Integer lastId = keyCache.get("lastId");
			if (lastId == null) {
				lastId = new Integer(0);
			} else {
				lastId = new Integer(lastId.intValue() + 1);
			}
			keyCache.put("lastId", lastId);
			keyCache.put(ID, lastId);
			return lastId.toString();
		} else {
			return tmpId.toString();
		}
	}

	/**
	 * The first new id in a table gives T0.
	 */
	public static String buildTableTempID(String ID) {
		return "T" + getTempID(ID);
	}

	public static String buildFieldTempID(String ID) {
		return "F" + getTempID(ID);
	}

	private static ThreadLocal<Hashtable<String, Integer>> local = new ThreadLocal<Hashtable<String, Integer>>();

	public static void setThreadLocal(Hashtable<String, Integer> table) {
		local.set(table);
	}

	public static Hashtable<String, Integer> getKeyCache() {
		return keyCache;
	}

	public static void setKeyCache(Hashtable<String, Integer> keyCache) {
		SessionUUIDGenerator.keyCache = keyCache;
	}

	/**
	 * Keys include the lastId counter entry, which is listed unless a node has that id; each key
	 * is followed by CR LF.
	 */
	synchronized public static String getMissingUUIDs() {
		Hashtable<String, Integer> keyCache = local.get();
		if (keyCache == null) {
			keyCache = SessionUUIDGenerator.keyCache;
		}

		List<ResourceTreeNode> nodes = ResourceTreeNodeDAO.getInstance().findAll();
		Set<String> ids = new HashSet<String>();
		for (ResourceTreeNode node : nodes) {
			ids.add(node.getId());
		}
		StringBuilder buff = new StringBuilder();
		for (String key : keyCache.keySet()) {
			if (!ids.contains(key)) {
				buff.append(key).append("\r\n");
			}
		}

		return buff.toString();
	}
}
