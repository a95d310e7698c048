/*
 * Ensures t_temptable has an ASCII-typed c_extended column, then sets that column on every row to
 * the JSON text of an object whose clearFirst property is true. The column is added only when
 * missing, but the update runs on every call and overwrites any value already stored. Errors are
 * logged and return false, and closeDBObject in finally closes the statement still held in prep.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_55 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_55.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        String tableName = "t_temptable";
        String columnName = "c_extended";
        PreparedStatement prep = null;
        String sql = null;
        try{
            if(!UpgradeHelper.isFieldExists(conn, tableName, columnName)){
                sql = UpgradeHelper.getAddColumnSQL(type, tableName, columnName, ValueType.ASCII, true);
                prep = conn.prepareStatement(sql);
                LOG.debug(sql);
                prep.execute();
                prep.close();
                // prep is nulled here so that, if the update below fails to prepare, the finally
                // block does not close this statement a second time.
                prep = null;
            }
            
            // With the single boolean property, the serialized text is {"clearFirst":true}.
            JSONObject obj = new JSONObject();
            obj.put("clearFirst", true);
            String extended = obj.toString();
            
            // There is no WHERE clause, so every row gets the same value; an empty table just
            // updates zero rows.
            sql = "update "+tableName+" set "+columnName+"=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, extended);
            // Only the log text has the value put in place of the placeholder; the statement that
            // runs still binds it as a parameter.
            LOG.debug(sql.replaceFirst("\\?", "'"+extended+"'"));
            prep.execute();
            return true;
        }catch (SQLException e){
            LOG.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }finally{
            closeDBObject(null, prep);
        }
    }

    @Override
    public String getNewVersion() {
        return "2.2.56";
    }

}
