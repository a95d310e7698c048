/*
 * Adds column c_applyrange to t_rowpermission only when a probe select on that column throws an
 * SQLException, so the column is not added twice. The add statement comes from UpgradeHelper for
 * the given DBType and is logged at debug level before it runs.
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

public class UpgradeTask_2_0_72 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger( UpgradeTask_2_0_72.class );

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			boolean find = false;
			
			Statement stat = conn.createStatement();
			// A successful select proves the column exists. An SQLException is swallowed and
			// leaves find false.
			try
			{
				String sql = "select c_applyrange from t_rowpermission";
				stat.executeQuery(sql).close();

				find = true;
			}
			catch (SQLException ex)
			{

			}
			stat.close();

			
			if (!find)
			{
				stat = conn.createStatement();
				
				// Only this statement's SQLException reaches the outer catch, which turns it into
				// a logged false.
				String sql = UpgradeHelper.getAddColumnSQL(type, "t_rowpermission", "c_applyrange", ValueType.ASCII, true);
				log.debug(sql);
				stat.executeUpdate(sql);
				
				stat.close();

			}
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
		return "2.0.73";
	}
}
