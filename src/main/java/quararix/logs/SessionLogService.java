/*
 * A singleton that owns per-session log handlers in two maps keyed by HTTP session id: user-log
 * handlers for personal logs and manager-log handlers for server monitoring. Public methods that
 * take no session id resolve the caller's id from the state module and act on that session's
 * handler. System-monitor start, set, clear and trace-file calls create the handler on first use.
 * addServerLog and addClientLog feed user handlers, addSystemMonitorLog reaches every monitoring
 * manager handler, and addRMILog reaches the session's user handler and any manager handler
 * tracing it. Flush methods return {monitoring flag, log list, RMI log list}.
 */
package quararix.logs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.logs.rmi.IRMILog;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;

/**
 * 此类为日志记录的提供类，允许客户端通过远程调用开始或结束日志记录，以及查看记录的日志。
 */
public class SessionLogService implements IModule {
	/** 日志记录框架 */
	private static final Logger LOG = Logger.getLogger(SessionLogService.class);

	/** 用户日志处理类的容器 */
	private Map<String, IUserLogHandler> ulogs;
	/** 服务端监控日志处理类的容器 */
	private Map<String, IMngrLogHandler> mlogs;

	/** 单态模式实例 */
	private static SessionLogService instance = new SessionLogService();

	/**
	 * ulogs is a plain HashMap while mlogs is concurrent, so mlogs can be iterated by
	 * addSystemMonitorLog while other threads add or remove handlers.
	 */
	protected SessionLogService() {
		ulogs = new HashMap<String, IUserLogHandler>();
		mlogs = new ConcurrentHashMap<String, IMngrLogHandler>();
	}

	public void activate() {
	}

	/**
	 * 单态模式获得实例。
	 * 
	 * @return 类的实例。
	 */
	public static SessionLogService getInstance() {
		return instance;
	}

	/**
	 * 获取平台模块当前会话。
	 */
	protected IStateModule getStateModule() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	/**
	 * 获取当前session id。
	 */
	protected String getSessionId() {
		HttpSession session = getStateModule().getSession();
		if (session == null) {
			// Calls made outside a session fail with CLIENT_USER_NOT_LOGIN, so every method built
			// on getSessionId throws rather than returning a default.
			throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
		}
		return session.getId();
	}

	// ========== Start of user log section ==========\\

	/**
	 * 当前session的日志是否被初始化。
	 * 
	 * @return <code>true</code>已初始化，<code>false</code>未初始化。
	 */
	private boolean isSessionLogInited() {
		return ulogs.containsKey(getSessionId());
	}

	/**
	 * 指定session的日志是否被初始化。
	 * 
	 * @param sessionId
	 *            session的id。
	 * @return <code>true</code>已初始化，<code>false</code>未初始化。
	 */
	public boolean isSessionLogInited(String sessionId) {
		// A null-safe variant for callers that already hold a session id, such as the appender.
		return sessionId != null && ulogs.containsKey(sessionId);
	}

	/**
	 * 开启个人日志监控。
	 * 
	 * @return <code>true</code>开启成功，<code>false</code>开启失败。
	 */
	public boolean startUserMonitor() {
		String sessionId = getSessionId();
		// The handler is created on first start and kept afterwards, so a stop followed by a start
		// reuses the same handler and its collected state.
		if (!ulogs.containsKey(sessionId)) {
			ulogs.put(sessionId, new UserLogHandler(sessionId));
		}
		return ulogs.get(sessionId).startMonitor();
	}

	/**
	 * 停止个人日志监控。
	 * 
	 * @return <code>true</code>关闭成功，<code>false</code>关闭失败。
	 */
	public boolean stopUserMonitor() {
		// Returns false when no handler exists for the session, without creating one.
		return isSessionLogInited() && ulogs.get(getSessionId()).stopMonitor();
	}

	/**
	 * 个人日志是否正在监控。
	 * 
	 * @return <code>true</code>正在监控，<code>false</code>未监控。
	 */
	public boolean isUserMonitoring() {
		return isSessionLogInited() && ulogs.get(getSessionId()).isMonitoring();
	}

