/*
 * Adds a STRING-typed c_relatepage column to t_publish_catalog only when UpgradeHelper finds it
 * missing. The DDL for the database type comes from UpgradeHelper.getAddColumnSQL and is logged at
 * debug level before it runs, and an SQLException is logged and gives false.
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

public class UpgradeTask_2_2_54 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_54.class);
	@Override
	@SuppressWarnings({ "resource" })
	public boolean doUpgrade(Connection conn, DBType type){
		try
		{
		
			//增加c_relatepage字段
			boolean isExists = UpgradeHelper.isFieldExists(conn, "t_publish_catalog", "c_relatepage");
			// If the column exists the task counts as done, so running it twice is harmless.
			if(isExists){
				return true;
			}
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_publish_catalog", "c_relatepage", ValueType.STRING, true);
			Statement stmt = conn.createStatement();
			log.debug(sql);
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
		return "2.2.55";
	}

}
