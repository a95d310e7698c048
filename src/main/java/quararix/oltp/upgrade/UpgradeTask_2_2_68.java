/*
 * Adds a customImage entry to the extended JSON of the PC, pad and phone theme folders in
 * t_restree. The value is the folder id followed by .png. Folders that already have the key are
 * left alone.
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

public class UpgradeTask_2_2_68 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_68.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		Statement stat = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// The root PUBLISH_THEMES node also matches this query but fails the id check below.
			sql = "select c_resid,c_extended from t_restree where c_restype='PUBLISH_THEMES'";
			stat = conn.createStatement();
			rs = stat.executeQuery(sql);
			sql = "update t_restree set c_extended=? where c_resid=?";
			prep = conn.prepareStatement(sql);
			while (rs.next()) {
				String id = rs.getString(1);
				if ("PC_PUBLISH_THEMES".equals(id) ||
					"PAD_PUBLISH_THEMES".equals(id) ||
					"PHONE_PUBLISH_THEMES".equals(id)) {
					String ext = rs.getString(2);
					JSONObject obj = null;
					try {
						// Null or unparsable extended text leads to a new empty object. For
						// example, PAD_PUBLISH_THEMES with no data gets only customImage set to
						// PAD_PUBLISH_THEMES.png.
						obj = JSONObject.fromString(ext);
					} catch (Exception e) {
						//ignore
					}
					if (obj == null || obj.isNullObject())
						obj = new JSONObject();
					String key = "customImage";
					// An existing value is kept, so a second run neither overwrites a custom image
					// nor queues an update.
					if (!obj.has(key)) {
						obj.put(key, id + ".png");
						prep.setString(1, obj.toString());
						prep.setString(2, id);
						prep.addBatch();
					}
				}
			}
			prep.executeBatch();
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
		return "2.2.69";
	}

}
