/*
 * Upgrade step that changes nothing in the database: doUpgrade reports success without using the
 * connection, and the target version is 2.2.21.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_21_2 extends UpgradeTask
{
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		return true;
	}
	public String getNewVersion()
	{
		return "2.2.21";
	}
}
