/*
 * Upgrade step that adds the directory functions FOLDER, FOLDER_ROOT and FOLDER_PRIVATE to
 * t_funclist and grants all three to every role. Names and descriptions come from getProperty. The
 * three function rows go in one batch. Then every pair of distinct c_roleid and function is
 * checked in t_role_func, and only the missing pairs are batched and inserted. Any SQLException is
 * logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_3 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_3.class);
	
	public boolean doUpgrade(Connection conn,DBType dbtype)
	{
		try
		{
			PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "FOLDER");
			prep.setString(2, getProperty("DirectoryFunction"));
			prep.setString(3, getProperty("DirectoryFunction"));
			prep.setString(4, getProperty("DirectoryVisibility"));
			prep.setString(5, "DEFAULT_SYS");
			// FOLDER heads this group and gets a null parent; FOLDER_ROOT and FOLDER_PRIVATE point
			// to it.
			prep.setString(6, null);
			prep.addBatch();
			prep.setString(1, "FOLDER_ROOT");
			prep.setString(2, getProperty("Root"));
			prep.setString(3, getProperty("Root"));
			prep.setString(4, getProperty("DirectoryRoot"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "FOLDER");
			prep.addBatch();
			prep.setString(1, "FOLDER_PRIVATE");
			prep.setString(2, getProperty("Personaldirectory"));
			prep.setString(3, getProperty("Personaldirectory"));
			prep.setString(4, getProperty("DirectorySelf"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "FOLDER");
			prep.addBatch();
			prep.executeBatch();
			prep.close();

			Statement stmt = null;
			ResultSet rs = null;
			stmt = conn.createStatement();
			String sql = "select distinct c_roleid from t_role";
			rs = stmt.executeQuery(sql);
			// Role ids are collected into a list first, so that result set is closed before the
			// count queries run.
			List<String> roleList = new ArrayList<String>();
			while (rs.next())
			{
				String roleId = rs.getString(1);
				roleList.add(roleId);
			}
			rs.close();
			stmt.close();
			String[] funcs = {"FOLDER","FOLDER_ROOT","FOLDER_PRIVATE"};
			sql = "insert into t_role_func (c_roleid,c_funcid) values (?,?)";
			prep = conn.prepareStatement(sql);
			// Example: with roles ADMINS and USERS, where only ADMINS already holds FOLDER, the
			// loops run six count queries and batch five inserts.
			for(int i=0; i<funcs.length; i++)
			{
				for(String roleId : roleList)
				{
					PreparedStatement prep2 = conn.prepareStatement("select count(*) from t_role_func where c_funcid = ? and c_roleid = ?");
					prep2.setString(1, funcs[i]);
					prep2.setString(2, roleId);
					ResultSet rs2 = prep2.executeQuery();
					rs2.next();
					int num = rs2.getInt(1);
					rs2.close();
					prep2.close();
					
					// A count of zero means the pair is absent; existing grants are skipped so no
					// duplicate pair is added.
					if (num < 1)
					{
						prep.setString(1, roleId);
						prep.setString(2, funcs[i]);
						prep.addBatch();
					}
				}
			}
			// With no roles, or with every pair already present, the batch is empty and nothing is
			// inserted.
			prep.executeBatch();
			prep.close();
			
			return true;
		} catch (SQLException e)
		{
			log.error("Error", e);
			return false;
		}
		
	}
	
	@Override
	public String getNewVersion()
	{
		return "2.2.4";
	}
}
