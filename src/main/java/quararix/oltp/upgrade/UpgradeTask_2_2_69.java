/*
 * Renames the CUSTOM_CATALOGPUBLISH function in t_funclist. Its name, alias and description are
 * all set to the Catalogpublishing text from getProperty.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_69 extends UpgradeTask {

	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_69.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		PreparedStatement prep = null;
		String sql = null;
		try {
			sql = "update t_funclist set c_funcname=?,c_funcalias=?,c_funcdesc=? where c_funcid=?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			String id = "CUSTOM_CATALOGPUBLISH";
			String name = getProperty("Catalogpublishing");

			prep.setString(1, name); //功能名
			prep.setString(2, name); //功能别名
			prep.setString(3, name); //功能描述
			prep.setString(4, id);//功能代码
			// If no row has this id, nothing changes and the task still returns true.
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
		return "2.2.70";
	}

}
