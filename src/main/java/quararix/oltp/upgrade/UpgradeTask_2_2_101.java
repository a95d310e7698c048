/*
 * Creates the warning style table with one DDL statement built by UpgradeHelper for the database
 * type. The statement runs without first checking whether the table exists. Any SQLException,
 * including one the database raises for the CREATE itself, is logged and returned as false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Creates t_ap_warning_style, the table of the warning styles (WarningStyle) that the catalog tree's
 * OLAP_WARNING_STYLE nodes name.
 */
public class UpgradeTask_2_2_101 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_101.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        try
        {
            // The four arrays are parallel: position i of names, types and nullable describes the
            // same column. A new column must be added to all three arrays at the same index.
            String[] columnNames = { "c_id", "c_name", "c_alias", "c_desc", "c_number", "c_type", "c_fontcolor",
                    "c_backgroundcolor", "c_imageurl", "c_fontfamily", "c_fontsize", "c_fontweight" };
            ValueType[] types = { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                    ValueType.INTEGER, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                    ValueType.STRING, ValueType.STRING, ValueType.STRING };
            // c_id and c_number are the only NOT NULL columns. c_number is an INTEGER, while the
            // colour, font and image settings are all stored as strings.
            boolean[] nullable = { false, true, true, true, false, true, true, true, true, true, true, true };
            String[] primaryKeys = { "c_id" };
            // Uses execute rather than executeUpdate, and its boolean result is ignored, since a
            // CREATE returns no result set.
            stat = conn.createStatement();
            stat.execute(UpgradeHelper.getCreateSQL(type, "t_ap_warning_style", columnNames, types, nullable, primaryKeys));
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally
        {
            closeDBObject(null, stat);
        }
    }

    @Override
    public String getNewVersion()
    {
        // This target version is also embedded in the failure log message above.
        return "2.2.102";
    }
}
