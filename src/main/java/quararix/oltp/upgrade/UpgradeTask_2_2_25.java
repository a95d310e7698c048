/*
 * Upgrade step that adds the integer columns c_maxmemory, c_totalmemory and c_freememory to
 * t_session. It probes by selecting the three columns and returns true at once when that query
 * succeeds. Only when the probe throws does it run one ADD COLUMN statement per column, built by
 * UpgradeHelper.getAddColumnSQL. The finally block closes the statement on every exit path.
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

public class UpgradeTask_2_2_25 extends UpgradeTask
{
	
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_25.class);
	
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		Statement stat = null;
		try
		{
			stat = conn.createStatement();
			
			String sql = "select c_maxmemory,c_totalmemory,c_freememory from t_session";
			try{
				log.debug(sql);
				// The result set is closed straight away because only whether the select throws
				// matters; an empty t_session still counts as upgraded.
				stat.executeQuery(sql).close();
				return true;
			}catch(SQLException ex){
				// columns are missing, add them below
			}
			
			// Columns are added one at a time. A failure on any of them skips the rest and returns
			// false.
			sql = UpgradeHelper.getAddColumnSQL(dbtype, "t_session", "c_maxmemory", ValueType.INTEGER, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(dbtype, "t_session", "c_totalmemory", ValueType.INTEGER, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(dbtype, "t_session", "c_freememory", ValueType.INTEGER, true);
			log.debug(sql);
			stat.executeUpdate(sql);
			
			stat.close();
			// Cleared so the finally block does not close the statement a second time.
			stat = null;
			return true;
		}catch(SQLException e){
			log.error("Error", e);
			return false;
		}finally{
			try
			{
				if (stat != null)
					stat.close();
			} catch (SQLException e)
			{}
		}
	}
	
	@Override
	public String getNewVersion()
	{
		return "2.2.26";
	}

}
