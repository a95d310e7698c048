/*
 * Registers two function entries in the t_restree resource tree under the catalog node, inserting
 * each one only if its id is not there yet. It then deletes the rows whose id starts with
 * func_GetFDPicker. The description of each new row comes from getProperty, which looks the key up
 * in the language resources for the configured locale. The method returns true when every
 * statement succeeds and false after logging an SQLException, and the finally block closes
 * whichever statement is still open.
 */
package quararix.oltp.upgrade;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class UpgradeTask_2_2_52 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_52.class);
    
    @Override
    public boolean doUpgrade( Connection conn, DBType type )
    {
        PreparedStatement prep = null;
        Statement stat = null;
        try
        {
            // Each row pairs a resource name with its localized description. The name fills both
            // c_resname and c_resalias, and with the func_ prefix it becomes c_resid, e.g.
            // func_GetFirstDayOfFrequencyParameter.
            String funcsName[][] = 
            {
                {"GetFirstDayOfFrequencyParameter", getProperty("GetFirstDayOfFrequencyParameter")},
                {"GetLastDayOfFrequencyParameter", getProperty("GetLastDayOfFrequencyParameter")}
            };
            String func_prefix = "func_";
            String sql = null;
            String catalogId = "catalog_string";
            // Permission XML stored in c_perm: it is not inherited and grants the ADMINS role
            // READ, descending to folders and files.
            String TREE_PERM = "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
            sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            for (String[] infos : funcsName)
            {
                // A new Statement is made on each pass and closed and nulled at the end of that
                // pass, so the finally block only closes one left open by an exception.
                stat = conn.createStatement();
                String sql2 = "select c_resid from t_restree where c_resid = '"+func_prefix+infos[0]+"'";
                ResultSet rs = stat.executeQuery(sql2);
                // Because of this existence check, a rerun skips ids that are already present
                // instead of inserting them a second time.
                if (!rs.next())
                {
                    prep = conn.prepareStatement(sql);
                    prep.setString(1, func_prefix+infos[0]);
                    prep.setString(2, infos[0]);
                    prep.setString(3, infos[0]);
                    prep.setString(4, catalogId);
                    prep.setString(5, "FUNCTION");
                    prep.setInt(6, 10000);
                    // c_perm is bound as a character stream sized by the string's length rather
                    // than with setString.
                    prep.setCharacterStream(7, new StringReader(TREE_PERM), TREE_PERM.length());
                    prep.setString(8, infos[1]);
                    prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
                    prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
                    prep.executeUpdate();
                    prep.close();
                    // Nulling prep after close keeps the finally block from closing it again.
                    prep = null;
                }
                rs.close();
                rs = null;
                stat.close();
                stat = null;
            }
            // The LIKE pattern removes every row whose id begins with func_GetFDPicker, whether
            // there are many, one or none.
            prep = conn.prepareStatement("delete from t_restree where c_resid like 'func_GetFDPicker%'");
            prep.executeUpdate();
            prep.close();
            prep = null;
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '"+getClass().getPackage().getName()+"' to "+getNewVersion()+" fail.", e);
            return false;
        }
        finally
        {
            try {
                if (prep!=null)
                {
                    prep.close();
                    prep = null;
                }
                if (stat!=null)
                {
                    stat.close();
                    stat = null;
                }
            }
            catch (SQLException e)
            {
            }
        }
    }
    @Override
    public String getProperty(String key){
        return StringUtil.getLanguageValue(key,CommonConfiguration.getInstance().getLocale()); 
    }
    public String getNewVersion()
    {
        return "2.2.53";
    }
    
}
