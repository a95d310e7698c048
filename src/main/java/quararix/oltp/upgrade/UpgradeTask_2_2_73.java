/*
 * Removes three function ids one after another through deleteFunction; the first SQLException
 * skips the remaining deletions, is logged with the target version and makes the task return
 * false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

//2.2.73
public class UpgradeTask_2_2_73  extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_73.class);

	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			//自定义 通用设置
			deleteFunction(conn, "CUSTOM_COMMONSETTINGS_REPORTMACRO");
			// Runs only if the first deletion returned without an exception; the same holds for
			// the next line.
			deleteFunction(conn, "CUSTOM_COMMONSETTINGS_JUMPRULE");
			deleteFunction(conn, "CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT");
			
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "2.2.74";
	}
}
