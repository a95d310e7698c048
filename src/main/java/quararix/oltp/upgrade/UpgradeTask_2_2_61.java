/*
 * Sets c_funcname, c_funcalias and c_funcdesc of the BROWSE function in t_funclist to one shared
 * text from getProperty("Dashboard"). getProperty is not overridden here, so the version inherited
 * from UpgradeTask supplies it. If no BROWSE row exists, the update changes nothing and still
 * returns true. An SQLException is logged and gives false, and finally closes the statement.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_61 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_61.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type){
        PreparedStatement prep = null;
        String sql = null;
        try {
            sql = "update t_funclist set c_funcname=?,c_funcalias=?,c_funcdesc=? where c_funcid=?";
            LOG.debug(sql);
            prep = conn.prepareStatement(sql);
            // All three columns get the same string, so the name, alias and description of BROWSE
            // end up identical.
            String name = getProperty("Dashboard");
            prep.setString(1, name);
            prep.setString(2, name);
            prep.setString(3, name);
            prep.setString(4, "BROWSE");
            prep.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOG.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }finally{
            closeDBObject(null, prep);
        }
    }

    @Override
    public String getNewVersion() {
        return "2.2.62";
    }

}
