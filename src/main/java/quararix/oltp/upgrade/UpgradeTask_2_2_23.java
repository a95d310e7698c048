/*
 * Upgrade step that registers a FUNCTION resource named func_GetCookie under catalog_string in
 * t_restree if it is not already there. doUpgrade first queries for that resource id and returns
 * true at once when a row exists, so rerunning the step never adds a second row. Otherwise it
 * prepares a ten-column insert and passes it to initFunctions, which binds and executes it. An
 * SQLException is logged with the package name and target version, and the step returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_23 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_23.class);
	
	public boolean doUpgrade(Connection conn,DBType dbtype)
	{
		PreparedStatement prep = null;
		try
		{
			prep = conn.prepareStatement("select * from t_restree where c_resid=?");
			prep.setString(1, "func_GetCookie");
			ResultSet rs = prep.executeQuery();
			
			// Any existing row counts as already upgraded; its contents are not checked.
			if (rs.next())
			{
				rs.close();
				prep.close();
				prep = null;
				return true;
			}
			rs.close();
			prep.close();
			
			prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			initFunctions(prep);
			prep.close();
		}
		catch (SQLException ex)
		{
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Binds all ten insert parameters in column order and executes once. The description is read
	 * through getProperty. Created and last-modified each get their own timestamp taken moments
	 * apart, so the two values can differ by a millisecond.
	 */
	private void initFunctions(PreparedStatement prep) throws SQLException
	{
		prep.setString(1, "func_GetCookie");
		prep.setString(2, "GetCookie");
		prep.setString(3, "GetCookie");
		prep.setString(4, "catalog_string");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		// Permission XML stored verbatim: not inherited, READ granted to role ADMINS with descend
		// set to FOLDER_FILE.
		String perm ="<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
		prep.setString(7, perm);
		prep.setString(8, getProperty("func_GetCookie_Desc"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		
		prep.executeUpdate();
	}


	public String getNewVersion()
	{
		return "2.2.24";
	}
}
