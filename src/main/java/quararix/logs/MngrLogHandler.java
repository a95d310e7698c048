/*
 * Collects server log entries and traced RMI calls for one monitoring owner and writes them under
 * a per-owner folder tree. Callers turn collection on with startMonitor and feed entries through
 * addMngrLog and addRMILog. They then call flushMngrLogs and flushRMILogs, which drain the
 * in-memory lists into server.log and two trace files and return the drained entries.
 * setRMISessionId chooses whose RMI calls are traced and resets the trace files, so the next flush
 * creates them under that session's folder. State changes in these methods run under one monitor,
 * the handler itself, which the synchronized getBaseLogPath also uses.
 */
package quararix.logs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.logs.rmi.IRMILog;
import quararix.logs.rmi.ResponseLog;
import quararix.net.sf.json.JSONObject;
import quararix.session.SessionManager;
import quararix.state.SessionMsg;
import quararix.util.ServerUtil;

public class MngrLogHandler implements IMngrLogHandler {
	/**日志记录框架*/
	private static final Logger LOG = Logger.getLogger(MngrLogHandler.class);
	
	/**开启日志监控时的session id*/
	private String ownerSessionId;
	/**日志记录状态*/
	private boolean isLogging;
	/**日志文件输出路径*/
	private static String baseLogPath = null;
	/**跟踪日志输出路径*/
	private File traceLogFile;
	/**无响应数据的跟踪日志输出路径*/
	private File traceLogFileNoResponseData;
	/**服务器日志输出路径*/
	private File serverLogFile;
	/**日志记录服务器日志的容器*/
	private List<IMngrLog> mngrLogs;
	/**日志记录跟踪日志的容器*/
	private List<IRMILog> traceLogs;
	/**需要监控的RMI调用所在的session id*/
	private String rmiSessionId;
	/**限制输出到日志文件的响应内容最大长度*/
	private static final int MAX_RESPONSE_LENGTH = 3000;
	/**服务器日志和跟踪日志存放的文件夹名称*/
	private static final String FOLDER_NAME = "mngrlog";
	/**服务器日志存放的文件夹名称*/
	private static final String SERVER_FOLDER_NAME = "server";
	/**跟踪日志存放的文件夹名称*/
	private static final String TRACE_FOLDER_NAME = "trace";
	/**日志文件编码*/
	private static final String LOG_ENCODING = "UTF-8";
	/**锁对象*/
	private Object lock;
	
	/**
	 * 构造函数。
	 * @param ownerSessionId session的id。
	 */
	public MngrLogHandler(String ownerSessionId) {
		this.mngrLogs = new ArrayList<IMngrLog>();
		this.traceLogs = new ArrayList<IRMILog>();
		this.ownerSessionId = ownerSessionId;
		isLogging = false;
		// Using the handler itself as the lock makes synchronized(lock) blocks and the
		// synchronized getBaseLogPath share one monitor, so building a path inside a locked block
		// re-enters rather than waiting.
		this.lock = this;
	}
	
	public String getOwnerSessionId() {
		return ownerSessionId;
	}
	
	public String getRMISessionId() {
		return rmiSessionId;
	}
	
	public void setRMISessionId(String sessionId) {
		synchronized (lock) {
			rmiSessionId = sessionId;
			//设置跟踪session id后，使当前的跟踪日志文件失效
			//跟踪日志文件将在下一次调用flushRMILogs()时重新生成
			traceLogFile = null;
			traceLogFileNoResponseData = null;
			// Pending trace entries belong to the previously traced session and are dropped
			// together with the file references.
			traceLogs.clear();
		}
	}
	
	public boolean startMonitor() {
		synchronized (lock) {
			isLogging = true;
		}
		return isLogging;
	}
	
	public boolean stopMonitor() {
		synchronized (lock) {
			isLogging = false;
		}
		return isLogging;
	}
	
	public boolean isMonitoring() {
		return isLogging;
	}
	
	public void addMngrLog(IMngrLog mngrLog) {
		synchronized (lock) {
			// Entries that arrive while monitoring is off, and null entries, are dropped; nothing
			// is buffered for a later start.
			if (!isMonitoring() || mngrLog == null)
				return;
			mngrLogs.add(mngrLog);
		}
	}
	
	public void addRMILog(IRMILog rmiLog) {
		synchronized (lock) {
			if (!isMonitoring() || rmiLog == null)
				return;
			traceLogs.add(rmiLog);
		}
	}
	