	/**
	 * 清除个人日志监控过程中获取的日志。
	 * 
	 * @param logType
	 *            日志类型。
	 */
	public void clearUserLogs(String logType) {
		if (isSessionLogInited()) {
			try {
				ulogs.get(getSessionId()).clearLogs(logType);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 取出个人日志监控期间，收集到的日志。<br />
	 * 取出后，即删除这些日志的拷贝。<br />
	 * 返回Object作为参数，元素依次为： <br />
	 * 1.日志是否在记录.<br />
	 * 2.日志信息。<br />
	 * 3.RMI日志信息。<br />
	 * 
	 * @return 返回Object数组，表示操作结果。
	 */
	public Object[] flushUserLogs() {
		boolean isMonitoring = isUserMonitoring();
		List<IUserLog> userLogResult = null;
		List<IRMILog> rmiLogResult = null;
		// Both lists stay null when not monitoring; if flushUserLogs throws, the RMI list stays
		// null too because the exception skips that call.
		if (isMonitoring) {
			IUserLogHandler slog = ulogs.get(getSessionId());
			try {
				userLogResult = slog.flushUserLogs();
				rmiLogResult = slog.flushRMILogs();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return new Object[] { isMonitoring, userLogResult, rmiLogResult };
	}

	/**
	 * 清理个人日志的数据。
	 */
	public void doCleanupUserLogs() {
		if (isSessionLogInited()) {
			// Cleanup runs before removal, so the handler's files are deleted while it is still
			// reachable.
			ulogs.get(getSessionId()).doCleanup();
			ulogs.remove(getSessionId());
		}
	}

	/**
	 * 添加个人前台日志。前台日志不会添加到服务器监控日志中。
	 */
	public void addClientLog(String msg, String level) {
		if (isUserMonitoring()) {
			UserLog slog = new UserLog();
			slog.setMsg(msg);
			// Unknown level names fall back to INFO, so "verbose" is stored as INFO.
			slog.setLevel(Level.toLevel(level, Level.INFO).toString());
			slog.setType(LogTypes.CLIENT_SIDE);
			ulogs.get(getSessionId()).addUserLog(slog);
		}
	}

	/**
	 * 添加个人后台日志
	 */
	public void addServerLog(String sessionId, IUserLog slog) {
		if (isSessionLogInited(sessionId)) {
			// 如果有这条SQL日志语句，需要判断一下是否有查看“查看SQL日志”的权限
			String msg = slog == null ? null : slog.getMsg();
			// An entry counts as an SQL log when its text contains the "[SQL] " marker; such
			// entries are kept only if the current user may access the view-SQL-log function, and
			// all other entries are always kept.
			boolean isSqlLog = msg != null && msg.contains("[SQL] ");
			String funcId = "MANAGE_TOOLKIT_VIEWUSERLOG_VIEWSQLLOG";
			if (!isSqlLog || FreeQueryModule.getInstance().getUserManagerModule().isCurUserFuncTypeAccessible(funcId)) {
				ulogs.get(sessionId).addUserLog(slog);
			}
		}
	}

	/**
	 * 添加RMI日志。
	 */
	public void addRMILog(String sessionId, IRMILog rmiLog) {
		if (isSessionLogInited(sessionId)) {
			// The same IRMILog instance goes to every matching handler, and
			// MngrLogHandler.flushRMILogs truncates its response text in place.
			ulogs.get(sessionId).addRMILog(rmiLog);
		}
		if (sessionId != null) {
			for (IMngrLogHandler handler : mlogs.values()) {
				// Matches any handler whose traced RMI session equals this call's session,
				// whichever session owns that handler.
				if (sessionId.equals(handler.getRMISessionId())) {
					handler.addRMILog(rmiLog);
				}
			}
		}
	}

	/**
	 * 获得个人日志文件。
	 * 
	 * @param withResponseData
	 *            日志是否包含响应数据。
	 * 
	 * @return 当前用户的日志文件列表，日志未初始化时为<code>null</code>。
	 */
	public List<File> getUserLogFiles(boolean withResponseData) {
		if (isSessionLogInited()) {
			return ulogs.get(getSessionId()).getLogFiles(withResponseData);
		} else {
			return null;
		}
	}

	// ========== Start of manager log section ==========\\

	/**
	 * 开启服务器日志监控。
	 * 
	 * @return <code>true</code>开启成功，<code>false</code>开启失败。
	 */
	public boolean startSystemMonitor() {
		String sessionId = getSessionId();
		if (!mlogs.containsKey(sessionId)) {
			mlogs.put(sessionId, new MngrLogHandler(sessionId));
		}
		return mlogs.get(sessionId).startMonitor();
	}

	/**
	 * 停止服务器日志监控。
	 * 
	 * @return 总是返回<code>true</code>。
	 */
	public boolean stopSystemMonitor() {
		String sessionId = getSessionId();
		if (mlogs.containsKey(sessionId)) {
			mlogs.get(sessionId).stopMonitor();
		}
		// Returns true even when no handler exists.
		return true;
	}

	/**
	 * 设置服务器跟踪web请求的session id。
	 * 
	 * @param rmiSessionId
	 *            需要跟踪信息的session，若为<code>null</code>，表示并不需要剖析跟踪。
	 */
	public void setSystemMonitorRMISessionId(String rmiSessionId) {
		String sessionId = getSessionId();
		if (!mlogs.containsKey(sessionId)) {
			// The handler is created if absent, so the traced session can be chosen before
			// monitoring starts.
			mlogs.put(sessionId, new MngrLogHandler(sessionId));
		}
		mlogs.get(sessionId).setRMISessionId(rmiSessionId);
	}

	/**
	 * 清除服务器日志监控过程中获取的日志。<br />
	 * 如果传递的参数<code>logType</code>为<code>null</code>或其他不支持的值，将不清除任何日志。
	 * 
	 * @param logType
	 *            日志类型。
	 */
	public void clearSystemMonitorLogs(String logType) {
		String sessionId = getSessionId();
		if (!mlogs.containsKey(sessionId)) {
			// A handler is created even just to clear, so trace folders already on disk for this
			// owner can be removed; a new handler has no server log file, so server logs are left
			// in place.
			mlogs.put(sessionId, new MngrLogHandler(sessionId));
		}
		try {
			mlogs.get(sessionId).clearLogs(logType);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * 取出服务器监控日志中，收集到的日志。<br />
	 * 取出后，即删除这些日志的拷贝。<br />
	 * 返回Object数据，元素依次为： <br />
	 * 1.日志是否在记录。<br />
	 * 2.日志信息。<br />
	 * 3.RMI日志信息。<br />
	 * 
	 * @return 返回Object数组，表示操作结果。
	 */
	public Object[] flushSystemMonitorLogs() {
		String sessionId = getSessionId();
		// Logs are flushed only when a handler exists and is monitoring; otherwise both lists are
		// null.
		boolean isMonitoring = mlogs.containsKey(sessionId)
				&& mlogs.get(sessionId).isMonitoring();
		List<IMngrLog> mngrLogResult = null;
		List<IRMILog> rmiLogResult = null;
		if (isMonitoring) {
			try {
				mngrLogResult = mlogs.get(sessionId).flushMngrLogs();
				rmiLogResult = mlogs.get(sessionId).flushRMILogs();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return new Object[] { isMonitoring, mngrLogResult, rmiLogResult };
	}

	/**
	 * 清理服务器日志的数据。
	 */
	public void doCleanupSystemMonitorLogs() {
		String sessionId = getSessionId();
		if (mlogs.containsKey(sessionId)) {
			mlogs.get(sessionId).doCleanup();
			mlogs.remove(sessionId);
		}
	}

	public void addSystemMonitorLog(IMngrLog mlog) {
		// Needs no session: each monitoring handler, whoever owns it, receives the same entry.
		for (IMngrLogHandler handler : mlogs.values()) {
			if (handler.isMonitoring()) {
				handler.addMngrLog(mlog);
			}
		}
	}

	/**
	 * 获得服务器日志文件。
	 * 
	 * @return 当前服务器日志文件。
	 */
	public File getServerLogFile() {
		String sessionId = getSessionId();
		if (mlogs.containsKey(sessionId)) {
			return mlogs.get(sessionId).getServerLogFile();
		} else {
			return null;
		}
	}

	/**
	 * 获得跟踪日志文件。
	 * 
	 * @param withResponseData
	 *            日志是否包含响应数据。
	 * 
	 * @return 以跟踪的session id为键的跟踪日志文件。
	 */
	public Map<String, File> getTraceLogFiles(boolean withResponseData) {
		String sessionId = getSessionId();
		// Creating the handler lets trace files left on disk for this owner be listed.
		if (!mlogs.containsKey(sessionId)) {
			mlogs.put(sessionId, new MngrLogHandler(sessionId));
		}
		return mlogs.get(sessionId).getTraceLogFiles(withResponseData);
	}

	// getter
	public Map<String, IUserLogHandler> getUlogs() {
		// Returns the live maps, not copies.
		return ulogs;
	}

	public Map<String, IMngrLogHandler> getMlogs() {
		return mlogs;
	}
}
