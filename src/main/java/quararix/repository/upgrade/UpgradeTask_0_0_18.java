/*
 * Adds a further group of operation log types to t_operationlog_type with the same
 * queue-then-execute flow as the neighbouring steps. Each helper call binds one row on a shared
 * prepared statement, executeBatch writes them together, and any SQLException is logged and turned
 * into a false result.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_18 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType dbType) {
        PreparedStatement ps = null;
        try {

            int write_log = 1;
            // Rows from this step get c_order 20 rather than the 1 used in UpgradeTask_0_0_17,
            // together with c_write_log 1.
            int order = 20;

            String sql = "insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)";
            ps = conn.prepareStatement(sql);

            // The parent id is null in each call, so c_pid is SQL NULL, and the text looked up by
            // key fills name, alias and description alike.
            this.insertOperationLogType(ps, "ADDRESOURCENODE", getProperty("Addresourcenode"), null, write_log, order);
            this.insertOperationLogType(ps, "UPDATERESOURCENODE", getProperty("Updateresourcenode"), null, write_log, order);
            this.insertOperationLogType(ps, "DELETERESOURCENODE", getProperty("Deleteresourcenode"), null, write_log, order);
            this.insertOperationLogType(ps, "EXPORTLOG", getProperty("Exportlog"), null, write_log, order);
            this.insertOperationLogType(ps, "DELETELOG", getProperty("Deletelog"), null, write_log, order);
            this.insertOperationLogType(ps, "BACKUP", getProperty("Backuptheknowledgebase"), null, write_log, order);
            this.insertOperationLogType(ps, "RESTORE", getProperty("Recoveryknowledgebase"), null, write_log, order);
            this.insertOperationLogType(ps, "DUPLICATERESOURCE", getProperty("Copyresources"), null, write_log, order);
            this.insertOperationLogType(ps, "OLAP_WARNING_STYLE_CREATE", getProperty("Newalarmformat"), null, write_log, order);

            // Nothing is written before this call. A failure in any queued row surfaces here as a
            // SQLException, and the method returns false.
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
     * The binding order must match the column list in sql; this helper only queues the row and
     * leaves execution to doUpgrade.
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

        return "0.0.19";
    }
}
