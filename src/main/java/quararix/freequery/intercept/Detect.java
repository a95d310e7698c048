/*
 * Decides whether a data source may be queried, using rows of the repository table t_detect that
 * hold a flag, connection details for a separate checking database and a check SQL. before() reads
 * the flag through checkFlag and, only when it is "1", runs the stored check SQL on the checking
 * database; at least one result row lets the call through. The DataSource for each checking
 * database is built on first use from its row and cached in a static map keyed by data source
 * name, and saveSettings refreshes cached entries in place when their row is updated. loadSettings
 * creates the table if needed and merges stored rows into one item per writable catalog data
 * source.
 */
package quararix.freequery.intercept;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DataSource;
import quararix.oltp.FreeQueryModule;
import quararix.repository.UpgradeHelper;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

//SQL语句校验拦截器
public class Detect {
	private static final String VERSION = "$Revision: 1.2 $";
	private static Logger log = Logger.getLogger(Detect.class);
	private static Detect _instance = null;
	/**
	 * Cache keyed by the guarded data source name, holding the DataSource of its checking
	 * database; created together with the single instance in getInstance.
	 */
	private static Map<String, DataSource> dsMap;

	private Detect() {
	}

	/**
	 * The constructor is private, so every instance method is reached through here, and the cache
	 * map already exists by the time any of them runs.
	 */
	public static Detect getInstance() {
		if (_instance == null) {
			_instance = new Detect();
			dsMap = new HashMap<String, DataSource>();
		}
		return _instance;
	}

	/**
	 * 创建表
	 */
	private static void createTableDetect() {
		Connection respConn = null;
		Statement stmt = null;
		try {
			respConn = DbUtil.getRepoConnection();
			DBType dbType = FreeQueryModule.getInstance().getDaoModule().getRepository().getDatabaseType();
			stmt = respConn.createStatement();
			// The table has ten string columns, with c_name passed as the key column; the
			// statement text depends on the repository's database type.
			String sql = UpgradeHelper.getCreateSQL(dbType, "t_detect", new String[] { "c_name", "c_flag", "c_dbserver", "c_dbtype", "c_dbname", "c_dbuser", "c_dbpass", "c_querysql", "c_desc", "c_tipInfo" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,ValueType.STRING }, 
					new boolean[] { false, true, true, true, true, true, true, true, true,true}, 
					new String[] { "c_name" });
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			// 表已存在等情况忽略
		} finally {
			// No result set was opened here, so only the statement and connection are closed.
			DbUtil.closeDBObject(null, stmt, respConn);
		}
	}

	/**
	 * 前置校验
	 * 
	 * @param args 索引[0]:数据源名称
	 * @return boolean
	 */
	public boolean before(String[] args) {
		// A true result lets the query run, so a missing argument, an empty name or a flag other
		// than "1" all pass without checking.
		if (args == null || args.length == 0)
			return true;
		String dsName = args[0];
		if (StringUtil.isNullOrEmpty(dsName))
			return true;
		// 检测是否需要校验
		if (!checkFlag(dsName))
			return true;

		// 查询校验sql从执行结果返回校验值
		boolean isEmpty = queryResultSetIsEmpty(dsName);

		// Blocking happens only when the check query ran and returned no row; a missing check SQL,
		// a missing checking data source or a query error leave isEmpty false, so the call passes.
		return (!isEmpty);
	}

	/**
	 * 后置校验
	 * 
	 * @param args 索引[0]:数据源名称
	 */
	public void after(String[] args) {
	}

