/*
 * Removes function BROWSE_FILERESOURCE_ADDTOFAVORITE through the inherited deleteFunction helper;
 * an SQLException is logged with the target version and turns into a false result.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

//2.2.72
public class UpgradeTask_2_2_72  extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_72.class);

	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			//资源 加入示意收藏去掉
			String funcId = "BROWSE_FILERESOURCE_ADDTOFAVORITE";
			deleteFunction(conn, funcId);
			
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
	}

	/**
	 * Target version 2.2.73, one step past the number in the class name.
	 */
	public String getNewVersion()
	{
		return "2.2.73";
	}
}
