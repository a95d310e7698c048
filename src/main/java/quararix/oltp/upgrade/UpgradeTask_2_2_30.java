/*
 * Upgrade step that deletes t_restree rows of type FILTERS that have no parent (c_pid is null). It
 * returns true on success, and it logs any SQLException and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_30 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_30.class);
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		PreparedStatement prep = null;
		try 
		{
			String sql = "delete from t_restree where c_restype = 'FILTERS' and c_pid is null";
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			// Cleared so the finally block skips a second close; it only closes a statement when
			// the delete threw.
			prep = null;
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
		return "2.2.31";
	}
}
