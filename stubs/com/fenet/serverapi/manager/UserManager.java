/*
 * Stand-in for com.fenet.serverapi.manager.UserManager, the user, group and role administration of an
 * outside permission (sign-in) web service that this project can't have. It works on the in-memory
 * directory of the service address its SoapClientManager is connected to (empty at first: it grants
 * nothing by itself). Users have a numeric id; user info is {name, password, description}, a group is
 * {id, name, parent id}, a role is {id, name, description}. Only the members this project calls are here.
 */
package com.fenet.serverapi.manager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fenet.serverapi.soapclient.SoapClientManager;

public class UserManager {

	/** The users, groups and roles of one service. */
	public static class Directory {
		private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
		private final Map<String, Integer> userIds = new HashMap<String, Integer>();
		private final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
		private final Map<String, String[]> roles = new LinkedHashMap<String, String[]>();
		private final Map<String, Set<String>> groupsOfUser = new HashMap<String, Set<String>>();
		private final Map<String, Set<String>> rolesOfUser = new HashMap<String, Set<String>>();
		private final Map<String, Set<String>> rolesOfGroup = new HashMap<String, Set<String>>();
		private int nextId = 1;
	}

	private final SoapClientManager sc;

	public UserManager(SoapClientManager sc) {
		this.sc = sc;
	}

	private Directory dir() throws IOException {
		return sc.getDirectory();
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		Set<String> set = map.get(key);
		if (set == null) {
			set = new LinkedHashSet<String>();
			map.put(key, set);
		}
		return set;
	}

	/**
	 * @return whether the user exists with this password
	 */
	public boolean login(String name, String password) throws IOException {
		synchronized (dir()) {
			String[] user = dir().users.get(name);
			return user != null && password != null && password.equals(user[1]);
		}
	}

	public boolean isUserExist(String name) throws IOException {
		synchronized (dir()) {
			return dir().users.containsKey(name);
		}
	}

	public boolean isUserGroupExist(String name) throws IOException {
		synchronized (dir()) {
			return dir().groups.containsKey(name);
		}
	}

	public boolean isRoleExist(String name) throws IOException {
		synchronized (dir()) {
			return dir().roles.containsKey(name);
		}
	}

