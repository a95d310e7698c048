/*
 * Rewrites t_sessionconfig so that parallel semicolon-separated lists become one JSON value. It
 * reads the first row's server, user and password lists plus its sample interval, and pairs the
 * list items by position into a JSON array. It then drops and recreates the table with only c_id,
 * c_sampleinterval and c_server, and stores the array under the id SESSION_CONFIG. The old data
 * exists only in memory between the drop and the insert, so these steps must run in this order.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 把管理服务器连接配置转为json字符串保存
 */
public class UpgradeTask_2_2_10 extends UpgradeTask {

    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_10.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            Statement stmt = conn.createStatement();
            String sql = "select * from t_sessionconfig";
            ResultSet rs = stmt.executeQuery(sql);
            JSONArray jsonArray = new JSONArray();
            // Default interval used when the table has no row; it is written back only when the
            // array is not empty.
            int interval = 1;
            // Only the first row is read, and any other rows are lost when the table is dropped.
            if (rs.next()) {
                String server = rs.getString("c_server");
                String user = rs.getString("c_user");
                String pwd = rs.getString("c_password");
                interval = rs.getInt("c_sampleinterval");
                // String.split drops trailing empty strings, so a server value of "a;b;" yields
                // two servers.
                String[] servers = server.split(";");
                String[] users = user.split(";");
                String[] passwords = pwd.split(";");
                // The server list drives the loop. For example, server "a;b", user "u1" and
                // password "p1;p2" yield [{server a, user u1, pwd p1}, {server b, user "", pwd
                // p2}].
                for (int i = 0; i < servers.length; i++) {
                	// A missing password or user becomes "".
                	String password = i < passwords.length ? passwords[i] : "";
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("server", servers[i]);
                    jsonObject.put("user", i < users.length ? users[i] : "");
                    jsonObject.put("pwd", password);
                    jsonArray.put(jsonObject);
                }
            }
            rs.close();
            stmt.close();
            // 先删除表再新建表
            stmt = conn.createStatement();
            try {
                // A failing drop is ignored, so the create still runs.
                stmt.executeUpdate("drop table t_sessionconfig");
            } catch (SQLException ignored) {
            }
            stmt.close();          
            // c_server becomes ASCII to hold the JSON text, and c_user and c_password are not
            // recreated.
            sql = UpgradeHelper.getCreateSQL(
					type,
					"t_sessionconfig",  
					new String[]{"c_id","c_sampleinterval","c_server"},
					new ValueType[]{ValueType.STRING, ValueType.INTEGER,ValueType.ASCII},
					new boolean[]{false,false,false},
					new String[]{"c_id"});
            stmt=conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			// If there was no old row, nothing is inserted and the new table stays empty.
			if(!jsonArray.isEmpty()){
	            PreparedStatement pstmt = conn.prepareStatement("insert into t_sessionconfig(c_id,c_sampleinterval,c_server) values (?,?,?)");
	            pstmt.setString(1, "SESSION_CONFIG");
	            pstmt.setInt(2, interval);
	            pstmt.setString(3, jsonArray.toString());
	            pstmt.executeUpdate();
	            pstmt.close();
			}
            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "2.2.11";
    }
}
