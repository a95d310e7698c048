/*
 * Adds the columns c_extractfields and c_datasetid to t_cachefieldmapping when they are missing,
 * and reports 2.2.99 as the version it reaches. UpgradeHelper checks whether each column exists
 * and builds the add-column SQL for the given database type.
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
 * 2.2.98升级到2.2.99的升级任务
 *
 */
public class UpgradeTask_2_2_98 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_98.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// Each column is checked on its own, so a second run adds only the column that is
			// still missing. If both columns exist, no statement is created and stat stays null
			// for the finally block.
			if(!UpgradeHelper.isFieldExists(conn, "t_cachefieldmapping", "c_extractfields")) {
				stat = conn.createStatement();
				//创建属性：要抽取的字段列表
				String sql = UpgradeHelper.getAddColumnSQL(type, "t_cachefieldmapping", "c_extractfields", ValueType.ASCII, true);
				stat.executeUpdate(sql);
				stat.close();
			}
			if(!UpgradeHelper.isFieldExists(conn, "t_cachefieldmapping", "c_datasetid")) {
				stat = conn.createStatement();
				//创建属性：数据集ID
				String sql = UpgradeHelper.getAddColumnSQL(type, "t_cachefieldmapping", "c_datasetid", ValueType.STRING, true);
				stat.executeUpdate(sql);
			}
			return true;
		} catch (SQLException e) {
			// A SQL failure is logged with the package name and the target version, and is
			// returned as false instead of being rethrown.
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}
	
	public String getNewVersion() {
		return "2.2.99";
	}

}
