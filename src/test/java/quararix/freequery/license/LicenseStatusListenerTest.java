/*
 * Starts the test server and a minimal SMTP responder on a free local port, then points the system
 * mail settings at that responder and commits them. The test then feeds LicenseStatusListener
 * licence-server down times of different ages and checks the reminder flag and message on
 * LicenseStatus. It also counts the mails collected by the responder thread. Each step depends on
 * state the listener keeps from the step before, so the calls must run in the order shown.
 */
package quararix.freequery.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.config.SystemConfigService;
import quararix.framework.LicenseStatus;
import quararix.repository.DAOModule;

/**
 * A licence-server outage as the licence client reports it (the server itself stays unlicensed): past
 * five minutes the listener reminds and mails the receivers of system mail, through commons-email to a
 * small SMTP stand-in on this machine.
 */
public class LicenseStatusListenerTest {
	/**
	 * Bound to port 0 so the system picks a free port. stop closes it, which ends the accept loop.
	 */
	private static ServerSocket smtp;
	/**
	 * The responder thread writes to this list while the test thread reads it, so it is a
	 * copy-on-write list.
	 */
	private static final List<String> mails = new CopyOnWriteArrayList<String>();

	/** Answers one SMTP session per connection and keeps each message's text. */
	private static void serve(Socket socket) throws Exception {
		// Try-with-resources closes the streams and the socket when the session ends or fails.
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			// The client waits for a 220 greeting before sending any command.
			out.print("220 localhost\r\n");
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				// Commands are upper-cased before matching, so lower-case verbs are recognised
				// too.
				String cmd = line.toUpperCase();
				if (cmd.startsWith("DATA")) {
					out.print("354 go on\r\n");
					out.flush();
					StringBuilder text = new StringBuilder();
					// The message text runs up to a line holding only a dot; headers are kept, so
					// the test can look for the Subject and To lines.
					while (!(line = in.readLine()).equals("."))
						text.append(line).append('\n');
					mails.add(text.toString());
				} else if (cmd.startsWith("QUIT")) {
					out.print("221 bye\r\n");
					out.flush();
					return;
				}
				// Every other command, and the end of DATA, gets 250 so the client goes on; QUIT
				// returns before reaching this.
				out.print("250 ok\r\n");
				out.flush();
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		smtp = new ServerSocket(0);
		// Serves one session at a time. When stop closes the socket, accept throws, the catch
		// swallows it, and the loop ends on isClosed.
		Thread t = new Thread(() -> {
			while (!smtp.isClosed()) {
				try {
					serve(smtp.accept());
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		SystemConfigService config = SystemConfigService.getInstance();
		config.updateSystemConfig("EMAIL_SMTP_SERVER", "localhost", null);
		config.updateSystemConfig("EMAIL_SMTP_PORT", String.valueOf(smtp.getLocalPort()), null);
		config.updateSystemConfig("EMAIL_USER_ADDRESS", "quararix@localhost", null);
		// Receivers are separated by ';', here with a trailing separator.
		config.updateSystemConfig("RECEIVE_SYS_INFO_EMAIL_ADDR", "admin@localhost;", null);
		// Committed so the listener finds the mail settings when it sends.
		DAOModule.getInstance().doCommit();
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.close();
	}

	@Test
	public void anOutageIsMailedOnceAndRemindedUntilTheServerAnswers() throws Exception {
		LicenseStatusListener listener = LicenseStatusListener.getInstance();
		// Registered so the reminder state can be read back through LicenseStatus.
		LicenseStatus.setLicenseStatusListener(listener);
		long now = System.currentTimeMillis();
		// down for a minute: only logged
		listener.setStatus(false, now - 60 * 1000);
		assertFalse(LicenseStatus.isLicenseServerDwonRemind());
		assertEquals("", listener.getRemindMessage());
		assertTrue(mails.isEmpty());

		// Ten minutes down passes the threshold: the reminder turns on, its message states the
		// minutes, and one mail is sent.
		listener.setStatus(false, now - 10 * 60 * 1000);
		assertTrue(LicenseStatus.isLicenseServerDwonRemind());
		assertTrue(LicenseStatus.getRemindMessage().contains("10 minutes"));
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("Subject: Quararix LicenseServer"));
		assertTrue(mails.get(0).contains("To: admin@localhost"));
		// the second mail only half an hour after the first
		listener.setStatus(false, now - 11 * 60 * 1000);
		assertEquals(1, mails.size());

		// The answer clears the reminder, so a new outage is mailed again at once. The last call
		// leaves the shared listener with no outage.
		listener.setStatus(true, System.currentTimeMillis());
		assertFalse(LicenseStatus.isLicenseServerDwonRemind());
		listener.setStatus(false, now - 10 * 60 * 1000);
		assertEquals(2, mails.size());
		listener.setStatus(true, System.currentTimeMillis());
	}
}
