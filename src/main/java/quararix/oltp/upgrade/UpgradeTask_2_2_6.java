/*
 * Rebuilds t_session by passing its rows through a temporary table, t_tmp_session. It drops any
 * leftover temporary table, creates it with the nine session columns and c_id as the key, and
 * copies t_session into it. It then drops and recreates t_session with the same definition, copies
 * the rows back and drops the temporary table. The rows stay in t_tmp_session for the whole time
 * t_session is dropped and recreated. A failure in this main sequence is logged and returns false.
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

public class UpgradeTask_2_2_6 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_6.class);
	@Override
	@SuppressWarnings({ "resource" })
	public boolean doUpgrade(Connection conn, DBType type)
	{
		Statement stmt = null;
		try
		{

			// The temporary table may not exist yet; any exception from this drop is swallowed and
			// the rebuild goes on.
			String sql = "drop table t_tmp_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (Exception e)
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e1)
				{
				}
			}
		}
		try
		{
			// 经临时表重建t_session表及其主键

			String sql = UpgradeHelper.getCreateSQL(type, "t_tmp_session", new String[] { "c_id", "c_usernames",
					"c_useraliass", "c_remoteips", "c_serverip", "c_startuptime", "c_currenttime", "c_sessioncount",
					"c_sessionids" }, new ValueType[] { ValueType.STRING, ValueType.ASCII, ValueType.ASCII,
					ValueType.ASCII, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.INTEGER,
					ValueType.ASCII }, new boolean[] { false, true, true, true, false, false, false, false, false },
					new String[] { "c_id" });
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();

			sql = "insert into t_tmp_session(c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids) select c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids from t_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			// From here until the copy back finishes, the session rows exist only in
			// t_tmp_session; a failure in between leaves them there and returns false.
			sql= "drop table t_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();

			// This definition repeats the temporary one exactly, so a column change must go into
			// both getCreateSQL calls and both insert column lists.
			sql = UpgradeHelper.getCreateSQL(type, "t_session", new String[] { "c_id", "c_usernames",
					"c_useraliass", "c_remoteips", "c_serverip", "c_startuptime", "c_currenttime", "c_sessioncount",
					"c_sessionids" }, new ValueType[] { ValueType.STRING, ValueType.ASCII, ValueType.ASCII,
					ValueType.ASCII, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.INTEGER,
					ValueType.ASCII }, new boolean[] { false, true, true, true, false, false, false, false, false },
					new String[] { "c_id" });
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			sql="insert into t_session(c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids) select c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids from t_tmp_session";
                        stmt = conn.createStatement();
                        stmt.executeUpdate(sql);
                        stmt.close();

                        // Dropping the temporary table last leaves nothing for the first drop to
                        // remove on a later run.
                        sql = "drop table t_tmp_session";
                        stmt = conn.createStatement();
                        stmt.executeUpdate(sql);
                        stmt.close();

			return true;
		}
		catch (SQLException e)
		{
			log.error("Error", e);
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e1)
				{
				}
			}
			return false;
		}
	}

	@Override
	public String getNewVersion()
	{
		return "2.2.7";
	}

}
