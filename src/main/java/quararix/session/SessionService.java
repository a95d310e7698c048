/*
 * Lists, reads and ends user sessions, either on this server or on another server reached through
 * a client connector. It also keeps the session sampling settings in the repository and purges
 * stored session statistics. The settings loaded by getSessionConfig, or stored by
 * updateSessionConfig, are cached in sessionConfig, and getServerInfo reads that cache. For this
 * reason, one of those two methods must run before a remote server is queried. Local session data
 * comes from SessionManager, and operation logs and request state come from the injected log and
 * state modules.
 */
package quararix.session;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.SessionConfig;
import quararix.freequery.repository.SessionConfigDAO;
import quararix.freequery.repository.SessionStatisticsDAO;
import quararix.freequery.util.OperationType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IOperationLog;
import quararix.repository.IOperationLogModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteException;
import quararix.state.IStateModule;
import quararix.state.SessionMsg;
import quararix.user.IUser;
import quararix.util.StringUtil;

public class SessionService implements IModule {

	private static final Logger log = Logger.getLogger(SessionService.class);

	/**
	 * Created lazily by getInstance and shared by every caller that goes through it.
	 */
	private static SessionService instance = null;

	private IStateModule stateModule;

	private IOperationLogModule logModule;
	
	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	private SessionConfigDAO systemConfigDAO;

	/**
	 * Cached copy of the latest loaded or saved settings; it stays null until getSessionConfig or
	 * updateSessionConfig runs.
	 */
	private SessionConfig sessionConfig = null;

	public static SessionService getInstance() {
		if (instance == null)
			instance = new SessionService();
		return instance;
	}

	protected SessionService() {
		
	}

	public void activate() {
		// the DAO takes FreeQueryModule's repository, handed to it after this module was created
		systemConfigDAO = new SessionConfigDAO();
	}

	/**
	 * 获取会话的信息
	 * @param url 服务器地址
	 * @return List<SessionMsg>
	 */
	public List<SessionMsg> getAllSessionMsgByURL(String url) {

		// The name "CurrentServer" is the key under which getServerInfo registers the local
		// server, so that key is answered without a network call.
		if (url.equals("CurrentServer"))
			return getAllSessionMsg();
		return getAllRemoteSessionMsgByURL(url);
	}
	
	/**
	 * 获取远端的会话信息
	 * @param url 服务器地址
	 * @return List<SessionMsg>
	 */

