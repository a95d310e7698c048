/*
 * Backfills t_datasource.c_drivercatalog for rows where it is null, copying the row's c_drivertype
 * into it when that driver type appears in DynamicLoadLibManager.getDriverCatalogs(). Rows are
 * collected into a map, and the query's cursor and statement are closed before any update runs.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.DynamicLoadLibManager;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_94 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_94.class);

    // 数据库同步完后，库里面t_datasource数据中，c_drivercatalog为空的，需要更新数据
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            String sql = "select c_datasrcid,c_drivertype from t_datasource where c_drivercatalog is null";
            prep = conn.prepareStatement(sql);
            rs = prep.executeQuery();
            Map<String, String> dsmap = new HashMap<String, String>();
            while(rs.next()){
            	String id = rs.getString(1);
            	String driverType = rs.getString(2);
            	dsmap.put(id, driverType);
            }
            // Closing here frees the select before the update loop reuses the prep variable. The
            // finally block calls closeDBObject again on whatever rs and prep hold when the method
            // exits.
            closeDBObject(rs, prep);
            
            for(String dsId : dsmap.keySet()){
            	// Rows whose driver type is not in the catalog list keep a null c_drivercatalog,
            	// so a later run of this task selects them again.
            	if (DynamicLoadLibManager.getDriverCatalogs().contains(dsmap.get(dsId))) {
            		sql = "update t_datasource set c_drivercatalog=? where c_datasrcid=?";
            		prep = conn.prepareStatement(sql);
                    prep.setString(1, dsmap.get(dsId));
                    prep.setString(2, dsId);
                    prep.executeUpdate();
                    closeDBObject(null, prep);
                }
            }
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally {
            closeDBObject(rs, prep);
        }
        
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.95";
    }
}