	public void clearLogs(String logType) throws IOException {
		synchronized (lock) {
			// The type is matched case-insensitively; a null or unrecognised type matches no
			// branch and clears nothing.
			logType = (logType == null) ? logType : logType.toLowerCase();
			if ("server".equals(logType)) {
				mngrLogs.clear();
				if (serverLogFile != null) {
					// Deletes the folder holding server.log, $basePath/server/$ownerSessionId;
					// skipped while this handler has not written a server log yet.
					FileUtil.deleteDir(serverLogFile.getParentFile());
				}
			} else if ("rmi".equals(logType)) {
				traceLogs.clear();
				// "rmi" removes only the folder of the currently traced session; getLogPath gives
				// null when no RMI session is set, and then only memory is cleared.
				String path = getLogPath(TRACE_FOLDER_NAME);
				if (path != null) {
					File traceLogDir = new File(path);
					FileUtil.deleteDir(traceLogDir);
				}
				// Nulling the file fields makes the next flushRMILogs recreate the files, each
				// with a fresh session header.
				traceLogFile = null;
				traceLogFileNoResponseData = null;
			} else if ("rmi_all".equals(logType)) {
				traceLogs.clear();
				// "rmi_all" removes the whole trace/$ownerSessionId folder, covering every session
				// this owner has traced.
				File baseTraceLogDir = new File(getBaseLogPathWithType(TRACE_FOLDER_NAME));
				FileUtil.deleteDir(baseTraceLogDir);
				traceLogFile = null;
				traceLogFileNoResponseData = null;
			} else if ("all".equals(logType)) {
				mngrLogs.clear();
				traceLogs.clear();
				if (serverLogFile != null) {
					FileUtil.deleteDir(serverLogFile.getParentFile());
				}
				File baseTraceLogDir = new File(getBaseLogPathWithType(TRACE_FOLDER_NAME));
				FileUtil.deleteDir(baseTraceLogDir);
				traceLogFile = null;
				traceLogFileNoResponseData = null;
			}
		}
	}
	
	public List<IMngrLog> flushMngrLogs() throws IOException {
		List<IMngrLog> result = new ArrayList<IMngrLog>();
		synchronized (lock) {
			// Entries are copied and the list cleared in the same locked block, so an entry added
			// concurrently lands in this flush or the next, not both.
			if (mngrLogs.size() > 0) {
				result.addAll(mngrLogs);
				mngrLogs.clear();
				// server.log is recreated when missing, for example after clearLogs deleted its
				// folder.
				if (serverLogFile == null || !serverLogFile.exists()) {
					serverLogFile = FileUtil.createFile(getLogPath(SERVER_FOLDER_NAME), "server.log");
				}
				for (IMngrLog log : result) {
					FileUtil.appendFile(serverLogFile, log.toString(), LOG_ENCODING);
				}
			}
		}
		return result;
	}
	
	public List<IRMILog> flushRMILogs() throws IOException {
		List<IRMILog> result = new ArrayList<IRMILog>();
		synchronized (lock) {
			if (traceLogs.size() > 0) {
				result.addAll(traceLogs);
				traceLogs.clear();
				// A file deleted on disk since the last flush is treated like an unset one, so it
				// is recreated with a header.
				if (traceLogFile != null && !traceLogFile.exists()) {
					traceLogFile = null;
				}
				if (traceLogFileNoResponseData != null && !traceLogFileNoResponseData.exists()) {
					traceLogFileNoResponseData = null;
				}
				// When either file must be made, the traced session's SessionMsg is serialised to
				// JSON once and used as the header of each new file.
				if (traceLogFile == null || traceLogFileNoResponseData == null) {
					SessionManager sm = SessionManager.getInstance();
					Map<String, HttpSession> sessionMap = sm.getSessionMapCopy();
					HttpSession session = sessionMap.get(rmiSessionId);
					SessionMsg msg = sm.getSessionMsgBySession(session);								
					StringBuilder sb = new StringBuilder();
					JSONObject.fromBeanToString(msg, sb);
					if (traceLogFile == null) {
						traceLogFile = FileUtil.createFile(getLogPath(TRACE_FOLDER_NAME), "trace.log");
						// The header is appended only when the returned file does not exist yet,
						// so a trace.log already on disk keeps a single header.
						if (!traceLogFile.exists()) {
							FileUtil.appendFile(traceLogFile, sb.toString(), LOG_ENCODING);
						}
					}
					if (traceLogFileNoResponseData == null) {
						traceLogFileNoResponseData = FileUtil.createFile(getLogPath(TRACE_FOLDER_NAME), "trace_no_resp_data.log");
						if (!traceLogFileNoResponseData.exists()) {
							FileUtil.appendFile(traceLogFileNoResponseData, sb.toString(), LOG_ENCODING);
						}
					}
				}
				for (IRMILog log : result) {
					// Each entry is written twice: first with its full response text to trace.log,
					// then with the text set to null to trace_no_resp_data.log, and then the text
					// is restored. The order matters because toString reads the live response
					// object.
					String text = log.getResponse().getResponseText();
					FileUtil.appendFile(traceLogFile, log.toString(), LOG_ENCODING);
					((ResponseLog)(log.getResponse())).setResponseText(null);
					FileUtil.appendFile(traceLogFileNoResponseData, log.toString(), LOG_ENCODING);
					((ResponseLog)(log.getResponse())).setResponseText(text);
					// The returned entry keeps at most 3000 characters of response text: a
					// 3500-character response becomes its first 3000 characters plus "......". The
					// files written above already hold the full text.
					if (text != null && text.length() > MAX_RESPONSE_LENGTH) {
						text = text.substring(0, MAX_RESPONSE_LENGTH) + "......";
						((ResponseLog)(log.getResponse())).setResponseText(text);
					}
				}
			}
		}
		return result;
	}
	
