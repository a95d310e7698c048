/*
 * Upgrade step that makes sure function MANAGE_METADATAANALYSIS exists in t_funclist under MANAGE
 * and that role ADMINS holds it in t_role_func. Each part checks for a row first and inserts only
 * when none is found, so repeated runs add nothing. The result set and statement are nulled after
 * each close. The finally block closes whichever is still set when an exception interrupts the
 * sequence.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_31 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_31.class);
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		try 
		{
			sql = "select * from t_funclist where c_funcid = ?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "MANAGE_METADATAANALYSIS");
			rs = prep.executeQuery();
			
			// One call to next() is enough: any matching row means the function is present.
			boolean notExists = !rs.next(); 
			
			rs.close();
			rs = null;
			
			prep.close();
			prep = null;
			
			if(notExists){
				sql = "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)";
				prep = conn.prepareStatement(sql);
				
				prep.setString(1, "MANAGE_METADATAANALYSIS");
				// Name, alias and description all take the same text from the Metadataanalysis
				// property.
				prep.setString(2, getProperty("Metadataanalysis"));
				prep.setString(3, getProperty("Metadataanalysis"));
				prep.setString(4, getProperty("Metadataanalysis"));
				prep.setString(5, "DEFAULT_SYS");
				prep.setString(6, "MANAGE");
				
				prep.executeUpdate();
				prep.close();
				prep = null;
			}
			
			sql = "select * from t_role_func where c_roleid = ? and c_funcid = ?";
			prep = conn.prepareStatement(sql);
			
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_METADATAANALYSIS");
			
			rs = prep.executeQuery();
			notExists = !rs.next(); 
			
			rs.close();
			rs = null;
			
			prep.close();
			prep = null;
			// The grant is checked even when the function row already existed, so a missing ADMINS
			// grant is added on its own.
			if(notExists){
				sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
				prep = conn.prepareStatement(sql);
				
				prep.setString(1, "ADMINS");
				prep.setString(2, "MANAGE_METADATAANALYSIS");
				
				prep.executeUpdate();
				prep.close();
				prep = null;
			}
			
			return true;
		} 
		catch (SQLException e)
		{
			log.error("Error", e);
			return false;
		}
		finally{
			try 
			{
				if(rs != null){
					rs.close();
				}
				rs = null;
			} catch (SQLException e)
			{
			}
			try 
			{
				if(prep != null){
					prep.close();
				}
				prep = null;
			} catch (SQLException e)
			{
			}
		}
		
	}
	@Override
	public String getNewVersion()
	{
		return "2.2.32";
	}
}
