/*
 * Keeps a process-wide registry of live HTTP sessions, keyed by session id, which SessionListener
 * fills and empties. Built on that registry are per-session SessionMsg records for logged-in
 * users, an XML dump of every session and its attributes, and bulk invalidation of sessions by id.
 * Readers clone the map while holding the singleton's lock and then work on the copy. Slow
 * per-session work therefore runs without the lock and may itself call removeSession. The manager
 * also stops and restarts the sampling thread held by SessionListener.
 */
package quararix.session;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.IExportSessions;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.state.IState;
import quararix.state.SessionMsg;
import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * session管理类
 * @remark 通过静态变量Map进行session管理,需要通过同步来保证线程安全
 */
public class SessionManager implements IExportSessions{
	private static final Logger log = Logger.getLogger(SessionManager.class);
	private static SessionManager _instance = new SessionManager();
	//保存session的map，key是session id , value是session。session id 是不重复的
	private static Map<String,HttpSession> sessionMaps = new HashMap<String,HttpSession>();
	
	private SessionListener sessionListener = null;
	
	public SessionListener getSessionListener() {
		return sessionListener;
	}

	public void setSessionListener(SessionListener sessionListener) {
		this.sessionListener = sessionListener;
	}
	
	private SessionManager(){
	
	}
	
	public static SessionManager getInstance(){
		return _instance;
	}
	
	/**
	 * 添加session
	 * @param session
	 */
	public void addSession(HttpSession session) {
		String sessionId = session.getId();
		// The map is static, but it is guarded by the singleton's monitor. This works because only
		// one instance is ever built.
		synchronized (this) {
			sessionMaps.put(sessionId, session);
		}
	}
	
	/**
	 * 移除session
	 * @param sessionId 会话ID
	 */
	public synchronized void removeSession(String sessionId) {
			sessionMaps.remove(sessionId);
	}
	
	/**
	 * 获取session数量
	 * @return session数量
	 */
	public static int getSessionCount(){
		return sessionMaps.size();
	}
	
	/**
	 * 获取session列表
	 * @return session列表
	 */
	@SuppressWarnings("unchecked")
	public Map<String,HttpSession> getSessionMapCopy(){
		Map<String,HttpSession> tmpMap = null;
		synchronized (this) {
		     // The clone is a shallow copy. The HttpSession objects are shared with the live map,
		     // but later adds or removes do not affect the copy.
		     tmpMap = (Map<String, HttpSession>) ((HashMap<String,HttpSession>)sessionMaps).clone();
		}
		return tmpMap;
	}
	
