/*
 * Adds an ASCII-typed c_extension column to t_parameter unless UpgradeHelper reports that it
 * already exists, in which case the method returns true at once. The DDL text is built by
 * UpgradeHelper.getAddColumnSQL for the given database type, and any SQLException is logged and
 * turns into false.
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

public class UpgradeTask_2_2_53 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_53.class);
	@Override
	@SuppressWarnings({ "resource" })
	public boolean doUpgrade(Connection conn, DBType type){
		try
		{
		
			//增加c_extension字段
			boolean isExists = UpgradeHelper.isFieldExists(conn, "t_parameter", "c_extension");
			// The early return keeps a rerun from issuing the add-column statement for a column
			// that is already there.
			if(isExists){
				return true;
			}
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_parameter", "c_extension", ValueType.ASCII, true);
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
		return "2.2.54";
	}

}