	public boolean newUser(String name, String password, String desc) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (d.users.containsKey(name))
				return false;
			d.users.put(name, new String[] { name, password, desc });
			d.userIds.put(name, Integer.valueOf(d.nextId++));
			return true;
		}
	}

	public boolean delUser(String name) throws IOException {
		Directory d = dir();
		synchronized (d) {
			d.groupsOfUser.remove(name);
			d.rolesOfUser.remove(name);
			d.userIds.remove(name);
			return d.users.remove(name) != null;
		}
	}

	public boolean updateUserInfo(String name, String newName, String password, String desc) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (!d.users.containsKey(name))
				return false;
			d.users.remove(name);
			d.users.put(newName, new String[] { newName, password, desc });
			d.userIds.put(newName, d.userIds.remove(name));
			if (d.groupsOfUser.containsKey(name))
				d.groupsOfUser.put(newName, d.groupsOfUser.remove(name));
			if (d.rolesOfUser.containsKey(name))
				d.rolesOfUser.put(newName, d.rolesOfUser.remove(name));
			return true;
		}
	}

	public boolean changePassword(String name, String password) throws IOException {
		Directory d = dir();
		synchronized (d) {
			String[] user = d.users.get(name);
			if (user == null)
				return false;
			user[1] = password;
			return true;
		}
	}

	/**
	 * @return {name, password, description}, or null
	 */
	public String[] getUserInfo(String name) throws IOException {
		Directory d = dir();
		synchronized (d) {
			String[] user = d.users.get(name);
			return user == null ? null : user.clone();
		}
	}

	/**
	 * @return {name, password, description} of the user with this id, or null
	 */
	public String[] getUserInfo(int id) throws IOException {
		Directory d = dir();
		synchronized (d) {
			for (Map.Entry<String, Integer> entry : d.userIds.entrySet())
				if (entry.getValue().intValue() == id)
					return d.users.get(entry.getKey()).clone();
			return null;
		}
	}

	public boolean addUserGroup(String name, String parentName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (d.groups.containsKey(name))
				return false;
			String[] parent = d.groups.get(parentName);
			d.groups.put(name, new String[] { "G" + d.nextId++, name, parent == null ? "" : parent[0] });
			return true;
		}
	}

	public boolean delUserGroup(String name) throws IOException {
		Directory d = dir();
		synchronized (d) {
			for (Set<String> groups : d.groupsOfUser.values())
				groups.remove(name);
			d.rolesOfGroup.remove(name);
			return d.groups.remove(name) != null;
		}
	}

	/**
	 * Puts the user into the group (as its administrator or as a member).
	 */
	public boolean setUserInGroup(String userName, String groupName, boolean isAdmin) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (!d.users.containsKey(userName) || !d.groups.containsKey(groupName))
				return false;
			set(d.groupsOfUser, userName).add(groupName);
			return true;
		}
	}

	public boolean isUserInGroup(String userName, String groupName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			Set<String> groups = d.groupsOfUser.get(userName);
			return groups != null && groups.contains(groupName);
		}
	}

	/**
	 * @return every group, {id, name, parent id} by name
	 */
	public Hashtable<String, String[]> getAllGroups() throws IOException {
		Directory d = dir();
		synchronized (d) {
			Hashtable<String, String[]> result = new Hashtable<String, String[]>();
			for (Map.Entry<String, String[]> entry : d.groups.entrySet())
				result.put(entry.getKey(), entry.getValue().clone());
			return result;
		}
	}

	public boolean addRole(String name, String desc) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (d.roles.containsKey(name))
				return false;
			d.roles.put(name, new String[] { "R" + d.nextId++, name, desc });
			return true;
		}
	}

	public boolean delRole(String name) throws IOException {
		Directory d = dir();
		synchronized (d) {
			for (Set<String> roles : d.rolesOfUser.values())
				roles.remove(name);
			for (Set<String> roles : d.rolesOfGroup.values())
				roles.remove(name);
			return d.roles.remove(name) != null;
		}
	}

	public boolean updateRoleInfo(String name, String newName, String desc) throws IOException {
		Directory d = dir();
		synchronized (d) {
			String[] role = d.roles.remove(name);
			if (role == null)
				return false;
			d.roles.put(newName, new String[] { role[0], newName, desc });
			for (Set<String> roles : d.rolesOfUser.values())
				if (roles.remove(name))
					roles.add(newName);
			for (Set<String> roles : d.rolesOfGroup.values())
				if (roles.remove(name))
					roles.add(newName);
			return true;
		}
	}

	public boolean addUserToRole(String userName, String roleName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (!d.users.containsKey(userName) || !d.roles.containsKey(roleName))
				return false;
			return set(d.rolesOfUser, userName).add(roleName);
		}
	}

	public boolean delUserFromRole(String userName, String roleName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			Set<String> roles = d.rolesOfUser.get(userName);
			return roles != null && roles.remove(roleName);
		}
	}

	public boolean addUserGroupToRole(String groupName, String roleName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			if (!d.groups.containsKey(groupName) || !d.roles.containsKey(roleName))
				return false;
			return set(d.rolesOfGroup, groupName).add(roleName);
		}
	}

	public boolean delUserGroupFromRole(String groupName, String roleName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			Set<String> roles = d.rolesOfGroup.get(groupName);
			return roles != null && roles.remove(roleName);
		}
	}

	/**
	 * @return the roles given to the user itself, {id, name, description} by name
	 */
	public Hashtable<String, String[]> getRolesByUser(String userName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			return roles(d, d.rolesOfUser.get(userName), new Hashtable<String, String[]>());
		}
	}

	/**
	 * @return the roles of the user, its own and those of its groups and their parent groups
	 */
	public Hashtable<String, String[]> getAllRolesByUser(String userName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			Hashtable<String, String[]> result = roles(d, d.rolesOfUser.get(userName), new Hashtable<String, String[]>());
			Set<String> groups = d.groupsOfUser.get(userName);
			if (groups != null)
				for (String group : groups)
					groupRoles(d, group, result);
			return result;
		}
	}

	/**
	 * @return the roles of the group and of its parent groups
	 */
	public Hashtable<String, String[]> getAllRolesByGroup(String groupName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			return groupRoles(d, groupName, new Hashtable<String, String[]>());
		}
	}

	/**
	 * @return the ids of the users given the role, under the role's name
	 */
	public Hashtable<String, String[]> getUsersByRole(String roleName) throws IOException {
		Directory d = dir();
		synchronized (d) {
			Set<String> ids = new LinkedHashSet<String>();
			for (Map.Entry<String, Set<String>> entry : d.rolesOfUser.entrySet())
				if (entry.getValue().contains(roleName))
					ids.add(String.valueOf(d.userIds.get(entry.getKey())));
			Hashtable<String, String[]> result = new Hashtable<String, String[]>();
			result.put(roleName, ids.toArray(new String[ids.size()]));
			return result;
		}
	}

	private static Hashtable<String, String[]> roles(Directory d, Set<String> names, Hashtable<String, String[]> result) {
		if (names != null)
			for (String name : names)
				result.put(name, d.roles.get(name).clone());
		return result;
	}

	private static Hashtable<String, String[]> groupRoles(Directory d, String groupName, Hashtable<String, String[]> result) {
		Set<String> seen = new LinkedHashSet<String>();
		String[] group = d.groups.get(groupName);
		while (group != null && seen.add(group[1])) {
			roles(d, d.rolesOfGroup.get(group[1]), result);
			String parentId = group[2];
			group = null;
			for (String[] g : d.groups.values())
				if (g[0].equals(parentId))
					group = g;
		}
		return result;
	}
}
