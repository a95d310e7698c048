/*
 * Renames the top-level table-column button function, BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON,
 * setting its name, alias and description to one localized label. If no row has that id, the
 * update changes nothing and the step still succeeds. An SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级
 * 版本号2.2.39.
 */
public class UpgradeTask_2_2_38 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_38.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try{	
			//更新表格列按钮功能的名称
			String name = getProperty("Displaysthetablecolumnsbutton");
			PreparedStatement prep = conn.prepareStatement(
					"update t_funclist set c_funcname=?, c_funcalias=?, c_funcdesc=? where c_funcid=?");
			prep.setString(1, name);
			prep.setString(2, name);
			prep.setString(3, name);
			prep.setString(4, "BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON");
			prep.executeUpdate();
			prep.close();
		}catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}
    public String getNewVersion() {
        return "2.2.39";
    }
}
