/*
 * Deletes every t_transformrule row whose c_transformid equals the fixed id string. A delete that
 * matches no rows still returns true.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_68 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_68.class);

	@Override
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

	/**
	 * The target version is 2.0.69, one step past this class's name.
	 */
	@Override
	public String getNewVersion()
	{
		return "2.0.69";
	}
}
