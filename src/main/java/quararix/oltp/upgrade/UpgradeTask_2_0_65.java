/*
 * Inserts function CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM under CUSTOM_COMMONSETTINGS, with its
 * name, alias and description all taken from one localized property, and then grants it to ADMINS.
 * The function row is written before the grant, and any SQLException yields a logged false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_65 extends UpgradeTask
{
	private final static Logger log = Logger.getLogger(UpgradeTask_2_0_65.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");

			prep.setString(1, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
			prep.setString(2, getProperty("Datatypeparametersmanagement"));
			prep.setString(3, getProperty("Datatypeparametersmanagement"));
			prep.setString(4, getProperty("Datatypeparametersmanagement"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6,"CUSTOM_COMMONSETTINGS");
			prep.addBatch();

			// Each batch holds a single row, so executeBatch sends exactly one insert per
			// statement.
			prep.executeBatch();
			prep.close();

			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");
			prep.addBatch();

			prep.executeBatch();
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
		return "2.0.66";
	}
}
