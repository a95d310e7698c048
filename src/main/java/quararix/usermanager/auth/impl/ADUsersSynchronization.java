package quararix.usermanager.auth.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IUserSynchronization;
import quararix.usermanager.auth.RoleInfo;
import quararix.usermanager.auth.UserInfo;

/**
 * get all the departments from AD and send to client
 * 
 */
public class ADUsersSynchronization implements IUserSynchronization {
	/**
	 * Lists AD departments as flat groups and their members. Roles are not synchronized.
	 */
	private static final Logger log = Logger.getLogger(ADUsersSynchronization.class);
	private LdapContext context;
	private String initialContextFactory;
	private String providerUrl;			// "ldap://{hostname}:{port}/"
	private String prefix;				// principal prefix
	private String loginUser;			// the user to login AD
	private String loginPassword;		// password of user for login

	/**
	 * load ad properties from the configure file in WEB-INF directory
	 */
	public void config(ServletContext ctx) throws IOException {
		init(ctx.getResourceAsStream("/WEB-INF/ad.properties"));
	}

	/**
	 * load the AD parameters from the input stream, nothing is loaded when it is null
	 * @param is: input stream
	 */
	private void init(InputStream is) throws IOException {
		if (is != null) {
			Properties prop = new Properties();
			prop.load(is);
			initialContextFactory = prop.getProperty("initial_context_factory");
			providerUrl = prop.getProperty("provider_url");
			prefix = prop.getProperty("principal_prefix");
			loginUser = prop.getProperty("login_user");
			// Used as given for the bind, with no decryption, unlike ADAuthentication.
			loginPassword = prop.getProperty("login_password");
			is.close();
		}
	}

	private Hashtable<String, String> initEnv(String userName, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		// specify address of connect AD server
		env.put(Context.PROVIDER_URL, providerUrl);
		env.put(Context.SECURITY_PRINCIPAL, prefix + userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		
		return env;
	}
	
	/**
	 * Opens a new context on each call and closes the previous one before replacing it. On
	 * failure the old context, or null, stays in place.
	 */
	private void initLdapContext() {
		try {
			Hashtable<String, String> env = initEnv(loginUser, loginPassword);
			LdapContext newContext = new InitialLdapContext(env, null);
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					log.warn("Close LdapContext fail.", e);
				}
			}
			context = newContext;
		} catch (NamingException e) {
			log.error("InitLdapContext fail.", e);
		}
	}

	/**
	 * escape special characters of a value used inside an LDAP search filter
	 */
	private static String escapeLdapFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null, which the interface defines as "groups not supported".
	 */
	public List<RoleInfo> getAllRoles() throws IOException {
		// roles are not read from AD
		return null;
	}


	/**
	 * get all the department from AD
	 * @return List<GroupInfo> List of department from AD
	 */
	
	public List<GroupInfo> getRootGroups() throws IOException {
		try {
			// An empty search base means the search starts at the root of the server's default
			// naming context.
			String base = "";
			String filter = "(&(objectCategory=Person)(department=*))";
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "department" });
			initLdapContext();
			NamingEnumeration<SearchResult> answer = context.search(base, filter, controls);
			List<GroupInfo> allDepartments = new ArrayList<GroupInfo>();
			List<String> depName = new ArrayList<String>();
			while (answer.hasMore()) {
				SearchResult result = answer.next();
				Attributes attrs = result.getAttributes();
				if (attrs.get("department") == null){
					continue;
				}
				// Only the first value of a multi-valued department is used.
				String departmentName = attrs.get("department").get().toString();
				GroupInfo group = new GroupInfo();
				group.setName(departmentName);
				group.setAlias(departmentName);
				group.setParentGroup(null);
				// Many people share one department, so names already seen are skipped. Comparison
				// is exact, so case variants become separate groups.
				if ( depName.contains(departmentName) == false )
				{
					allDepartments.add(group);
					depName.add(departmentName);
				}
			}
			answer.close();
			return allDepartments;
		} catch (NamingException e) {
			log.error("getAllDepartments fail.", e);
			return null;
		}
	}

	/**
	 * Departments are flat, so there are no subgroups.
	 */
	public List<GroupInfo> getSubGroups(GroupInfo parentGroup)
			throws IOException {

		return null;
	}

	/**
	 * get user within a department from AD
	 * @param group: group
	 * @return List<UserInfo> list of users within the group
	 */
	
	public List<UserInfo> getUsersOfGroup(GroupInfo group) throws IOException {
		try {
			String groupName = group.getName();
			String base = "";
			// The department name is escaped before it goes into the filter, so names with * or
			// parentheses match literally.
			String filter = "(&(objectCategory=Person)(department=" + escapeLdapFilterValue(groupName) + "))";
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "sAMAccountName","displayName", "department" });
			initLdapContext();
			NamingEnumeration<SearchResult> answer = context.search(base, filter, controls);
			List<UserInfo> userInfoList = new ArrayList<UserInfo>();
			while (answer.hasMore()) {
				SearchResult result = answer.next();
				Attributes attrs = result.getAttributes();
				if (attrs.get("department") == null){
					continue;
				}
				// Assumes every person found has sAMAccountName. If it is missing, a
				// NullPointerException escapes instead of the null return used for
				// NamingException.
				String name = attrs.get("sAMAccountName").get().toString();
				// Falls back to the account name when displayName is absent.
				String alias = name;
				if (attrs.get("displayName") != null){
					alias = attrs.get("displayName").get().toString();
				}
				

				UserInfo info = new UserInfo(name, alias, alias);
				userInfoList.add(info);
			}
			answer.close();
			return userInfoList;
		} catch (NamingException e) {
			log.error("getUsersOfDepartment fail.", e);
			return null;
		}
	}

	// </---------above: department structure --------->

	/*
	 * description: check if role attribute need to synchronize to quararix,
	 * every role is synchronized.
	 * 
	 * @param role
	 * @return true
	 */
	public boolean shallRoleSynchronize(RoleInfo role) throws IOException {
		return true;
	}

	// get the departments of a user from AD
	
	public List<GroupInfo> getGroupsOfUser(String userName) throws IOException {
		try {
			String base = "";
			String filter = "(&(objectCategory=Person)(sAMAccountName=" + escapeLdapFilterValue(userName) + "))";
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "department" });
			initLdapContext();
			NamingEnumeration<SearchResult> answer = context.search(base, filter, controls);
			List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
			while (answer.hasMore()) {
				SearchResult result = answer.next();
				Attributes attrs = result.getAttributes();
				if (attrs.get("department") == null){
					continue;
				}
				// Only name is set on each returned group; alias and parent stay null.
				String dept = attrs.get("department").get().toString();
				GroupInfo group = new GroupInfo();
				group.setName(dept);
				groupInfoList.add(group);
			}
			answer.close();
			return groupInfoList;
		} catch (NamingException e) {
			log.error("getDepartmentsOfUser fail.", e);
			return null;
		}
	}
}
