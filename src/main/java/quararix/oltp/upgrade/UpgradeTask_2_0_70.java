/*
 * On Oracle and Oracle OCI only, recreates t_emptyclob as a global temporary table with one CLOB
 * column. Every other DBType returns true without touching the schema.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_70 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_70.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		boolean isOracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
		
		try
		{
			if (isOracle){
				Statement stat = conn.createStatement();
				// A failed drop, for example because the table does not exist yet, is ignored, so
				// the create always runs next.
				try
				{
					stat.executeUpdate("drop table t_emptyclob");
				}
				catch (SQLException e)
				{

				}

				stat.executeUpdate("create global temporary table t_emptyclob(c_clob CLOB)");
				
			
				stat.close();
			}
			return true;
		}
		catch (SQLException e)
		{
			// Logs the exception's own message along with its stack trace before reporting
			// failure.
			log.error(e.getMessage(), e);
			return false;
		}
		
		
	}

	public String getNewVersion()
	{
		return "2.0.71";
	}
}
