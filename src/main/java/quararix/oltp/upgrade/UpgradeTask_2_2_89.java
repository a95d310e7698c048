/*
 * Brings the procedure metadata schema to version 2.2.90. It creates the result-set table, adds
 * definition and result-set columns to the procedure, parameter and field tables, moves single
 * result indexes into the new plural column, and then reorganizes the four touched tables. Each
 * step first checks whether its table or column already exists, so a repeated run skips work
 * already done. One PreparedStatement variable is reused for every step and reset to null after
 * each close, so the finally block only has to release a statement left open by a failure.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_89 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_89.class);

    // 1.添加表t_basicprocresultset
    // 2.修改表字段
    // 3.执行对表t_basicprocresultset、t_basicprocparam、t_basicprocfield、t_basicproc的reorg操作
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        try
        {
            // getCreateSQL takes its columns by position: names, value types, nullable flags and
            // primary keys. Only the key c_procresultsetid is marked not nullable, and c_index is
            // stored as a string, which is why UpgradeTask_2_2_90 inserts "1" into it.
            if(!UpgradeHelper.isTableExists(conn, "t_basicprocresultset"))
            {
                String createSql = UpgradeHelper.getCreateSQL(type, "t_basicprocresultset", new String[]{"c_procresultsetid", "c_procid", "c_index", "c_procresultsetname", "c_procresultsetalias","c_procresultsetdesc"},
                        new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
                        new boolean[] {false, true, true, true, true, true }, new String[] {"c_procresultsetid" });
                prep = conn.prepareStatement(createSql);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            if(!UpgradeHelper.isFieldExists(conn, "t_basicprocparam", "c_paramdefine")) {
                String addProcDefine =  UpgradeHelper.getAddColumnSQL(type, "t_basicprocparam", "c_paramdefine", ValueType.ASCII, true);
                prep = conn.prepareStatement(addProcDefine);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            if(!UpgradeHelper.isFieldExists(conn, "t_basicprocfield", "c_procresultsetid")) {
                String addProcResultsetId = UpgradeHelper.getAddColumnSQL(type, "t_basicprocfield", "c_procresultsetid", ValueType.STRING, true);
                prep = conn.prepareStatement(addProcResultsetId);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            if(!UpgradeHelper.isFieldExists(conn, "t_basicproc", "c_procdefine")) {
                String sql =  UpgradeHelper.getAddColumnSQL(type, "t_basicproc", "c_procdefine", ValueType.ASCII, true);
                prep = conn.prepareStatement(sql);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            // c_resultindexs has to exist before the copy below writes into it, so this add must
            // stay ahead of the migration block.
            if(!UpgradeHelper.isFieldExists(conn, "t_basicproc", "c_resultindexs")) {
                String sql =  UpgradeHelper.getAddColumnSQL(type, "t_basicproc", "c_resultindexs", ValueType.STRING, true);
                prep = conn.prepareStatement(sql);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            // This runs only while the old column is still present. Values other than 0 are copied
            // into c_resultindexs, and rows holding 0 keep a null there. The drop comes after the
            // copy because dropping first would lose the data, and once the column is dropped a
            // rerun skips this whole block.
            if(UpgradeHelper.isFieldExists(conn, "t_basicproc", "c_resultindex")) {
                //首先需要把c_resultindex中有值的取出来放入c_resultindexs中
                String sql = "update t_basicproc set c_resultindexs = c_resultindex where c_resultindex <> 0";
                prep = conn.prepareStatement(sql);
                prep.execute();
                prep.close();
                prep = null;
                
                String dropColumnSQL = UpgradeHelper.getDropColumnSQL(type, "t_basicproc", "c_resultindex");
                prep = conn.prepareStatement(dropColumnSQL);
                prep.execute();
                prep.close();
                prep = null;
            }
            
            // Reorg is requested for every table touched above, after all schema changes are done.
            // Any SQLException from it makes the whole task report failure.
            String[] tableNames = new String[]{"t_basicprocresultset", "t_basicprocparam", "t_basicprocfield", "t_basicproc"};
            for(String tableName:tableNames)
            {
                callReorg(conn, type, tableName);
            }
            return true;
        }
        catch (SQLException e)
        {
            log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
        finally{
            closeDBObject(null, prep);
        }
        
    }

    @Override
    public String getNewVersion()
    {
        return "2.2.90";
    }
}
