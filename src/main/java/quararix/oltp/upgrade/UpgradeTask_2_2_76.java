/*
 * Sets the name, alias and description of function BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON_FORMULA
 * to the text for key "Aggregate"; returns true after the update even when no row matches, false
 * with a logged error on SQLException.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

//2.2.76
public class UpgradeTask_2_2_76 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_76.class);

	public boolean doUpgrade(Connection conn, DBType type)
	{
		PreparedStatement prep = null;
		String sql = null;
		try
		{
			// The function id is fixed in the SQL text; only the three display columns are bound
			// parameters.
			sql = "update t_funclist set c_funcname=?, c_funcalias = ?, c_funcdesc = ?  where c_funcid = 'BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON_FORMULA' ";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, getProperty("Aggregate"));
			prep.setString(2, getProperty("Aggregate"));
			prep.setString(3, getProperty("Aggregate"));
			prep.executeUpdate();
			prep.close();
			// On success prep is null by now, so the finally block skips the close; if an
			// exception came earlier, finally closes it and ignores any error from that close.
			prep = null;
			
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
			try
			{
				if(prep != null){
					prep.close();
					prep = null;
				}
			}
			catch (SQLException e)
			{
			}
		}
		
	}

	@Override
	public String getNewVersion()
	{
		return "2.2.77";
	}

}