	/**
	 * 根据数据源名称验证是否需要结合sql脚本进行验证
	 * 
	 * @param dsName
	 *            数据源名称
	 * @return 是否需要校验
	 */
	private boolean checkFlag(String dsName) {
		// Only the exact string "1" enables checking; "0", null or no row for the name all give
		// false.
		boolean needCheckSql = false;
		Connection respConn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			respConn = DbUtil.getRepoConnection();
			prep = respConn.prepareStatement("select c_flag from t_detect where c_name = ?");
			prep.setString(1, dsName);
			rs = prep.executeQuery();
			if (rs.next()) {
				String flag = rs.getString("c_flag");
				needCheckSql = "1".equals(flag);
			}
		} catch (Exception e) {
			// 查询失败视为无需校验
		} finally {
			DbUtil.closeDBObject(rs, prep, respConn);
		}
		return needCheckSql;
	}

	/**
	 * 校验sql语句并根据结果集是否为空返回校验值
	 * 
	 * @param dsName 数据源名称
	 * @return boolean
	 */
	private boolean queryResultSetIsEmpty(String dsName) {
		boolean isEmpty = false;
		String querySql = getQuerySQL(dsName);
		if (querySql != null) {
			// Each run of whitespace, including line breaks, is collapsed to one space before the
			// SQL is logged and prepared.
			querySql = querySql.replaceAll("\\s+", " ");
			// Served from the cache when present, so repository changes reach an already cached
			// entry only through saveSettings.
			DataSource ds = getDataSource(dsName);
			if (ds != null) {
				Connection conn = null;
				PreparedStatement prep = null;
				ResultSet rs = null;
				try {
					conn = ConnectionPool.getInstance().getConnection(ds);
					log.debug(querySql);
					prep = conn.prepareStatement(querySql);
					rs = prep.executeQuery();
					// Only the presence of a first row matters; its column values are never read.
					if (!rs.next()) {
						isEmpty = true;
					}
				} catch (Exception e) {
					// The error is logged and isEmpty stays false, so a failing check query does
					// not block the call.
					log.error("Error", e);
				} finally {
					DbUtil.closeDBObject(rs, prep, conn);
				}
			}
		}
		return isEmpty;
	}

	/**
	 * 获取校验sql语句
	 * 
	 * @param dsName
	 *            数据源名称
	 * @return querySql
	 */
	private String getQuerySQL(String dsName) {
		Connection respConn = null;
		String result = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			respConn = DbUtil.getRepoConnection();
			prep = respConn.prepareStatement("select c_querysql from t_detect where c_name = ?");
			prep.setString(1, dsName);
			rs = prep.executeQuery();
			if (rs.next()) {
				result = rs.getString("c_querysql");
			}
		} catch (Exception e) {
			log.error("Error", e);
		} finally {
			DbUtil.closeDBObject(rs, prep, respConn);
		}
		return result;
	}

	/**
	 * 获取现有数据源
	 * 
	 * @param dsName 数据源名称
	 * @return {@link DataSource}
	 */
	private DataSource getDataSource(String dsName) {
		DataSource result = dsMap.get(dsName);
		if (result != null)
			return result;
		String[] dsInfos = getQuerySQLInfo(dsName);
		// getQuerySQLInfo returns seven elements or null; index 5 is the check SQL, and without it
		// no checking data source is built.
		if (dsInfos == null || dsInfos.length < 6 || StringUtil.isNullOrEmpty(dsInfos[5]))
			return null;

		// Reorders the array to match the static factory: index 1 is the database type, 0 the
		// server, 2 the database name, 3 the user, 4 the password, and a fresh UUID becomes the
		// id. If the factory returns null, that null is stored and reads back as a miss on the
		// next call.
		result = getDataSource(dsInfos[1], dsInfos[0], dsInfos[2], dsInfos[3], dsInfos[4], UUIDGenerator.generate());
		dsMap.put(dsName, result);
		return result;
	}

	/**
	 * 获取dbInfo信息
	 * 
	 * @param dsName 数据源名称
	 * @return 数据库连接信息
	 */
	private String[] getQuerySQLInfo(String dsName) {
		Connection respConn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			respConn = DbUtil.getRepoConnection();
			prep = respConn.prepareStatement("select * from t_detect where c_name = ?");
			prep.setString(1, dsName);
			rs = prep.executeQuery();
			if (rs.next()) {
				String dbserver = rs.getString("c_dbserver");
				String dbtype = rs.getString("c_dbtype");
				String dbname = rs.getString("c_dbname");
				String dbuser = rs.getString("c_dbuser");
				String dbpass = rs.getString("c_dbpass");
				String querysql = rs.getString("c_querysql");
				String desc = rs.getString("c_desc");
				// Server, type, database name and user are required; a row missing any of them
				// yields null, the same as no row.
				if (StringUtil.isNullOrEmpty(dbserver) || StringUtil.isNullOrEmpty(dbtype) || StringUtil.isNullOrEmpty(dbname) || StringUtil.isNullOrEmpty(dbuser))
					return null;
				// Only the password may be absent, and it is normalised to an empty string.
				if (dbpass == null)
					dbpass = "";
				return new String[] { dbserver, dbtype, dbname, dbuser, dbpass, querysql, desc };
			}
		} catch (Exception e) {
			log.error("Error", e);
		} finally {
			DbUtil.closeDBObject(rs, prep, respConn);
		}
		return null;
	}

	/**
	 * 加载拦截配置项
	 * 
	 * @return {@link DetectItem}
	 */
	public List<DetectItem> loadSettings() {
		// Runs the table creation on every load, so a first load against a fresh repository still
		// finds the table.
		createTableDetect();
		List<DetectItem> result = new ArrayList<DetectItem>();
		// One item per data source under DATASOURCES on which the current user has WRITE purview,
		// starting with flag "0".
		for (ICatalogElement element : FreeQueryModule.getInstance().getCatalogTreeModule().getChildElementsWithPurviewType("DATASOURCES", PurviewType.WRITE.getName())) {
			result.add(new DetectItem(element.getName(), "0"));
		}
		// With no writable data sources the repository is not read at all.
		if(result.size() == 0)
			return result;
		Connection respConn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			respConn = DbUtil.getRepoConnection();
			prep = respConn.prepareStatement("select * from t_detect");
			rs = prep.executeQuery();
			// Each row is matched by name against every item; rows for data sources not in the
			// list are ignored, and items without a row keep flag "0".
			while (rs.next()) {
				String name = rs.getString("c_name");
				for (DetectItem item : result) {
					if (item.getName().equals(name)) {
						item.setFlag(rs.getString("c_flag"));
						item.setDbname(rs.getString("c_dbname"));
						item.setDbpass(rs.getString("c_dbpass"));
						item.setDbserver(rs.getString("c_dbserver"));
						item.setDbtype(rs.getString("c_dbtype"));
						item.setDbuser(rs.getString("c_dbuser"));
						item.setDesc(rs.getString("c_desc"));
						item.setQuerysql(rs.getString("c_querysql"));
						item.setTipInfo(rs.getString("c_tipInfo"));
					}
				}

			}
		} catch (Exception e) {
			log.error("Error", e);
		} finally {
			DbUtil.closeDBObject(rs, prep, respConn);
		}
		return result;
	}

	/**
	 * 保存拦截配置项
	 * 
	 * @param items {@link DetectItem}
	 */
	public void saveSettings(List<DetectItem> items) {
		// A null list is ignored; an empty list opens and closes a repository connection without
		// writing.
		if (items == null)
			return;
		Connection respConn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			respConn = DbUtil.getRepoConnection();
			// 循环判断数据数据库中是否已经存在,存在则更新，不存在则新加
			for (DetectItem item : items) {
				String name = item.getName();
				String flag = item.getFlag();
				String dbserver = item.getDbserver();
				String dbtype = item.getDbtype();
				String dbname = item.getDbname();
				String dbuser = item.getDbuser();
				String dbpass = item.getDbpass();
				String querysql = item.getQuerysql();
				String desc = item.getDesc();
				String tipInfo = item.getTipInfo();
				
				// The lookup by c_name decides whether the item is updated or inserted.
				prep = respConn.prepareStatement("select * from t_detect where c_name = ?");
				prep.setString(1, name);
				rs = prep.executeQuery();
				if (rs.next()) {// 更新
					PreparedStatement ps = null;
					try {
						ps = respConn.prepareStatement("update t_detect set c_flag=?,c_dbserver=?,c_dbtype=?,c_dbname=?,c_dbuser=?,c_dbpass=?,c_querysql=?,c_desc=?,c_tipInfo=? where c_name=?");
						ps.setString(1, flag);
						ps.setString(2, dbserver);
						ps.setString(3, dbtype);
						ps.setString(4, dbname);
						ps.setString(5, dbuser);
						ps.setString(6, dbpass);
						ps.setString(7, querysql);
						ps.setString(8, desc);
						ps.setString(9,tipInfo);
						ps.setString(10, name);
						ps.executeUpdate();
						// After the update, a cached checking DataSource is changed in place so
						// later before() calls use the new connection details; an uncached one is
						// built from the row on first use.
						DataSource ds = dsMap.get(name);
						if (ds != null) {
							DBType dbType = DBType.valueOf(dbtype.toUpperCase());
							String[] driverInfo = DbUtil.translateDriverInfo(dbType, null, dbserver, dbname);
							// When the type and server cannot be turned into driver details, the
							// cache entry is dropped and getDataSource rebuilds it from the row
							// next time.
							if (driverInfo == null)
								dsMap.remove(name);
							else {
								// Index 0 of the translated details is used as the driver and
								// index 1 as the URL.
								ds.setDriver(driverInfo[0]);
								ds.setDriverType(dbType);
								ds.setUrl(driverInfo[1]);
								ds.setUser(dbuser);
								ds.setPassword(dbpass);
								dsMap.put(name, ds);
							}
						}
					} catch (SQLException e) {
						log.error("Error", e);
					} finally {
						try {
							if (ps != null)
								ps.close();
						} catch (SQLException sqle) {
						}
					}
				} else {// 新增
					PreparedStatement ps = null;
					try {
						ps = respConn.prepareStatement("insert into t_detect(c_name,c_flag,c_dbserver,c_dbtype,c_dbname,c_dbuser,c_dbpass,c_querysql,c_desc,c_tipInfo) values(?,?,?,?,?,?,?,?,?,?)");
						ps.setString(1, name);
						ps.setString(2, flag);
						ps.setString(3, dbserver);
						ps.setString(4, dbtype);
						ps.setString(5, dbname);
						ps.setString(6, dbuser);
						ps.setString(7, dbpass);
						ps.setString(8, querysql);
						ps.setString(9, desc);
						ps.setString(10,tipInfo);
						ps.executeUpdate();
					} catch (SQLException e) {
						log.error("Error", e);
					} finally {
						try {
							if (ps != null)
								ps.close();
						} catch (SQLException sqle) {
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error", e);
		} finally {
			DbUtil.closeDBObject(rs, prep, respConn);
		}
	}
	
	/**
	 * Builds a DataSource from raw connection details, returning null when the type name is not a
	 * DBType constant after uppercasing or when no driver details can be derived.
	 */
	public static DataSource getDataSource(String dbType,String dbServer,String dbName,String user,String pwd,String dsId) {
		DBType driverType = null;
		try {
			// A null type makes toUpperCase throw, which this catch turns into a null result as
			// well.
			driverType = DBType.valueOf(dbType.toUpperCase());
		} catch (Exception e) {
			return null;
		}
		String[] driverInfo = DbUtil.translateDriverInfo(driverType, null, dbServer, dbName);
		if (driverInfo == null)
			return null;
		DataSource result = new DataSource();
		if(dsId == null)
			dsId = (dbServer+"_"+dbType+"_"+dbName).replaceAll("\\.|\\s+|:", "_");
		result.setId(dsId);
		result.setDriver(driverInfo[0]);
		result.setDriverType(driverType);
		result.setUrl(driverInfo[1]);
		result.setMaxConnection(0);
		// The id doubles as the name, so an id passed by getDataSource becomes the name as well.
		result.setName(dsId);
		result.setUser(user);
		result.setPassword(pwd);
		result.setTransactionIsolation(-1);
		return result;
	}
}
