/*
 * Replaces the hiddenInBrowse flag in t_restree extended JSON with showOnPC set to false. It reads
 * the id and extended text of candidate rows, parses each one, and batches an update for each row
 * whose flag is true.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_67 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_67.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		Statement stat = null;
		ResultSet rs = null;
		String sql = null;
		int batchCount = 0;
		try {
			//关于主页中是否展示
			sql = "select c_resid,c_extended from t_restree " + (type==DBType.GBASE8T || type==DBType.GBASE8S_V84 ? "" : " where c_extended like '%hiddenInBrowse%'");
			// For GBase 8t and 8s V84 the LIKE filter is left out, so every row is read and the
			// JSON check below does the filtering.
			stat = conn.createStatement();
			rs = stat.executeQuery(sql);
			sql = "update t_restree set c_extended=? where c_resid=?";
			prep = conn.prepareStatement(sql);
			while (rs.next()) {
				String id = rs.getString(1);
				String ext = nullSafeGet(rs, 2);
				JSONObject obj = null;
				// Text that does not parse is skipped and its row is left unchanged.
				try {
					obj = JSONObject.fromString(ext);
				} catch (Exception e) {
					continue;
				}
				String key = "hiddenInBrowse";
				// Only a true flag is rewritten, so a false hiddenInBrowse stays as it is. For
				// example, an object with hiddenInBrowse true and x 1 becomes one with x 1 and
				// showOnPC false.
				if (obj != null && !obj.isNullObject() && obj.optBoolean(key)) {
					obj.remove(key);
					obj.put("showOnPC", false);
					// The new text is written through nullSafeSet, which is given the database
					// type.
					nullSafeSet(type, prep, obj.toString(), 1);
					prep.setString(2, id);
					prep.addBatch();
					batchCount++;
				}
			}
			// The batch runs only if at least one row changed.
			if (batchCount > 0) {
				prep.executeBatch();
			}
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(rs, stat);
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.68";
	}

}
