/*
 * Runs resource synchronisation from three kinds of source: a JDBC connection built from raw
 * parameters, a pooled connection for a named data source, or an input stream. Database sources
 * feed an 8-column query result through ResultSetReader into a DictTree, while the stream is read
 * directly. Every path then analyses the tree, writes the result to the repository through
 * ResSynchronizer, and stores the analysis result in session state under a new UUID. exportLog
 * takes that id, removes the stored result, and writes it out only on request, so it must follow a
 * synchronize call that produced the id.
 */
package quararix.freequery.sync;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Connection;

import org.apache.log4j.Logger;

import quararix.catalogtree.CatalogTreeModule;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.state.IStateModule;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class SyncResources {

	private final static Logger log = Logger.getLogger(SyncResources.class);

	public SyncResources() {
	}
	
	/**
	 * 数据库形式的资源同步
	 * 
	 * @param dbType
	 * @param dbServer
	 * @param dbName
	 * @param dbUser
	 * @param dbPass
	 * @param querySql
	 * @return
	 * @throws Exception 
	 */
	public String synchronize(String dbType, String dbServer, String dbName, String dbUser,
			String dbPass, String querySql) throws Exception {
		// 创建连接
		Connection conn = DbUtil.getConnection(dbType, null, dbServer, dbName, dbUser, dbPass, null);
		// A null connection is turned into IllegalArgumentException with a localized message, so
		// callers never get a reader over no connection.
		if (conn == null) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Incomingconnectionparametererrorestablishconnectionfailed"));
		}
		
		// 创建ResultSet读取流对象
		// 字段数指DICT元数据视图SELECT语句中的字段数
		int colsCount = 8;
		Reader reader = new ResultSetReader(conn, querySql, colsCount);
		
		// 将流对象reader转成字典树
		DictTree tree = new DictTree(reader);

		return this.doSynchronize(tree);
	}
	
	
	/**
	 * 数据源形式的资源同步
	 * 
	 * @param dbName
	 * 			数据源名称
	 * @param querySql
	 * @return
	 * @throws Exception 
	 */
	public String synchronize(String dbName, String querySql) throws Exception {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().getByName(dbName);
		// A missing data source and a missing pooled connection both raise
		// IllegalArgumentException; the first message includes the requested name.
		if (ds == null) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Thedatasourceforthespecifiednameisnotfound") + 
					"(" + dbName + ")" + "," + StringUtil.getLanguageValue("Establishconnectionfailed") + ".");
		}
		// 通过数据库连接池获取连接
		Connection conn = ConnectionPool.getInstance().getConnection(ds);
		if (conn == null) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Establishconnectionfailed"));
		}
		
		// 创建ResultSet读取流对象
		// 字段数指DICT元数据视图SELECT语句中的字段数
		int colsCount = 8;
		Reader reader = new ResultSetReader(conn, querySql, colsCount);
		
		// 将流对象reader转成字典树
		DictTree tree = new DictTree(reader);

		return this.doSynchronize(tree);
	}

	
	/**
	 * 文件形式的资源同步
	 * @param is
	 * @return
	 * @throws Exception 
	 */
	public String synchronize(InputStream is) throws Exception {
		// 将流对象is转成字典树
		Reader reader = new InputStreamReader(is);
		// File input is split on commas into a DictTree instead of going through ResultSetReader.
		DictTree tree = new DictTree(reader, ',', 1);
		
		return this.doSynchronize(tree);
	}
	
	
	/**
	 * 执行同步
	 * @param tree
	 * @return
	 * @throws Exception
	 */
	private String doSynchronize(DictTree tree) throws Exception {
		// 字典树分析器
		DictTreeAnalyzer analyzer = new DictTreeAnalyzer(tree);
		// 分析返回结果集
		DictTreeAnalyzeResult result = analyzer.analyze();

		// 资源同步器
		ResSynchronizer synchronizer = new ResSynchronizer(result);
		// 将分析结果同步到资源库
		synchronizer.synchronize();

		// 创建客户端ID
		String clientId = UUIDGenerator.generate();
		// 将分析结果保存到session状态中
		this.getStateModule().setSessionAttribute(clientId, result);
		// The returned id is the only key to the stored analysis result, which exportLog needs
		// later.
		return clientId;
	}
	
	
	/**
	 * 导出日志
	 * @param os
	 * @param clientId
	 * @param isExport
	 * @throws Exception 
	 */
	public void exportLog(OutputStream os, String clientId, String isExport) throws Exception {
		// 获取session状态信息
		Object object = this.getStateModule().getSessionAttribute(clientId);
		if (object == null) {
			return;
		}
		DictTreeAnalyzeResult result = (DictTreeAnalyzeResult) object;
		// The entry is removed before any export, so an id serves one exportLog call; a second
		// call finds nothing and returns quietly.
		this.getStateModule().removeSessionAttribute(clientId);
		// Only the exact string "true" exports; any other value, including null, just discards the
		// stored result.
		if ("true".equals(isExport)) { // 如果为导出 则输出日志
			result.export(os);
		}
	}
	
	
	/**
	 * 获取状态模块对象
	 * @return IStateModule 状态模块对象
	 */
	private IStateModule getStateModule() {
		// Both doSynchronize and exportLog reach session state through the catalog tree module's
		// state module.
		return CatalogTreeModule.getInstance().getStateModule();
	}


}
