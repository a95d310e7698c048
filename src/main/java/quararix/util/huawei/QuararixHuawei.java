/*
 * Connects to Hive through Kerberos login and ZooKeeper service discovery, then logs database
 * metadata. main gets a connection from getConn1, which calls init to set up JAAS, the ZooKeeper
 * server principal and the Kerberos login before opening the JDBC connection. It then logs each
 * schema row and each table or view in "default" through printResult, and closes the connection in
 * finally.
 */
package quararix.util.huawei;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class QuararixHuawei {


	public static void main(String[] args) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		Connection conn = null;
		try {
			conn = getConn1();

			DatabaseMetaData meta = conn.getMetaData();

			ResultSet res = meta.getSchemas();
			printResult(res);

			// The pattern "%" matches every table name, and only the TABLE and VIEW types are
			// returned.
			res = meta.getTables(conn.getCatalog(), "default", "%", new String[]{"TABLE", "VIEW"});
			printResult(res);

		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	public static void printResult(ResultSet res) throws SQLException {
		while (res.next()) {
			ResultSetMetaData rmeta = res.getMetaData();
			int i = 1;
			// JDBC columns are numbered from 1, so the loop runs from 1 to the column count
			// inclusive.
			for (; i <= rmeta.getColumnCount(); i++) {
				String str = res.getString(i);
				Logger.getLogger(QuararixHuawei.class).info(str + "\t");
			}

		}

	}

	private static Connection getConn1() throws IOException, ClassNotFoundException, SQLException {
		String keyTabFile = System.getProperty("quararix.huawei.keytab", "D:/huawei/hiveuser/user.keytab");
		String krb5ConfFile = System.getProperty("quararix.huawei.krb5conf", "D:/huawei/hiveuser/krb5.conf");
		// Login runs before DriverManager.getConnection because the URL requests auth=KERBEROS.
		init("client", "hiveuser", keyTabFile, krb5ConfFile);
		Logger.getLogger(QuararixHuawei.class).info("sssssssssssssss");
		// zk地址: the ZooKeeper servers are a setting (host:port,...), this machine by default
		String url = "jdbc:hive2://" + System.getProperty("quararix.huawei.zookeeper", "localhost:24002") + "/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2;" +
				"sasl.qop=auth-conf;auth=KERBEROS;principal=hive/hadoop.hadoop.com@HADOOP.COM";
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		Connection connection = null;
		connection = DriverManager.getConnection(url, "hiveuser", "");

		return connection;

	}

	/**
	 * 初始化Kerberos认证
	 * @throws IOException
	 */
	public static void init(String contextName, String username,
							String userKeyTabPath, String krb5ConfPath) throws IOException {
		Configuration conf = new Configuration();
		conf.set("hadoop.security.authentication", "kerberos");
		conf.set("hadoop.security.authorization", "true");

		// The JAAS entry and the ZooKeeper principal are set before LoginUtil.login, so ZooKeeper
		// discovery can authenticate with the same keytab.
		LoginUtil.setJaasConf(contextName, username, userKeyTabPath);
		LoginUtil.setZookeeperServerPrincipal(
				"zookeeper.server.principal", "zookeeper/hadoop");

		LoginUtil.login(username, userKeyTabPath, krb5ConfPath, conf);
	}
}
