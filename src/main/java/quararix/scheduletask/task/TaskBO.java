package quararix.scheduletask.task;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.scheduletask.ITask;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * A schedule task with its define XML read: a setting is the attribute of that name of the root element,
 * else the text of its child element of that name.
 */
public class TaskBO implements ITask {
	private final Task task;
	private final Element define;

	public TaskBO(Task task) {
		this.task = task;
		// Parsed once, when the BO is built. A null or empty definition leaves define null, so
		// every setting reads null.
		this.define = StringUtil.isNullOrEmpty(task.getDefineXml()) ? null
				: XmlUtility.parse(task.getDefineXml()).getDocumentElement();
	}

	public Task getTask() {
		return task;
	}

	public String getId() {
		return task.getId();
	}

	public String getName() {
		return task.getName();
	}

	public String getAlias() {
		return task.getAlias();
	}

	public String getDesc() {
		return task.getDesc();
	}

	public TaskType getType() {
		return task.getType();
	}

	/**
	 * The setting of the define XML, or null.
	 */
	protected String getSetting(String name) {
		if (define == null)
			return null;
		// An attribute wins over a child of the same name, and an empty attribute returns "", not
		// null. Among children, the first match wins.
		if (define.hasAttribute(name))
			return define.getAttribute(name);
		for (Node child = define.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && name.equals(child.getNodeName()))
				return XmlUtility.getTextContent(child);
		return null;
	}
}
