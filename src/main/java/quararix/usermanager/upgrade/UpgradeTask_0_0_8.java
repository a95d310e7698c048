/*
 * Rebuilds t_group_user so each membership row gets its own generated c_id key and a c_isdefault
 * flag, keeping the existing group/user pairs. The rows are copied into a temporary table
 * t_group_user_, the old table is dropped and recreated in the new shape, and each saved row is
 * copied back before the temporary table is dropped. Any SQLException is logged and returned as
 * false; on success the module is reported at version 0.0.9.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class UpgradeTask_0_0_8 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_8.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try
		{
			String sql = null;
			Statement stmt = conn.createStatement();
			// create temporary t_group_user_
			sql = UpgradeHelper.getCreateSQL(type, "t_group_user_", new String[] {"c_groupid", "c_userid"}, new ValueType[] {ValueType.STRING, ValueType.STRING}, new boolean[] {false, false}, new String[] {"c_groupid", "c_userid"});
			log.debug(sql);
			stmt.executeUpdate(sql);
			// add data
			sql = "insert into t_group_user_ (c_groupid, c_userid ) select c_groupid, c_userid from t_group_user"; 
			log.debug(sql);
			stmt.executeUpdate(sql);
			// drop table
			sql = "drop table t_group_user";
			log.debug(sql);
			stmt.executeUpdate(sql);
			// recreate t_group_user
			sql = UpgradeHelper.getCreateSQL(type, "t_group_user", new String[]{"c_id", "c_userid", "c_groupid", "c_isdefault"}, new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, new boolean[]{false, true, true, true}, new String[]{"c_id"});
			log.debug(sql);
			stmt.executeUpdate(sql);
			// Prepared once and reused for every copied row.
			PreparedStatement prepStmt = conn.prepareStatement("insert into t_group_user(c_id, c_userid, c_groupid, c_isdefault) values(?, ?, ?, ?)");
			// add data
			ResultSet rs = stmt.executeQuery("select * from t_group_user_");
			while (rs.next())
			{
				String groupId = rs.getString("c_groupid");
				String userId = rs.getString("c_userid");
				// The old table had no single-column key, so each row gets a fresh generated id.
				prepStmt.setString(1, UUIDGenerator.generate());
				prepStmt.setString(2, userId);
				prepStmt.setString(3, groupId);
				// Every migrated membership starts with c_isdefault set to 0.
				prepStmt.setInt(4, 0);
				prepStmt.executeUpdate();
			}
			rs.close();
			prepStmt.close();
			// drop table t_group_user_
			sql = "drop table t_group_user_";
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();

			return true;
		}
		catch (SQLException ex)
		{
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}

}
