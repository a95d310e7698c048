/*
 * Moves each group's parent link out of the t_hierarchy tables into a new c_pgroupid column on
 * t_group, then drops t_hierarchy and t_hierinfo. A probe query decides whether the column must
 * first be added through UpgradeHelper. Each group other than DEPARTMENT and GROUP then has its
 * parent looked up and written back. A clean run returns true; any SQLException is logged and
 * gives false, and the finally block closes whatever is still open.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_29 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_29.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null ;
        ResultSet rs = null ;
        ResultSet rs2 = null ;
        PreparedStatement stat2 = null ;
        PreparedStatement stat3 = null ;
        try {
            // The probe select works only when c_pgroupid already exists, so a thrown SQLException
            // is taken to mean the column is missing; this keeps a second run from adding it
            // again.
            boolean found = false ;
            try {
                stat = conn.createStatement();
                rs = stat.executeQuery("select c_pgroupid from t_group");
                rs.close();
                found = true ;
                stat.close() ;
            }
            catch(SQLException ex){
                stat.close() ;
            }
            if( !found ) {
                stat = conn.createStatement();
                // The add-column SQL text depends on the database type passed in, and the column
                // is created as a string.
                String sql = UpgradeHelper.getAddColumnSQL(type, "t_group", "c_pgroupid", ValueType.STRING, true);
                log.debug(sql);
                stat.executeUpdate(sql);
                stat.close() ;
            }

            String sql = "select c_groupid from t_group";
            // Self-join where t1 is the group's own hierarchy row and t2 is the row whose c_id
            // equals t1.c_pid, so the result is the parent's group id. Example: rows (c_id=5,
            // c_groupid=G1, c_pid=2) and (c_id=2, c_groupid=G0) give G0 for G1.
            String sql2 = "select t2.c_groupid from t_hierarchy t1, t_hierarchy t2 where t1.c_groupid=? and t1.c_pid=t2.c_id";
            String sql3 = "update t_group set c_pgroupid=? where c_groupid=?";

            stat = conn.createStatement();
            log.debug(sql);
            rs = stat.executeQuery(sql);
            String groupId = null ;
            String pid = null ;
            while(rs.next() ){
                groupId = rs.getString(1) ;
                // The two root groups are skipped, so no parent is written for them.
                if( "DEPARTMENT".equals(groupId) ) continue ;
                if( "GROUP".equals(groupId) ) continue ;

                // A new prepared statement is opened for each group and closed at the end of the
                // iteration; nulling it keeps the finally block from closing it twice.
                stat2 = conn.prepareStatement(sql2) ;
                stat2.setString(1, groupId);
                // The quoted value is substituted only in the logged text; the query itself uses
                // the bound parameter.
                log.debug(sql2.replaceFirst("\\?", "'"+groupId+"'"));
                rs2  = stat2.executeQuery();
                // Only the first parent row is used; a group with no hierarchy row gets no update.
                if( rs2.next() ) {
                    pid = rs2.getString(1) ;
                    stat3 = conn.prepareStatement(sql3);
                    stat3.setString(1, pid);
                    stat3.setString(2, groupId);
                    log.debug(sql3.replaceFirst("\\?", "'"+pid+"'").replaceFirst("\\?", "'"+groupId+"'"));
                    stat3.executeUpdate() ;
                    stat3.close() ;
                    stat3 = null ;
                }
                rs2.close();
                rs2 = null ;
                stat2.close() ;
                stat2 = null ;
            }
            rs.close();
            rs = null ;

            // The old tables are dropped only after every group has been handled, on the same
            // statement; if anything earlier throws, the drops are never reached.
            sql = "drop table t_hierarchy";
            log.debug(sql);
            stat.executeUpdate(sql);
            sql = "drop table t_hierinfo";
            log.debug(sql);
            stat.executeUpdate(sql);

            stat.close() ;
            stat = null ;

            return true;
        }
        catch (SQLException ex) {
            log.error("Upgrade module '" + this.getClass().getPackage().getName()
                    + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
        finally {
            // Closes run in reverse order of opening, and close errors are swallowed so they
            // cannot replace the method's result.
            if( stat3 != null ) try{ stat3.close(); } catch(Exception ex){}
            if( rs2 != null ) try{ rs2.close(); } catch(Exception ex){}
            if( stat2 != null ) try{ stat2.close(); } catch(Exception ex){}
            if( rs != null ) try{ rs.close(); } catch(Exception ex){}
            if( stat != null ) try{ stat.close(); } catch(Exception ex){}
        }
    }

    public String getNewVersion() {
        return "0.0.30";
    }

}
