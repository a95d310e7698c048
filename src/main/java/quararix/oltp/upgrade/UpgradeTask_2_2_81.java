/*
 * Adds three nullable string columns to t_bizattr, c_timecalcfunc, c_timecalclevel and
 * c_timecalctext, and sends them to the database as one batch. No existence check is made first.
 * An SQLException is logged with the package name and target version and returns false;
 * closeDBObject receives the statement on every path.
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
 * 升级至2.2.82版本
 * @remark 新增 t_bizattr表属性时间计算字段输出
 * t_bizattr表字段: c_timecalcfunc, c_timecalclevel, c_timecalctext
 */
public class UpgradeTask_2_2_81 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_81.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();

			String tableName = "t_bizattr";
			// All three DDL strings use the same table and type; only the column name differs.
			String tcFunction = UpgradeHelper.getAddColumnSQL(type, tableName, "c_timecalcfunc", ValueType.STRING, true);
			String tcLevel = UpgradeHelper.getAddColumnSQL(type, tableName, "c_timecalclevel", ValueType.STRING, true);
			String tcText = UpgradeHelper.getAddColumnSQL(type, tableName, "c_timecalctext", ValueType.STRING, true);
			
			stat.addBatch(tcFunction);
			stat.addBatch(tcLevel);
			stat.addBatch(tcText);
			// A single executeBatch call runs the three ADD COLUMN statements in the order they
			// were added.
			stat.executeBatch();
			
			return true;
		}
		catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally {
			closeDBObject(null, stat);
		}
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.82";
	}

}
