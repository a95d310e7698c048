/*
 * Deletes the role-import and department-import function entries and every role grant for them. It
 * then re-parents two entries by rewriting c_pfuncid: user-import moves under MANAGE_TOOLKIT, and
 * delete-operation-log moves under MANAGE_TOOLKIT_VIEWOPERATIONLOG. The four statements run in
 * order on one Statement. The first SQLException is logged, skips the remaining statements and
 * makes doUpgrade return false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_42 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_42.class);
	
	/**
	 * This is an instance field, not a local, and each doUpgrade call overwrites it with a new
	 * statement.
	 */
	Statement stat = null;
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			stat = conn.createStatement();

			// Both tables are cleared of the same two ids, so no role grant is left pointing at a
			// removed function entry.
			stat.executeUpdate("delete from t_funclist where c_funcid = 'MANAGE_USERMANAGEMENT_ROLE_IMPORT' or c_funcid ='MANAGE_USERMANAGEMENT_DEPARTMENT_IMPORT' ");
			stat.executeUpdate("delete from t_role_func  where c_funcid = 'MANAGE_USERMANAGEMENT_ROLE_IMPORT' or c_funcid ='MANAGE_USERMANAGEMENT_DEPARTMENT_IMPORT' ");
			stat.executeUpdate("update t_funclist set c_pfuncid  ='MANAGE_TOOLKIT' where c_funcid = 'MANAGE_USERMANAGEMENT_USER_IMPORT'  ");
			stat.executeUpdate("update t_funclist set c_pfuncid  ='MANAGE_TOOLKIT_VIEWOPERATIONLOG' where c_funcid = 'MANAGE_TOOLKIT_DELETEOPERATIONLOG'  ");
			// It is closed here and again in the finally block; JDBC defines close on an already
			// closed Statement as a no-op.
			stat.close();
			return true;
		} catch (SQLException e) {
	        log.error("Error", e);
			return false;
		}finally{
			try {
				if (stat != null)
					stat.close();
			} catch (Exception ex) {
			}
		}
			
	}

	@Override
	public String getNewVersion() {
		return "2.2.43";
	}
}
