/*
 * Changes nothing in the database, always reports success, and moves the module to version 0.0.43.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_8_5_6_0_0_1 extends UpgradeTask
{
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		return true;
	}

	@Override
	public String getNewVersion()
	{
		return "0.0.43";
	}
}
