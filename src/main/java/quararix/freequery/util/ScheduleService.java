/*
 * Runs stored report schedule tasks on one shared Timer and writes each task's lifecycle to its
 * stored record. init reads the server URL from the framework configuration, then adds and starts
 * a Task for every stored schedule task; callers use the same ids to cancel, restart or run a task
 * at once. Each Task moves through INITIAL, READY, SCHEDULED and RUNNING under its own lock:
 * loading gives READY (or INITIAL when disabled), scheduling adds a timer entry and gives
 * SCHEDULED, the timer firing gives RUNNING and starts a ScheduleTaskThread, and that thread calls
 * reschedule when done, which returns to READY and schedules the next run.
 */
package quararix.freequery.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.fake.FakeHttpRequest;
import quararix.framework.IRequestListener;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.ScheduleTask;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class ScheduleService {

	private static Logger logger = Logger.getLogger(ScheduleService.class);

	/**
	 * Fixed service user, looked up once at class load and set as current user before every stored
	 * status change.
	 */
	private static final IUser SERVICE = FreeQueryModule.getInstance().getUserManagerModule().getUserById("SERVICE");
	private static final ScheduleService instance = new ScheduleService();
	/**
	 * One Task per id, filled by addTask; the by-id methods below expect the id to have been added
	 * first, otherwise the lookup returns null.
	 */
	private Map<String, Task> allTasks = new HashMap<String, Task>();
	private String serverUrl;
	/**
	 * A single Timer thread fires every task, so callbacks run one at a time; TaskIntern.run hands
	 * the report work to its own thread so the timer is not held up.
	 */
	private Timer timer = new Timer();

	static void log(String msg) {
		logger.debug(msg);
	}

	public static ScheduleService getInstance() {
		return instance;
	}

	/**
	 * Returns the text of the first scheduled-task/server-url element, or null after logging when
	 * either element is absent or its text is empty; init then starts nothing.
	 */
	private String getServerUrl() {
		Document doc = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getDocument();
		Element elemScheduledTask = (Element) doc.getElementsByTagName("scheduled-task").item(0);
		if (null == elemScheduledTask) {
			log("cannot find scheduled-task element in quararix-cofig.xml");
			return null;
		}
		Element elemServerUrl = (Element) elemScheduledTask.getElementsByTagName("server-url").item(0);
		if (null == elemServerUrl) {
			log("cannot find scheduled-task/server-url element in quararix-cofig.xml");
			return null;
		}
		// an empty element has no text child
		String serverUrl = null == elemServerUrl.getFirstChild() ? null : elemServerUrl.getFirstChild().getNodeValue();
		if (StringUtil.isNullOrEmpty(serverUrl)) {
			log("no value configed: scheduled-task/server-url element in " + ServerUtil.getConfigName());
			return null;
		}
		return serverUrl;
	}

	/**
	 * Without a server URL no task is added, so later calls by id find nothing. Each stored task
	 * is added and started at once; a disabled task, or one with no next run time, ends up
	 * INITIAL.
	 */
	public void init() {
		this.serverUrl = this.getServerUrl();
		if (null == this.serverUrl) {
			log("Cannot init schedule service.");
			return;
		}
		List<ScheduleTask> allScheduleTasks = MetaDataServiceImpl.getInstance().getAllScheduleTasks();
		for (Iterator iter = allScheduleTasks.iterator(); iter.hasNext();) {
			ScheduleTask stask = (ScheduleTask) iter.next();
			String taskId = stask.getId();
			this.addTask(taskId);
			this.startTask(taskId);
		}
	}

	/**
	 * A second call with the same id replaces the earlier Task in the map.
	 */
	public void addTask(String taskId) {
		Task task = this.new Task(taskId);
		this.allTasks.put(taskId, task);
	}

	public void startTask(String taskId) {
		Task task = this.allTasks.get(taskId);
		task.start();
	}

	public void cancelTask(String taskId) {
		Task task = this.allTasks.get(taskId);
		task.cancel();
	}

	public void restartTask(String taskId) {
		Task task = this.allTasks.get(taskId);
		task.restart();
	}

	/**
	 * Runs the report immediately on a new thread outside the status cycle: no status is written
	 * and, with no Task passed, the thread never reschedules. It uses the definition loaded last,
	 * so the task must have been started first.
	 */
	public void runNow(String taskId) {
		Task task = this.allTasks.get(taskId);
		task.runNow();
	}

	/**
	 * Holds one task's status, definition, interval and current timer entry; every status check
	 * and change happens under lock, so timer, run thread and callers see the same state.
	 */
	class Task {

		private final String taskId;
		private ScheduleTaskStatus status = ScheduleTaskStatus.INITIAL;
		private ScheduleTaskDefine define;
		private ScheduleInterval interval;
		private TaskIntern taskIntern;
		private final Object lock = new Object();

		public Task(String taskId) {
			this.taskId = taskId;
		}

		public void start() {
			this._load();
			this._schedule();
		}

		public void cancel() {
			this._cancel();
		}

		/**
		 * Cancel acts only on SCHEDULED and load only on INITIAL or READY, so restarting a RUNNING
		 * task changes nothing.
		 */
		public void restart() {
			this._cancel();
			this._load();
			this._schedule();
		}

		public void runNow() {
			new ScheduleTaskThread(this.define, null, ScheduleService.this.serverUrl).start();
		}

		/**
		 * Called by the run thread after its work: RUNNING becomes READY, then the next time from
		 * the same interval is scheduled; the definition is not reloaded.
		 */
		void reschedule() {
			this._dropjob();
			this._schedule();
		}

		private class TaskIntern extends TimerTask {

			/**
			 * Set under the task lock by _cancel; the timer entry itself is not removed from the
			 * Timer, so run() checks this flag instead.
			 */
			boolean canceled;

			/**
			 * Runs on the timer thread; it only claims the job and starts the work thread.
			 */
			public void run() {

				if (!this._pickjob()) {
					return;
				}

				new ScheduleTaskThread(Task.this.define, Task.this, ScheduleService.this.serverUrl).start();
			}

			private boolean _pickjob() {
				// Each task has its own lock object, held for the whole status check and change.
				synchronized (Task.this.lock) {
					if (this.canceled) {
						log("Pick canceled job, terminate");
						return false;
					}
					if (ScheduleTaskStatus.SCHEDULED != Task.this.status) {
						log("Tried: Pick job: " + Task.this.define.getAlias() + " [" + Task.this.status + "]");
						return false;
					}
					Task.this._setStatus(ScheduleTaskStatus.RUNNING);
					log("Picked job: " + Task.this.define.getAlias() + " -> " + Task.this.status);
					return true;
				}
			}

		}

		/**
		 * Each change is stored inside its own request context: a fake request is started, the
		 * system id and SERVICE user are set, then the record is updated and committed. The
		 * in-memory status is set first; a null nextRunTime leaves the stored time as it was.
		 */
		private void _setStatus(ScheduleTaskStatus status, Date nextRunTime) {
			this.status = status;
			IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
			requestListener.doStartRequest(new FakeHttpRequest());
			FreeQueryModule.getInstance().getStateModule().setSystemId("DEFAULT_SYS");
			FreeQueryModule.getInstance().getStateModule().setCurrentUser(SERVICE);
			ScheduleTask stask = MetaDataServiceImpl.getInstance().getScheduleTask(taskId);
			stask.setStatus(status);
			if (null != nextRunTime) {
				stask.setNextRunTime(nextRunTime);
			}
			MetaDataServiceImpl.getInstance().updateScheduleTask(stask);
			FreeQueryModule.getInstance().getDaoModule().doCommit();
		}

		private void _setStatus(ScheduleTaskStatus status) {
			this._setStatus(status, null);
		}

		private void _load() {
			synchronized (this.lock) {
				// Only a new task or one back at READY is reloaded, so a SCHEDULED or RUNNING task
				// keeps its current definition.
				if (ScheduleTaskStatus.INITIAL != this.status && ScheduleTaskStatus.READY != this.status) {
					log("Tried: Load job: " + this.taskId + " [" + this.status + "]");
					return;
				}
				this.define = new ScheduleTaskDefine(this.taskId);
				// Either argument may be null when the definition text did not parse.
				this.interval = new ScheduleInterval(this.define.getFirstRunTime(), this.define.getIntervalType());
				boolean disabled = this.define.isDisabled();
				if (disabled) {
					this._setStatus(ScheduleTaskStatus.INITIAL);
					log("Loaded job, disabled: " + this.define.getAlias() + " -> " + this.status);
				} else {
					this._setStatus(ScheduleTaskStatus.READY);
					log("Loaded job: " + this.define.getAlias() + " -> " + this.status);
				}
			}
		}

		private void _schedule() {
			synchronized (this.lock) {
				if (ScheduleTaskStatus.READY != this.status) {
					log("Tried: Schedule job: " + this.taskId + " [" + this.status + "]");
					return;
				}
				Date nextRunTime = this.interval.getNextRunTime();
				// With no further run time the task goes back to INITIAL and only runs again after
				// start or restart reloads it.
				if (null == nextRunTime) {
					this._setStatus(ScheduleTaskStatus.INITIAL);
					log("Scheduled job, no next time: " + this.define.getAlias() + " -> " + this.status);
				} else {
					this.taskIntern = this.new TaskIntern();
					ScheduleService.this.timer.schedule(this.taskIntern, nextRunTime);
					// The status is written after the timer entry is added; a timer that fires
					// before SCHEDULED is stored waits in _pickjob for this task's lock.
					this._setStatus(ScheduleTaskStatus.SCHEDULED, nextRunTime);
					log("Scheduled job: " + this.define.getAlias() + " -> " + this.status);
				}
			}
		}

		private void _cancel() {
			synchronized (this.lock) {
				if (ScheduleTaskStatus.SCHEDULED != this.status) {
					log("Tried: Cancel job: " + this.taskId + " [" + this.status + "]");
					return;
				}
				// The timer entry stays in the Timer; this flag makes its run() return without
				// work, and dropping the reference makes the next schedule create a fresh entry.
				this.taskIntern.canceled = true;
				this.taskIntern = null;
				this._setStatus(ScheduleTaskStatus.READY);
				log("Canceled job: " + this.define.getAlias() + " -> " + this.status);
			}
		}

		private void _dropjob() {
			synchronized (this.lock) {
				// Only a RUNNING task is returned to READY; any other state is logged and left
				// alone, so reschedule then schedules nothing unless the task is READY.
				if (ScheduleTaskStatus.RUNNING != this.status) {
					log("Tried: Drop job: " + this.define.getAlias() + " [" + this.status + "]");
					return;
				}
				this._setStatus(ScheduleTaskStatus.READY);
				log("Droped job: " + this.define.getAlias() + " -> " + this.status);
			}
		}

	}

}
