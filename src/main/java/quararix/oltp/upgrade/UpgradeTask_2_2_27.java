/*
 * Upgrade step that retires the global DROPDOWNTREE_CHECKDESCENDENTS system setting by moving it
 * into each multi-select dropdown-tree parameter. doUpgrade reads the setting. If the setting
 * exists and is "true", updateMultiDropDownTreeParams sets autoCheckDescendents in each matching
 * parameter's JSON definition. Whenever the setting exists, its row is then deleted, so a second
 * run finds nothing and changes nothing. Statements and result sets are released through
 * closeDBObject in finally blocks.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONObject;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_27  extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_27.class);
	private static final String SYS_PARAM_KEY = "DROPDOWNTREE_CHECKDESCENDENTS";
	
	public boolean doUpgrade(Connection conn,DBType dbtype)
	{
		PreparedStatement prep = null;
		ResultSet rs = null;
		boolean found = false;
		boolean value = false;
		String sql = null;
		
		try{
			sql = "select c_value from t_systemconfig where c_key=?";
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, SYS_PARAM_KEY);
			rs = prep.executeQuery();
			// Only the first row is used, because found ends the loop after one pass. Any value
			// other than the exact string "true", including null, counts as false.
			while( rs.next() && !found)
			{
				value = "true".equals(rs.getString(1));
				found = true;
			}
			rs.close();
			// Both are nulled after closing, so the final closeDBObject call receives null for
			// objects already released.
			rs = null;
			
			prep.close();
			prep = null;
			
			// The delete runs whether the setting was true or false; only a true value adds
			// autoCheckDescendents to the parameters.
			if(found){
				if(value)
					updateMultiDropDownTreeParams(conn, dbtype);
					
				sql = "delete from t_systemconfig where c_key=?";
				log.debug(sql);
				prep = conn.prepareStatement(sql);
				prep.setString(1, SYS_PARAM_KEY);
				prep.executeUpdate();
				prep.close();
				prep = null;
			}
					
			return true;
		} catch (SQLException e){
			log.error("Error", e);
			return false;
		} finally {
			closeDBObject(rs,prep);
		}
	}
	
	/**
	 * Selects t_parameter rows with c_comptype DROPDOWNTREE and c_multselect 1. For each row it
	 * reads c_compdefine through StringClobType and parses it as a JSON object, or starts an empty
	 * object when it is null. It then sets autoCheckDescendents to true and writes the serialized
	 * JSON back. Exceptions propagate to doUpgrade after the finally block closes the query.
	 */
	private void updateMultiDropDownTreeParams(Connection conn,DBType dbtype) throws SQLException{
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		String key = "autoCheckDescendents";
		try{
			sql = "select c_paramid,c_compdefine from t_parameter where c_comptype=? and c_multselect=?";
			log.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "DROPDOWNTREE");
			prep.setInt(2, 1);
			rs = prep.executeQuery();
			
			sql = "update t_parameter set c_compdefine=? where c_paramid=?";
			log.debug(sql);
			// A separate update statement is prepared for each row while the select's result set
			// is still open.
			while(rs.next()) {
				StringClobType sct = new StringClobType();
				String paramId = rs.getString("c_paramid");
				String define = (String) sct.nullSafeGet(rs,new String[]{"c_compdefine"}, null);                    
				JSONObject obj = null;
				if(define == null){
					obj = new JSONObject(); 
				}else{
					obj = new JSONObject(define); 
				}
				
				// Example: a definition holding {"a":1} is written back with both a and
				// autoCheckDescendents:true. If autoCheckDescendents already exists, its value is
				// replaced.
				obj.put(key, true);
				define = obj.toString();
				
				PreparedStatement prep2 = null;
				try{
					StringClobType sct2 = new StringClobType();
					prep2 = conn.prepareStatement(sql);
					sct2.nullSafeSet(prep2, define, 1);
					prep2.setString(2, paramId);
					prep2.executeUpdate();
				}
				finally{
					// Closes each per-row update statement even when executeUpdate throws, before
					// the exception leaves the loop.
					closeDBObject(null,prep2);
				}
			}
		}
		finally{
			closeDBObject(rs, prep);
		}
		
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.28";
	}
}
