/*
 * Connects servlet container events to the shared SessionManager. On context start it registers
 * itself with the manager, records the ServletContext and starts a SessionThread whose sampling
 * interval comes from the session configuration. On context shutdown it interrupts that thread.
 * Each session creation adds the session to the manager, and each destruction removes it by id;
 * the event is then passed to every registered IQuararixHttpSessionListener in registration order.
 * The thread, context and listener list are static, so every instance shares them.
 */
package quararix.session;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import quararix.repository.DAOModule;

public class SessionListener implements ServletContextListener,HttpSessionListener {
	
	private static SessionListener _instance = new SessionListener();
	private static ServletContext context = null;
	private static SessionThread sessionThread;
	private static List<IQuararixHttpSessionListener> httpSessionListeners;
	private static SessionManager sessionManager = SessionManager.getInstance();//Session管理
	
	public SessionListener(){
		// Each new instance replaces the shared static list, so listeners registered before
		// another instance is constructed are no longer notified.
		httpSessionListeners = new ArrayList<IQuararixHttpSessionListener>();
	}
	
	public static SessionListener getInstance(){
		return _instance;
	}
	
	public static SessionThread getSessionThread() {
		return sessionThread;
	}

	public static void setSessionThread(
			SessionThread sessionThread) {
		SessionListener.sessionThread = sessionThread;
	}
	
	
	/**
	 * Builds a new thread on every call, replacing the reference held in sessionThread.
	 * SessionManager.startSessionThread uses this to restart sampling.
	 */
	public static void startSessionThread()
	{
		sessionThread = new SessionThread();
		int interval = 1; //默认的采样间隔
		try {
			// If the configuration cannot be read, the exception is swallowed and the interval
			// stays at 1.
			interval = SessionService.getInstance().getSessionConfig().getSampleinterval(); //获取配置文件内容
		} catch (Exception e) {
		} finally {
			// Commit runs first, and the rollback in the inner finally runs afterwards even if the
			// commit throws.
			try {
				DAOModule.getInstance().doCommit();
			}finally {
				DAOModule.getInstance().doRollback();
			}
		}
		sessionThread.setInterval(interval);
		sessionThread.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		if(sessionThread != null){
			sessionThread.interrupt();
		}
	}

	public void contextInitialized(ServletContextEvent event) {
		// This must happen before any session events arrive, so the manager can refer back to the
		// listener.
		sessionManager.setSessionListener(this);
		SessionListener.context = event.getServletContext();
		startSessionThread();
	}

	public ServletContext getContext() {
		return context;
	}

	public void sessionCreated(HttpSessionEvent event) {
		//增加session
		HttpSession session = event.getSession();
		sessionManager.addSession(session);
		for(IQuararixHttpSessionListener httpSessionListener : httpSessionListeners){
			httpSessionListener.sessionCreated(session);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		//移除session
		String sessionId = event.getSession().getId();
		// The session is removed from the registry before the extra listeners are told, so they no
		// longer find it through SessionManager.
		sessionManager.removeSession(sessionId);
		for(IQuararixHttpSessionListener httpSessionListener : httpSessionListeners){
			httpSessionListener.sessionDestroyed(event.getSession());
		}
	}
	

	
	/**
	 * 注册HTTP会话监听
	 * @param httpSessionListener HTTP会话监听实例
	 */
	public void registerSessionListener(IQuararixHttpSessionListener httpSessionListener){
		if(httpSessionListener != null){
			httpSessionListeners.add(httpSessionListener);
		}
	}
}
