/*
 * Sets the parent id of CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT to CUSTOM_DISPLAYCUSTOM,
 * replacing the tempParentIdNotExists value written by the 2.0.61 task.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_67 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_67.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			doUpdate(conn, "CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT", "t_funclist", "c_pfuncid", "CUSTOM_DISPLAYCUSTOM");
			return true;
		}
		catch (SQLException e)
		{
			// The message carries the package name and the target version so the failing step can
			// be identified.
			log.error("Upgrade module2.0.67 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	/**
	 * Concatenates the table and column names into the update, binds the value and the function
	 * id, and closes the statement after a single execution.
	 */
	private void doUpdate(Connection conn, String funcId, String tableName, String colName, String value) throws SQLException
	{
		PreparedStatement prep = conn.prepareStatement("update " + tableName + " set " + colName + "=? where c_funcid=?");
		prep.setString(1, value);
		prep.setString(2, funcId);
		prep.executeUpdate();
		prep.close();
	}

	public String getNewVersion()
	{
		return "2.0.68";
	}
}
