/*
 * Adds a c_encrypt marker column to t_datasource and replaces every stored data-source password
 * with its AESCryption.encrypt form, setting c_encrypt to 'AES'. All id/password pairs are first
 * read into a map, and the reading statement is closed before the per-row updates run through one
 * reused prepared statement.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.AESCryption;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_91 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_91.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            // The column's presence is treated as the sign that passwords were already converted,
            // so a later run returns true at once instead of encrypting them a second time.
            if(UpgradeHelper.isFieldExists(conn, "t_datasource", "c_encrypt")) {
                //已经有新的字段，不需要进行升级
                return true;
            }
            
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_datasource", "c_encrypt", ValueType.STRING, true);
            stat = conn.createStatement();
            stat.executeUpdate(sql);
            //先将所有password和id查出来
            rs = stat.executeQuery("select c_datasrcid, c_password from t_datasource");
            Map<String, String> map = new HashMap<String, String>();
            while(rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            rs = null;
            
            stat.close();
            stat = null;
            
            // The same prepared statement is rebound and executed once per map entry. An exception
            // from any update stops the loop, and the task logs it and returns false.
            prep = conn.prepareStatement("update t_datasource set c_encrypt = 'AES', c_password=? where c_datasrcid=?");
            for(Map.Entry<String, String> entry : map.entrySet()) {
                prep.setString(1, AESCryption.encrypt(entry.getValue()));
                prep.setString(2, entry.getKey());
                prep.executeUpdate();
            }
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally {
            closeDBObject(rs, stat);
            closeDBObject(null, prep);
        }
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.92";
    }
}
