/*
 * Renames the AVOIDAUDIT function entry and recreates the table-type column of t_basicproc,
 * targeting version 2.0.34. doUpgrade runs its steps in order on the caller's connection. On the
 * first SQLException it logs the error and returns false; steps that already ran are not undone
 * here.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_33 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_33.class);
	
	@Override
	public String getNewVersion() {
		return "2.0.34";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// Name, alias and description all get the same text, looked up by key through the
			// inherited getProperty. Only the row whose c_funcid is AVOIDAUDIT changes. If no row
			// matches, zero rows are updated and no error is raised.
			PreparedStatement prep = conn.prepareStatement("update t_funclist set c_funcname=?, c_funcalias=?, c_funcdesc=? where c_funcid=?");
			prep.setString(1, getProperty("Query_freeaudit"));
			prep.setString(2, getProperty("Query_freeaudit"));
			prep.setString(3, getProperty("Query_freeaudit"));
			prep.setString(4, "AVOIDAUDIT");
			prep.executeUpdate();
			prep.close();
			
			// The column is dropped and then added again under the lower-case name c_tabletype, so
			// any values it held are lost. UpgradeHelper builds the SQL for each database type.
			String sql = UpgradeHelper.getDropColumnSQL(type, "t_basicproc", "c_tableType");
			Statement stmt = conn.createStatement();
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_basicproc", "c_tabletype", ValueType.STRING, true);
			stmt = conn.createStatement();
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			
			// DB2 can leave a table in reorg-pending state after a column is dropped, so all three
			// DB2 variants run REORG through the ADMIN_CMD procedure.
			if(type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400){
				String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_basicproc')";
				stmt = conn.createStatement();
				log.debug(updateSql);
				stmt.execute(updateSql);
				stmt.close();
			}
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

}
