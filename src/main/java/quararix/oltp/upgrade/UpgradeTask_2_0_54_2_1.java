/*
 * Finds the c_resid of the two children of FUNCTIONS named catalog_number and catalog_string. It
 * renames each of those ids to the node's own name, then repoints their child rows' c_pid from the
 * old id to the new one. Both old ids are read and saved before any update, because the later
 * updates match on them. On failure the error is logged and false is returned; the finally block
 * closes whatever statement or result set is still open.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 将函数树下目录根节点的编码改为catalog_number/catalog_string，并同步修改其下级节点
 * 
 */
public class UpgradeTask_2_0_54_2_1 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_54_2_1.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		
		PreparedStatement prep = null;
		ResultSet rs = null;

		try {
			// 修改根节点
			prep = conn
					.prepareStatement("select c_resid from t_restree where c_pid = ? and c_resname = ?");
			prep.setString(1, "FUNCTIONS");
			prep.setString(2, "catalog_number");
			rs = prep.executeQuery();
			// The result of next() is not checked. If no such row exists, getString on the
			// unpositioned result set throws SQLException, so the method ends in the catch block
			// and returns false.
			rs.next();
			String catalog_number_id = rs.getString(1);
			rs.close();
			
			// The same select is reused with only the name parameter changed, to fetch the second
			// id.
			prep.setString(1, "FUNCTIONS");
			prep.setString(2, "catalog_string");
			rs = prep.executeQuery();
			rs.next();
			String catalog_string_id = rs.getString(1);
			rs.close();
			// Setting the references to null after closing keeps the finally block from closing
			// them a second time.
			rs = null;
			prep.close();
			prep = null;
			
			prep = conn
			.prepareStatement("update t_restree set c_resid = ? where c_resid = ?");
			// For example, if catalog_string had id X, row X becomes catalog_string here, and
			// below every row whose c_pid is X gets c_pid catalog_string.
			prep.setString(1,"catalog_string");
			prep.setString(2,catalog_string_id);
			prep.executeUpdate();
			
			prep.setString(1, "catalog_number");
			prep.setString(2, catalog_number_id);
			prep.executeUpdate();

			prep.close();
			prep = null;

			// 修改下级节点
			prep = conn
					.prepareStatement("update t_restree set c_pid = ? where c_pid = ?");
			prep.setString(1, "catalog_string");
			prep.setString(2, catalog_string_id);
			prep.executeUpdate();

			prep.setString(1, "catalog_number");
			prep.setString(2, catalog_number_id);
			prep.executeUpdate();

			prep.close();
			prep = null;
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module2.0.542.1 '"
					+ getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (prep != null) {
					prep.close();
				}
			} catch (SQLException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.54.2.2";
	}
}
