/*
 * Adds a c_source_type string column to t_operationlog only when UpgradeHelper reports the column
 * missing, so a second run makes no change. UpgradeHelper builds the add-column SQL from dbType;
 * an SQLException is logged with the target version and returns false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_23 extends UpgradeTask {
	private final static Logger log = Logger.getLogger(UpgradeTask_0_0_23.class);
	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		try {
			String sql_module = null;
			Statement stmt = conn.createStatement();
			// t_operationlog table
			if(!UpgradeHelper.isFieldExists(conn, "t_operationlog", "c_source_type")){
				sql_module = UpgradeHelper.getAddColumnSQL(dbType, "t_operationlog", "c_source_type", 
						ValueType.STRING, true);
				// The generated SQL is logged at debug level before it runs, so the statement that
				// failed can be found in the log.
				log.debug(sql_module);
				stmt.executeUpdate(sql_module);
			}
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module0.0.23 '"+this.getClass().getPackage().getName()+"' to "+ getNewVersion() + " fail.", e);
		}
		return false;
	}

	@Override
	public String getNewVersion() {
		return "0.0.24";
	}
}
