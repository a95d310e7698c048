/*
 * Upgrade step that moves the MANAGE_USERMANAGEMENT function under MANAGE by setting its c_pfuncid
 * in t_funclist. It returns true on success, and it logs any SQLException and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_22 extends UpgradeTask
{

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
			// Setting prep to null after the explicit close keeps the finally block from closing
			// it again.
			prep = null;
			return true;
		} 
		catch (SQLException e)
		{
			Logger.getLogger(getClass()).error("Upgrade Fail.", e);
			return false;
		}
		finally{
			// Runs on both exit paths but only closes a statement left open when the update threw;
			// close errors are swallowed.
			try
			{
				if(prep != null){
					prep.close();
					prep = null;
				}
			} catch (SQLException e2)
			{
			}
		}
		
	}
	@Override
	public String getNewVersion()
	{
		return "2.2.23";
	}
}
