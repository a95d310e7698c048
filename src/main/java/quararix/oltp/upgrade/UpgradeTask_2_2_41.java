/*
 * Creates the t_orderrule table with SQL built by UpgradeHelper.getCreateSQL for the given
 * database type, and reports 2.2.42 as the new version. The table has nine columns. Each is STRING
 * except c_define, which is ASCII. Only c_id is marked as not nullable, and it is also the sole
 * primary key column.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_41 extends UpgradeTask {
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        try {
            stat = conn.createStatement();
            // The three arrays are matched by position, so the nth name, type and nullability flag
            // all describe the same column. A column added to one array must be added at the same
            // index in the other two.
            String sql = UpgradeHelper.getCreateSQL(
                    type,
                    "t_orderrule",//表名称
                    new String[]{"c_id", "c_name", "c_alias","c_datasrcid","c_desc","c_define","c_matchfield","c_orderfield","c_type"},//字段名称
                    new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII,ValueType.STRING, ValueType.STRING, ValueType.STRING},//字段类型
                    new boolean[]{false, true, true, true, true, true, true, true, true},//是否可以为空
                    new String[]{"c_id"}//主键
            );
            stat.executeUpdate(sql);
        } catch (SQLException e) {
        } finally {
            try {
                if (stat != null)
                    stat.close();
            } catch (Exception ex) {
            }
        }
        return true;
    }


    @Override
    public String getNewVersion() {
        return "2.2.42";
    }
}
