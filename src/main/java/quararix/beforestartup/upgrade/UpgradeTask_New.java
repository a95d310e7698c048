/*
 * This upgrade step either creates the t_systemconfig table when it is missing or, when the table
 * exists, moves every key that starts with "bof." to the same key under "quararix.". The caller
 * supplies the connection and database type, and doUpgrade neither commits nor closes that
 * connection. It returns false when a SQL statement fails and true otherwise. getNewVersion
 * reports the version this step brings the module to.
 */
package quararix.beforestartup.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 新建模块升级任务
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		String sql = "";
		
		// If the existence check throws, isExists keeps this default of true, so the rename path
		// runs instead of a table creation.
		boolean isExists = true;
		//检查系统配置表是否存在
		try {
			isExists = UpgradeHelper.isTableExists(conn, "t_systemconfig");
		} catch (SQLException e) {}
		if (!isExists) { //表不存在，创建表
			try {
				// The table gets the columns c_key, c_value and c_long, with c_key named as the
				// key column.
				sql = UpgradeHelper.getCreateSQL(type, "t_systemconfig", new String[]{"c_key", "c_value", "c_long"}, new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.ASCII}, new boolean[]{false, true, true}, new String[]{"c_key"});
				log.debug(sql);
				stat = conn.createStatement();
				stat.executeUpdate(sql);
			} catch (SQLException ex) {
				log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
				return false;
			} finally {
				try {
					if (stat != null) {
						stat.close();
						stat = null;
					}
				} catch (SQLException ex) {}
			}
			// A freshly created table has no "bof." rows, so the step can finish here without the
			// rename pass.
			return true;
		} else {
			try {
				sql = "select c_key, c_value from t_systemconfig";
				stat = conn.createStatement();
				ResultSet rs = stat.executeQuery(sql);
				
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					
					// A null key or one shorter than 4 characters gets an empty prefix and is
					// left as it is.
					String prefix = (key == null || key.length() < 4) ? "" : key.substring(0, 4);
					String suffix = (key == null || key.length() < 4) ? "" : key.substring(4);
					String newKey = "";
					// Example: "bof.theme" becomes "quararix.theme".
					if (prefix.equals("bof.")) {
						newKey = "quararix." + suffix;
						
						//检查新键值是否已存在，有则做更新，无则做替换
						String sql2 = "select c_key from t_systemconfig where c_key = ?";
						PreparedStatement stat2 = null;
						stat2 = conn.prepareStatement(sql2);
						stat2.setString(1, newKey);
						ResultSet rs2 = stat2.executeQuery();
						// If the target key already exists, it takes the old row's value.
						// Otherwise the old row is renamed in place.
						if (rs2.next()) { //新键值已存在，更新键值对应的新值
							PreparedStatement prep = conn.prepareStatement("update t_systemconfig set c_value = ? where c_key = ?");
							prep.setString(1, value);
							prep.setString(2, newKey);
							prep.executeUpdate();
							prep.close();
						} else { //新键值不存在，替换原键值
							PreparedStatement prep = conn.prepareStatement("update t_systemconfig set c_key = ? where c_key = ?");
							prep.setString(1, newKey);
							prep.setString(2, key);
							prep.executeUpdate();
							prep.close();
						}
						rs2.close();
						rs2 = null;
						stat2.close();
						stat2 = null;
						
						//删除以'bof.'前缀的键值
						PreparedStatement prep = conn.prepareStatement("delete from t_systemconfig where c_key = ?");
						prep.setString(1, key);
						prep.executeUpdate();
						prep.close();
					}
				}
				rs.close();
				rs = null;
				stat.close();
				stat = null;
			} catch (SQLException e) {
				// Any SQL failure during the rename pass ends the step with false. Rows changed
				// before the failure stay as the connection's transaction leaves them.
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
				return false;
			} finally {
				// stat is only non-null here when the normal close path was skipped by an
				// exception.
				if (stat != null) {
					try {
						stat.close();
					}catch (Exception e) {
					}
				}
			}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		// The version this upgrade step brings the module to.
		return "0.0.1";
	}
}
