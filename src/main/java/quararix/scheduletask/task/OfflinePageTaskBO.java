/*
 * getIds splits the ids setting on commas without trimming, so "a, b" gives "a" and " b"; a
 * missing or empty setting gives an empty array.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;
import quararix.util.StringUtil;

/**
 * 离线页面任务：ids 为逗号分隔的页面资源ID
 */
public class OfflinePageTaskBO extends TaskBO {
	public OfflinePageTaskBO(Task task) {
		super(task);
	}

	public String[] getIds() {
		String ids = getSetting("ids");
		return StringUtil.isNullOrEmpty(ids) ? new String[0] : ids.split(",");
	}
}
