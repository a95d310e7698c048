/*
 * Fills the result-set structures created by UpgradeTask_2_2_89 with data. Every stored procedure
 * that has fields gets one default result set "resultset1", both as a t_basicprocresultset row and
 * as a PROC_RESULTSET node in t_restree, and its field rows and field tree nodes are re-parented
 * under that result set. Then every procedure business view gets a "subquery1" tree node, and its
 * view-field nodes are moved beneath it. Each helper opens, runs and closes its own statement on
 * the shared connection while doUpgrade keeps its select cursor open. The whole pass is skipped
 * when t_basicprocresultset already holds rows.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class UpgradeTask_2_2_90 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_90.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            // Any row in t_basicprocresultset is taken as proof that the migration already ran, so
            // the data is not inserted twice. The count query needs the table from
            // UpgradeTask_2_2_89 and throws SQLException without it.
            boolean hasUpgraded = false;
            prep = conn.prepareStatement("select count(0) from t_basicprocresultset");
            rs = prep.executeQuery();
            rs.next();
            hasUpgraded = rs.getInt(1)>0;
            rs.close();
            rs = null;
            prep.close();
            prep = null;
            if(!hasUpgraded) {
                //1.加载所有存储过程
                String selectProcSql = "select c_procid from t_basicproc";
                prep = conn.prepareStatement(selectProcSql);
                rs = prep.executeQuery();
                while(rs.next()) {
                    String procId = rs.getString(1);
                    // updateProcField returns how many field rows it re-pointed, and a procedure
                    // with zero fields gets no result-set row or tree node. The three calls after
                    // it all derive the same result-set id from procId.
                    if(updateProcField(procId, prep, conn) > 0) {
                        initProcResultSet(procId, prep, conn);
                        initProcResultSetElement(procId, prep, conn);
                        updateProcFieldElement(procId, prep, conn);
                    }
                }
                rs.close();
                rs = null;
                prep.close();
                prep = null;
                
                //2.加载所有存储过程视图
                String selectProcBusinessViewSql = "select * from t_restree a where a.c_restype = 'PROC_BUSINESS_VIEW'";
                prep = conn.prepareStatement(selectProcBusinessViewSql);
                rs = prep.executeQuery();
                // The first column of each tree row is used as the view's resource id; for
                // example, "V1" gives the sub-query id "PROCSUBQUERY.V1.subquery1".
                while(rs.next()) {
                    String resId = rs.getString(1);
                    String subQueryResId = "PROCSUBQUERY." + resId + ".subquery1";
                    initProcSubQueryElement(resId, subQueryResId, prep, conn);
                    updateProcQueryFieldElement(resId, subQueryResId, prep, conn);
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

    /**
     * The result-set id keeps everything after the first dot of procId: "PROC.sales" yields
     * "PROCRESULTSET.sales.resultset1". An id with no dot is used whole, because indexOf returns
     * -1 and the substring starts at 0. The prep argument is only reassigned locally, so the
     * caller's open statement is unaffected.
     */
    private int updateProcField(String procId, PreparedStatement prep, Connection conn) throws SQLException
    {
        String updateSql = "update t_basicprocfield set c_procresultsetid = ? where c_procid = ?";
        prep = conn.prepareStatement(updateSql);
        prep.setString(1, "PROCRESULTSET." + procId.substring(procId.indexOf(".")+1) + ".resultset1");
        prep.setString(2, procId);
        int result = prep.executeUpdate();
        prep.close();
        prep = null;
        return result;
    }
    
    private void initProcResultSet(String procId, PreparedStatement prep, Connection conn) throws SQLException
    {
        // The six values follow the column order created by UpgradeTask_2_2_89: id, procedure id,
        // index "1", name, alias, and a null description.
        String insertSql = "insert into t_basicprocresultset values(?,?,?,?,?,?)";
        prep = conn.prepareStatement(insertSql);
        String procResultSetId = "PROCRESULTSET." + procId.substring(procId.indexOf(".")+1) + ".resultset1";
        prep.setString(1, procResultSetId);
        prep.setString(2, procId);
        prep.setString(3, "1");
        prep.setString(4, "resultset1");
        prep.setString(5, "resultset1");
        prep.setString(6, null);
        prep.executeUpdate();
        prep.close();
        prep = null;
    }
    
    private void initProcResultSetElement(String procId, PreparedStatement prep, Connection conn) throws SQLException
    {
        // The new PROC_RESULTSET node sits directly under the procedure node with order 0 and
        // inherited ADMINS permissions. Its creation and modification times both come from the
        // current clock.
        String insertSql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order,c_perm,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?)";
        prep = conn.prepareStatement(insertSql);
        String procResultSetId = "PROCRESULTSET." + procId.substring(procId.indexOf(".")+1) + ".resultset1";
        prep.setString(1, procResultSetId);
        prep.setString(2, "resultset1");
        prep.setString(3, "resultset1");
        prep.setString(4, procId);
        prep.setString(5, "PROC_RESULTSET");
        prep.setInt(6, 0);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
        prep.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();
        prep.close();
        prep = null;
    }
    
    private void updateProcFieldElement(String procId, PreparedStatement prep, Connection conn) throws SQLException
    {
        // Only PROC_FIELD children of the procedure move under the result set; other child types
        // stay under the procedure.
        String updateSql = "update t_restree set c_pid = ? where c_pid = ? and c_restype = 'PROC_FIELD'";
        prep = conn.prepareStatement(updateSql);
        String procResultSetId = "PROCRESULTSET." + procId.substring(procId.indexOf(".")+1) + ".resultset1";
        prep.setString(1, procResultSetId);
        prep.setString(2, procId);
        prep.executeUpdate();
        prep.close();
        prep = null;
    }
    
    private void initProcSubQueryElement(String resId, String subQueryResId, PreparedStatement prep, Connection conn) throws SQLException
    {
        String insertSql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order,c_perm,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?)";
        prep = conn.prepareStatement(insertSql);
        prep.setString(1, subQueryResId);
        // The name and alias come from StringUtil.getLanguageValue for the "subquery1" key, not
        // from a literal as with result sets.
        prep.setString(2, StringUtil.getLanguageValue("subquery1"));
        prep.setString(3, StringUtil.getLanguageValue("subquery1"));
        prep.setString(4, resId);
        prep.setString(5, "PROC_SUBQUERY");
        prep.setInt(6, 0);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
        prep.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();
        prep.close();
        prep = null;
    }
    
    private void updateProcQueryFieldElement(String resId, String subQueryResId, PreparedStatement prep, Connection conn) throws SQLException
    {
        // This mirrors updateProcFieldElement for views: BUSINESS_VIEW_FIELD children of the view
        // move under the new sub-query node, and other children stay where they are.
        String updateSql = "update t_restree set c_pid = ? where c_pid = ? and c_restype = 'BUSINESS_VIEW_FIELD'";
        prep = conn.prepareStatement(updateSql);
        prep.setString(1, subQueryResId);
        prep.setString(2, resId);
        prep.executeUpdate();
        prep.close();
        prep = null;
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.91";
    }
}
