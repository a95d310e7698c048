/*
 * Removes user ADMIN's SYSTEM_user_isEdit attribute from t_userattr when its value is 1. With any
 * other value, or with no row, nothing is deleted. The select and the delete use separate
 * statements, errors from either are only logged, and doUpgrade returns true on every path.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * <p><b>如果用户编辑权限开关开启，则去掉该参数<p><br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_39 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_39.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try{
			sql="select c_key from t_userattr where c_key='SYSTEM_user_isEdit' and c_userid = 'ADMIN' and c_value = '1'";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if(rs.next()){
				try {
					// The delete matches on key and user only, so it removes every
					// SYSTEM_user_isEdit row for ADMIN, not just the one with value 1.
					sql = "delete from t_userattr where c_key='SYSTEM_user_isEdit' and c_userid = 'ADMIN' ";
					ps1 = conn.prepareStatement(sql);
					ps1.executeUpdate();
				} catch (SQLException e) {
					log.error(e);
				}finally{
					closeDBObject(rs1, ps1);
				}
			}
			return true;
		}catch (SQLException e) 
		{
			log.error(e.getMessage(), e);
			// A failed select is reported as success, so the upgrade chain continues past this
			// step.
			return true;
		}finally{
			closeDBObject(rs, ps);
		}
	}
	
	public String getNewVersion() {
		return "0.0.40";
	}
}
