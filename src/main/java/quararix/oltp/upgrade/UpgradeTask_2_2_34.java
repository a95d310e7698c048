/*
 * Registers six table-column button functions and grants them to roles. doUpgrade builds id and
 * label pairs, addFunctions inserts the function rows together with ADMINS grants, and then
 * addDefuUserFunc grants the same ids to each other role that already holds BROWSE or
 * QUERYBROWSER. Both helpers throw SQLException, which doUpgrade turns into a logged false.
 * Batches that already ran are not undone here. Labels come from getProperty, so they carry
 * whatever text that lookup returns.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 对于Smartbi 2.2 版本的升级，增加表格列按钮相关功能
 * 版本号2.2.35.
 */
public class UpgradeTask_2_2_34 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_2_34.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            // Each row pairs a function id, upper-cased before storage, with the text used for its
            // name, alias and description.
            String[][] funcs = new String[][]{
                    {"browse_flexibleReport_tableColmButton", getProperty("Tablecolumnsbutton")},
                    {"browse_flexibleReport_tableColmButton_sort", getProperty("Order")},
                    {"browse_flexibleReport_tableColmButton_properties", getProperty("Attribute")},
                    {"browse_flexibleReport_tableColmButton_formula", getProperty("Formula")},
                    {"browse_flexibleReport_tableColmButton_filter", getProperty("Filtering")},
                    {"browse_flexibleReport_tableColmButton_delete", getProperty("Delete")}
            };
        	
            addFunctions(conn, funcs);
            addDefuUserFunc(conn, funcs);
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
        return true;
    }


    /**
     * Writes in two batches, the function rows first and then their ADMINS grants, so the grants
     * refer to ids inserted just before.
     */
    private void addFunctions(Connection conn, String[][] funcs) throws SQLException {
        PreparedStatement prep;
        String id;
        //--增加功能记录
        prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
        for (int i = 0; i < funcs.length; i++) {
            id = funcs[i][0].toUpperCase();
            prep.setString(1, id);
            prep.setString(2, funcs[i][1]);
            prep.setString(3, funcs[i][1]);
            prep.setString(4, funcs[i][1]);
            prep.setString(5, "DEFAULT_SYS");
            String pid = id;
            // Parent id is everything before the last underscore:
            // BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON_SORT gets
            // BROWSE_FLEXIBLEREPORT_TABLECOLMBUTTON, which in turn gets BROWSE_FLEXIBLEREPORT; an
            // id with no underscore gets a null parent.
            int index = id.lastIndexOf("_");
            if (index == -1) {
                pid = null;
            } else {
                pid = id.substring(0, index);
            }

            prep.setString(6, pid);
            prep.addBatch();
        }
        // If this batch throws, the ADMINS grants below never run and the exception goes up to
        // doUpgrade.
        prep.executeBatch();
        prep.close();

        // 增加到ADMINS角色
        prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
        for (int i = 0; i < funcs.length; i++) {
            prep.setString(1, "ADMINS");
            prep.setString(2, funcs[i][0].toUpperCase());
            prep.addBatch();
        }
        prep.executeBatch();
        prep.close();
    }

    /**
     * Grants every new function to each role other than ADMINS that holds BROWSE or QUERYBROWSER,
     * with one batch per role; a role holding neither gets nothing.
     */
    private void addDefuUserFunc(Connection conn, String[][] funcs) throws SQLException {
        PreparedStatement prep;
        PreparedStatement prep2;
        ResultSet rs;
        String roleId;
        String funId;

        //--增加到拥有浏览功能的普通角色
        prep = conn.prepareStatement("select distinct c_roleid from t_role_func where c_roleid != 'ADMINS' and (c_funcid='BROWSE' or c_funcid='QUERYBROWSER') ");
        rs = prep.executeQuery();

        // A role holding both functions comes back once, so its grants are batched once.
        while (rs.next()) {
            roleId = rs.getString(1);
            // The insert is prepared and closed once per role while rs is still open, so the
            // connection carries two open statements during the loop.
            prep2 = conn.prepareStatement(
                    "insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            for (int i = 0; i < funcs.length; i++) {
                funId = funcs[i][0].toUpperCase();
                prep2.setString(1, roleId);
                prep2.setString(2, funId);
                prep2.addBatch();
            }
            prep2.executeBatch();
            prep2.close();
        }
        rs.close();
        prep.close();
    }

    public String getNewVersion() {
        return "2.2.35";
    }

}
