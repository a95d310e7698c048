/*
 * Adds column c_extended to t_restree only when a probe query against that column fails, so a
 * rerun on an upgraded table changes nothing.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_63 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_63.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			Statement stat = conn.createStatement();
			String sql = null;
			
			boolean finded = false;
			
			// Any exception from the probe, not only SQLException, is read as "column missing".
			// The result set is closed at once because only the query's success matters.
			try
			{
				sql = "select c_extended from t_restree";
				stat.executeQuery(sql).close();
				finded = true;
			}
			catch(Exception e)
			{}
			if (!finded)
			{
				// UpgradeHelper builds the add-column statement for the given DBType, with
				// ValueType.ASCII and the true flag passed through unchanged.
				sql = UpgradeHelper.getAddColumnSQL(type, "t_restree", "c_extended",
						ValueType.ASCII, true);
				stat.executeUpdate(sql);
				
				stat.close();
			}
			else
				stat.close();
			
			return true;
		}
		catch (SQLException e)
		{
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "2.0.64";
	}
}
