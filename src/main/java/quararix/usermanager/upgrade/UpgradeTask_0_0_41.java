/*
 * Rewrites the JSON list stored as c_long in the USER_EXTEND_SETTING row of t_systemconfig.
 * getExtendJson reads the current text. doUpgrade then parses it as an array, maps each entry's
 * typeS label to the code input or textarea, and appends a SYSTEM_user_isEdit entry if none is
 * present. It writes the whole array back through StringClobType. A null or empty value is
 * replaced by an array holding only that entry. Any SQLException is logged and gives false, and
 * the prepared statement is released in finally.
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

public class UpgradeTask_0_0_41 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_41.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		try {
			String extendJson = getExtendJson(conn, type);
			JSONArray jsonArray = null;
			if(!StringUtil.isNullOrEmpty(extendJson)) {
				// The stored text may be a bare object or a comma-separated run of objects, so
				// anything not starting with '[' is wrapped in brackets; for example {"name":"a"}
				// becomes a one-element array.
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
						// A typeS becomes input when it equals either of two fixed labels or the
						// localized value for the language key; the else branch applies the same
						// test for textarea, and values matching neither are left unchanged.
						if(("\u6587\u672c\u6846".equals(typeS) || "\u6587\u5b57\u65b9\u584a".equals(typeS) || typeS.equals(StringUtil.getLanguageValue("UserExProp.fieldType.input"))))
						{
							obj.put("typeS", "input");
						}
						else if(("\u591a\u884c\u6587\u672c\u6846".equals(typeS) || "\u591a\u884c\u6587\u5b57\u65b9\u584a".equals(typeS) || typeS.equals(StringUtil.getLanguageValue("UserExProp.fieldType.textarea")))) {
							obj.put("typeS", "textarea");
						}
					}
					
					// Once a SYSTEM_user_isEdit entry is seen, the flag stays true; the loop still
					// normalizes typeS for the remaining entries, but the default entry is not
					// appended afterwards.
					if(!isExistUserIsEditAttr && "SYSTEM_user_isEdit".equals(obj.optString("name"))) {
						isExistUserIsEditAttr = true;
					}
				}
				if(!isExistUserIsEditAttr) {
					// The default entry's typeS holds markup for two radio buttons, value 1
					// checked and value 0, labelled with getProperty text; valueLength is the
					// string 122.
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
				// Nothing is stored yet, so the array is built from a literal holding just the
				// default entry, the same entry that is appended above.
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
			
			// The update only touches an existing USER_EXTEND_SETTING row. If getExtendJson found
			// no row, executeUpdate affects zero rows and the task still returns true.
			String sql = "update t_systemconfig set c_long=? where c_key=?";
			ps = conn.prepareStatement(sql);
			StringClobType stringClobType = new StringClobType();
			// The serialized array is bound to parameter 1 through StringClobType.nullSafeSet
			// rather than setString.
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
	 * Returns c_long of the USER_EXTEND_SETTING row, read with the inherited nullSafeGet, or null
	 * when no row matches. Exceptions are rethrown unchanged, and finally closes the result set
	 * and the statement either way.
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
		return "0.0.42";
	}
}
