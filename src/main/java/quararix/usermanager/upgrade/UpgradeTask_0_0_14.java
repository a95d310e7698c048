/*
 * Widens three CLOB columns to CLOB(1000000000), but only when the database is one of the DB2
 * types; for every other type the method does nothing and returns true.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 升级：DB2下修改c_long, c_expression字段的CLOB长度
 *
 */
public class UpgradeTask_0_0_14 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType dbType) {
        try {
            // Three DBType values count as DB2; any other value, including null, skips the block.
            if (dbType == DBType.DB2 || dbType == DBType.DB2_V9 || dbType == DBType.DB2_400) {
                changeClobLength(conn, "t_groupattr", "c_long");
                changeClobLength(conn, "t_userconfig", "c_long");
                changeClobLength(conn, "t_userproperty", "c_expression");
            }
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(getClass()).error(ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * Runs one alter statement per column on a single Statement. Thanks to the varargs, one call
     * can cover several columns of a table, though each call above passes one. If an alter fails,
     * the exception propagates to doUpgrade before close runs.
     */
    private void changeClobLength(Connection conn, String tableName, String... columns) throws SQLException {
        Statement stat = conn.createStatement();
        for (String column: columns) {
            // The table and column names are concatenated directly into the SQL; every caller here
            // passes literal constants.
            stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
        }
        stat.close();
    }
    
    @Override
    public String getNewVersion() {
        return "0.0.15";
    }

}
