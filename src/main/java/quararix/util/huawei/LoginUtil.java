package quararix.util.huawei;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Kerberos login of a client of a Kerberos-secured Hadoop cluster (Hive through ZooKeeper), with a
 * user's keytab: the JAAS configuration that names the keytab, the ZooKeeper server principal, and
 * the login itself.
 */
public class LoginUtil {
	private static final Logger LOG = Logger.getLogger(LoginUtil.class);

	private static final String JAAS_POSTFIX = ".jaas.conf";

	/**
	 * Writes a JAAS configuration with one login configuration of that name (Kerberos with the keytab)
	 * and makes it the JVM's.
	 */
	public static void setJaasConf(String loginContextName, String principal, String keytabPath) throws IOException {
		File keytab = new File(keytabPath);
		// Checked first so no configuration is written that names a missing keytab.
		if (!keytab.isFile())
			throw new IOException("keytab file " + keytabPath + " does not exist");
		// One file per OS user in the temp directory; each call overwrites it, so only the last
		// login context name remains.
		File jaasFile = new File(System.getProperty("java.io.tmpdir"), System.getProperty("user.name") + JAAS_POSTFIX);
		Writer writer = new FileWriter(jaasFile);
		try {
			writer.write(loginContextName + " {\n"
					+ "com.sun.security.auth.module.Krb5LoginModule required\n"
					+ "useKeyTab=true\n"
					+ "keyTab=\"" + keytab.getAbsolutePath().replace('\\', '/') + "\"\n"
					+ "principal=\"" + principal + "\"\n"
					+ "storeKey=true\n"
					+ "useTicketCache=false\n"
					+ "debug=false;\n"
					+ "};\n");
		} finally {
			writer.close();
		}
		System.setProperty("java.security.auth.login.config", jaasFile.getAbsolutePath());
		// Dropping the cached configuration makes the next login read the file named by the
		// property just set.
		javax.security.auth.login.Configuration.setConfiguration(null);
	}

	/**
	 * The principal of the ZooKeeper servers, as the ZooKeeper client reads it from the system property
	 * of that name.
	 */
	public static void setZookeeperServerPrincipal(String zkServerPrincipalKey, String zkServerPrincipal) {
		// A JVM-wide property, so every ZooKeeper client in this JVM uses this principal.
		System.setProperty(zkServerPrincipalKey, zkServerPrincipal);
	}

	/**
	 * Logs the user in to Kerberos with the keytab, through Hadoop's UserGroupInformation with that
	 * configuration.
	 * 
	 * @throws IOException
	 *             when a file is missing or Kerberos refuses the login
	 */
	public static void login(String userPrincipal, String userKeytabPath, String krb5ConfPath, Configuration conf) throws IOException {
		if (!new File(krb5ConfPath).isFile())
			throw new IOException("krb5 file " + krb5ConfPath + " does not exist");
		if (!new File(userKeytabPath).isFile())
			throw new IOException("keytab file " + userKeytabPath + " does not exist");
		// JVM-wide setting; it has to be in place before the Kerberos login below.
		System.setProperty("java.security.krb5.conf", krb5ConfPath);
		// Set before the login so UserGroupInformation takes its security settings from conf.
		UserGroupInformation.setConfiguration(conf);
		UserGroupInformation.loginUserFromKeytab(userPrincipal, userKeytabPath);
		LOG.info("Login success: " + userPrincipal);
	}
}
