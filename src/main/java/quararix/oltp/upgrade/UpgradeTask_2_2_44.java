/*
 * Removes CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM first from t_role_func grants, then from
 * t_funclist. Each delete runs only when a count(*) query finds at least one matching row. A
 * SQLException is logged and makes doUpgrade return false. The finally block passes whichever
 * result set and statement are still assigned to closeDBObject.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_44 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_44.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		try{
			String sql = "select count(*) from t_role_func where c_funcid=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
			rs = prep.executeQuery();
			// A count(*) query always yields exactly one row, so the result of next() is not
			// checked. num1 is zero when no grant exists.
			rs.next();
			int num1 = rs.getInt(1);
			rs.close();
			// Each handle is set to null once it is closed, so the finally block never hands an
			// already closed object to closeDBObject.
			rs = null;
			prep.close();
			prep = null;
			if (num1 > 0){
				sql = "delete from t_role_func where c_funcid = ?";
				prep = conn.prepareStatement(sql);
				prep.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
				prep.executeUpdate();
				prep.close();
				prep = null;	
			}

			sql = "select count(*) from t_funclist where c_funcid = ?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
			rs = prep.executeQuery();
			rs.next();
			int num2 = rs.getInt(1);
			rs.close();
			rs = null;
			prep.close();
			prep = null;
			if (num2 > 0){
				sql = "delete from t_funclist where c_funcid = ?";
				prep = conn.prepareStatement(sql);
				prep.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
				prep.executeUpdate();
				prep.close();
				prep = null;
			}
			return true;
		}catch(SQLException e){
			log.error("Error",e);
			return false;
		}finally{
			closeDBObject(rs,prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.45";
	}
}
