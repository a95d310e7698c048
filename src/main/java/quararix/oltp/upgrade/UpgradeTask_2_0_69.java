/*
 * Runs the same t_transformrule delete for the fixed id string as the 2.0.68 task, succeeding even
 * when no rows match.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_69 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_69.class);
	/**
	 * Returns false only if prepare, execute or close throws an SQLException.
	 */
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			PreparedStatement prep = conn.prepareStatement("delete from t_transformrule where c_transformid=?");
			prep.setString(1, "SYSTEM资源类型");
			prep.executeUpdate();
			prep.close();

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
		return "2.0.70";
	}
}
