/*
 * Creates two cache tables in sequence on one statement. t_cachefieldmapping is keyed by c_key and
 * holds value, ASCII query text and data-source id columns; t_cachefieldsetting is keyed by
 * c_masterfield and holds slave-field and basic-table id columns.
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

public class UpgradeTask_2_2_97 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_97.class);

    // 1.添加表t_cachefieldmapping、t_cachefieldsetting
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try
        {
            Statement stat = conn.createStatement();
            //创建缓存字段映射表
            String tableName = "t_cachefieldmapping";
            String[] columnNames = { "c_key", "c_value", "c_querysql", "c_datasourceid" };
            ValueType[] types = { ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING };
            boolean[] nullable = {false, true, true, true };
            String[] primaryKeys = { "c_key" };
            // Lengths are given per column in the same order as columnNames and passed to the
            // getCreateSQL overload that accepts them, with 0 for the ASCII c_querysql column.
            int[] fieldLength = { 255, 255, 0, 255 };
            String sql = UpgradeHelper.getCreateSQL(type, tableName, columnNames, types, nullable, primaryKeys, fieldLength);
            stat.execute(sql);
            
            tableName = "t_cachefieldsetting";
            columnNames = new String[] { "c_masterfield", "c_slavefield", "c_basictableid" };
            types = new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING };
            nullable = new boolean[] {false, true, true };
            primaryKeys = new String[] { "c_masterfield" };
            // The second table uses the overload without lengths, and its arrays are reassigned
            // rather than reused. If the first create throws, this one is never attempted.
            sql = UpgradeHelper.getCreateSQL(type, tableName, columnNames, types, nullable, primaryKeys);
            stat.execute(sql);
            
            stat.close();
            return true;
        
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion()	 + " fail.", e);
            return false;
        }
        
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.98";
    }
}
