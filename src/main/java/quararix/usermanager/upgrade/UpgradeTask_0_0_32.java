/*
 * Registers three import functions, for department, user and role, in t_funclist. Each one sits
 * under its matching management function as parent, with system id DEFAULT_SYS. Each function is
 * then granted to the ADMINS and GROUPADMINS roles in t_role_func. Both inserts run as JDBC
 * batches built from the same funclist array, and the function rows are written before the grants
 * that refer to them. Success gives true; an SQLException is logged and gives false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 添加导入权限到funclist表，并授权给ADMINS和GROUPADMINS角色<br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_32 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_32.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		// Each row holds funcid, name, alias, description, system id and parent funcid in the
		// insert's column order; name, alias and description all take the same localized text from
		// getProperty.
		String[][] funclist ={
				{"MANAGE_USERMANAGEMENT_DEPARTMENT_IMPORT" ,getProperty("Importgroups") ,getProperty("Importgroups"),getProperty("Importgroups") ,"DEFAULT_SYS" , "MANAGE_USERMANAGEMENT_DEPARTMENT"} , 
				{"MANAGE_USERMANAGEMENT_USER_IMPORT",getProperty("Importusers") ,getProperty("Importusers"),getProperty("Importusers") ,"DEFAULT_SYS" , "MANAGE_USERMANAGEMENT_USER"},
				{"MANAGE_USERMANAGEMENT_ROLE_IMPORT",getProperty("Importroles") ,getProperty("Importroles"),getProperty("Importroles") ,"DEFAULT_SYS" , "MANAGE_USERMANAGEMENT_ROLE"}
		};
		try {
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) " +
			"values(?,?,?,?,?,?)") ;
			for ( int i = 0; i < funclist.length; i++ ) {
				prep.setString(1, funclist[i][0] );
				prep.setString(2, funclist[i][1] );
				prep.setString(3,funclist[i][2]);
				prep.setString(4,funclist[i][3]);
				prep.setString(5, funclist[i][4] );
				prep.setString(6,funclist[i][5]);
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();
			prep=null;
			
			prep = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)") ;				
			// Each function adds two batch entries, one per role, so the three functions give six
			// grant rows.
			for ( int i = 0; i < funclist.length; i++ ) {
				prep.setString(1, "ADMINS" );
				prep.setString(2, funclist[i][0] );				
				prep.addBatch();
				
				prep.setString(1, "GROUPADMINS" );
				prep.setString(2, funclist[i][0] );				
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();
			prep = null ;
			
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}finally{
			// Closes the statement only when an exception skipped the normal close; close errors
			// are ignored.
			try {
				if(prep!=null)
					prep.close();
			} catch (SQLException e) {
			}
		}
	}

	public String getNewVersion() {
		return "0.0.33";
	}
}
