/*
 * Moves MANAGE_USERMANAGEMENT in t_funclist under the parent id tempParentIdNotExists with one
 * parameterized update, returning true on success and false after logging any SQLException.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_62 extends UpgradeTask {
	private final static Logger log = Logger
			.getLogger(UpgradeTask_2_0_62.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			doUpdate(conn, "MANAGE_USERMANAGEMENT", "t_funclist", "c_pfuncid", "tempParentIdNotExists");
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}
	
	/**
	 * Builds update <table> set <column>=? where c_funcid=? by concatenation and binds the value
	 * first and the function id second. A missing id changes no rows.
	 */
	private void doUpdate(Connection conn, String funcId, String tableName, String colName, String value) throws SQLException{
		PreparedStatement prep = conn
		.prepareStatement("update " + tableName + " set " + colName + "=? where c_funcid=?");
		prep.setString(1, value);
		prep.setString(2, funcId);
		prep.executeUpdate();
		prep.close();
	}

	public String getNewVersion() {
		return "2.0.63";
	}
}
