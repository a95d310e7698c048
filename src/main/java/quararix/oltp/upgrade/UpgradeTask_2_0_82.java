/*
 * Deletes the REPORT_SAVE and REPORT_SAVEAS functions. For each id it first removes the role
 * grants from t_role_func, then the entry in t_funclist. Before each delete it counts matching
 * rows and deletes only when the count is above zero. Any SQLException is logged and returns
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_82 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_82.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			ResultSet rs = null;
			
			// 删除已经无用的函数“REPORT_SAVE”、“REPORT_SAVEAS”
			String[] needDeletFunc = {
					"REPORT_SAVE",
					"REPORT_SAVEAS",
			};
			// The bound 2 equals the number of ids in the array; adding an id to the array also
			// requires raising this bound.
			for(int i=0; i<2; i++){
				// 删除角色权限
				prep = conn.prepareStatement("select count(*) from t_role_func where c_funcid=?");
				prep.setString(1, needDeletFunc[i]);
				rs = prep.executeQuery();
				rs.next();
				int num1=rs.getInt(1);
				rs.close();
				prep.close();
				// A count of zero skips the delete. For example, REPORT_SAVE with no grants goes
				// straight to its t_funclist check.
				if(num1>0){
					prep = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
					prep.setString(1, needDeletFunc[i]);
					prep.executeUpdate();
					prep.close();
				}
				// 删除函数列表
				prep = conn.prepareStatement("select count(*) from t_funclist where c_funcid = ?");
				prep.setString(1, needDeletFunc[i]);
				rs = prep.executeQuery();
				rs.next();
				int num2=rs.getInt(1);
				rs.close();
				prep.close();
				if(num2>0){
					prep = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
					prep.setString(1, needDeletFunc[i]);
					prep.executeUpdate();
					prep.close();
				}
			}
	    } catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "2.0.83";
	}
}
