/*
 * Parses the JSON definition text of a stored schedule task into typed fields and otherwise passes
 * id, name, alias, description, status and next run time through to the wrapped record. Parsing
 * happens once in the constructor, so a changed record is only seen by building a new instance, as
 * ScheduleService does on each load.
 */
package quararix.freequery.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.ScheduleTask;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.ExportType;

public class ScheduleTaskDefine extends ScheduleTask {

	private static final long serialVersionUID = 2006968745027028995L;

	private ScheduleTask stask;
	private Date firstRunTime;
	private IntervalType intervalType;
	private String reportId;
	private String username;
	private String password;
	private WayOfDispatch wayOfDispatch;
	private ExportType format;
	private boolean disabled;
	private String[] parameters;

	/**
	 * Fetches the record by id from the metadata service at construction time.
	 */
	public ScheduleTaskDefine(String taskId) {
		this(MetaDataServiceImpl.getInstance().getScheduleTask(taskId));
	}

	public ScheduleTaskDefine(ScheduleTask stask) {
		this.stask = stask;
		JSONObject define = JSONObject.fromString(this.stask.getDefine());
		try {
			// The time is year-month-day hour:minute in the default time zone; text that does not
			// parse leaves firstRunTime null.
			this.firstRunTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(define.getString("firstRunTime"));
		} catch (ParseException e) {
			this.firstRunTime = null;
		}
		try {
			// The text must match an IntervalType constant name exactly; an unknown name leaves
			// the field null instead of failing construction.
			this.intervalType = IntervalType.valueOf(define.getString("interval"));
		} catch (IllegalArgumentException e) {
			this.intervalType = null;
		}
		// Report id and the user object's credentials have no fallback here; the user object has
		// to be present in the definition.
		this.reportId = define.getString("reportId");
		JSONObject user = define.getJSONObject("user");
		this.username = user.getString("username");
		this.password = user.getString("password");
		try {
			this.wayOfDispatch = WayOfDispatch.valueOf(define.getString("wayOfDispatch"));
		} catch (IllegalArgumentException e) {
			this.wayOfDispatch = null;
		}
		try {
			// An unknown format name leaves format null; the run thread then writes Excel with an
			// xls extension.
			this.format = ExportType.valueOf(define.getString("format"));
		} catch (IllegalArgumentException e) {
			this.format = null;
		}
		this.disabled = define.getBoolean("disabled");
		// Parameter ids keep their JSON order, which sets the order of values in every combination
		// the run thread builds; an empty array means one run without parameters.
		JSONArray jaParameters = define.getJSONArray("parameters");
		List<String> listParameters = new ArrayList<String>();
		for (int i = 0; i < jaParameters.length(); i++) {
			String parameterId = jaParameters.getString(i);
			listParameters.add(parameterId);
		}
		this.parameters = listParameters.toArray(new String[0]);
	}

	public ScheduleTask getStask() {
		return this.stask;
	}

	public Date getFirstRunTime() {
		return this.firstRunTime;
	}

	public IntervalType getIntervalType() {
		return this.intervalType;
	}

	public String getReportId() {
		return this.reportId;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public WayOfDispatch getWayOfDispatch() {
		return this.wayOfDispatch;
	}

	public ExportType getFormat() {
		return this.format;
	}

	public String getId() {
		return this.stask.getId();
	}

	public String getName() {
		return this.stask.getName();
	}

	public String getAlias() {
		return this.stask.getAlias();
	}

	public String getDesc() {
		return this.stask.getDesc();
	}

	public String getDefine() {
		return this.stask.getDefine();
	}

	public ScheduleTaskStatus getStatus() {
		return this.stask.getStatus();
	}

	public boolean isDisabled() {
		return this.disabled;
	}

	public Date getNextRunTime() {
		return this.stask.getNextRunTime();
	}

	public String[] getParameters() {
		return this.parameters;
	}

}
