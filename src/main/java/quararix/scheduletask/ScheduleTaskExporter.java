/*
 * Turns TASK and SCHEDULE catalog elements into XML through a SAX TransformerHandler. accept
 * filters by element type. export then starts from the attributes buildAttributes gives for any
 * element, loads the object by the element's id, adds its own fields and opens an element named by
 * the type. A task's element also gets a define child holding its XML as CDATA, while a schedule
 * carries everything in attributes.
 */
package quararix.scheduletask;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Writes a task (its type and define XML) or a schedule (its tasks, status and run-as user) as an
 * element of a resource export; ScheduleTaskImporter reads it back.
 */
public class ScheduleTaskExporter extends Exporter {

	public ScheduleTaskExporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	public boolean accept(ICatalogElement element) {
		return "TASK".equals(element.getType()) || "SCHEDULE".equals(element.getType());
	}

	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		if ("TASK".equals(element.getType())) {
			Task task = ScheduleTaskDAOFactory.getTaskDAO().load(element.getId());
			// A missing row stops the export with IllegalArgumentException before any element is
			// opened.
			if (task == null)
				throw new IllegalArgumentException("Task '" + element.getId() + "' not exist.");
			// A null task type becomes an empty taskType attribute; otherwise the attribute holds
			// the constant's name.
			XmlUtility.addAttribute(attrs, "taskType", task.getType() == null ? "" : task.getType().name());
			handler.startElement("", "", element.getType(), attrs);
			handler.startElement("", "", "define", new AttributesImpl());
			// Inside CDATA the define XML is written as text, not as nested elements; nullToEmpty
			// turns a missing define into an empty section.
			handler.startCDATA();
			char[] define = StringUtil.nullToEmpty(task.getDefineXml()).toCharArray();
			handler.characters(define, 0, define.length);
			handler.endCDATA();
			handler.endElement("", "", "define");
		} else {
			Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(element.getId());
			if (schedule == null)
				throw new IllegalArgumentException("Schedule '" + element.getId() + "' not exist.");
			XmlUtility.addAttribute(attrs, "taskids", StringUtil.nullToEmpty(schedule.getTaskids()));
			XmlUtility.addAttribute(attrs, "status", StringUtil.nullToEmpty(schedule.getStatus()));
			XmlUtility.addAttribute(attrs, "creatuserauth", StringUtil.nullToEmpty(schedule.getCreatuserauth()));
			XmlUtility.addAttribute(attrs, "username", StringUtil.nullToEmpty(schedule.getUsername()));
			handler.startElement("", "", element.getType(), attrs);
		}
		// Both branches opened an element named by the element type, so one closing call ends
		// either one, after the task's define child has been closed.
		handler.endElement("", "", element.getType());
	}
}
