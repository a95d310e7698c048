/*
 * Adds the database-function feature for version 2.0.40. It rebuilds t_dbfunction, adds a
 * DB_FUNCTIONS node to t_restree, registers IMPORTFUNCTION in t_funclist and grants it to ADMINS.
 * stmt and prep are declared outside the try so the finally block can close whichever one is still
 * open. Each is set to null after a normal close so it is not closed twice. An SQLException in the
 * main steps is logged and gives false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_39 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_39.class);
	
	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#doUpgrade(java.sql.Connection, quararix.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stmt = null;
		PreparedStatement prep = null;
		try {
			stmt = conn.createStatement();
			
			// Drop errors are ignored so that a missing table does not stop the task. An existing
			// t_dbfunction is discarded with all its rows before it is recreated.
			try {stmt.executeUpdate("drop table t_dbfunction");} catch (Exception e) {}
			// The three arrays line up by position and must keep the same length and order. The
			// table gets six string columns with c_id as the key. In the boolean array, c_id and
			// c_funcname get false and the other four get true.
			String sql = UpgradeHelper.getCreateSQL(
					type, 
					"t_dbfunction", 
					new String[]{"c_id", "c_dbtype", "c_funcname", "c_funckind", "c_funcform", "c_funcdesc"}, 
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
					new boolean[]{false, true, false, true, true, true}, 
					new String[]{"c_id"});
			stmt.executeUpdate(sql);
			stmt.close();
			stmt = null;
			
			prep = conn.prepareStatement("insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)");
			prep.setString(1, "DB_FUNCTIONS");
			prep.setString(2, getProperty("Databasefunctions"));
			prep.setString(3, getProperty("Databasefunctions"));
			// c_pid is null, so the new node has no parent row.
			prep.setString(4, null);
			prep.setString(5, "DB_FUNCTIONS");
			// 780 is stored as the node's c_order value.
			prep.setInt(6, 780);
			prep.setString(7, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Permissions inherited=\"true\" user=\"ADMIN\" version=\"1.0\"/>");
			prep.setString(8, getProperty("Databasefunctions"));
			// Both timestamps come from separate reads of the clock, so they can differ by a few
			// milliseconds.
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?,?,?,?)");
			prep.setString(1, "IMPORTFUNCTION");
			prep.setString(2, getProperty("Importfunction"));
			prep.setString(3, getProperty("Importfunction"));
			prep.setString(4, getProperty("Importfunction"));
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			
			// Only the ADMINS role is granted the new function.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "IMPORTFUNCTION");
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			prep = null;
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			if(prep != null) try {prep.close();} catch (SQLException e) {}
			if(stmt != null) try {stmt.close();} catch (SQLException e) {}
		}
	}

	/* (non-Javadoc)
	 * @see quararix.repository.UpgradeTask#getNewVersion()
	 */
	@Override
	public String getNewVersion() {
		return "2.0.40";
	}

}
