/*
 * Creates per-session scratch tables on Oracle data sources and drops them again when the owning
 * HTTP session lets go of the pool. A pool is fetched per data source through getPool, which
 * stores it as a session attribute, so the servlet container calls valueUnbound, and through it
 * cleanup, when the attribute is removed or the session ends. Each pool takes a unique number from
 * the shared FQ_SESSION_COUNTER table, and every table it creates is named TEMP_TABLE_PREFIX plus
 * that number, an underscore and a running index. The first pool for a data source in this JVM
 * also makes sure the counter table exists and drops all leftover temp tables in that schema.
 */
package quararix.freequery.client.simplereport;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;

/**
 * 创建临时表并在ＨＴＴＰ会话结束后自动删除
 */
public class TempTablePool implements
        HttpSessionBindingListener {

    private static final Logger log = Logger.getLogger(TempTablePool.class);

    private static final String POOL_SESSION_KEY_PREFIX = "TEMP_TABLE_POOL_";

    /**
     * Data sources in which getNext has created at least one table; cleanup drops tables only in
     * these.
     */
    private final Set<String> dsidList;
    /**
     * Number taken from FQ_SESSION_COUNTER that makes this pool's table names unique across
     * sessions.
     */
    private final int sessionCounter;
    private final String dsid;

    // 确保初始化为1次
	private static Set<String> initialized = new HashSet<String>();

	private static String FQ_SESSION_COUNTER = "FQ_SESSION_COUNTER";

    /**
     * Hands out the next session number with a read, delete and insert inside one transaction, so
     * callers on other connections wait on the row lock and never read the same value. Example: if
     * the row holds 5, this returns 5 and stores 6. With no row yet it returns Integer.MAX_VALUE
     * and stores 0.
     */
    private static synchronized int getSessionCounter(String dsid) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        int sessionCounter;
        try {
            conn = ConnectionPool.getInstance().getConnection(dsid);
            conn.setAutoCommit(false);

            stmt = conn.createStatement();

            // lock row & table
            stmt.executeUpdate("UPDATE " + FQ_SESSION_COUNTER
                    + " SET NEXT_ID = NEXT_ID");

            rs = stmt.executeQuery("SELECT NEXT_ID FROM " + FQ_SESSION_COUNTER);
            if(rs.next()) {
                sessionCounter = rs.getInt("NEXT_ID");
            } else {
                sessionCounter = Integer.MAX_VALUE; // no counter row yet
            }

            stmt.executeUpdate("DELETE FROM " + FQ_SESSION_COUNTER);
            int nextSessionCounter = (sessionCounter == Integer.MAX_VALUE)?0:sessionCounter + 1;
            stmt.executeUpdate("INSERT INTO " + FQ_SESSION_COUNTER + " VALUES ("+nextSessionCounter+")");

            conn.commit();
        } catch (Exception e) {
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e1) {
                Logger.getLogger(TempTablePool.class)
                        .error(e1.getMessage(), e1);
            }
            throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    Logger.getLogger(TempTablePool.class)
                            .error(e.getMessage(), e);
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    Logger.getLogger(TempTablePool.class)
                            .error(e.getMessage(), e);
                }
            if (conn != null)
                try {
                    // The connection is put back into auto-commit before it returns to the pool,
                    // so the next borrower does not inherit this transaction mode.
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException e) {
                    Logger.getLogger(TempTablePool.class)
                            .error(e.getMessage(), e);
                }
        }

        return sessionCounter;
    }

    /**
     * 确保初始化为1次
     * @param dsid
     */
    private static synchronized void ensureInitialized(String dsid) {
    	// On a non-Oracle source the method returns before this set is updated, so the check runs
    	// again on every call for that source.
    	if(initialized.contains(dsid)) return;

        // create FQ_SESSION_COUNTER if not exists.

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        ResultSet rs = null;

        try {

        	DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsid);
        	if(!isSupportRowTransmit(dsid)) {
        		return;	// 仅仅ORACLE支持,跳过
        	}

        	String schema = ds.getUser();

        	conn = ConnectionPool.getInstance().getConnection(
            		dsid);


            DatabaseMetaData dbmd = conn.getMetaData();

            rs = dbmd.getTables(conn.getCatalog(), schema.toUpperCase(),
                    FQ_SESSION_COUNTER, new String[] { "TABLE" });
            boolean exists = rs.next();
            rs.close();
            rs = null;

            if (exists) {
                log.debug(FQ_SESSION_COUNTER + " already exists.");
            } else {
                // create FQ_SESSION_COUNTER
                stmt = conn.createStatement();
                sql = "create table " + FQ_SESSION_COUNTER + " (NEXT_ID int)";
                stmt.executeUpdate(sql);

                log.debug(FQ_SESSION_COUNTER + " is created.");
            }
        } catch (SQLException e) {
            throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e)
                    .setDetail(sql);
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e1) {
                Logger.getLogger(TempTablePool.class).error(e1.getMessage(), e1);
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e);
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e);
            }
        }

        // cleanup temp tables
        cleanupTempTables(TEMP_TABLE_PREFIX, dsid);

        initialized.add(dsid);
    }

    /**
     * 删除所有临时表
     *
     * @param prefix
     *            临时表前缀
     */
    public static synchronized void cleanupTempTables(String prefix, String dsid) {
    	// Refuses any prefix outside the temp table namespace, so this method cannot drop
    	// unrelated tables.
    	if((prefix == null) || (!prefix.startsWith(TEMP_TABLE_PREFIX))) return;

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        ResultSet rs = null;

        try {
        	DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsid);
        	if(!isSupportRowTransmit(dsid)) {
        		return;	// 仅仅ORACLE支持,跳过
        	}

        	String schema = ds.getUser();

        	conn = ConnectionPool.getInstance().getConnection(
            		dsid);

            DatabaseMetaData dbmd = conn.getMetaData();

            // The prefix is a LIKE pattern, so "_" in it matches any single character; names that
            // do not literally start with the prefix are skipped. Names are collected first and
            // the result set is closed before any drop statements run.
            rs = dbmd.getTables(conn.getCatalog(), schema.toUpperCase(),
                    prefix + "%", new String[] { "TABLE" });
            log.debug("Cleanup temp tables: -----------------");
            List<String> tempTables = new ArrayList<String>();
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                // The prefix ends with "_" after the session number, so for prefix
                // FREEQUERY_TMP_1_ the pattern also matches FREEQUERY_TMP_12_0. This check rejects
                // that table, because its character after "1" is '2', not '_'.
                if (tableName != null && tableName.startsWith(prefix))
                    tempTables.add(tableName);
            }
            rs.close();
            rs = null;

            stmt = conn.createStatement();
            // A failing drop throws at once, and the tables after it in the list stay in place
            // until a later cleanup.
            for (String tableName : tempTables) {
                sql = "drop table " + tableName;
                stmt.executeUpdate(sql);
                log.debug("<<<<<<< Dropped temp table: " + sql);
            }
        } catch (SQLException e) {
            throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e)
                    .setDetail(sql);
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
        } finally {
            try { if (rs != null) rs.close(); } catch (SQLException e1) {
                Logger.getLogger(TempTablePool.class).error(e1.getMessage(), e1); }
            try { if (stmt != null) stmt.close(); } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e); }
            try { if (conn != null) conn.close(); } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e); }
        }
    }

    /**
     * Returns the pool stored in the current session for this data source, creating it on first
     * call. Storing the pool as a session attribute is what ties its cleanup to the session's
     * lifetime.
     */
    public static synchronized TempTablePool getPool(String dsid) {
        TempTablePool pool = (TempTablePool) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(POOL_SESSION_KEY_PREFIX + dsid);
        if (pool == null) {
            pool = new TempTablePool(dsid);
            FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
                    POOL_SESSION_KEY_PREFIX + dsid, pool);
        }
        return pool;
    }

    public static final String TEMP_TABLE_PREFIX = "FREEQUERY_TMP_";

    /**
     * 临时表空间名
     */
    public static final String TEMP_TABLESPACE = "FREEQUERY_TMP";
    private int tableCounter = 0;

    private TempTablePool(String dsid) {
        dsidList = new HashSet<String>();
        // The counter table must exist before the counter is read, so this call comes first.
        ensureInitialized(dsid);
        sessionCounter = getSessionCounter(dsid);
        this.dsid = dsid;
    }

	private void cleanup() {
        for (String dsid : dsidList)
            cleanupTempTables(TEMP_TABLE_PREFIX + this.sessionCounter + "_", dsid);
    }

    /**
     * Creates a new single-column table and returns its name. Example: with session number 7, the
     * first call returns FREEQUERY_TMP_7_0 and the second FREEQUERY_TMP_7_1. The create statement
     * uses Oracle's varchar2 type and puts the table in the FREEQUERY_TMP tablespace.
     */
    public String getNext() {
        String tableName = TEMP_TABLE_PREFIX + sessionCounter + "_" + (tableCounter++);

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = ConnectionPool.getInstance().getConnection(
            		dsid);

            stmt = conn.createStatement();
            sql = "create table " + tableName + " (col1 varchar2(255)) tablespace "+TEMP_TABLESPACE;
            stmt.executeUpdate(sql);

            log.debug(">>>>>>> Created temp table: " + sql);
        } catch (SQLException e) {
            throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e)
                    .setDetail(sql);
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e);
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                Logger.getLogger(TempTablePool.class).error(e.getMessage(), e);
            }

        }
        // Reached only after the table was created, since a failure throws before this.
        dsidList.add(dsid);
        return tableName;
    }

    public void valueBound(HttpSessionBindingEvent event) {
    }

    /**
     * The container calls this when the session drops the attribute or expires, which removes all
     * tables this pool created.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        this.cleanup();
    }

	/**
	 * True only for a data source whose driver type is ORACLE. An unknown id logs a warning and
	 * gives false.
	 */
	public static boolean isSupportRowTransmit(String dsid) {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsid);
		if(ds == null) {
			log.warn("DataSource not found: "+dsid);
			return false;
		}

		if(ds.getDriverType().equals(DBType.ORACLE)) {
    		return true;
    	} else {
    		log.warn("TempTablePool do not apply: "+ds.getDriverType());
    		return false;
    	}
	}
}
