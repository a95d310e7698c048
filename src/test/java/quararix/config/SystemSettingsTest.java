/*
 * Checks the settings module that the framework registers as "systemconfig", and the remote
 * BIConfigService. The module is looked up once in start, after the test server is up, and all
 * tests share it through the static field. Each test writes through create or update calls,
 * commits through DAOModule, and then reads the values back by key. The remote tests send calls
 * through a ClientConnector to the server's URL and compare the configuration that comes back.
 */
package quararix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.framework.Framework;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.repository.SystemConfig;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.util.AESCryption;

/**
 * The system settings in the repository, through the module the framework created ("systemconfig"),
 * and the server configuration through the remote service BIConfigService.
 */
public class SystemSettingsTest {
	private static ISystemConfigService service;

	@BeforeClass
	public static void start() throws Exception {
		// The server starts before the lookup below. The cast assumes the module registered under
		// that name implements ISystemConfigService; if it doesn't, a ClassCastException fails the
		// whole class.
		TestServer.start();
		service = (ISystemConfigService) Framework.getInstance().getModule("systemconfig");
	}

	/**
	 * Builds a bare entry with only a key and a value, which is the shape updateSystemConfigs
	 * takes in its list.
	 */
	private static SystemConfig config(String key, String value) {
		SystemConfig config = new SystemConfig();
		config.setKey(key);
		config.setValue(value);
		return config;
	}

	@Test
	public void settingsAreWrittenAndReadBack() {
		// Stores a short value and a long text under one key; both are read back separately after
		// the commit.
		service.createSystemConfig("TEST_KEY", "v1", "long text");
		DAOModule.getInstance().doCommit();
		assertEquals("v1", service.getValue("TEST_KEY"));
		assertEquals("long text", service.getLongValue("TEST_KEY"));
		// an update of a key that is missing creates it; every write empties the cache
		service.updateSystemConfig("TEST_KEY", "v2", null);
		service.updateSystemConfig("TEST_NEW", "n", null);
		DAOModule.getInstance().doCommit();
		assertEquals("v2", service.getValue("TEST_KEY"));
		assertNull(service.getLongValue("TEST_KEY"));
		assertEquals("n", service.getValue("TEST_NEW"));
		// A key that was never written is expected to give null, not an exception.
		assertNull(service.getValue("TEST_MISSING"));
	}

	@Test
	public void theMailPasswordIsStoredEncryptedAndEightSpacesKeepIt() {
		// Sends the password together with the layout key in one batch. The stored password must
		// differ from the plain text, decrypt back to it with AESCryption, and come with its
		// _ENCRYPT flag set to "true".
		service.updateSystemConfigs(new ArrayList<ISystemConfig>(Arrays.asList(config("EMAIL_USER_PASSWORD", "secret"),
				config("PORTAL_COMMON_LAYOUT", "x"))));
		DAOModule.getInstance().doCommit();
		String stored = service.getValue("EMAIL_USER_PASSWORD");
		assertNotEquals("secret", stored);
		assertEquals("secret", AESCryption.decrypt(stored));
		assertEquals("true", service.getValue("EMAIL_USER_PASSWORD_ENCRYPT"));
		// Sending eight spaces must leave the first write's cipher text in place.
		service.updateSystemConfigs(new ArrayList<ISystemConfig>(Arrays.asList(config("EMAIL_USER_PASSWORD", "        "))));
		DAOModule.getInstance().doCommit();
		assertEquals(stored, service.getValue("EMAIL_USER_PASSWORD"));
		// the portal layout is left out of the list
		List<ISystemConfig> all = service.getSystemConfigs();
		for (ISystemConfig config : all)
			assertFalse(config.getKey().equals("PORTAL_COMMON_LAYOUT"));
	}

	@Test
	public void theConfigurationThroughTheRemoteService() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		// An empty argument array calls the method that takes no arguments.
		assertEquals("Quararix", conn.remoteInvoke("BIConfigService", "getProductName", new Object[0]).getResult());
		// The array holds one null, not zero elements, so the file-name argument is null and the
		// default configuration is expected back.
		JSONObject config = (JSONObject) conn.remoteInvoke("BIConfigService", "loadConfig", new Object[] { null }).getResult();
		// the dao element of WEB-INF/quararix-config.xml
		assertEquals("20", config.getString("maxCount"));
	}

	/** loadConfig reads a file of the configuration folder by its name, and no file outside the folder. */
	@Test
	public void aConfigurationFileIsReadFromTheConfigurationFolder() throws Exception {
		ClientConnector conn = new ClientConnector(TestServer.url());
		JSONObject config = (JSONObject) conn.remoteInvoke("BIConfigService", "loadConfig", new Object[] { "quararix-config.xml" }).getResult();
		assertEquals("20", config.getString("maxCount"));
		// The file holds valid XML with a different maxCount, so the expected RemoteException must
		// come from the file's place and not from unreadable content.
		File other = File.createTempFile("other-config", ".xml");
		try {
			Files.write(other.toPath(), "<framework><dao><maxCount>7</maxCount></dao></framework>".getBytes(StandardCharsets.UTF_8));
			assertThrows(RemoteException.class, () -> conn.remoteInvoke("BIConfigService", "loadConfig", new Object[] { other.getPath() }));
		} finally {
			// Runs whether the assertion passes or fails, so no temp file is left behind.
			other.delete();
		}
	}
}
