package quararix.freequery.util;

import javax.servlet.http.HttpSession;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.log.SQLLog;
import quararix.state.IState;
import quararix.state.IStateModule;
import quararix.user.IUser;

/**
 * SQL日志的工具类
 */
public final class DBSQLUtil {

	/**
	 * 私有构造器
	 */
	private DBSQLUtil() {
	}
	/**
	 * 创建SQL日志，并设置其相关信息。
	 * @param view 本次查询操作的业务视图
	 * @param module 状态模块
	 * @param sql 本次查询的SQL语句
	 * @return SQLLog SQLLog对象
	 */
	public static SQLLog createSQLLog(BusinessViewBO view, IStateModule module, String sql) {
		SQLLog sqlLog = new SQLLog();
		// 设置本次操作的相关信息。
		if (view != null) {
			// A view without an ID is logged under the resource ID "system".
			sqlLog.setResId(view.getId() == null ? "system" : view.getId());
			
			// A temporary or specified data source takes precedence over the view's own. A view
			// with neither logs an empty alias.
			if(view.getTempDataSource() != null) {//临时数据源 或者 指定的数据源
				sqlLog.setDataSource(view.getTempDataSource() != null ? view.getTempDataSource().getAlias() : "");
			} else {
				sqlLog.setDataSource(view.getDataSource() != null ? view.getDataSource().getAlias() : "");
			}			
		}

		// When view is null, the resource ID and data source are left unset.
		setSQLLogInfo(module, sqlLog);
		sqlLog.setSql(sql);

		return sqlLog;
	}
	
	/**
	 * 在初始化系统资源和界面时，记录下相关SQL操作，其资源ID为空[],数据源为内部数据源[system]。
	 * @param module 状态模块
	 * @param sql 本次查询的SQL语句
	 * @return SQLLog SQLLog对象
	 */
	public static SQLLog createSQLLogInSystem(IStateModule module, String sql) {
		SQLLog sqlLog = new SQLLog();
		
		setSQLLogInfo(module, sqlLog);
		sqlLog.setResId("");
		sqlLog.setDataSource("system");
		sqlLog.setSql(sql);

		return sqlLog;
	}

	/**
	 * 创建SQL日志，并设置其相关信息。
	 * @param dataSourceAlias 数据源别名
	 * @param resId 资源ID
	 * @param module 状态模块
	 * @param sql 本次查询的SQL语句
	 * @return SQLLog SQLLog对象
	 */
	public static SQLLog createSQLLog(String dataSourceAlias, String resId, IStateModule module, String sql) {
		SQLLog sqlLog = new SQLLog();
		
		sqlLog.setResId(resId);
		sqlLog.setDataSource(dataSourceAlias);
		setSQLLogInfo(module, sqlLog);
		sqlLog.setSql(sql);

		return sqlLog;
	}

	/**
	 * 创建SQL日志，并设置其相关信息。
	 * @param resId 资源ID
	 * @param module 状态模块
	 * @param sql 本次查询的SQL语句
	 * @return sqlLog SQLLog对象
	 */
	public static SQLLog createSQLLog(String resId, IStateModule module, String sql) {
		SQLLog sqlLog = new SQLLog();
		
		sqlLog.setResId(resId);
		// This overload always records the fixed data source name "Inside HSQL".
		sqlLog.setDataSource("Inside HSQL");
		setSQLLogInfo(module, sqlLog);
		sqlLog.setSql(sql);

		return sqlLog;
	}
	
	/**
	 * 设置SQL日志的相关信息，包括用户名和用户IP。
	 * @param module 状态模块
	 * @param sqlLog SQLLOG对象
	 */
	private static void setSQLLogInfo(IStateModule module, SQLLog sqlLog) {
		// User name, alias and IP are filled in only when there is a module with a session.
		// Otherwise the log carries no user data.
		if (module != null) {
			HttpSession session	= module == null ? null : module.getSession();

			if (session != null) {
				IUser currentUser = module.getCurrentUser();
				// 设置此次操作的用户名和用户的全名。
				if (currentUser != null) {					
					sqlLog.setUserName(currentUser.getName());
					sqlLog.setUserAlias(currentUser.getAlias());
				}

				IState state 	= (IState) session.getAttribute("state");
				// 设置此次操作的用户的IP地址。如果获取state失败，则直接从session获取。
				String remoteAddr = (state != null) ? 
						state.getRemoteAddr() : (String) session.getAttribute("ClientRemoteAddr");
				sqlLog.setUserIp(remoteAddr);
			}
		}
	}
	
}
