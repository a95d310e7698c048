/*
 * Upgrade step that creates table t_javadefinefield with seven string columns and c_id as its key
 * column. The DDL comes from UpgradeHelper.getCreateSQL for the given database type. If the
 * statement throws, the step logs the error with the package name and target version and returns
 * false.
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

public class UpgradeTask_2_2_24 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_24.class);
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		try
		{
			Statement stat = conn.createStatement();
			
			// The names, types and flag arrays are matched by index, so each must keep seven
			// entries in the same order. c_id and c_name take false and the other five take true.
			// The last array names c_id as the key column.
			String sql = UpgradeHelper.getCreateSQL(
					dbtype,
					"t_javadefinefield",
					new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_dataformat", "c_datatype", "c_defineid"},
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, 
									ValueType.STRING,ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false, true, true, true, true, true},
					new String[]{"c_id"});
			stat.executeUpdate(sql);
			
			stat.close();
		} 
		catch (SQLException ex)
		{
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		
		return true;
	}

	public String getNewVersion()
	{
		return "2.2.25";
	}
}
