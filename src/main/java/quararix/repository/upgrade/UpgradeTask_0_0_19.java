/*
 * Inserts nine rows into t_operationlog_type through one batched prepared statement, in the same
 * way as the neighbouring steps. The five-argument helper copies the looked-up text into name,
 * alias and description, and the full helper binds and queues the row. executeBatch then sends
 * them, and any SQLException is logged and reported as false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_19 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType dbType) {
        PreparedStatement ps = null;
        try {

            int write_log = 1;
            // All nine rows share c_write_log 1 and c_order 20, because these locals are passed
            // unchanged to every call.
            int order = 20;

            String sql = "insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)";
            ps = conn.prepareStatement(sql);

            // Each id string goes into c_id exactly as written; the key passed to getProperty only
            // selects the text stored in the three name columns.
            this.insertOperationLogType(ps, "CREATEMACROCODELIB", getProperty("Newmacrocodelibrary"), null, write_log, order);
            this.insertOperationLogType(ps, "UPDATEMACROCODELIB", getProperty("Updatemacrolibrary"), null, write_log, order);
            this.insertOperationLogType(ps, "DELETEMACROCODELIB", getProperty("Deletemacrolibrary"), null, write_log, order);
            this.insertOperationLogType(ps, "CREATEMACROCODEPACK", getProperty("Newmacrocodepackage"), null, write_log, order);
            this.insertOperationLogType(ps, "UPDATEMACROCODEPACK", getProperty("Updatemacrocodepackage"), null, write_log, order);
            this.insertOperationLogType(ps, "DELETEMACROCODEPACK", getProperty("Deletemacrocodepackage"), null, write_log, order);
            this.insertOperationLogType(ps, "CREATERESCOURCEPACK", getProperty("Newresourcepack"), null, write_log, order);
            this.insertOperationLogType(ps, "UPDATERESCOURCEPACK", getProperty("Updateresourcepack"), null, write_log, order);
            this.insertOperationLogType(ps, "DELETERESCOURCEPACK", getProperty("Deleteresourcepack"), null, write_log, order);

            // executeBatch is the only point where rows reach the database, so true is returned
            // only when the batch call and the close both finish without an exception.
            ps.executeBatch();
            ps.close();
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        }
    }

    private void insertOperationLogType(PreparedStatement ps, String id, String name, String pid, int write_log, int order) throws SQLException {
        this.insertOperationLogType(ps, id, name, name, name, pid, write_log, order);
    }

    /**
     * Parameter 5 is the only one given a null check; the other values are bound exactly as
     * passed.
     */
    private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int write_log, int order) throws SQLException {
        ps.setString(1, id);
        ps.setString(2, name);
        ps.setString(3, alias);
        ps.setString(4, desc);
        if (pid == null) {
            ps.setNull(5, java.sql.Types.VARCHAR);
        } else {
            ps.setString(5, pid);
        }
        ps.setInt(6, write_log);
        ps.setInt(7, order);
        ps.addBatch();
    }

    @Override
    public String getNewVersion() {

        return "0.0.20";
    }
}
