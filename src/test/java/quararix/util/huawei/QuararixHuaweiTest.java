package quararix.util.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The Hive client program: its files and ZooKeeper servers are settings; it logs in to Kerberos (here a
 * KDC on this machine that does not answer) before it connects.
 */
public class QuararixHuaweiTest {
	@Test
	public void theProgramLogsInToKerberosWithItsSettingsBeforeItConnects() throws Exception {
		File dir = Files.createTempDirectory("huawei").toFile();
		File keytab = new File(dir, "user.keytab");
		File krb5 = new File(dir, "krb5.conf");
		Files.write(keytab.toPath(), new byte[0]);
		Files.write(krb5.toPath(), ("[libdefaults]\ndefault_realm = HADOOP.COM\n[realms]\nHADOOP.COM = {\nkdc = localhost:1\n}\n").getBytes());
		System.setProperty("quararix.huawei.krb5conf", krb5.getPath());
		System.setProperty("quararix.huawei.zookeeper", "localhost:1");
		System.setProperty("quararix.huawei.keytab", new File(dir, "missing.keytab").getPath());
		try {
			QuararixHuawei.main(new String[0]);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing.keytab does not exist"));
		}
		System.setProperty("quararix.huawei.keytab", keytab.getPath());
		try {
			QuararixHuawei.main(new String[0]);
			fail();
		} catch (IOException e) {
			assertEquals("Kerberos login of hiveuser failed", e.getMessage());
		}
		assertEquals(krb5.getPath(), System.getProperty("java.security.krb5.conf"));
		assertEquals("zookeeper/hadoop", System.getProperty("zookeeper.server.principal"));
	}
}
