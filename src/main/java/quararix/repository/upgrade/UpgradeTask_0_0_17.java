/*
 * Registers a fixed set of operation log types by inserting rows into t_operationlog_type during a
 * repository upgrade. doUpgrade prepares one parameterised insert. For each type, the short helper
 * copies the looked-up text into the name, alias and description, and the full helper binds all
 * seven parameters and queues the row with addBatch. Nothing reaches the database until
 * executeBatch runs after the last row is queued. Any SQLException from binding or from the batch
 * is logged and reported as a false result, and getNewVersion supplies the version string this
 * step moves the repository to.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * An UpgradeTask step whose whole effect is the batch of rows built in doUpgrade; it declares no
 * fields, so each call works only on the statement it prepares itself.
 */
public class UpgradeTask_0_0_17 extends UpgradeTask {

    /**
     * Returns true once every queued row has been sent and the statement closed, and false after
     * logging if any step throws SQLException; dbType is not read here, so the same insert text is
     * used for every database type.
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType dbType) {
        PreparedStatement ps = null;
        try {

            // Both locals are passed unchanged to every call below, so each row in this step gets
            // c_write_log 1 and c_order 1.
            int write_log = 1;
            int order = 1;

            // The column list fixes the parameter positions the helper binds: 1 c_id, 2 c_name, 3
            // c_alias, 4 c_desc, 5 c_pid, 6 c_write_log, 7 c_order; reordering columns here means
            // changing the helper's indexes to match.
            String sql = "insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)";
            // One statement is reused for all rows: each helper call sets all seven parameters
            // again before addBatch, so no value carries over from the previous row.
            ps = conn.prepareStatement(sql);

            // Each call passes the type id first and the text returned by the inherited
            // getProperty for the given key as the name; the null argument is the parent id, so
            // every row here gets SQL NULL in c_pid. For example this call queues c_id
            // SIMPLE_REPORT_CREATE with the text for key Newreport2 in c_name, c_alias and c_desc,
            // plus 1 and 1 in the last two columns.
            this.insertOperationLogType(ps, "SIMPLE_REPORT_CREATE", getProperty("Newreport2"), null, write_log, order);
            this.insertOperationLogType(ps, "SIMPLE_REPORT_UPDATE", getProperty("Modifyreport"), null, write_log, order);
            this.insertOperationLogType(ps, "SIMPLE_REPORT_DELETE", getProperty("Deletereport"), null, write_log, order);
            this.insertOperationLogType(ps, "EXPORT_SIMPLE_REPORT", getProperty("Exportreport"), null, write_log, order);

            this.insertOperationLogType(ps, "URL_CREATE", getProperty("Newlink"), null, write_log, order);
            this.insertOperationLogType(ps, "URL_UPDATE", getProperty("Modifylink"), null, write_log, order);
            this.insertOperationLogType(ps, "URL_DELETE", getProperty("Deletelink"), null, write_log, order);

            this.insertOperationLogType(ps, "BUSINESS_VIEW_CREATE", getProperty("NewVisualquery"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_VIEW_UPDATE", getProperty("Modifyvisualquery"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_VIEW_DELETE", getProperty("Deletevisualquery"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_VIEW_SEARCH", getProperty("Browsevisualquery"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_VIEW_EXPLAIN", getProperty("Displayestimatedexecutionplan"), null, write_log, order);

            this.insertOperationLogType(ps, "TEXT_BUSINESS_VIEW_CREATE", getProperty("NewSQLQuery"), null, write_log, order);
            this.insertOperationLogType(ps, "TEXT_BUSINESS_VIEW_UPDATE", getProperty("ModifySQLquery"), null, write_log, order);
            this.insertOperationLogType(ps, "TEXT_BUSINESS_VIEW_DELETE", getProperty("DeleteSQLquery"), null, write_log, order);
            this.insertOperationLogType(ps, "TEXT_BUSINESS_VIEW_SEARCH", getProperty("BrowseSQLquery"), null, write_log, order);

            this.insertOperationLogType(ps, "RAWSQL_BUSINESS_VIEW_CREATE", getProperty("NewRawSQLQuery"), null, write_log, order);
            this.insertOperationLogType(ps, "RAWSQL_BUSINESS_VIEW_UPDATE", getProperty("ModifyrawSQLquery"), null, write_log, order);
            this.insertOperationLogType(ps, "RAWSQL_BUSINESS_VIEW_DELETE", getProperty("DeleterawSQLquery"), null, write_log, order);
            this.insertOperationLogType(ps, "RAWSQL_BUSINESS_VIEW_SEARCH", getProperty("BrowserawSQLquery"), null, write_log, order);

            this.insertOperationLogType(ps, "PROC_BUSINESS_VIEW_CREATE", getProperty("Createanewstoredprocedurequery"), null, write_log, order);
            this.insertOperationLogType(ps, "PROC_BUSINESS_VIEW_UPDATE", getProperty("Modifystoredprocedurequery"), null, write_log, order);
            this.insertOperationLogType(ps, "PROC_BUSINESS_VIEW_DELETE", getProperty("Deletestoredprocedurequery"), null, write_log, order);
            this.insertOperationLogType(ps, "PROC_BUSINESS_VIEW_SEARCH", getProperty("Browsestoredprocedurequery"), null, write_log, order);

            this.insertOperationLogType(ps, "JAVA_BUSINESS_VIEW_CREATE", getProperty("NewJavaQuery"), null, write_log, order);
            this.insertOperationLogType(ps, "JAVA_BUSINESS_VIEW_UPDATE", getProperty("ModifyJavaquery"), null, write_log, order);
            this.insertOperationLogType(ps, "JAVA_BUSINESS_VIEW_DELETE", getProperty("DeleteJavaquery"), null, write_log, order);
            this.insertOperationLogType(ps, "JAVA_BUSINESS_VIEW_SEARCH", getProperty("BrowseJavaquery"), null, write_log, order);

            this.insertOperationLogType(ps, "SECURITY_MANAGER_GROUP_CREATE", getProperty("Createanewusergroup"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_GROUP_UPDATE", getProperty("Modifyusergroup"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_GROUP_DELETE", getProperty("Deleteusergroup"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_USER_CREATE", getProperty("Createanewuser"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_USER_UPDATE", getProperty("Modifyuser"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_USER_DELETE", getProperty("Deleteuser"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_USER_ROLE", getProperty("UpdateUserRole"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_ROLE_CREATE", getProperty("Newrole"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_ROLE_UPDATE", getProperty("Modifyrole"), null, write_log, order);
            this.insertOperationLogType(ps, "SECURITY_MANAGER_ROLE_DELETE", getProperty("Deletingarole"), null, write_log, order);

            this.insertOperationLogType(ps, "DATASOURCES_DATASOURCE_CREATE", getProperty("Newdatasource"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_DATASOURCE_UPDATE", getProperty("Modifydatasource"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_DATASOURCE_DELETE", getProperty("Deletedatasource"), null, write_log, order);

            this.insertOperationLogType(ps, "DATASOURCES_SCHEMA_CREATE", getProperty("NewSCHEMA"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_SCHEMA_UPDATE", getProperty("ModifySCHEMA"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_SCHEMA_DELETE", getProperty("DeleteSCHEMA"), null, write_log, order);

            this.insertOperationLogType(ps, "DATASOURCES_TABLE_UPDATE", getProperty("Modifytablefieldproperties"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_LINK_VIEW_CREATE", getProperty("Newrelationgraph"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_LINK_VIEW_UPDATE", getProperty("Databasemanagement"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_LINK_VIEW_DELETE", getProperty("Deleterelationgraph"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_CALC_FIELD_CREATE", getProperty("Createanewcalculatedfield"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_CALC_FIELD_UPDATE", getProperty("Modifycalculationfield"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_CALC_FIELD_DELETE", getProperty("Deletecalculationfield"), null, write_log, order);

            this.insertOperationLogType(ps, "DATASOURCES_FILTER_CREATE", getProperty("Newfilter"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_FILTER_UPDATE", getProperty("Modifyfilter"), null, write_log, order);
            this.insertOperationLogType(ps, "DATASOURCES_FILTER_DELETE", getProperty("Deletefilter"), null, write_log, order);


            this.insertOperationLogType(ps, "BUSINESS_THEME_CREATE", getProperty("Newbusinesstheme"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_THEME_UPDATE", getProperty("Modifybusinesstheme"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_THEME_DELETE", getProperty("Deletebusinesstheme"), null, write_log, order);
            this.insertOperationLogType(ps, "BUSINESS_THEME_OPEN", getProperty("Openbusinesstheme"), null, write_log, order);

            this.insertOperationLogType(ps, "PARAMS_PARAM_CREATE", getProperty("Newparameters"), null, write_log, order);
            this.insertOperationLogType(ps, "PARAMS_PARAM_UPDATE", getProperty("Modifyparameter"), null, write_log, order);
            this.insertOperationLogType(ps, "PARAMS_PARAM_DELETE", getProperty("Deleteparameter"), null, write_log, order);

            this.insertOperationLogType(ps, "FILE_RESOURCE_CREATE", getProperty("CreateLocalFile"), null, write_log, order);
            this.insertOperationLogType(ps, "FILE_RESOURCE_UPDATE", getProperty("EditLocalFile"), null, write_log, order);
            this.insertOperationLogType(ps, "FILE_RESOURCE_DELETE", getProperty("DeleteLocalFile"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_USER_PROPERTY_CREATE", getProperty("Createanewuserproperty"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_USER_PROPERTY_UPDATE", getProperty("Modifyuserproperties"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_USER_PROPERTY_DELETE", getProperty("Deleteuserproperties"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_ROW_PERMISSION_UPDATE", getProperty("Setrowpermissions"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_ROW_PERMISSION_DELETE", getProperty("Detelerowpermissions"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_MACRO_CREATE", getProperty("Newreportmacros"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_MACRO_UPDATE", getProperty("Modifyreportmacros"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_MACRO_DELETE", getProperty("Deletereportmacro"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_JUMPRULE_CREATE", getProperty("Newskiprule"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_JUMPRULE_UPDATE", getProperty("Modifyingthegorules"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_JUMPRULE_DELETE", getProperty("DeleteJumpRule"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_TRANSFORMRULE_CREATE", getProperty("Newconversionrules"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_TRANSFORMRULE_UPDATE", getProperty("Modifyconversionrule"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_TRANSFORMRULE_DELETE", getProperty("Deleteconversionrule"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_DATAFORMATS_CREATE", getProperty("Newdataformat"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_DATAFORMATS_UPDATE", getProperty("Modifydataformat"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_DATAFORMATS_DELETE", getProperty("Deletedataformat"), null, write_log, order);

            this.insertOperationLogType(ps, "ADVANCED_SECURITY_ORDERRULE_CREATE", getProperty("Neworderrule"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_ORDERRULE_UPDATE", getProperty("Modifysortrule"), null, write_log, order);
            this.insertOperationLogType(ps, "ADVANCED_SECURITY_ORDERRULE_DELETE", getProperty("Deletesortrule"), null, write_log, order);

            this.insertOperationLogType(ps, "FUNCTION_PERMISSION", getProperty("Modifyoperationrights"), null, write_log, order);
            this.insertOperationLogType(ps, "RESOURCE_PERMISSION", getProperty("Modifyresourcepermissions"), null, write_log, order);

            this.insertOperationLogType(ps, "RESAUDIT_PASSED", getProperty("Auditby"), null, write_log, order);
            this.insertOperationLogType(ps, "RESAUDIT_NOPASS", getProperty("Auditnotthrough"), null, write_log, order);
            this.insertOperationLogType(ps, "RESAUDIT_DELETE", getProperty("Deleteauditinformation"), null, write_log, order);
            this.insertOperationLogType(ps, "RESAUDIT_SUBMIT", getProperty("Submitauditinformation"), null, write_log, order);

            // Adding a type means one more call in this list, placed before executeBatch, with a
            // c_id that does not clash with a row already in the table.
            this.insertOperationLogType(ps, "SYSTEM_CONFIG", getProperty("Modifysystemsettings"), null, write_log, order);
            this.insertOperationLogType(ps, "STARTUP", getProperty("Serverstartup"), null, write_log, order);
            this.insertOperationLogType(ps, "STOP", getProperty("Serverstop"), null, write_log, order);

            // Sends every queued row to the driver at once; if any row is rejected, for instance a
            // c_id the table already holds when it enforces uniqueness, the resulting
            // BatchUpdateException is a SQLException, so control lands in the catch below and the
            // method returns false.
            ps.executeBatch();
            // The statement is closed before success is reported; it is not used again after the
            // batch.
            ps.close();
            return true;
        } catch (SQLException ex) {
            // The logger is taken from the runtime class, so the message carries this task's class
            // name, and passing ex logs the stack trace with it.
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        }
    }

    /**
     * Shorthand for rows whose alias and description equal the name: it forwards name three times,
     * so a name of "X" gives c_name, c_alias and c_desc all "X". Any SQLException from binding
     * propagates to doUpgrade's catch.
     */
    private void insertOperationLogType(PreparedStatement ps, String id, String name, String pid, int write_log, int order) throws SQLException {
        this.insertOperationLogType(ps, id, name, name, name, pid, write_log, order);
    }

    /**
     * Binds the seven placeholders in column order and queues the row with addBatch; it executes
     * nothing, so the caller must call executeBatch afterwards or the queued rows are never
     * written.
     */
    private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int write_log, int order) throws SQLException {
        ps.setString(1, id);
        ps.setString(2, name);
        ps.setString(3, alias);
        ps.setString(4, desc);
        // A null parent id is bound with setNull typed as VARCHAR so c_pid receives SQL NULL; a
        // non-null id is bound as an ordinary string.
        if (pid == null) {
            ps.setNull(5, java.sql.Types.VARCHAR);
        } else {
            ps.setString(5, pid);
        }
        // write_log and order go in as plain ints; in this step they are 1 and 1 for every row, as
        // set at the top of doUpgrade.
        ps.setInt(6, write_log);
        ps.setInt(7, order);
        ps.addBatch();
    }

    /**
     * Names the version this step upgrades the repository to.
     */
    @Override
    public String getNewVersion() {

        return "0.0.18";
    }
}
