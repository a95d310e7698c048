/*
 * A log4j appender that sends each event either to the SQL log handler or into logs tied to the
 * current HTTP session. Ordinary events go into both that session's personal log and the system
 * monitor log. Events from the "common.sql" logger never take the ordinary path.
 */
package quararix.logs;

import javax.servlet.http.HttpSession;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import quararix.log.SQLLog;
import quararix.log.SQLLogHandler;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.StringUtil;

/**
 * 实现记录日志的自定义输出目标的log4j组件，继承于AppenderSkeleton。
 */
public class SessionAppender extends AppenderSkeleton {
	
	/**
	 * 关闭输出流。在此类中直接跳过实现。
	 */
	public void close() {
		// Simple: no resources to close
	}

	/**
	 * 设置是否需要layout。
	 * @return          <code>false</code>不需要，<code>true</code>需要。
	 */
	public boolean requiresLayout() {
		// Returning true asks log4j for a layout, yet append still falls back to the rendered
		// message when none is set.
		return true;
	}

	/***
	 * 将日志输出到个人日志和服务器监控日志。
	 */
	protected void append(LoggingEvent event) {		
		// 特殊的对SQL日志的处理。
		if (StringUtil.equals("common.sql", event.getLoggerName())) {
			SQLLogHandler sqlLogHandler = SQLLogHandler.getInstance();
			// A "common.sql" event whose message is not an SQLLog is discarded.
			if (event.getMessage() != null && event.getMessage() instanceof SQLLog) {
				SQLLog sqlLog = (SQLLog)event.getMessage();
				sqlLogHandler.addSQLLog(sqlLog);
			} 
			// SQL日志不再按普通日志处理
			return;
		}
		
		// 根据是否有layout，以layout或rendered方式获得输入信息。
		// 将事件转换为字符串消息
		String msg = layout == null ? event.getRenderedMessage() : layout.format(event);
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		HttpSession session = stateModule == null ? null : stateModule.getSession();
		// Events with no current session, or with no formatted text, are dropped.
		if (session == null || msg == null) {
			return;
		}
		// 如果有error信息反馈的话，就连在后面。
		StringBuilder buf = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");
		// 去掉消息末尾的系统换行符
		msg = msg.replaceAll("(" + lineSeparator + ")*$", "");
		buf.append(msg);
		String[] strReps = event.getThrowableStrRep();
		if (strReps != null && strReps.length > 0){
			for (String str : strReps){
				buf.append(lineSeparator).append(str);
			}
			
		}		
		try {
			// 记录到个人日志
			if (SessionLogService.getInstance().isSessionLogInited(session.getId())) {
				UserLog slog = new UserLog();
				slog.setMsg(buf.toString());
				slog.setLevel(event.getLevel().toString());
				slog.setType(LogTypes.SERVER_SIDE);
				SessionLogService.getInstance().addServerLog(session.getId(), slog);					
			}
			// 记录到系统日志
			IUser user = null;
			// An IllegalStateException here means there is no current user, and the entry is
			// tagged NOT_LOGGED_IN.
			try {
				user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
			} catch (IllegalStateException e) {
				// 无法取得当前用户时按未登录处理
			}
			String userName = user == null ? "NOT_LOGGED_IN" : user.getName();
			MngrLog mlog = new MngrLog();
			mlog.setSessionId(session.getId());
			mlog.setUserName(userName);
			mlog.setMsg(buf.toString());
			mlog.setLevel(event.getLevel().toString());
			// 标记为服务器日志
			mlog.setType(LogTypes.SERVER_SIDE);
			SessionLogService.getInstance().addSystemMonitorLog(mlog);
		} catch (Exception e) {
			// Failures are printed rather than rethrown, so a failed append does not propagate to
			// the code that logged.
			e.printStackTrace();
		}
	}
}
