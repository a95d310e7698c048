/*
 * Creates the t_javaquerydefine table with c_id as its only key column and c_config typed ASCII.
 * The SQL text comes from UpgradeHelper for the given database type. A SQLException is logged with
 * the target version, and the task returns false.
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
 * 新增JavaQuery定义表
 *
 */
public class UpgradeTask_2_0_99 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_0_99.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
        	String sql = UpgradeHelper.getCreateSQL(
        			type,
        			"t_javaquerydefine",
        			new String[]{"c_id","c_name","c_alias","c_desc","c_config","c_classname"},
        			new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.ASCII,ValueType.STRING},
        			new boolean[]{false,false,true,true,true,true},
        			new String[]{"c_id"});
			// The flag array lines up with the column names by position: c_id and c_name are
			// false, and the other four are true.
			Statement stat=conn.createStatement();
			stat.executeUpdate(sql);
			stat.close();
            return true;
        } catch (SQLException e) {
            log.error("Upgrade Fail to " + getNewVersion(), e);
            return false;
        }
    }

    public String getNewVersion() {
        return "2.0.100";
    }

}
