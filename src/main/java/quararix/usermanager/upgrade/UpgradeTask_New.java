/*
 * Creates the whole user-manager schema from scratch and seeds it with one root group, four roles,
 * two users and the links between them. All tables are created first through one Statement, using
 * CREATE SQL that UpgradeHelper builds for the given DBType. Rows whose text comes from
 * getProperty are then inserted through prepared statements, and the fixed link rows through a new
 * Statement. The seed rows refer to each other by fixed ids such as 'GROUP', 'ADMINS' and 'ADMIN',
 * so an id renamed in one insert must be renamed in all of them.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			Statement stat = conn.createStatement();
			
			// The last array names the key columns; t_user is keyed by c_userid alone.
			String sql = UpgradeHelper.getCreateSQL(type, "t_user", new String[] {"c_userid", "c_username", "c_useralias", "c_userpwd", "c_userdesc"}, 
				new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, new boolean[] {false, false, true, true, true},
				new String[] {"c_userid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// A pure link table with a composite key on (c_userid, c_roleid), so a given user-role
			// pair can be stored only once.
			sql = UpgradeHelper.getCreateSQL(type, "t_user_role", new String[] {"c_userid", "c_roleid"}, new ValueType[] {ValueType.STRING, ValueType.STRING}, new boolean[] {false, false}, new String[] {"c_userid", "c_roleid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_role", new String[] {"c_roleid", "c_rolename", "c_rolealias", "c_groupid", "c_roledesc"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, new boolean[] {false, true, true, true, true},
					new String[] {"c_roleid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_group", new String[] {"c_groupid", "c_pgroupid", "c_groupname", "c_groupalias", "c_groupdesc", "c_orgid"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, new boolean[] {false, true, true, true, true, true},
					new String[] {"c_groupid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Uses a single c_id key rather than a composite one, and an integer c_isdescend flag
			// that the seed row below sets to 1.
			sql = UpgradeHelper.getCreateSQL(type, "t_group_role", new String[] {"c_id", "c_roleid", "c_groupid", "c_isdescend"}, 
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, new boolean[] {false, true, true, true}, new String[] {"c_id"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Created here with only the pair key; UpgradeTask_0_0_8 later rebuilds it with c_id
			// and c_isdefault.
			sql = UpgradeHelper.getCreateSQL(type, "t_group_user", new String[] {"c_groupid", "c_userid"}, 
					new ValueType[] {ValueType.STRING, ValueType.STRING}, new boolean[] {false, false}, new String[] {"c_groupid", "c_userid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_funclist", new String[] {"c_funcid", "c_funcname", "c_funcalias", "c_funcdesc"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, new boolean[] {false, true, true, true},
					new String[] {"c_funcid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_role_func", new String[] {"c_roleid", "c_funcid"}, 
					new ValueType[] {ValueType.STRING, ValueType.STRING}, new boolean[] {false, false}, new String[] {"c_roleid", "c_funcid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Keyed by (c_userid, c_key), so each user holds at most one row per key; c_long uses
			// the ASCII value type.
			sql = UpgradeHelper.getCreateSQL(type, "t_userconfig", new String[] {"c_userid", "c_key", "c_value", "c_long"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII}, new boolean[] {false, false, true, true}, new String[] {"c_userid", "c_key"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_userproperty", new String[] {"c_userproid", "c_datasrcid", "c_userproname", "c_userproalias", "c_type", "c_expression", "c_userprodesc"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING}, new boolean[] {false, true, true, true, true, true, true},
					new String[] {"c_userproid"});
			log.debug(sql);
			stat.executeUpdate(sql);
			
			// Closed before seeding; a new Statement is opened later for the literal inserts.
			stat.close();
			
			//t_group
			PreparedStatement prep = conn.prepareStatement("insert into t_group(c_groupid, c_pgroupid, c_groupname, c_groupalias, c_groupdesc) values(?, ?, ?, ?, ?)");
			prep.setString(1, "GROUP");
			// A SQL NULL parent marks GROUP as the root group.
			prep.setNull(2, Types.VARCHAR);
			// The name and the alias both take the DefaultGroup property text.
			prep.setString(3, getProperty("DefaultGroup"));
			prep.setString(4, getProperty("DefaultGroup"));
			prep.setString(5,getProperty("SystemDefaultGroup"));
			prep.executeUpdate();
			prep.close();
			//t_role
			prep = conn.prepareStatement("insert into t_role(c_roleid, c_rolename, c_rolealias, c_groupid, c_roledesc) values(?, ?, ?, ?, ?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "Admins");
			prep.setString(3, getProperty("Managementroles"));
			prep.setString(4, "GROUP");
			prep.setString(5, getProperty("SystemAdmin"));
			prep.executeUpdate();
			prep.setString(1, "GROUPADMINS");
			prep.setString(2, "GroupAdmins");
			prep.setString(3, getProperty("GroupAdmin"));
			prep.setString(4, "GROUP");
			prep.setString(5, getProperty("GroupAdmin"));
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "PowerUsers");
			prep.setString(3, getProperty("Advanceduserroles"));
			prep.setString(4, "GROUP");
			prep.setString(5, getProperty("Advanceduserroles"));
			prep.executeUpdate();
			prep.setString(1, "USERS");
			prep.setString(2, "Users");
			prep.setString(3, getProperty("Generalrole"));
			prep.setString(4, "GROUP");
			prep.setString(5, getProperty("Generalrole"));
			prep.executeUpdate();
			prep.close();
			
			//t_user
			prep = conn.prepareStatement("insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc) values(?, ?, ?, ?, ?)");
			prep.setString(1, "ADMIN");
			prep.setString(2, "admin");
			prep.setString(3, getProperty("Administrator"));
			prep.setString(4, "01d0258c2440a8d19e716292b231e3190");
			prep.setString(5, getProperty("SystemAdmin"));
			prep.executeUpdate();
			prep.setString(1, "USER");
			prep.setString(2, "user");
			prep.setString(3, getProperty("CommonUser"));
			prep.setString(4, "0ee11cbb19052e40b07aac0ca060c23ee");
			prep.setString(5, getProperty("CommonUserDesc"));
			prep.executeUpdate();
			prep.close();
			
			//t_group_role
			stat = conn.createStatement();
			// Grants the USERS role to group GROUP with c_isdescend set to 1.
			stat.executeUpdate("insert into t_group_role(c_id, c_roleid, c_groupid, c_isdescend) values('GROUP_ROLE', 'USERS', 'GROUP', 1)");
		
			//t_group_user
			stat.executeUpdate("insert into t_group_user(c_groupid, c_userid) values('GROUP', 'ADMIN')");
			stat.executeUpdate("insert into t_group_user(c_groupid, c_userid) values('GROUP', 'USER')");

			//t_user_role
			stat.executeUpdate("insert into t_user_role(c_roleid, c_userid) values('ADMINS','ADMIN')");
			stat.executeUpdate("insert into t_user_role(c_roleid, c_userid) values('POWERUSERS','ADMIN')");
			stat.executeUpdate("insert into t_user_role(c_roleid, c_userid) values('USERS','USER')");

			stat.close();
			return true;
		}
		catch (SQLException ex)
		{
			// The message names this class's package and the target version, for example "... to
			// 0.0.1 fail.".
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion()
	{
		// The baseline version that this schema creation establishes.
		return "0.0.1";
	}

}