	public File getServerLogFile() {
		return serverLogFile;
	}
	
	public Map<String, File> getTraceLogFiles(boolean withResponseData) {
		Map<String, File> map = new HashMap<String, File>();
		String filename = withResponseData ? "trace.log" : "trace_no_resp_data.log";
		File baseDir = new File(getBaseLogPathWithType(TRACE_FOLDER_NAME));
		if (baseDir.exists()) {
			String[] sessionStrs = baseDir.list();
			// Each child folder of trace/$ownerSessionId is one traced session; a map entry is
			// made without checking that the file inside exists.
			for (final String sessionStr : sessionStrs) {
				try {
					File sessionDir = new File(baseDir, sessionStr);
					// getName is overridden to return the folder name plus ".log", so files from
					// different sessions, which share the same real name, get distinct names.
					File logFile = new File(sessionDir, filename) {
						@Override
						public String getName() {
							return sessionStr + ".log";
						}
					};
					// The greedy pattern removes everything up to the last "(" and a trailing ")",
					// so a folder named "bob [login time] (S1)" yields the key "S1".
					String sessionId = sessionStr.replaceAll("(^.*\\()|(\\)$)", "");
					map.put(sessionId, logFile);
				} catch (NullPointerException e) {
					LOG.warn("Error in reading trace.log in [" + sessionStr + "]", e);
				}
			}
		}
		return map;
	}
	
	public void doCleanup() {
		try {
			// Cleanup is a full clear of memory and of both log trees this handler can reach; an
			// IOException is only logged.
			clearLogs("all");
		} catch (IOException e) {
			LOG.error(e);
		}
	}
	
	/**
	 * 获得日志存放的根目录
	 */
	private synchronized String getBaseLogPath() {
		// Computed once and cached in the static field, so every handler shares it; the canonical
		// path is preferred, and the absolute path is used when canonicalisation throws.
		if (baseLogPath == null) {
			String dir = ServerUtil.getMonitorLogsDir();
			File file = new File(dir, FOLDER_NAME);
			try {
				baseLogPath = file.getCanonicalPath();
			} catch (IOException e) {
				baseLogPath = file.getAbsolutePath();
			}
			// The trailing separator lets callers append folder names directly.
			baseLogPath = baseLogPath + System.getProperty("file.separator");
		}
		return baseLogPath;
	}
	
	/**
	 * 获得指定类型日志存放的基本目录
	 * @param type	日志类型
	 * @return		指定类型日志存放的基本目录
	 */
	public String getBaseLogPathWithType(String type) {
		if (type == null) {
			return null;
		}
		String separator = System.getProperty("file.separator");
		String folderName;
		// Compared case-insensitively; anything other than server or trace throws
		// UnsupportedOperationException, while null returns null.
		if (type.toLowerCase().equals(SERVER_FOLDER_NAME)) {
			folderName = SERVER_FOLDER_NAME;
		} else if (type.toLowerCase().equals(TRACE_FOLDER_NAME)) {
			// Trace folders are grouped per owner as base/trace/$ownerSessionId/.
			folderName = TRACE_FOLDER_NAME + separator + ownerSessionId;
		} else {
			throw new UnsupportedOperationException();
		}
		return getBaseLogPath() + folderName + separator;
	}
	
	/**
	 * 获得指定类型日志存放的路径。
	 * 服务器日志为：$basePath/server/$ownerSessionId
	 * 跟踪日志为：$basePath/trace/$ownerSessionId/$userName [$loginTime] ($rmiSessionId)
	 * @param type	日志类型
	 * @return		指定类型日志存放的路径
	 */
	private String getLogPath(String type) {
		if (type == null) {
			return null;
		}
		String sessionStr;
		if (type.toLowerCase().equals(SERVER_FOLDER_NAME)) {
			sessionStr = ownerSessionId;
		} else if (type.toLowerCase().equals(TRACE_FOLDER_NAME)) {
			// With no traced RMI session there is no trace folder, so null is returned.
			if (rmiSessionId == null)
				return null;
			SessionManager sm = SessionManager.getInstance();
			Map<String, HttpSession> sessionMap = sm.getSessionMapCopy();
			HttpSession session = sessionMap.get(rmiSessionId);
			SessionMsg msg = sm.getSessionMsgBySession(session);
			String username = msg.getUserName();
			Date loginTime = msg.getLoginTime();
			// The folder name is the user name, the login time formatted with hyphens and no
			// colons, and the RMI session id in parentheses; getTraceLogFiles later recovers the
			// id from those parentheses.
			sessionStr = username + " " + new SimpleDateFormat("[yyyy-MM-dd HH-mm-ss]").format(loginTime) + " (" + rmiSessionId + ")";
		} else {
			throw new UnsupportedOperationException();
		}
		return getBaseLogPathWithType(type) + sessionStr;
	}
}
