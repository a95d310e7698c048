/*
 * Adds nullable integer column c_order to t_publish_catalog, logging the generated SQL at debug
 * level before running it; returns true on success and false with a logged error on SQLException.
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

public class UpgradeTask_2_2_88 extends UpgradeTask
{

	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_88.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_publish_catalog", "c_order", ValueType.INTEGER, true);
			LOG.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			// Nulling after close means closeDBObject in finally receives null on success and the
			// open statement only when an exception interrupts.
			stmt = null;
			
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
			closeDBObject(null, stmt);
		}

	}

	/**
	 * Target version 2.2.89, one step past the class's own number.
	 */
	@Override
	public String getNewVersion()
	{
		return "2.2.89";
	}

}
