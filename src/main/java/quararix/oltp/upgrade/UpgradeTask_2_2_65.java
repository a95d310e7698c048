/*
 * Copies themes whose catalogs are flagged for phone or pad display into new device-specific
 * themes. A join of t_publish_theme, t_publish_catalog and t_restree gives one row per
 * theme-catalog link, along with the catalog's extended JSON. Rows whose showOnPhone or showOnPad
 * flag is true are grouped by theme id into per-device JSON objects. Each object holds the name,
 * description, group ids and a catalog list. insertThemes then writes each group under a fresh id
 * to t_publish_theme, writes its links to t_publish_catalog and adds a tree node below
 * PHONE_PUBLISH_THEMES or PAD_PUBLISH_THEMES.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class UpgradeTask_2_2_65 extends UpgradeTask {
	private final static Logger LOG = Logger.getLogger(UpgradeTask_2_2_65.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// The arrays keep themes in first-seen order, which later sets tree order. The maps
			// let later rows for the same theme find its object.
			JSONArray phoneThemes = new JSONArray();  
			JSONArray padThemes = new JSONArray();  
			sql = "select t1.c_id,t1.c_name,t1.c_description,t1.c_groupids,t2.c_catid,t2.c_relatepage,t3.c_extended "
				+ "from t_publish_theme t1,t_publish_catalog t2,t_restree t3 where t1.c_id=t2.c_themeid and t2.c_catid=t3.c_resid";
			prep = conn.prepareStatement(sql);
			rs = prep.executeQuery();
			Map<String, JSONObject> phoneId2Obj = new HashMap<String, JSONObject>();
			Map<String, JSONObject> padId2Obj = new HashMap<String, JSONObject>();
			while (rs.next()) {
				String themeId = rs.getString(1);
				String themeName = rs.getString(2);
				String themeDesc = rs.getString(3);
				String groupIds = rs.getString(4);
				String catalogId = rs.getString(5);
				String relatePage = rs.getString(6);
				String extended = rs.getString(7);
				// Catalogs with no extended data are skipped, so they count as shown on neither
				// device.
				if (StringUtil.isNullOrEmpty(extended))
					continue;
				JSONObject extObj = JSONObject.fromString(extended);
				boolean showOnPhone = extObj.optBoolean("showOnPhone", false);
				boolean showOnPad = extObj.optBoolean("showOnPad", false);
				// One row can feed both lists. For example, theme T with catalog A (phone) and
				// catalog B (phone and pad) yields a phone copy with A and B and a pad copy with
				// only B.
				if (showOnPhone) {
					JSONObject obj = phoneId2Obj.get(themeId);
					if (obj == null) {
						obj = new JSONObject();
						phoneId2Obj.put(themeId, obj);
						// The same object goes into both the map and the array, so catalogs added
						// later through the map also appear in the array.
						phoneThemes.put(obj);
						obj.put("themeName", themeName);
						obj.put("themeDesc", themeDesc);
						obj.put("groupIds", groupIds);
						obj.put("catalogs", new JSONArray());
					}
					JSONArray catalogs = obj.getJSONArray("catalogs"); 
					JSONObject catalog = new JSONObject();
					catalog.put("catalogId", catalogId);
					catalog.put("relatePage", relatePage);
					catalogs.put(catalog);
				}
				if (showOnPad) {
					JSONObject obj = padId2Obj.get(themeId);
					if (obj == null) {
						obj = new JSONObject();
						padId2Obj.put(themeId, obj);
						padThemes.put(obj);
						obj.put("themeName", themeName);
						obj.put("themeDesc", themeDesc);
						obj.put("groupIds", groupIds);
						obj.put("catalogs", new JSONArray());
					}
					JSONArray catalogs = obj.getJSONArray("catalogs"); 
					JSONObject catalog = new JSONObject();
					catalog.put("catalogId", catalogId);
					catalog.put("relatePage", relatePage);
					catalogs.put(catalog);
				}
			}
			// The query is closed before inserting starts. It is nulled so the finally block does
			// not close it again.
			closeDBObject(rs, prep); prep=null; rs=null;
			insertThemes(phoneThemes, "PHONE_PUBLISH_THEMES", conn);
			insertThemes(padThemes, "PAD_PUBLISH_THEMES", conn);
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(rs, prep);
		}
	}
	
	/**
	 * Writes each grouped theme and its links. An empty array returns before any statement is
	 * prepared.
	 */
	private void insertThemes(JSONArray items, String parentId, Connection conn) throws SQLException {
		if (items.length() == 0) return;
		String sql = "insert into t_publish_theme(c_id,c_name,c_alias,c_description,c_groupids) values(?,?,?,?,?)";
		String sql2 = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,"
				+ "c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		try {
			prep = conn.prepareStatement(sql);
			prep2 = conn.prepareStatement(sql2);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// A new id is generated and the source theme keeps its own rows, so themes are
				// copied, not moved.
				String themeId = UUIDGenerator.generate();
				String themeName = item.getString("themeName");
				String themeDesc = item.optString("themeDesc");
				// A missing groupIds gives null, not a text value.
				String groupIds = item.optString("groupIds", null);
				JSONArray catalogs = item.getJSONArray("catalogs");
				String catalogSql = "insert into t_publish_catalog(c_id,c_catid,c_relatepage,c_themeid) values(?,?,?,?)";
				PreparedStatement catalogPrep = null;
				try {
					// Each theme gets its own catalog statement, closed in the inner finally even
					// if its batch fails.
					catalogPrep = conn.prepareStatement(catalogSql);
					for (int j = 0; j < catalogs.length(); j++) {
						JSONObject catalog = catalogs.getJSONObject(j);
						String id = UUIDGenerator.generate();
						String catalogId = catalog.getString("catalogId");
						String relatePage = catalog.optString("relatePage");
						catalogPrep.setString(1, id);
						catalogPrep.setString(2, catalogId);
						catalogPrep.setString(3, relatePage);
						catalogPrep.setString(4, themeId);
						catalogPrep.addBatch();
					}
					// This theme's links are written right away. Its theme row and tree node wait
					// for the batches after the loop.
					catalogPrep.executeBatch();
				} finally {
					closeDBObject(null, catalogPrep);
				}
				prep.setString(1, themeId);
				prep.setString(2, themeName);
				prep.setString(3, themeName);
				prep.setString(4, themeDesc);
				prep.setString(5, groupIds);
				prep.addBatch();
				prep2.setString(1, themeId);
				prep2.setString(2, themeName);
				prep2.setString(3, themeName);
				prep2.setString(4, parentId);
				prep2.setString(5, "PUBLISH_THEME");
				// The order counts down from the item count. With three themes, the first gets 3,
				// then 2 and 1.
				prep2.setInt(6, items.length() - i);
				// These nodes inherit permissions from the device folder, unlike the folders
				// created by the 2.2.64 task.
				prep2.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
				prep2.setString(8, themeDesc);
				prep2.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep2.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				prep2.addBatch();
			}
			// The theme rows run as one batch before the tree nodes.
			prep.executeBatch();
			prep2.executeBatch();
		} finally {
			closeDBObject(null, prep);
			closeDBObject(null, prep2);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.66";
	}

}
