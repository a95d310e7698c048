/*
 * Adds a SYSTEM_user_isEdit entry, a yes/no radio choice with value 1 checked, to the JSON list of
 * user extension attributes stored in t_systemconfig under USER_EXTEND_SETTING. doUpgrade reads
 * the stored text with getExtendJson, merges the new entry into it with appendToExtend, and writes
 * the result back with updateExtendStr. isExist stops the merge from adding a second entry with
 * the same name. Reading and writing go through the CLOB helpers nullSafeGet and StringClobType,
 * and any SQLException ends in a logged false.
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

/**
 * <p><b> 添加用户是否可修改密码的扩展属性 <p><br>
 * @see UpgradeTask
 */
public class UpgradeTask_0_0_37 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_37.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// Holds null when no USER_EXTEND_SETTING row exists.
			String extendStrBefore = getExtendJson(conn, type); //获取原有扩展属性字段信息
			
			//追加新属性
			String extendStrNew = "{\"name\":\"SYSTEM_user_isEdit\",\"alias\":\"" 
				+ this.getProperty("IsEditPwd")
				+ "\",\"typeS\":\"<input " +
				"type=radio name=SYSTEM_user_isEdit value=1 checked>"
				+ this.getProperty("Yes")
				+ " <input type=radio name=SYSTEM_user_isEdit"
				+ " value=0>"
				+ this.getProperty("No")
				+ "\",\"valueLength\":\"122\"}";
			
			// Example: stored [{"name":"a"}] becomes
			// [{"name":"a"},{"name":"SYSTEM_user_isEdit",...}]; if an entry with that name is
			// already stored, the list is written back re-serialized but without a new entry.
			String finalExtendStr = appendToExtend(extendStrBefore, extendStrNew);
			
			// The save is an UPDATE only, so when the config row is missing nothing is written and
			// true is still returned.
			updateExtendStr(conn, type, finalExtendStr); //保存扩展属性信息
			return true;
		}catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			return false;
		} 
	}
	
	private void updateExtendStr(Connection conn, DBType type,
			String extendStr) throws SQLException{
		PreparedStatement ps = null;
		try {
			String sql = "update "+ "t_systemconfig"+" set c_long=? where c_key=?";
			ps = conn.prepareStatement(sql);
			StringClobType stringClobType = new StringClobType();
			// The long text is bound as parameter 1 through the CLOB type helper, since c_long is
			// read back the same way.
			stringClobType.nullSafeSet(ps, extendStr, 1);
			ps.setString(2, "USER_EXTEND_SETTING");
			ps.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				if(ps != null){
					ps.close();
					ps = null ;
				}
			} catch (SQLException e) {
			}
		}
	}
	
	private String getExtendJson(Connection conn, DBType type) throws SQLException{
		String sql = null;
		Statement stmt = null;
		ResultSet rs = null;
		String extendStr = null;
		try {
			stmt = conn.createStatement();
			sql="select c_long from " + "t_systemconfig" + " where c_key='USER_EXTEND_SETTING'";
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				// nullSafeGet reads column 1 through the base class's large-text handling.
				extendStr = nullSafeGet(rs, 1);
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			closeDBObject(rs, stmt);
		}
		return extendStr;
	}
	
	/**
	 * 对原来的属性值做去重处理，防止一个属性被添加多次
	 * @param extendStrBefore
	 * @param extendStrNew 追加的新属性
	 * 格式{\"name\":\"name_00000" + i + "\",\"alias\":\"name_00" + i + "\",\"typeS\":\"" 
				+ "title_desc_" + i + "\",\"valueLength\":\"122\"}
	 * @return 返回整合后的扩展属性json串 [{},{}]
	 */
	private String appendToExtend(String extendStrBefore, String extendStrNew){
		// With nothing stored, the result is just the new object in brackets and no JSON parsing
		// happens.
		JSONArray arrBefore = new JSONArray();
		String finalExtendStr = "[" + extendStrNew + "]"; //默认是【】
		if(!StringUtil.isNullOrEmpty(extendStrBefore)){
			// Stored text may be a full array or a bare object list like {..},{..}; the latter is
			// wrapped in brackets so both parse as a JSONArray.
			if(extendStrBefore.trim().startsWith("[")){ //有的json串是[]开始的
				arrBefore = JSONArray.fromObject(extendStrBefore.trim());
			}else{ //有的没用加【】
				arrBefore = JSONArray.fromObject("["+extendStrBefore.trim()+"]");
			}
			JSONObject objNew = new JSONObject(extendStrNew);
			if(!isExist(objNew, arrBefore)){
				arrBefore.put(objNew);
			}
			finalExtendStr = arrBefore.toString();
		}
		return finalExtendStr;
	}
	
	/**
	 * 判断原有扩展属性中是否已存在同名(name)的属性
	 * @param obj
	 * @param json
	 * @return 已存在返回true
	 */
	public boolean isExist(JSONObject obj,JSONArray json)
	{
		// Entries match on the name field only, so an entry with the same name but a different
		// alias or markup still counts as present; a null or empty array yields false.
		if(null != json && json.length() != 0)
		{
			for(int i=0;i<json.length();i++)
			{
				JSONObject jo = json.getJSONObject(i);
				if(null != jo && jo.optString("name").equals(obj.optString("name"))){
					return true;
				}
			}
		}
		else
		{
			return false;
		}
		return false;
	}
	
	
	public String getNewVersion() {
		return "0.0.38";
	}
}
