/*
 * Creates t_publish_catalog_order, which holds an integer order for each catalog, user and type,
 * using SQL built by UpgradeHelper.getCreateSQL. The last array passes c_catid, c_userid and
 * c_type as the key columns.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_66 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_66.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = UpgradeHelper.getCreateSQL(type, "t_publish_catalog_order", 
			new String[] {"c_catid", "c_userid", "c_type", "c_order"}, 
			new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
			new boolean[] {false, false, false, false},
			new String[] {"c_catid", "c_userid", "c_type"});
		//这些数据库建表时不带主键
		if (type == DBType.SYBASE || type == DBType.DB2 || type == DBType.DB2_400 || type == DBType.DB2_V9) {
			// The same four columns are used, but the key list is empty.
			sql = UpgradeHelper.getCreateSQL(type, "t_publish_catalog_order", 
					new String[] {"c_catid", "c_userid", "c_type", "c_order"}, 
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
					new boolean[] {false, false, false, false},
					new String[] {});
		}
		
		PreparedStatement prep = null;
		try {
			// The generated statement is logged before it runs, which helps trace a
			// dialect-specific failure.
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			// A failure, such as the table already existing, is logged and makes the task return
			// false.
			prep.executeUpdate();
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.67";
	}

}
