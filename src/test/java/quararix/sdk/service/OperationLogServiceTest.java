/*
 * Adds an operation log through the service's stub and reads it back by type, both over an admin
 * connection to the test server.
 */
package quararix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.operationLog.OperationLog;
import quararix.sdk.service.operationLog.OperationLogService;

public class OperationLogServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void logsAreReadBack() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		OperationLogService service = new OperationLogService(conn);
		service.getOperationLogStub().addOperationLog("admin", "Admin", "SDK_TEST", "detail", "s1");
		List<OperationLog> logs = service.getAllLogByType("SDK_TEST");
		// Expects exactly one SDK_TEST log, so no other test may log that type.
		assertEquals(1, logs.size());
		assertEquals("detail", logs.get(0).getDetail());
		assertNotNull(logs.get(0).getTime());
	}
}
