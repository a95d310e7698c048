/*
 * Upgrade step that moves MANAGE_USERMANAGEMENT and MANAGE_METADATAANALYSIS under MANAGE in
 * t_funclist. It then removes every function whose c_pfuncid is 'tempParentIdNotExists', along
 * with that function's role grants. Statements run in sequence and each is nulled after closing.
 * Any SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_29 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_29.class);
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		PreparedStatement prep = null;
		try 
		{
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			prep.setString(1, "MANAGE");
			prep.setString(2, "MANAGE_USERMANAGEMENT");
			prep.executeUpdate();
			prep.close();
			prep = null;
			
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			prep.setString(1, "MANAGE");
			prep.setString(2, "MANAGE_METADATAANALYSIS");
			prep.executeUpdate();
			prep.close();
			prep = null;
			// Grants in t_role_func are deleted first because this subquery finds them through
			// t_funclist rows that the next statement removes.
			prep = conn.prepareStatement("delete from t_role_func where c_funcid in (select c_funcid from t_funclist where c_pfuncid='tempParentIdNotExists')");
			prep.executeUpdate();
			prep.close();
			prep = null;
			prep = conn.prepareStatement("delete from t_funclist where c_pfuncid='tempParentIdNotExists'");
			prep.executeUpdate();
			prep.close();
			prep = null;
			return true;
		} 
		catch (SQLException e)
		{
			log.error("Error", e);
			return false;
		}
		finally{
			// Closes a statement left open by a failed step. If that close fails, the return false
			// here replaces whatever the try or catch returned.
			try 
			{
				if(prep != null){
					prep.close();
				}
				prep = null;
			} catch (SQLException e)
			{
				log.error("Error", e);
				return false;
			}
		}
		
	}
	@Override
	public String getNewVersion()
	{
		return "2.2.30";
	}
}
