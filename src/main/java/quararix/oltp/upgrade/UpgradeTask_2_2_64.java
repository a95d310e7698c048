/*
 * Moves publish-theme groups to a multi-value column and files all themes in the resource tree.
 * First it changes t_publish_theme: it adds c_groupids, copies c_groupid into it and drops
 * c_groupid, then adds c_roleids, c_userids and c_alias. Next it inserts four folder nodes into
 * t_restree, a root with PC, pad and phone children, and grants CUSTOM_CATALOGPUBLISH on the three
 * children. Last, each existing theme row becomes a PUBLISH_THEME node under the PC folder. Any
 * SQLException is logged and the method returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_64  extends UpgradeTask{
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_64.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			stmt = conn.createStatement();
			String tableName = "t_publish_theme";
			//c_groupid -> c_groupids 
			sql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_groupids", ValueType.ASCII, true);
			stmt.executeUpdate(sql);
			// The copy must run before the drop below, or the old group values are lost.
			sql = "update " + tableName + " set c_groupids=c_groupid";
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getDropColumnSQL(type, tableName, "c_groupid");
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_roleids", ValueType.ASCII, true);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_userids", ValueType.ASCII, true);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, tableName, "c_alias", ValueType.STRING, true);
			stmt.executeUpdate(sql);
			// On DB2 V9 the altered table is reorganized through the ADMIN_CMD procedure before
			// more statements use it.
			if (type == DBType.DB2_V9) {
				sql = "CALL SYSPROC.ADMIN_CMD('reorg table " + tableName +"')";
				stmt.executeUpdate(sql);
			}
			// It is nulled after closing so the finally block does not close it again, and the
			// variable can be reused for the theme query.
			stmt.close();stmt=null;
			String rootId = "PUBLISH_THEMES";
			String pcRootId = "PC_PUBLISH_THEMES";
			String restype = "PUBLISH_THEMES";
			// Each row is {id, display text from getProperty, parent id, resource type}. The
			// root's parent is null, which makes it the top node.
			String[][] items = {
					{rootId, getProperty("Publishtheme"), null, restype},
					{pcRootId, getProperty("Pctheme"), rootId, restype},
					{"PAD_PUBLISH_THEMES", getProperty("Padtheme"), rootId, restype},
					{"PHONE_PUBLISH_THEMES", getProperty("Phonetheme"), rootId, restype}
			};
			String insertTreeSql = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,"
					+ "c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
			prep = conn.prepareStatement(insertTreeSql);
			// The order counts down, so the four folders get 10000, 9999, 9998 and 9997 in array
			// order.
			int order = 10000;
			for (String[] item : items) {
				String id = item[0];
				// The node name is the fixed id, and the alias and description carry the looked-up
				// display text.
				String name = id;
				String alias = item[1];
				String desc = alias;
				String pid = item[2];
				String rtype = item[3];
				prep.setString(1, id);
				prep.setString(2, name);
				prep.setString(3, alias);
				prep.setString(4, pid);
				prep.setString(5, rtype);
				prep.setInt(6, order--);
				// The permission XML is fixed: not inherited, with READ for ADMINS passed down to
				// folders and files.
				prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
				prep.setString(8, desc);
				prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();prep=null;
			String funcId = "CUSTOM_CATALOGPUBLISH";
			String purviewType = "WRITE";
			String applyTo = "NONE";
			// The root is skipped, so only the PC, pad and phone folders get the function grant.
			for (String[] item : items) {
				String resId = item[0];
				if (!rootId.equals(resId))
					updatePermissionByFuncId(conn, type, resId, funcId, purviewType, applyTo);
			}
			sql = "select c_id,c_name,c_description from t_publish_theme";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// The order restarts for theme nodes, which all hang under the PC folder. The first
			// theme read gets 10000.
			order = 10000;
			prep = conn.prepareStatement(insertTreeSql);
			// count keeps an empty theme table from submitting a batch.
			int count = 0;
			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				// Theme rows have no alias of their own, so the name is reused.
				String alias = name;
				String desc = rs.getString(3);
				count++;
				prep.setString(1, id);
				prep.setString(2, name);
				prep.setString(3, alias);
				prep.setString(4, pcRootId);
				prep.setString(5, "PUBLISH_THEME");
				prep.setInt(6, order--);
				prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
				prep.setString(8, desc);
				prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				prep.addBatch();
			}
			if (count > 0)
				prep.executeBatch();
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// The result set and its statement are closed together, and the prepared statement is
			// closed separately.
			closeDBObject(rs, stmt);
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.65";
	}

}