	public List<SessionMsg> getAllRemoteSessionMsgByURL(String url) {
		if (StringUtil.isNullOrEmpty(url))
			return new ArrayList<SessionMsg>();
		ClientConnector cc = null;
		try {
			String fullUrl = url;
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				fullUrl = "http://" + url;
			}
			cc = new ClientConnector(fullUrl);
			Map<String, String[]> map = getServerInfo();
			// The array holds server, user and password in that order, as built by getServerInfo.
			String[] serverInfo = map.get(url);
			if (cc.open(serverInfo[1], serverInfo[2])) {
				// 检查当前用户是否有会话管理的权限
				InvokeResult result = cc.remoteInvoke("UserService", "isCurUserFuncTypeAccessible", new Object[] { "MANAGE_SESSION"});

				// The sessions are fetched only when the remote server confirms that the logged-in
				// user holds MANAGE_SESSION; otherwise a no-permission error is thrown.
				if(result !=null && result.getResult()!=null && (Boolean)result.getResult() == true){
					result = cc.remoteInvoke("SessionService", "getAllSessionMsg", new Object[0]);
				
					JSONArray resultArray = (JSONArray)result.getResult();
					List<SessionMsg> sessionMsgList = new ArrayList<SessionMsg>();
					
					for (int i = 0; i < resultArray.length(); i++) {
						
						JSONObject msg = resultArray.getJSONObject(i);
						SessionMsg sessionMsg=new SessionMsg();

						// The remote sessions arrive as JSON, so each entry is rebuilt field by
						// field into a SessionMsg.
						sessionMsg.setFreeTime(msg.getString("freeTime"));
						sessionMsg.setRemoteAddr(msg.getString("remoteAddr"));
						sessionMsg.setSessionId(msg.getString("sessionId"));
						sessionMsg.setUserAlias(msg.getString("userAlias"));
						sessionMsg.setUserName(msg.getString("userName"));
							
						String time=msg.getString("loginTime");
						
						Date date=null;
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							// A login time not in "yyyy-MM-dd HH:mm:ss" is logged, and the session
							// is still added with a null login time.
							date = format.parse(time);
						} catch (ParseException e) {
							log.error(e.getMessage(),e);
						}
						sessionMsg.setLoginTime(date);
						sessionMsgList.add(sessionMsg);
					}
					
					return sessionMsgList;
				}

				else
					throw new QuararixException(FreeQueryErrorCode.SESSION_MANAGE_NO_PERMISSION);
				
			} else
				throw new QuararixException(FreeQueryErrorCode.SESSION_MANAGE_REMOTE_EXCEPTION);
		} catch (RemoteException re) {
			// Failures inside the remote call and a refused open surface as the same
			// remote-exception error code.
			throw new QuararixException(FreeQueryErrorCode.SESSION_MANAGE_REMOTE_EXCEPTION, re);
		} finally {
			if (cc != null)
				try {
					// The connector is closed on every exit path, and an error while closing is
					// only logged, so it cannot hide the result or the original exception.
					cc.close();
				} catch (RuntimeException e) {
					log.error(e.getMessage());
				}

		}
	}

	/**
	 * 获取所有的会话信息
	 * @return List<SessionMsg>
	 */
	
	public List<SessionMsg> getAllSessionMsg() {

		return SessionManager.getInstance().getAllSessionMsg();
	}


	/**
	 * 获取在当前服务器上， 指定起始位置的会话信息
	 * @param fromIndex 起始位置
	 * @param toIndex  结束位置
	 * @return List<SessionMsg>
	 */
	public List<SessionMsg> getSessionMsg(int fromIndex, int toIndex) {

		List<SessionMsg> list = getAllSessionMsg();
		// The range is clipped to the list size; with five sessions, (3, 10) gives subList(3, 5)
		// and (7, 10) gives subList(5, 5), which is empty.
		if (list.size() >= toIndex)
			return list.subList(fromIndex, toIndex);
		else
			return list.subList(Math.min(fromIndex, list.size()), list.size());
	}
	
	/**
	 * 根据会话ID获取操作日志
	 * @param sessionId
	 * @return List<IOperationLog>
	 */

	public List<IOperationLog> getOperationLogBySessionId(String sessionId) {

		return logModule.getAllLogBySessionId(sessionId);
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	/**
	 * 踢出在线用户
	 * @param sessionId
	 */
	
	public void invalidateSession(String sessionId) {
		SessionManager.getInstance().invalidateSession(sessionId);
	}
	
	/**
	 * 踢出指定的在线用户
	 * @param sessions
	 */
	
	public void invalidateSomeSessions(List<String> sessions) {
		SessionManager.getInstance().invalidateSomeSessions(sessions);
	}

	/**
	 * 获取会话配置信息
	 * @return SessionConfig
	 */
	
	public SessionConfig getSessionConfig() {
		List<SessionConfig> config = systemConfigDAO.findAll();

		// When the repository holds no settings, a default is built with a single local entry,
		// empty credentials and a one-minute sample interval.
		if (config == null || config.size() == 0) {
			sessionConfig = new SessionConfig();
			sessionConfig.setId("SESSION_CONFIG");
			JSONObject jObj = new JSONObject();
			jObj.put("server", "CurrentServer");
			jObj.put("user", "");
			jObj.put("pwd", "");
			JSONArray jArray = new JSONArray();
			jArray.put(jObj);
			sessionConfig.setServer(jArray.toString());
			sessionConfig.setSampleinterval(1);

		} else {
			// Only the first stored row is used, and it is copied into a new object before being
			// cached.
			SessionConfig sc = config.get(0);
			sessionConfig = new SessionConfig();
			sessionConfig.setId(sc.getId());
			sessionConfig.setSampleinterval(sc.getSampleinterval());

			// A null server list is stored as an empty string, so later string calls on it do not
			// hit null.
			sessionConfig.setServer(sc.getServer() == null ? "" : sc.getServer());
			String server = sessionConfig.getServer();
			if (server.indexOf("CurrentServer") < 0);

		}
		return sessionConfig;
	}

	/**
	 * 获取当前服务器信息
	 * @return Map<String, String[]>
	 */
	
	public Map<String, String[]> getServerInfo() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		// The string is a JSON array of objects with server, user and pwd keys, as written by
		// getSessionConfig.
		String server = sessionConfig.getServer();

		JSONArray jsonArray = JSONArray.fromString(server);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String[] serverInfo = new String[3];
			serverInfo[0] = jsonObject.getString("server");
			serverInfo[1] = jsonObject.getString("user");
			serverInfo[2] = jsonObject.getString("pwd");
			// Entries are keyed by server name, so a duplicate name keeps only its last entry.
			map.put(serverInfo[0],serverInfo);
		}
		// The local server is always present, so getAllRemoteSessionMsgByURL and callers can
		// resolve "CurrentServer" even if the stored list omits it.
		if (!map.containsKey("CurrentServer"))
			map.put("CurrentServer", new String[] { "CurrentServer", "", "" });
		return map;
	}

	/**
	 * 更新会话配置信息
	 * @param config
	 */
	
	public void updateSessionConfig(SessionConfig config) {
		String id = config.getId();
		// Any row with the same id is deleted before saving, so the save replaces that row rather
		// than adding a second one.
		systemConfigDAO.deleteById(id);
		systemConfigDAO.save(config);
		sessionConfig = config;
		// The new interval is pushed to the running sampler thread, which applies it at its next
		// pause.
		SessionListener.getSessionThread().setInterval(config.getSampleinterval());
	}

	public String getServerPath() {

		String serverPath = null;
		
		try{
		  String contextPath = stateModule.getRequest().getContextPath();
		  String serverName = stateModule.getRequest().getServerName();
		  int serverPort = stateModule.getRequest().getServerPort();
		  // The path has the form host:port followed by the context path, for example
		  // "host:8080/app" for the context "/app".
		  serverPath = serverName + ":" + String.valueOf(serverPort)+ contextPath;
		  return serverPath;
		}
		catch(NullPointerException e){
			return null;
		}
		
	}
	
	public int deleteSessionHistoryInfo(String beginDt, String endDt) {
		
		try {
			// Both bounds need minute precision, "yyyy-MM-dd HH:mm"; a bad value returns -1 before
			// anything is logged or deleted.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(beginDt);
			Date endDate = formatter.parse(endDt);
			SessionStatisticsDAO ssDAO = new SessionStatisticsDAO();
			
			IUser user = stateModule.getCurrentUser();
			String sessionId = stateModule.getSession().getId();
			String message = OperationType.SESSION_HISTORY_DELETE.getMsg();
			// The deletion is recorded in the operation log under the current user and session
			// before the rows are removed.
			logModule.addOperationLog(user.getName(), user.getAlias(), message, message, sessionId);
			
			// The result is whatever count the statistics DAO returns for the range.
			return ssDAO.delete(startDate, endDate);
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
			return -1;
		}
		
	}
	
	public String getCurrentSessionId() {
		// This reads the session through FreeQueryModule's state module, not through this object's
		// own stateModule field.
		return FreeQueryModule.getInstance().getStateModule().getSession().getId();
	}
}
