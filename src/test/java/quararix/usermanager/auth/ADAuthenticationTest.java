/*
 * Runs an in-memory UnboundID LDAP server on port 10389 holding three person entries, starts the
 * test server, and makes ADAuthentication and ADUsersSynchronization the user manager's validation
 * and synchronization classes. Log-ins then go through ClientConnector to the server, which checks
 * directory users against the directory, while admin, who has no entry, still logs in with the
 * repository password. The synchronization test asks UserService to synchronize and then finds the
 * directory's users and departments in the user manager. The directory is already listening when
 * the server starts and the config is changed. stop shuts it down and deletes the ad.properties
 * file written to the working folder.
 */
package quararix.usermanager.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import quararix.TestServer;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.user.UserManagerFactory;
import quararix.user.IDepartment;
import quararix.usermanager.IUserManagerModule;
import quararix.usermanager.UserManagerConfig;
import quararix.usermanager.UserManagerModule;
import quararix.usermanager.auth.impl.ADAuthentication;
import quararix.usermanager.auth.impl.ADUsersSynchronization;

/**
 * Log in through Active Directory (ADAuthentication) and synchronize its users and departments
 * (ADUsersSynchronization), against an in-memory directory at the address that the shipped ad.properties
 * name (localhost:10389).
 */
public class ADAuthenticationTest {
	/**
	 * Parent DN of every person entry and of one of the two bind accounts.
	 */
	private static final String PEOPLE = "ou=people,dc=quararix,dc=local";
	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void start() throws Exception {
		// Base DN dc=quararix,dc=local. With no schema the server checks no attributes, so entries
		// can carry sAMAccountName and objectCategory.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=quararix,dc=local");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
		// The same ldapadmin password is bound both under the people OU and at the bare DN
		// cn=ldapadmin, so a bind with either DN succeeds.
		config.addAdditionalBindCredentials("cn=ldapadmin," + PEOPLE, "ldapadmin");
		config.addAdditionalBindCredentials("cn=ldapadmin", "ldapadmin");
		ldap = new InMemoryDirectoryServer(config);
		// The base and OU entries are added before the people, since the in-memory server rejects
		// an entry whose parent does not exist.
		ldap.add("dn: dc=quararix,dc=local", "objectClass: domain", "dc: quararix");
		ldap.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
		// alice and bob share Sales, which alice's departments must include after log-in; eve
		// alone is in Audit, which only synchronization can bring in.
		person("alice", "Alice A", "Sales");
		person("bob", "Bob B", "Sales");
		person("eve", "Eve E", "Audit");
		ldap.startListening();
		TestServer.start();
		UserManagerConfig cfg = UserManagerModule.getInstance().getUserManagerConfig();
		// With the CLASS encrypt type, log-ins are checked by the named validation class, and
		// synchronizeUser uses the named synchronization class.
		cfg.setDefaultEncryptType("CLASS");
		cfg.setValidationClass(ADAuthentication.class.getName());
		cfg.setUserSynchronizationClass(ADUsersSynchronization.class.getName());
	}

	/**
	 * Adds cn=name under people with the attributes the AD classes read; the password is the name
	 * plus pw, e.g. alice logs in with alicepw.
	 */
	private static void person(String name, String displayName, String department) throws Exception {
		ldap.add("dn: cn=" + name + "," + PEOPLE, "objectClass: person", "objectCategory: Person", "cn: " + name,
				"sn: " + name, "sAMAccountName: " + name, "displayName: " + displayName, "department: " + department,
				"userPassword: " + name + "pw");
	}

	@AfterClass
	public static void stop() {
		ldap.shutDown(true);
		// ADAuthentication writes its settings to the working folder (no adPropDir is configured)
		new File("ad.properties").delete();
	}

	@Test
	public void loginThroughDirectory() {
		ClientConnector cc = new ClientConnector(TestServer.url());
		// A wrong password and an unknown account both fail; only alice with alicepw opens the
		// connection.
		assertFalse(cc.open("alice", "wrong"));
		assertFalse(cc.open("nobody", "nobodypw"));
		assertTrue(cc.open("alice", "alicepw"));
		JSONObject user = (JSONObject) cc.remoteInvoke("UserService", "getCurrentUser", new Object[0]).getResult();
		// The alias is the directory's displayName, Alice A, not the cn.
		assertEquals("Alice A", user.getString("alias"));
		IUserManagerModule um = UserManagerFactory.getInstance().createServiceStub(cc);
		List<String> departments = new ArrayList<String>();
		// Collects the names of alice's departments, so the failure message lists what was found.
		for (IDepartment dep : um.getDepartmentsOfUser(user.getString("id")))
			departments.add(dep.getName());
		assertTrue(departments.toString(), departments.contains("Sales"));
		cc.close();
		// admin is not a directory user: the repository checks it
		ClientConnector admin = new ClientConnector(TestServer.url());
		// The same server still accepts admin, whom the directory does not know.
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		admin.close();
	}

	@Test
	public void synchronizeUsers() {
		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		IUserManagerModule um = UserManagerFactory.getInstance().createServiceStub(admin);
		// Both remote calls must answer Boolean.TRUE; after synchronizeUser, eve and Audit, which
		// no log-in touched, are in the user manager.
		assertEquals(Boolean.TRUE, admin.remoteInvoke("UserService", "showUserSynchronization", new Object[0]).getResult());
		assertEquals(Boolean.TRUE, admin.remoteInvoke("UserService", "synchronizeUser", new Object[0]).getResult());
		assertNotNull(um.getDepartmentByName("Audit"));
		// eve's alias comes from her displayName, Eve E.
		assertEquals("Eve E", um.getUserByName("eve").getAlias());
		assertNotNull(um.getUserByName("bob"));
		admin.close();
	}
}
