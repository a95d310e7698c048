/*
 * Performs the same conditional add of c_applyrange to t_rowpermission as the 2.0.72 task and
 * reports the same target version, 2.0.73. The probe and the add use separate statements, and both
 * are closed before true is returned.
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

public class UpgradeTask_2_0_72_1 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger( UpgradeTask_2_0_72.class );

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			boolean find = false;
			
			Statement stat = conn.createStatement();
			try
			{
				String sql = "select c_applyrange from t_rowpermission";
				// The probe's result set is not kept, and closing the statement below also closes
				// it under JDBC rules.
				stat.executeQuery(sql);

				find = true;
			}
			catch (SQLException ex)
			{

			}
			stat.close();

			if (!find)
			{
				stat = conn.createStatement();
				
				// The statement is built for the given DBType with ValueType.ASCII and the true
				// flag, and is logged at debug level before execution.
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
