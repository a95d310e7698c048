/*
 * Creates the USER_EXTEND_SETTING row in t_systemconfig, holding a one-element JSON array with the
 * SYSTEM_user_isEdit attribute, but only when no such row exists yet. This complements
 * UpgradeTask_0_0_37, which only updates an existing row. doUpgrade returns true in every case,
 * because addConfig logs and swallows SQL errors from both the existence check and the insert.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * <p><b> 扩展属性配置不存在时，添加用户是否可修改密码的扩展属性 <p><br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_38 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_38.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		//追加新属性
		String extendStrNew = "[{\"name\":\"SYSTEM_user_isEdit\",\"alias\":\"" 
			+ this.getProperty("IsEditPwd")
			+ "\",\"typeS\":\"<input " +
			"type=radio name=SYSTEM_user_isEdit value=1 checked>"
			+ this.getProperty("Yes")
			+ " <input type=radio name=SYSTEM_user_isEdit"
			+ " value=0>"
			+ this.getProperty("No")
			+ "\",\"valueLength\":\"122\"}]";
		addConfig(conn, extendStrNew);
		
		return true;
	}
	
	private void addConfig(Connection conn,String extendStrNew){
		String sql = null;
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			sql="select c_key from t_systemconfig where c_key='USER_EXTEND_SETTING'";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// An existing row is left as it is, and no insert is made.
			if(rs.next()){
				return;
			}
		}
		catch (SQLException e) 
		{
			// If the check itself fails, the error is only logged and the insert is still
			// attempted.
			log.error(e.getMessage(), e);
		}finally{
			closeDBObject(rs, ps);
		}
		
		try {
			// Unlike the 0.0.37 step, the value here is already a complete bracketed array,
			// because nothing is merged.
			sql = "insert into "+"t_systemconfig"+"(c_key,c_long)"+" values('USER_EXTEND_SETTING',?) ";
			ps1 = conn.prepareStatement(sql);
			StringClobType stringClobType = new StringClobType();
			stringClobType.nullSafeSet(ps1, extendStrNew, 1);
			ps1.executeUpdate();
		} catch (SQLException e) {
			log.error(e);
		}finally{
			closeDBObject(rs1, ps1);
		}
	}
	
	public String getNewVersion() {
		return "0.0.39";
	}
}
