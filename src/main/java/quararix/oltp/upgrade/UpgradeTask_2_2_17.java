/*
 * Recreates the c_customorder column of t_myfavorite as an integer column and zeroes it in every
 * row, taking the schema from 2.2.17 to 2.2.18. The steps run in a fixed order: drop, add, then
 * update. The drop is best effort and its errors are swallowed, so a table without the column
 * still moves on to the add. The add and the update each log and return false on failure, and that
 * stops any later step.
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

/**
 * 2.2.17 —— 2.2.18
 * 
 */
public class UpgradeTask_2_2_17 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_17.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		
		// 删除t_myfavorite表customorder字段
		{
			PreparedStatement dropPS = null;
			try {
				// Any SQLException from the drop, for example when the column does not exist, is
				// discarded without logging.
				String sql = UpgradeHelper.getDropColumnSQL(type, "t_myfavorite", "c_customorder");
				dropPS = conn.prepareStatement(sql);
				dropPS.executeUpdate();
				dropPS.close();
				dropPS = null;
			} catch (SQLException e) {
			} finally {
				try {
					if (dropPS != null)
						dropPS.close();
				} catch (SQLException e) {
				}
			}
		}

		PreparedStatement alterPS = null;
		try {
			// 添加t_myfavorite表customorder字段
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_myfavorite", "c_customorder", ValueType.INTEGER, true);
			alterPS = conn.prepareStatement(sql);
			alterPS.executeUpdate();
			alterPS.close();
			alterPS = null;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (alterPS != null)
					alterPS.close();
			} catch (SQLException e) {
				return false;
			}
		}
		
		// 清空收藏数据的自定义排序号码
		{
			PreparedStatement updatePS = null;
			try {
				String updateSQL = "update t_myfavorite set c_customorder = ?";
				updatePS = conn.prepareStatement(updateSQL);
				// Binding 0 for every row resets all custom order numbers to the same value.
				updatePS.setInt(1, 0);
				updatePS.executeUpdate();
				updatePS.close();
				updatePS = null;
			} catch (SQLException e) {
				log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
				return false;
			} finally {
				try {
					if (updatePS != null)
						updatePS.close();
				} catch (SQLException e) {
					return false;
				}
			}
		}
		
		return true;
	}

	public String getNewVersion() {
		return "2.2.18";
	}
}
