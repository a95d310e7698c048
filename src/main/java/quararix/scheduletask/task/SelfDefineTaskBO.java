/*
 * getTemplateScript returns the templateScript setting's text, or null when the define XML lacks
 * it.
 */
package quararix.scheduletask.task;

import quararix.scheduletask.repository.Task;

/**
 * 自定义任务：运行其模板脚本
 */
public class SelfDefineTaskBO extends TaskBO {
	public SelfDefineTaskBO(Task task) {
		super(task);
	}

	public String getTemplateScript() {
		return getSetting("templateScript");
	}
}
