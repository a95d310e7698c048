/*
 * Appends useOldAliasMetadataBehavior=true to the connection URL of each t_datasource row whose
 * driver is the MySQL JDBC driver class. It works in two phases: it reads every matching id and
 * URL into a map and closes that query, then sends the changed URLs as one batched update. The
 * method returns true on success and false after logging an SQLException.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_59 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_59.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        PreparedStatement prep = null;
        ResultSet rs = null;
        try
        {
            String sql = "select c_datasrcid,c_url from t_datasource where c_driver=?";
            LOG.debug(sql);
            prep = conn.prepareStatement(sql);
            prep.setString(1, "com.mysql.jdbc.Driver");
            rs = prep.executeQuery();
            // Everything is read into the map first, so the query's result set and statement are
            // closed before the update statement is prepared.
            Map<String,String> dsmap = new HashMap<String,String>();
            while(rs.next()){
                String id = rs.getString(1);
                String url = rs.getString(2);
                dsmap.put(id, url);
            }
            closeDBObject(rs, prep);
            // Both are nulled so that finally closes only the update statement, or nothing if
            // preparing it fails.
            rs = null;
            prep = null;
            
            sql = "update t_datasource set c_url=? where c_datasrcid=?";
            LOG.debug(sql);
            int count = 0;
            prep = conn.prepareStatement(sql);
            for(String id : dsmap.keySet()){
                String url = dsmap.get(id);
                // Rows with a null URL, or a URL starting with JNDI:, are left unchanged and not
                // counted.
                if(url!=null && !url.startsWith("JNDI:")){
                    int pos = url.indexOf('?');
                    // For example, a URL with no ? gets ?useOldAliasMetadataBehavior=true; one
                    // with ?useSSL=false gets &useOldAliasMetadataBehavior=true; one that already
                    // names the parameter is skipped, so a rerun does not add it twice.
                    if(pos==-1){
                        url += "?useOldAliasMetadataBehavior=true";
                    }else if(url.indexOf("useOldAliasMetadataBehavior")!=-1){
                        continue;
                    }else{
                        url += "&useOldAliasMetadataBehavior=true";
                    }
                    prep.setString(1, url);
                    prep.setString(2, id);
                    prep.addBatch();
                    // count is the number of queued rows; when it is zero, executeBatch is
                    // skipped.
                    count++;
                }
            }
            if(count>0){
                prep.executeBatch();
            }
            LOG.debug("update MySQL url with useOldAliasMetadataBehavior=true >> count="+count);
        }
        catch (SQLException e)
        {
            LOG.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }
        finally
        {
            closeDBObject(rs, prep);
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "2.2.60";
    }

}
