/*
 * Adds the string column c_timelevel to t_bizattr unless UpgradeHelper.isFieldExists reports it is
 * already there; both paths return true, and an SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 升级至2.2.75版本
 * @sql 增加 t_bizattr c_timelevel
 */
public class UpgradeTask_2_2_74 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_74.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		String tableName = "t_bizattr";
		String columnName = "c_timelevel";
		PreparedStatement prep = null;
		String sql = null;
		try
		{
			// This guard lets the task run again on an upgraded schema without trying to add the
			// column a second time.
			if(!UpgradeHelper.isFieldExists(conn, tableName, columnName)){
				sql = UpgradeHelper.getAddColumnSQL(type, tableName, columnName, ValueType.STRING, true);
				prep = conn.prepareStatement(sql);
	        	LOG.debug(sql);
	        	prep.execute();
			}
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
			// When the column already exists, prep is never assigned, so closeDBObject receives
			// null for the statement here.
			closeDBObject(null, prep);	 	
		}
		
	}

	@Override
	public String getNewVersion()
	{
		return "2.2.75";
	}

}
