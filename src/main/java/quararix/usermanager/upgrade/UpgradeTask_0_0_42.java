/*
 * Normalizes the JSON list kept as c_long in the USER_EXTEND_SETTING row of t_systemconfig.
 * getExtendJson fetches it. doUpgrade parses it, converts localized typeS labels to the codes
 * input and textarea, adds a SYSTEM_user_isEdit entry when missing, and stores the serialized
 * array through StringClobType. A null or empty value yields an array with only that entry. A
 * SQLException is logged and gives false, and finally closes the prepared statement.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class UpgradeTask_0_0_42 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_42.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		try {
			String extendJson = getExtendJson(conn, type);
			JSONArray jsonArray = null;
			if(!StringUtil.isNullOrEmpty(extendJson)) {
				// Text that does not start with '[' is treated as one or more comma-separated
				// objects and bracketed; for example {"name":"a"},{"name":"b"} becomes a
				// two-element array.
				if(extendJson.trim().startsWith("[")) {
					jsonArray = new JSONArray(extendJson.trim());
				}else {
					jsonArray = new JSONArray("["+extendJson.trim()+"]");
				}
				boolean isExistUserIsEditAttr = false;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					
					Object typeS = obj.opt("typeS");
					if(typeS!=null) {
						// Two fixed labels or the localized value for the language key map to
						// input, and the else branch does the same for textarea; other values stay
						// as stored.
						if(("\u6587\u672c\u6846".equals(typeS) || "\u6587\u5b57\u65b9\u584a".equals(typeS) || typeS.equals(StringUtil.getLanguageValue("UserExProp.fieldType.input"))))
						{
							obj.put("typeS", "input");
						}
						else if(("\u591a\u884c\u6587\u672c\u6846".equals(typeS) || "\u591a\u884c\u6587\u5b57\u65b9\u584a".equals(typeS) || typeS.equals(StringUtil.getLanguageValue("UserExProp.fieldType.textarea")))) {
							obj.put("typeS", "textarea");
						}
					}
					
					// The flag only turns true, so a single SYSTEM_user_isEdit entry anywhere in
					// the array suppresses the append below.
					if(!isExistUserIsEditAttr && "SYSTEM_user_isEdit".equals(obj.optString("name"))) {
						isExistUserIsEditAttr = true;
					}
				}
				if(!isExistUserIsEditAttr) {
					// This builds the entry as JSON text: a name, an alias from getProperty, and
					// typeS markup for two radio buttons with 1 checked and 0 unchecked.
					String systemAttr = new StringBuilder()
					.append("{\"name\":\"SYSTEM_user_isEdit\",\"alias\":\"")
					.append(getProperty("IsEditPwd"))
					.append("\",\"typeS\":\"<input ")
					.append("type=radio name=SYSTEM_user_isEdit value=1 checked>")
					.append(getProperty("Yes"))
					.append(" <input type=radio name=SYSTEM_user_isEdit")
					.append(" value=0>")
					.append(getProperty("No"))
					.append("\",\"valueLength\":\"122\"}")
					.toString();

					jsonArray.put(new JSONObject(systemAttr));
				}
			}else {
				// With nothing stored, the array is parsed from a literal holding just the default
				// entry, identical to the one appended in the other branch.
				extendJson = new StringBuilder()
				.append("[{\"name\":\"SYSTEM_user_isEdit\",\"alias\":\"")
				.append(getProperty("IsEditPwd"))
				.append("\",\"typeS\":\"<input ")
				.append("type=radio name=SYSTEM_user_isEdit value=1 checked>")
				.append(getProperty("Yes"))
				.append(" <input type=radio name=SYSTEM_user_isEdit")
				.append(" value=0>")
				.append(getProperty("No"))
				.append("\",\"valueLength\":\"122\"}]")
				.toString();
				jsonArray = new JSONArray(extendJson);
			}
			
			// The update changes only an existing USER_EXTEND_SETTING row. When none was found,
			// zero rows change and true is still returned.
			String sql = "update t_systemconfig set c_long=? where c_key=?";
			ps = conn.prepareStatement(sql);
			StringClobType stringClobType = new StringClobType();
			// The array's JSON text goes into parameter 1 via StringClobType.nullSafeSet instead
			// of a plain setString.
			stringClobType.nullSafeSet(ps, jsonArray.toString(), 1);
			ps.setString(2, "USER_EXTEND_SETTING");
			ps.executeUpdate();
		}
		catch(SQLException ex) {
			logger.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		} finally {
			closeDBObject(null, ps);
		}
		return true;
	}
	
	/**
	 * Reads c_long from the first USER_EXTEND_SETTING row with the inherited nullSafeGet and
	 * returns it, or null when no row exists. The catch rethrows, and finally closes both JDBC
	 * objects.
	 */
	private String getExtendJson(Connection conn, DBType type) throws SQLException {
		String sql = null;
		Statement stmt = null;
		ResultSet rs = null;
		String extendStr = null;
		try {
			stmt = conn.createStatement();
			sql = "select c_long from t_systemconfig where c_key='USER_EXTEND_SETTING'";
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				extendStr = nullSafeGet(rs, 1);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			closeDBObject(rs, stmt);
		}
		return extendStr;
	}
	
	public String getNewVersion() {
		return "0.0.43";
	}
}
