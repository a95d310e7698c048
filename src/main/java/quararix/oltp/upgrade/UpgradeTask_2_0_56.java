/*
 * Creates two tables through UpgradeHelper's type-specific DDL: t_publish_theme (c_id, c_name,
 * c_groupid, c_description) and then t_publish_catalog (c_id, c_themeid, c_catid). Each DDL string
 * runs on its own Statement. If the second create fails, the first table has already been created;
 * the error is logged and the method returns false. On success, the version moves to 2.0.57.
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
 * 创建发布主题及发布目录表的升级脚本。
 * 
 */
public class UpgradeTask_2_0_56 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_0_56.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = null;
            String sql = "";
            
			// 创建t_publish_theme
            sql = UpgradeHelper.getCreateSQL(type, "t_publish_theme",
                    new String[]{"c_id", "c_name", "c_groupid", "c_description"},
                    new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
                    new boolean[]{false, false, false, true},
                    new String[]{"c_id"});

            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            
            // 创建t_publish_catalog
            sql = UpgradeHelper.getCreateSQL(type, "t_publish_catalog",
                    new String[]{"c_id", "c_themeid", "c_catid"},
                    new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING},
                    new boolean[]{false, false, false},
                    new String[]{"c_id"});

            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            
            return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.57";
	}

}
