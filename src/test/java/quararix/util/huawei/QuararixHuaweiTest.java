package quararix.util.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.Test;

/**
 * The Hive client program: its files and ZooKeeper servers are settings; it logs in to Kerberos (a KDC
 * on this machine, Apache Kerby, that issues the user's keytab) before it connects.
 */
public class QuararixHuaweiTest {
	@Test
	public void theProgramLogsInToKerberosWithItsSettingsBeforeItConnects() throws Exception {
		File dir = Files.createTempDirectory("huawei").toFile();
		File keytab = new File(dir, "user.keytab");
		File krb5 = new File(dir, "krb5.conf");
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(Files.createDirectory(new File(dir, "kdc").toPath()).toFile());
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("HADOOP.COM");
		// Only TCP is used, on a port the system reported free; the probe socket is closed before
		// the KDC binds it.
		kdc.setAllowUdp(false);
		try (ServerSocket free = new ServerSocket(0)) {
			kdc.setKdcTcpPort(free.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createAndExportPrincipals(keytab, "hiveuser");
		// the KDC's client settings (kdc = localhost:port); the KDC deletes its own copy when it stops
		Files.copy(new File(kdc.getWorkDir(), "krb5.conf").toPath(), krb5.toPath());
		System.setProperty("quararix.huawei.krb5conf", krb5.getPath());
		// Nothing listens on port 1. It is reached only if the login before it succeeds.
		System.setProperty("quararix.huawei.zookeeper", "localhost:1");
		// A keytab that does not exist makes main fail before any login, with the path in the
		// message.
		System.setProperty("quararix.huawei.keytab", new File(dir, "missing.keytab").getPath());
		try {
			QuararixHuawei.main(new String[0]);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing.keytab does not exist"));
		}
		// the program's login (main goes on to ZooKeeper after it)
		QuararixHuawei.init("client", "hiveuser", keytab.getPath(), krb5.getPath());
		assertEquals("hiveuser@HADOOP.COM", UserGroupInformation.getLoginUser().getUserName());
		assertTrue(UserGroupInformation.isLoginKeytabBased());
		// init also sets ZooKeeper's server principal.
		assertEquals("zookeeper/hadoop", System.getProperty("zookeeper.server.principal"));

		// With the KDC stopped, the real keytab exists but the login cannot reach the KDC. The
		// message names the principal and the keytab.
		kdc.stop();
		System.setProperty("quararix.huawei.keytab", keytab.getPath());
		try {
			QuararixHuawei.main(new String[0]);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("failure to login: for principal: hiveuser from keytab " + keytab.getPath()));
		}
	}
}
