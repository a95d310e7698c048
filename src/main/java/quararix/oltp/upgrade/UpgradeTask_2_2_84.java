/*
 * Adds integer column c_asinsightcaclfield to t_bizattr and sets it to 0 on every existing row;
 * both steps are skipped when the column is already present. Returns true in either case and false
 * with a logged error on SQLException.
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
 * 升级至2.2.85版本 KPI 指标 表t_bizattr添加 c_asinsightcaclfield 计算字段
 * @remark
 *         update t_bizattr set c_asinsightcaclfield = 0 ;
 * */
public class UpgradeTask_2_2_84 extends UpgradeTask {
	private static final Logger	log	= Logger.getLogger(UpgradeTask_2_2_84.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		Statement stat = null;

		try {
			stat = conn.createStatement();
			String tableName = "t_bizattr";
			// The check guards both statements together, so the zero fill runs only on the run
			// that adds the column, and a rerun does not reset values written later.
			if (!UpgradeHelper.isFieldExists(conn, "t_bizattr", "c_asinsightcaclfield")) {
				String addColumnSql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_asinsightcaclfield", ValueType.INTEGER, true);
				String updateSql = "update t_bizattr set c_asinsightcaclfield = 0 ";
				stat.execute(addColumnSql);
				// The update has no WHERE clause, so every row present at this moment gets 0.
				stat.execute(updateSql);
			}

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
		return "2.2.85";
	}

}
