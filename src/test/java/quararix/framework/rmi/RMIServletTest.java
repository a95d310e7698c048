package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;
import quararix.state.StateModule;
import quararix.util.CommonErrorCode;

/**
 * Remote calls through ClientConnector to RMIServlet in an embedded Jetty.
 */
public class RMIServletTest {
	private static Server server;
	private static String url;

	/**
	 * A service that keeps a value in the caller's session and fails on demand.
	 */
	public static class SessionService {
		public void put(String value) {
			StateModule.getInstance().setSessionAttribute("value", value);
		}

		public Object get() {
			return StateModule.getInstance().getSessionAttribute("value");
		}

		public int fail(int times) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR).setDetail("failed " + times);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		RMIModule.getInstance().setStateModule(StateModule.getInstance());
		RMIModule.getInstance().registerService("TestSessionService", new SessionService());
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/quararix");
		context.addServlet(RMIServlet.class, "/vision/RMIServlet");
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/quararix";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void sessionIsKeptBetweenCalls() {
		ClientConnector first = new ClientConnector(url);
		first.remoteInvoke("TestSessionService", "put", new Object[] { "中文 value" });
		assertEquals("中文 value", first.remoteInvoke("TestSessionService", "get", new Object[0]).getResult());
		// another connector has another session
		ClientConnector second = new ClientConnector(url + "/vision/index.jsp");
		assertEquals(null, second.remoteInvoke("TestSessionService", "get", new Object[0]).getResult());
	}

	@Test
	public void errorComesBackWithItsCode() throws Exception {
		ClientConnector connector = new ClientConnector(url);
		try {
			connector.remoteInvoke("TestSessionService", "fail", new Object[] { 3 });
			fail();
		} catch (RemoteException e) {
			assertEquals("SQL_ERROR: failed 3", e.getMessage());
		}
		try {
			connector.remoteInvoke("NoSuchService", "get", new Object[0]);
			fail();
		} catch (RemoteException e) {
			assertEquals("SERVICE_ERROR: NoSuchService", e.getMessage());
		}

		// the encoded form: request and answer in RMICoder's encoding
		String request = Base64.getEncoder().encodeToString("TestSessionService\nfail\n[\"x\"]".getBytes(StandardCharsets.UTF_8));
		JSONObject answer = JSONObject.fromString(new String(Base64.getDecoder().decode(post("encode=" + URLEncoder.encode(request, "UTF-8"))),
				StandardCharsets.UTF_8));
		assertEquals(CommonErrorCode.PARAM_TYPE_ERROR.name(), answer.get("retCode"));
		assertTrue(answer.getString("stackTrace").contains("QuararixException"));
	}

	private static String post(String data) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/vision/RMIServlet").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(bytes);
		}
		return bytes.toString("UTF-8");
	}
}
