/*
 * Imports catalog items of type TASK or SCHEDULE, one per importResource call, which hands each
 * item to importTask or importSchedule. Both methods follow the same path. They load the stored
 * entity by the item's id, or build a new one with that id when none is stored. They copy the
 * shared fields through fill and the type's own values from the item's XML element, then update or
 * save through the shared DAO. saveNode runs last and brings the catalog tree node in line with
 * the stored entity.
 */
package quararix.scheduletask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.repository.IEditableResource;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Reads the tasks and schedules that ScheduleTaskExporter writes: each is created under the parent, or
 * updated when it exists.
 */
public class ScheduleTaskImporter extends Importer {

	public ScheduleTaskImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	public boolean accept(ImportResourceItem item) {
		return "TASK".equals(item.getType()) || "SCHEDULE".equals(item.getType());
	}

	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		// Every type except TASK goes to importSchedule, so this relies on items having passed
		// accept first.
		if ("TASK".equals(item.getType()))
			importTask(item, parent);
		else
			importSchedule(item, parent);
	}

	public void importByType(String type, Object[] datas) {
	}

	public void importTask(ImportResourceItem item, ICatalogElement parent) {
		Element element = item.getElement();
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(item.getId());
		boolean exists = task != null;
		if (!exists) {
			task = new Task();
			// A new task keeps the exported id, so any schedule whose comma separated task ids
			// name it still points at this task.
			task.setId(item.getId());
		}
		fill(task, item);
		String taskType = element.getAttribute("taskType");
		// DOM getAttribute returns an empty string for an absent attribute, which stores a null
		// type; TaskFactory then builds a plain TaskBO. Any other text must equal a constant name
		// exactly, since valueOf throws IllegalArgumentException for, e.g., "filldata".
		task.setType(StringUtil.isNullOrEmpty(taskType) ? null : TaskType.valueOf(taskType));
		// Only direct element children named define are read. With several, the last one's text
		// wins; with none, an updated task keeps its stored define XML and a new task has none.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && "define".equals(child.getNodeName()))
				task.setDefineXml(XmlUtility.getTextContent(child));
		if (exists)
			ScheduleTaskDAOFactory.getTaskDAO().update(task);
		else
			ScheduleTaskDAOFactory.getTaskDAO().save(task);
		saveNode(task, item, parent);
	}

	public void importSchedule(ImportResourceItem item, ICatalogElement parent) {
		Element element = item.getElement();
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(item.getId());
		boolean exists = schedule != null;
		if (!exists) {
			schedule = new Schedule();
			schedule.setId(item.getId());
		}
		fill(schedule, item);
		// Absent attributes store empty strings, not null. The time definition is not touched
		// here, so an updated schedule keeps its stored one.
		schedule.setTaskids(element.getAttribute("taskids"));
		schedule.setStatus(element.getAttribute("status"));
		schedule.setCreatuserauth(element.getAttribute("creatuserauth"));
		schedule.setUsername(element.getAttribute("username"));
		if (exists)
			ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
		else
			ScheduleTaskDAOFactory.getScheduleDAO().save(schedule);
		saveNode(schedule, item, parent);
	}

	private static void fill(IEditableResource resource, ImportResourceItem item) {
		resource.setName(item.getName());
		resource.setAlias(item.getAlias());
		resource.setDesc(item.getElement().getAttribute("desc"));
	}

	/**
	 * Decides by the catalog's own lookup, not by whether the entity already existed. A stored
	 * entity with no node therefore still gets one, created under parent, or with a null parent id
	 * when parent is null. An existing node gets only its alias and desc updated, not its name.
	 */
	private void saveNode(IEditableResource resource, ImportResourceItem item, ICatalogElement parent) {
		if (catalogTreeModule.getCatalogElementById(resource.getId()) != null)
			catalogTreeModule.updateCatalogElement(resource.getId(), resource.getAlias(), resource.getDesc());
		else
			catalogTreeModule.createResourceNode(parent == null ? null : parent.getId(), resource, item.getType());
	}
}
