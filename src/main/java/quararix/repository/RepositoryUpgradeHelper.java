/*
 * Brings the repository database up to date for each loaded module before the application starts.
 * upgradeRepository checks the licence, then upgrade reorders the module list and opens two
 * connections to the repository. It takes a row lock on t_upgradelock through one connection and
 * runs upgrade tasks on the other. Each module's stored version sits in t_systemconfig under its
 * package name. The class named for that version is run, then the class named for the version it
 * produces, until no further class exists.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.freequery.util.OperationType;
import quararix.util.DBType;
import quararix.util.IDataSourcePasswordEncryptor;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class RepositoryUpgradeHelper {

	private static final Logger log = Logger.getLogger(RepositoryUpgradeHelper.class);
	/**
	 * The constructor is private, so every caller shares this instance and its handlers and module
	 * list.
	 */
	private static RepositoryUpgradeHelper repositoryUpgradeHelper = new RepositoryUpgradeHelper();
	private List<IUpgradeHandler> handlers = new ArrayList<IUpgradeHandler>();
	/**
	 * Holds the list from the latest upgradeRepository call, reordered in place by upgrade;
	 * doUpgrade() reuses it, so that call must come first.
	 */
	private List<IModule> list;
	/**
	 * Set only when a counting run finds no t_upgradelock table, which marks a repository never
	 * upgraded before; nothing here resets it.
	 */
	private boolean firstUpgrade;
	
	private RepositoryUpgradeHelper () {
		
	}

	public static RepositoryUpgradeHelper getInstance() {
		return repositoryUpgradeHelper;
	}

	public boolean isFirstUpgrade() {
		return this.firstUpgrade;
	}

	/**
	 * 如果知识库中存在FreeQuery的版本记录，则为尚未记录版本的模块写入初始版本0.0.1。
	 */
	private void upgradeFromFreeQueryRepository(Connection conn) {
		// 表明需要从FreeQuery库迁移,那么需要根据BI知识库设置对应的版本信息。
		String freequeryDBVersion = getDBVersion(conn, "DATABASE_VERSION");
		if (freequeryDBVersion != null) {
			if (getDBVersion(conn, "quararix.catalogtree") == null) {
				setDBVersion(conn, "0.0.1", "quararix.catalogtree");
			}
			if (getDBVersion(conn, "quararix.repository") == null) {
				setDBVersion(conn, "0.0.1", "quararix.repository");
			}
			if (getDBVersion(conn, "quararix.usermanager") == null) {
				setDBVersion(conn, "0.0.1", "quararix.usermanager");
			}
		} 
	}

	/**
	 * Returns true only when count is set and at least one task is pending, so a caller can ask
	 * whether an upgrade is needed without running it. A missing licence returns false, the same
	 * as nothing to do.
	 */
	public boolean upgradeRepository(List<IModule> list, boolean count) {
		this.list = list;
		
		if(!FrameworkConfiguration.getInstance().isExistsValidLicense())
			return false;
		return upgrade(list, count);
	}

	/** The upgrade itself, once the licence is checked. */
	private boolean upgrade(List<IModule> list, boolean count) {
		IModule cip = null;
		IModule beforeStartupModule = null;

		// 把DAO模块、BeforeStartup模块和Composite模块从原位置移到指定位置
		Iterator<IModule> it = list.iterator();
		while (it.hasNext()) {
			IModule mod = it.next();
			if (mod == DAOModule.getInstance()) {
				it.remove();
				continue;
			}
			if (mod.getClass().getName().equals("quararix.beforestartup.BeforeStartupModule")) { // 放到最开始
				beforeStartupModule = mod;
				it.remove();
				continue;
			}
			if (mod.getClass().getName().equals("quararix.composite.CompositeModule")) { // 放到最后
				cip = mod;
				it.remove();
				continue;
			}
		}
		
		// For example [A, DAO, BeforeStartup, B, Composite] becomes [BeforeStartup, DAO, A, B,
		// Composite]; without a BeforeStartup module the DAO module goes first. This order feeds
		// moduleOrders below.
		if (beforeStartupModule != null) {
			list.add(0, beforeStartupModule);
			list.add(1, DAOModule.getInstance());
		} else {
			list.add(0, DAOModule.getInstance());
		}
		if (cip != null) {
			list.add(cip);
		}

		Repository repositoryInfo = DAOModule.getInstance().getRepository();
		String validationQuery = repositoryInfo.getValidationQuery();
		Connection connection = null;
		Connection connOfTransaction = null;
		try {
			IConnectionInfo connectionInfo = repositoryInfo.getConnectionInfo();
			// 支持J2EE datasource方式连接
			if (connectionInfo.getUrl().startsWith("JNDI:")) {
				InitialContext cxt = new InitialContext();
				// retrieve a data source
				DataSource ds = (DataSource) cxt.lookup(connectionInfo.getUrl().substring("JNDI:".length()));
				connOfTransaction = ds.getConnection();
				connection = ds.getConnection();
			} else {
				Class<?> sqlDriver = null;
				Driver driver = null;
				try {
					sqlDriver = DynamicLoadLibManager.loadClass(connectionInfo.getDriverCatalog(), connectionInfo.getDriver());
				} catch (ClassNotFoundException ex) {
					try {
						sqlDriver = Class.forName(connectionInfo.getDriver());
					} catch (ClassNotFoundException e) {
						throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
					}
				}
				try {
					driver = (Driver) sqlDriver.newInstance();
				} catch (Exception e) {
					throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, e);
				}
				Properties prop = new Properties();
				if (StringUtil.equals(connectionInfo.getAuthenticationType(), "DYNAMIC")) {
					prop.setProperty("user", connectionInfo.getDynamicUser());
					prop.setProperty("password", connectionInfo.getDynamicPassword());
				} else {
					prop.setProperty("user", StringUtil.nullToEmpty(connectionInfo.getUser()));
					prop.setProperty("password", StringUtil.nullToEmpty(connectionInfo.getPassword()));
				}
				// If connecting with the stored password fails, it is decrypted, written back to
				// the repository settings and tried once more; the work connection below reuses
				// the same properties.
				try {
					connOfTransaction = driver.connect(connectionInfo.getUrl(), prop);
				} catch (Exception e) {
					IDataSourcePasswordEncryptor passEncryptor = Repository.getInstance().getEncryptor();
					if (passEncryptor != null) {
						prop.setProperty("password",StringUtil.nullToEmpty(passEncryptor.decrypt(connectionInfo.getPassword())));
						repositoryInfo.setPass(passEncryptor.decrypt(connectionInfo.getPassword()));
						DAOModule.getInstance().setRepository(repositoryInfo);
						connOfTransaction = driver.connect(connectionInfo.getUrl(), prop);
					}
				}
				
				try {
					connection = driver.connect(connectionInfo.getUrl(), prop);
				} catch (Exception e1) {
					throw new QuararixException(DAOErrorCode.CONNECT_TO_REPOSITORY_FAIL, e1);
				}
			}
			
			DBType type = repositoryInfo.getDatabaseType();
			// Except on HSQL, the lock connection updates the t_upgradelock row inside an open
			// transaction and holds that row lock until its commit after all tasks. A second
			// process running this code blocks here instead of upgrading at the same time.
			if (type != DBType.HSQL) {
				connOfTransaction.setAutoCommit(false);
				Statement stmt=null;
				try {					
					stmt = connOfTransaction.createStatement();
						//队列sql加行锁
					stmt.executeUpdate("update t_upgradelock set c_id=c_id");										
					stmt.close();
				}catch(SQLException e) {
					// Any failure after the statement exists is treated as a missing lock table,
					// which is then created and seeded with one row under auto-commit before the
					// lock is taken.
					if (stmt == null)
						throw e;
					// A missing table means a first upgrade; clearing count makes this run perform
					// the tasks instead of returning true after collecting them.
					if (count) {
						firstUpgrade = true;
						count = false;
					}
					connOfTransaction.setAutoCommit(true);
					stmt.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_upgradelock", 
									new String[] { "c_id", }, 
									new ValueType[]{ValueType.INTEGER }, 
									new boolean[]{false }, 
									new String[]{"c_id"}));
					stmt.executeUpdate("insert into t_upgradelock values(1)");
					connOfTransaction.setAutoCommit(false);
						//队列sql加行锁
					stmt.executeUpdate("update t_upgradelock set c_id=c_id");										
					stmt.close();
				}
			}
			if (type == DBType.SYBASE || type == DBType.KINGBASE || type == DBType.KINGBASE_V8 || type == DBType.SHENTONG) {
				// 这些数据库不关闭自动提交
			}
			else
				connection.setAutoCommit(false);
			upgradeFromFreeQueryRepository(connection);
			
			// Tasks are ordered by UpgradeTask's own comparison, and the module order map is
			// published before any task is added.
			Set<UpgradeTask> tasks = new TreeSet<UpgradeTask>();
			Map<String, Integer> moduleOrders = new HashMap<String, Integer>();
			for (IModule mod : list) {
				String key = RepositoryUpgradeHelper.getDBVersionKey(mod);
				// Each key keeps its first position: for keys [a, b, a] the third put returns 0
				// and restores it, leaving a=0, b=1.
				Integer oldOrder = moduleOrders.put(key, moduleOrders.size());
				if (oldOrder != null) // 重复了
					moduleOrders.put(key, oldOrder); // 保持原来的排序号
			}
			UpgradeTask.moduleOrders = moduleOrders;
			
			for (IModule mod : list) {
				String key = RepositoryUpgradeHelper.getDBVersionKey(mod);
				String version = getDBVersion(connection, key);
				// A stored version such as 1.2 selects <package>.upgrade.UpgradeTask_1_2 from the
				// module's own class loader.
				if (version != null) {
					try {
						Class<?> clz = mod.getClass().getClassLoader().loadClass(key + ".upgrade.UpgradeTask_" + version.replace('.', '_'));
						UpgradeTask task = (UpgradeTask) clz.newInstance();
						tasks.add(task); // 先看有无与当前版本对应的UpgradeTask，先运行对应的升级代码
					} catch (ClassNotFoundException ex) {	// 找不到当前版本号命名的升级代码类
						// 先检查是否有UpgradeTask_New
						UpgradeTask task = null;
						String tmpVersion = null;
						try {
							task = (UpgradeTask) mod.getClass().getClassLoader()
									.loadClass(key + ".upgrade.UpgradeTask_New").newInstance();
							tmpVersion = task.getNewVersion();
							while(true) {
								task = (UpgradeTask) mod.getClass().getClassLoader()
									.loadClass(key + ".upgrade.UpgradeTask_" + tmpVersion.replace('.', '_')).newInstance();
								tmpVersion = task.getNewVersion();
							}
						} catch (ClassNotFoundException ce) {
							//ignore
						} catch (InstantiationException e) {
							//ignore
						} catch (IllegalAccessException e) {
							//ignore
						}
						if (!StringUtil.equals(version, tmpVersion)) {
							throw new QuararixException(DAOErrorCode.UPGRADE_FAIL)
								.setDetail(StringUtil.getLanguageValue("Knowledgebaseversiondoesnotmatch") + ",'" + key + "' " +
										StringUtil.getLanguageValue("Codeversion") + ":" + tmpVersion + "," +
										StringUtil.getLanguageValue("Knowledgebaseversion") + ":" + version);
						}
					} catch (Exception ex) {
						throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
					}
				} else {	// 知识库中没有记录当前模块的版本，从UpgradeTask_New开始
					// A module with no stored version starts at UpgradeTask_New; without that
					// class it has nothing to upgrade.
					try {
						Class<?> clz = mod.getClass().getClassLoader().loadClass(key + ".upgrade.UpgradeTask_New");
						UpgradeTask task = (UpgradeTask) clz.newInstance();
						tasks.add(task);
					} catch (ClassNotFoundException ex) {
					} catch (Exception ex) {
						throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
					}
					 
				}
			}

			if (count && tasks.size() > 0) {
				return true;
			}

			// Each pass takes the first task in set order, runs it, and adds its successor back to
			// the set, so other modules' pending tasks can run in between.
			while (tasks.size() > 0) {
				Iterator<UpgradeTask> itt = tasks.iterator();
				UpgradeTask task = itt.next();
				itt.remove();
				if (doUpgrade(connection, task, type) == false) {
					throw new QuararixException(DAOErrorCode.UPGRADE_FAIL).setDetail(task.getClass().getName());
				}
				else {
					String name = task.getClass().getName();
					// The successor is in the same package: a task producing 2.0 is followed by
					// UpgradeTask_2_0, and a missing class ends that module's chain.
					name = name.substring(0, name.lastIndexOf('.')) + ".UpgradeTask_" + task.getNewVersion().replace('.', '_');
					
					try {
						task = (UpgradeTask)task.getClass().getClassLoader().loadClass(name).newInstance();
						tasks.add(task);
					}
					catch (ClassNotFoundException ex) {
					}
					catch (Exception ex) {
						throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
					}
				}
			}
			if (type == DBType.SYBASE || type == DBType.KINGBASE || type == DBType.SHENTONG) {
				
			}
			else
				connection.commit();
			connection.close();
			// Clearing the references keeps the finally block from rolling back or closing them
			// again.
			connection = null;
			// The lock is released only after the work connection has committed and closed.
			connOfTransaction.commit();
			connOfTransaction.close();
			connOfTransaction = null;
			return false;
		} catch (SQLException ex) {
			throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
		} catch (NamingException e) { // deal with name space exception
			throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, e);
		} finally {
			// On failure, the validation query is restored and any open connection is rolled back
			// if in a transaction and closed, with errors ignored so the first exception
			// propagates.
			repositoryInfo.setValidationQuery(validationQuery);
			if (connection != null) {
				try {
					if (!connection.getAutoCommit()) {
						connection.rollback();
					}
				} catch (SQLException e) {
				}
				try {
					connection.close();
				} catch (IllegalArgumentException e) {
				} catch (SQLException e) {
				}
			}
			if (connOfTransaction != null) {
				try {
					if (!connOfTransaction.getAutoCommit()) {
						connOfTransaction.rollback();
					}
				} catch (SQLException e) {
				}
				try {
					connOfTransaction.close();
				} catch (IllegalArgumentException e) {
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Runs one task and records the module's new version on the same connection, committing both
	 * together except on Sybase. A false result rolls back and returns false; an exception becomes
	 * an upgrade failure. Both outcomes are logged.
	 */
	private boolean doUpgrade(Connection conn, UpgradeTask task, DBType type) {
		String module = task.getClass().getName();
		String fromVersion = task.getClass().getSimpleName();
		String toVersion = task.getNewVersion();
		boolean isSuccess = false;
		
		try {
			try {
				// The key is the class name without its last two segments, so
				// a.b.upgrade.UpgradeTask_1_0 gives a.b, which matches getDBVersionKey for the
				// module; fromVersion stays the simple class name.
				module = module.substring(0, module.lastIndexOf('.', module.lastIndexOf('.') -1));
				if (task.doUpgrade(conn, type) == false) {
					if (type != DBType.SYBASE)
						conn.rollback();
					return false;
				}

				setDBVersion(conn, toVersion, module);

				try {
					if (type != DBType.SYBASE)
						conn.commit();
				} catch (IllegalArgumentException ce) {
					throw ce;
				}
			} catch (Exception ex) {
				log.error("Error", ex);
				throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
			}
			isSuccess = true;
			return true;
		}
		// 记录日志
		finally {
			addOperationLog(module, fromVersion, toVersion, isSuccess);
		}
	}
	
	
	/**
	 * Logs at info or fatal level, then adds an operation-log entry whose words come from the
	 * configured locale.
	 */
	public void addOperationLog(String module, String fromVersion, String toVersion, boolean upgradeSuccess) {
		if (upgradeSuccess)
			log.info("Upgraded module '" + module + "' version from " + fromVersion + " to " +  toVersion);
		else
			log.fatal("Upgraded module '" + module + "' fail from " + fromVersion + " to " +  toVersion);
		
		String opType = OperationType.EXECUTE_UPGRADE_TASK.getMsg();
		String result = upgradeSuccess ? getProperty("Successful") : getProperty("Failed");
		String detail = getProperty("Upgrade") + " '" + module + "' ("
				+ fromVersion + "=>" + toVersion + ") " + result;
		OperationLogModule.getInstance().addOperationLog("", "", opType, detail, "");
	}
	
	private String getProperty(String key) {
		return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}
	
	/**
	 * Returns null both when the key has no row and when the query fails, for instance before
	 * t_systemconfig exists; callers then treat the module as having no stored version.
	 */
	private String getDBVersion(Connection conn, String module) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
 		prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?");
			prep.setString(1, module);
			rs = prep.executeQuery();
			if (rs.next())
				return rs.getString(1);
		} catch (SQLException ex) {
			// 查询失败时视为没有版本记录
		} finally {
			closeDBObject(rs, prep);
		}
		return null;
	}

	/**
	 * Inserts a new row only when the update changed none.
	 */
	private void setDBVersion(Connection conn, String version, String module) {
		PreparedStatement prep = null;
		try {
 		prep = conn.prepareStatement("update t_systemconfig set c_value = ? where c_key = ?");
			prep.setString(1, version);
			prep.setString(2, module);
			int result = prep.executeUpdate();
			if (result == 0) {
				prep.close();
				prep = conn.prepareStatement("insert into t_systemconfig(c_key, c_value) values(?, ?)");
				prep.setString(1, module);
				prep.setString(2, version);
				prep.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
		} finally {
			closeDBObject(null, prep);
		}
	}

	protected void closeDBObject(ResultSet rs, Statement stat) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * The version key is the package of the module's class, so a class x.y.M gives x.y.
	 */
	public static String getDBVersionKey(Object module) {
		return module.getClass().getPackage().getName();
	}

	public void addHandler(IUpgradeHandler handler) {
		handlers.add(handler);
	}
	
	public List<IUpgradeHandler> getHandlers() {
		return handlers;
	}
	
	public void doUpgrade() {
		// The copy lets callbacks register more handlers without affecting this run or breaking
		// the iteration.
		List<IUpgradeHandler> currentHandlers = new ArrayList<IUpgradeHandler>(handlers);
		for (IUpgradeHandler handler : currentHandlers) {
			handler.beforeUpgrade();
		}
		// Performs a full upgrade on the list stored by the last upgradeRepository call; if it
		// throws, no afterUpgrade callback runs.
		upgradeRepository(list, false);
		for (IUpgradeHandler handler : currentHandlers) {
			handler.afterUpgrade();
		}
	}
}
