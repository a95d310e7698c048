/*
 * Starts an SSH server on this machine with an SFTP subsystem and a shell command factory, then
 * drives SFTPUtil against it. The server, its root folder and SFTPUtil's connection details are
 * static and shared by every test here. startServer must run first, each test sets the details
 * through details() before calling SFTPUtil, and stopServer clears them.
 */
package quararix.freequery.util.sftp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copies a file and runs a command over SSH (jsch) against an SSH server on this machine.
 */
public class SFTPUtilTest {
	private static SshServer sshd;
	private static File root;

	@BeforeClass
	public static void startServer() throws Exception {
		// the old Bouncy Castle of the class path (through iText) lacks what the SSH server would take from it
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		// This folder holds the generated host key and is the root of the server's virtual file
		// system, so a remote path such as /copy.csv lands in root/copy.csv.
		root = Files.createTempDirectory("sftp").toFile();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		// Port 0 lets the system pick a free port; details() reads the bound one back with
		// getPort(), so it only works after start().
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root, "hostkey.ser").toPath()));
		// Only the user etl with the password secret gets in; the wrong-password test depends on
		// this.
		sshd.setPasswordAuthenticator((user, password, session) -> "etl".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		// a command runs in a shell, as on a server's account
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command)
				.createShell(channel));
		sshd.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sshd.stop(true);
		// Clears the static details so nothing that runs later reuses the stopped server's port.
		SFTPUtil.setSftpDetails(null);
	}

	private static void details(String password) {
		Map<String, String> details = new HashMap<String, String>();
		details.put("host", "localhost");
		details.put("port", String.valueOf(sshd.getPort()));
		details.put("username", "etl");
		details.put("password", password);
		SFTPUtil.setSftpDetails(details);
	}

	@Test
	public void copiesAFileAndRunsACommand() throws Exception {
		details("secret");
		File src = File.createTempFile("data", ".csv");
		Files.write(src.toPath(), "a,b\n1,2\n".getBytes("UTF-8"));
		assertTrue(SFTPUtil.scpTo(src.getAbsolutePath(), "/copy.csv"));
		assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(new File(root, "copy.csv").toPath()), "UTF-8"));

		File marker = new File(root, "ran");
		// The command runs in the host's shell, not in the virtual file system, so the marker
		// needs its absolute path under root.
		assertTrue(SFTPUtil.execCmd("touch " + marker.getAbsolutePath()));
		assertTrue(marker.exists());
	}

	@Test
	public void aFailingCommandIsReported() throws Exception {
		details("secret");
		// false exits with status 1, which execCmd is expected to report as false.
		assertFalse(SFTPUtil.execCmd("false"));
	}

	@Test
	public void aWrongPasswordCopiesNothing() throws Exception {
		details("wrong");
		File src = File.createTempFile("data", ".csv");
		// A refused login must come back as false rather than as an exception, and no file may
		// appear.
		assertFalse(SFTPUtil.scpTo(src.getAbsolutePath(), "/nothing.csv"));
		assertFalse(new File(root, "nothing.csv").exists());
	}
}
