/*
 * Swaps the server's validation class between several authentication plug-ins and checks log-ins
 * through fresh ClientConnector sessions. The class setup registers QuararixUserManagerNotifier,
 * clears the module's cached notifier list by reflection, and opens one admin connection; that
 * connection's stub creates and updates users in every test. Each test calls useAuthentication
 * before its log-ins: it names the class and nulls the security service's cached auth object, so
 * the next log-in builds the chosen plug-in. Two of the tests also check that admin still logs in.
 */
package quararix.usermanager.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.user.UserManagerFactory;
import quararix.usermanager.IUserManagerModule;
import quararix.usermanager.SecurityServiceImpl;
import quararix.usermanager.UserManagerConfig;
import quararix.usermanager.UserManagerModule;
import quararix.usermanager.auth.impl.BIOfficeAuth;
import quararix.usermanager.auth.impl.BIOfficeAuth4GuoShui;
import quararix.usermanager.auth.impl.QuararixUserManagerNotifier;
import quararix.usermanager.auth.impl.ThirdPartAuthDemo;

/**
 * The authentication plug-ins of the permission service (BIOfficeAuth, BIOfficeAuth4GuoShui, told of new
 * users by QuararixUserManagerNotifier; the service is a stand-in) and the example plug-in
 * ThirdPartAuthDemo, each named as the server's validation class.
 */
public class AuthenticationPluginTest {
	/**
	 * One admin session shared by every test and closed once after the class.
	 */
	private static ClientConnector admin;
	private static IUserManagerModule um;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		UserManagerModule.getInstance().addNotifierClass(QuararixUserManagerNotifier.class.getName());
		// the notifiers are made once, at their first use (the start's change of admin's password)
		Field notifiers = UserManagerModule.class.getDeclaredField("notiflyList");
		notifiers.setAccessible(true);
		// Null makes the next use build the list again, now including the notifier added above.
		notifiers.set(UserManagerModule.getInstance(), null);
		admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		um = UserManagerFactory.getInstance().createServiceStub(admin);
	}

	@AfterClass
	public static void stop() {
		admin.close();
	}

	/** Names the validation class; the next log-in creates it again. */
	private static void useAuthentication(Class<?> clz) throws Exception {
		UserManagerConfig cfg = UserManagerModule.getInstance().getUserManagerConfig();
		cfg.setDefaultEncryptType("CLASS");
		cfg.setValidationClass(clz.getName());
		// Clearing the cached auth field is what makes the next log-in create the newly named
		// class; without it, a plug-in created earlier could still be the one in use.
		Field auth = SecurityServiceImpl.class.getDeclaredField("auth");
		auth.setAccessible(true);
		auth.set(UserManagerModule.getInstance().getSecurityService(), null);
	}

	/**
	 * Opens a throwaway connection and reports whether the log-in succeeded, closing the
	 * connection only when it opened.
	 */
	private static boolean open(String user, String password) {
		ClientConnector cc = new ClientConnector(TestServer.url());
		boolean opened = cc.open(user, password);
		if (opened)
			cc.close();
		return opened;
	}

	@Test
	public void permissionServiceToldOfNewUser() throws Exception {
		useAuthentication(BIOfficeAuth.class);
		// dave does not exist yet, so this log-in fails; after createUser, whose new user reaches
		// the permission service, davepw works and a wrong password does not.
		assertFalse(open("dave", "davepw"));
		um.createUser("DEPARTMENT", "dave", "Dave", "", "davepw", true);
		assertTrue(open("dave", "davepw"));
		assertFalse(open("dave", "wrong"));

		ClientConnector dave = new ClientConnector(TestServer.url());
		assertTrue(dave.open("dave", "davepw"));
		// A password change made by dave himself must reach the plug-in: afterwards only newpw is
		// accepted.
		UserManagerFactory.getInstance().createServiceStub(dave).changePassword("davepw", "newpw");
		dave.close();
		assertFalse(open("dave", "davepw"));
		assertTrue(open("dave", "newpw"));
		// admin is never asked of the permission service
		assertTrue(open("admin", TestServer.ADMIN_PASSWORD));
	}

	@Test
	public void updateWithoutPasswordKeepsTheServicePassword() throws Exception {
		useAuthentication(BIOfficeAuth.class);
		// createUser returns the new user's id, which updateUser needs.
		String id = um.createUser("DEPARTMENT", "hank", "Hank", "", "hankpw", true);
		// no password: the user keeps the one he has, in the permission service too
		assertTrue(um.updateUser(id, "Hank B", "second", null, true));
		// hankpw still works after the update that passed no password.
		assertTrue(open("hank", "hankpw"));
	}

	@Test
	public void guoShuiTakesTheDescriptionAsAlias() throws Exception {
		useAuthentication(BIOfficeAuth4GuoShui.class);
		// The fourth argument, Gail G, is the description; with this plug-in it, not the third
		// argument Gail, becomes the alias reported by getCurrentUser.
		um.createUser("DEPARTMENT", "gail", "Gail", "Gail G", "gailpw", true);
		ClientConnector cc = new ClientConnector(TestServer.url());
		assertTrue(cc.open("gail", "gailpw"));
		assertEquals("Gail G", ((JSONObject) cc.remoteInvoke("UserService", "getCurrentUser", new Object[0]).getResult()).getString("alias"));
		cc.close();
	}

	@Test
	public void demoAuthenticatesPrefixedNames() throws Exception {
		useAuthentication(ThirdPartAuthDemo.class);
		// The demo plug-in accepts thirdPart:demo with password demo, then the user demo, without
		// the prefix, and the group named below must exist.
		assertFalse(open("thirdPart:demo", "wrong"));
		assertTrue(open("thirdPart:demo", "demo"));
		assertNotNull(um.getUserByName("demo"));
		assertNotNull(um.getGroupByName("默认组"));
		assertTrue(open("admin", TestServer.ADMIN_PASSWORD));
	}
}