	/**
	 * @remark 用户已经退出的session，需要自动移除，防止内存泄露
	 * @param session
	 * @return 会话信息，未登录或已超时的session返回null
	 */
	public SessionMsg getSessionMsgBySession(HttpSession session) {
		try {
			// A session counts as logged in only when its "state" attribute holds an IState with a
			// non-null user. Anything else is skipped and yields null.
			IState state = (IState) session.getAttribute("state");
			IUser user = state == null ? null : state.getUser();
			
			//过滤未登录的session
			if(user == null){		
				return null;
			}
			String sessionId = session.getId();
			// Idle time in milliseconds. Sessions idle longer than maxInactiveInterval seconds are
			// dropped here, because the container may not have fired sessionDestroyed yet. A
			// non-positive interval means the session never expires, so it is kept.
			long tm = System.currentTimeMillis() - session.getLastAccessedTime();
			int maxInterval = session.getMaxInactiveInterval();
			if(maxInterval > 0 && tm > maxInterval*1000L){
				// This removes only the registry entry. The session itself is not invalidated
				// here.
				removeSession(sessionId);
				return null;
			}
			// The idle time is split into hours, minutes and seconds, and whole days are dropped
			// by the modulo 24. For example, tm = 3725500 gives sc 5, mn 2 and hr 1, which formats
			// as "01:02:05".
			int ms = (int)(tm % 1000L);
			tm /= 1000L;
			int sc = (int)(tm % 60L);
			tm /= 60L;
			int mn = (int)(tm % 60L);
			tm /= 60L;
			int hr = (int)(tm % 24L);
			String freeTimeStr =String.format("%1$02d",hr).concat(":").concat(String.format("%1$02d",mn)).concat(":").concat(String.format("%1$02d",sc));
			SessionMsg sessionMsg = new SessionMsg();
			sessionMsg.setSessionId(sessionId);
			Date createTime = new Date(session.getCreationTime());
			sessionMsg.setLoginTime(createTime);
			sessionMsg.setFreeTime(freeTimeStr);
			
			if (state!=null) {
				sessionMsg.setRemoteAddr(state.getRemoteAddr());
			} else {
				sessionMsg.setRemoteAddr((String)session.getAttribute("ClientRemoteAddr"));
			}
			
			sessionMsg.setUserName(user == null ? "" : user.getName());
			
			sessionMsg.setUserAlias(user == null ? "" : user.getAlias());
			
			return sessionMsg;
			
		} catch (IllegalStateException e) {
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * 获取会话列表
	 * @return 会话列表
	 */
	@SuppressWarnings("unchecked")
	public List<SessionMsg> getAllSessionMsg(){
		Map<String,HttpSession> tmpMap = null;
		synchronized (this) {
		     // The copy is iterated rather than the live map because getSessionMsgBySession may
		     // call removeSession during the loop.
		     tmpMap = (Map<String, HttpSession>) ((HashMap<String,HttpSession>)sessionMaps).clone();
		}
		ArrayList<SessionMsg> sessionList = new ArrayList<SessionMsg>();
		for(HttpSession session : tmpMap.values()){
			SessionMsg sessionMsg = getSessionMsgBySession(session);
			if(sessionMsg != null){
				sessionList.add(sessionMsg);
			}
		}
		// The order comes from SessionMsg's own compareTo.
		Collections.sort(sessionList);
		return sessionList;
	}
	
	/**
	 * 销毁会话
	 * @param sessionId 会话ID
	 */
	public void invalidateSession(String sessionId){
		List<String> sessionIds = Arrays.asList(new String[] { sessionId });
		invalidateSomeSessions(sessionIds);
	}
	
	/**
	 * 销毁会话
	 * @param sessions 被销毁的会话ID列表
	 */
	public void invalidateSomeSessions(List<String> sessions) {
		// This needs a current user and session from the state module. The caller's own session is
		// matched by identity and never invalidated.
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		String alias = user.getAlias();
		HttpSession current = FreeQueryModule.getInstance().getStateModule().getSession();
		for(String id : sessions){
			HttpSession session = sessionMaps.get(id);
			// 不能销毁自己的session
			if (session != null && session != current) {
				// The alias falls back to the user name when it is empty. The reason text is
				// stored on the victim session before it is invalidated.
				if(StringUtil.isNullOrEmpty(alias))
					alias = user.getName();
				session.setAttribute("KILLED_BY", " - " + StringUtil.getLanguageValue("Byuser") + "\"" + alias + "\""
						+ StringUtil.getLanguageValue("Disconnect2"));
				try{
					// Invalidation failures are logged as warnings and do not stop the loop over
					// the remaining ids.
					session.invalidate();
				}catch (Exception e) {
					log.warn(e.getMessage());
				}
			}
		}
		// One log entry is written per call, whatever the number of sessions actually invalidated,
		// even zero.
		OperationLog.getInstance().addOperationLog(OperationType.DISCONNECT_A_SESSION, "");
	}
	
	/**
	 * 导出session信息
	 * @param os 输出流
	 * @throws SAXException XML异常
	 */
	public void dumpSessionInfo(OutputStream os) throws SAXException
	{
		dumpSessionInfo(XmlUtility.newTransformerHandler(os));
	}
	
	/**
	 * 导出session信息
	 * @param writer 输出流
	 * @throws SAXException XML异常
	 */
	public void dumpSessionInfo(Writer writer) throws SAXException
	{
		dumpSessionInfo(XmlUtility.newTransformerHandler(writer));
		
	}
	/**
	 * 保存session信息
	 * @param handler 输出流
	 * @throws SAXException XML异常
	 */
	@SuppressWarnings("unchecked")
	private void dumpSessionInfo(TransformerHandler handler) throws SAXException {
		Map<String,HttpSession> tmpMap = null;
		synchronized (this) {
		     // The snapshot count goes into the Count attribute, so it may differ from sessions
		     // skipped further down.
		     tmpMap = (Map<String, HttpSession>) ((HashMap<String,HttpSession>)sessionMaps).clone();
		}
		handler.startDocument();
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "Count", Integer.toString(tmpMap.size()));
		Runtime r = Runtime.getRuntime();
		// Byte counts are grouped, so 1048576 is written as "1,048,576".
		DecimalFormat format = new DecimalFormat("#,###");
		XmlUtility.addAttribute(attrs, "maxMemory", format.format(r.maxMemory())); 
		XmlUtility.addAttribute(attrs, "totalMemory", format.format(r.totalMemory())); 
		XmlUtility.addAttribute(attrs, "freeMemory", format.format(r.freeMemory())); 
		handler.startElement("", "", "sessions", attrs);
		for (HttpSession session : tmpMap.values()) {
			try {
				attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "id", session.getId() == null ? "NoId" : session.getId());
				XmlUtility.addAttribute(attrs, "maxInactiveInterval", String.valueOf(session.getMaxInactiveInterval()));
				Enumeration<String> en = session.getAttributeNames();
				IState state =(IState) session.getAttribute("state");
				String remoteAddr=state != null ? state.getRemoteAddr():(String)session.getAttribute("ClientRemoteAddr");
				XmlUtility.addAttribute(attrs, "ip", remoteAddr == null ? "" : remoteAddr);
				// The "user" attribute appears only when an IState exists. It reads "NotLogin"
				// when that state has no user.
				if(state != null)
					XmlUtility.addAttribute(attrs, "user", state.getUser() == null ? "NotLogin" : state.getUser().getName());
				handler.startElement("", "", "session", attrs);
				if(en != null)
					while(en.hasMoreElements()) {
						String name = en.nextElement();
						// The "state" attribute is not listed as an item because it is already
						// summarised in the session element's attributes.
						if (name.equals("state"))
							continue;
						Object value = session.getAttribute(name);
						attrs = new AttributesImpl();
						XmlUtility.addAttribute(attrs, "name", name);
						XmlUtility.addAttribute(attrs, "className", value.getClass().getName());
						if(value instanceof java.util.Map)
							XmlUtility.addAttribute(attrs, "mapSize", Integer.toString(((Map)value).size()));
						else if(value instanceof java.util.Collection)
							XmlUtility.addAttribute(attrs, "collectionSize", Integer.toString(((Collection)value).size()));
						
						if (name.equals("MetaDataRuntimeContext")) {
							try {
								// The pool size is read by reflection from a declared field of the
								// attribute's class. Any failure just leaves poolSize out.
								java.lang.reflect.Field f = value.getClass().getDeclaredField("businessViewPool");
								Map map = (Map)f.get(value);
								XmlUtility.addAttribute(attrs, "poolSize", Integer.toString(map.size()));
							} catch (Exception e)
							{
							}
						} else if (value instanceof Connection) {
							try {
								Connection conn = (Connection)value;
								// For a Connection attribute, its catalog's tables are counted
								// through JDBC metadata. An SQLException leaves tableCount out.
								ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), "%", "%", new String[]{"TABLE"});
								int count = 0;
								for (; rs.next(); )
									count ++;
								rs.close();
								XmlUtility.addAttribute(attrs, "tableCount", Integer.toString(count));
							} catch (SQLException e)
							{
							}
						}
						// Each item is an empty element that carries only attributes.
						handler.startElement("", "", "item", attrs);
						
						handler.endElement("", "", "item");
					}
				
				handler.endElement("", "", "session");
			}catch(IllegalStateException e) {
				
			}
		}
		handler.endElement("", "", "sessions");
		handler.endDocument();
	}	
	/**
	 * 导出session信息
	 */
	@Override
	public void exportSessions(OutputStream os) throws SAXException {
		dumpSessionInfo(os);
	}
	/**
	 * 停止采样线程
	 */
	public void interruptSessionThread() {
		// This assumes SessionListener has already started a thread, because a null reference here
		// would throw.
		SessionListener.getSessionThread().interrupt();
	}
	/**
	 * 启动采样线程
	 */
	public void startSessionThread() {
		// A new thread is built only after the current one has been interrupted. Otherwise the
		// call does nothing.
		if(SessionListener.getSessionThread().isInterrupted()){
			SessionListener.startSessionThread();
		}
	}
}
