/*
 * Sets up this module's repository schema on a database that has no recorded version yet.
 * doUpgrade looks up DATABASE_VERSION in t_systemconfig. When a row exists it only adopts that
 * value as the reported version; when none exists it runs createTables, insertData and
 * insertFuncData, in that order, on the same connection. createTables builds 25 tables through
 * UpgradeHelper.getCreateSQL, insertData adds six default formats to t_dataformat, and
 * insertFuncData registers eight functions and grants them to roles. The nextVersion field is the
 * state shared between doUpgrade and getNewVersion, and any SQLException stops the run, is logged,
 * and makes doUpgrade return false.
 */
package quararix.oltp.upgrade;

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

/**
 * Upgrade step for this module, built on UpgradeTask; getProperty, used for the localized names
 * below, is inherited from it.
 */
public class UpgradeTask_New extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	
	/**
	 * Version reported by getNewVersion. It holds "2.0.16" until doUpgrade finds a stored
	 * DATABASE_VERSION, which then replaces it. If that stored c_value is SQL NULL, JDBC getString
	 * returns null and so does getNewVersion.
	 */
	private String nextVersion = "2.0.16";
	
	/**
	 * Returns true both when the schema was built and when a version row already exists, so a true
	 * result alone does not say whether anything was created. It returns false only after an
	 * SQLException, which includes t_systemconfig itself being absent, because this method never
	 * creates that table.
	 */
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			Statement stat = conn.createStatement();
			// The key is written into the SQL text rather than bound, and only the first matching
			// row is read.
			ResultSet rs = stat.executeQuery("select c_value from t_systemconfig where c_key='DATABASE_VERSION'");
			boolean found = rs.next();
			// Adopting the stored value means a database that already records any version, for
			// example "1.9", makes this task report "1.9" rather than "2.0.16".
			if(found)
				nextVersion = rs.getString(1);
			// The result set and statement are closed before any DDL runs, so createTables opens
			// its own statement on the same connection.
			rs.close();
			stat.close();
			
			// Schema and seed data are written only when no version row was found, so a database
			// that already has one is left untouched.
			if(!found)
			{
				// Tables must come first because insertData writes into t_dataformat, which
				// createTables creates. t_funclist and t_role_func, used by insertFuncData, are
				// not among the created tables and must already exist.
				createTables(conn, type);
				insertData(conn, type);
				insertFuncData(conn, type);
			}
			return true;
		}
		catch(SQLException e)
		{
			// getNewVersion is read at failure time, so the message shows "2.0.16" unless a stored
			// version was read before the exception.
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			// getClass() is the runtime class, so this second entry goes to the logger of whatever
			// class is running, together with the exception's own message.
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Registers eight functions in t_funclist, then inserts 15 role-to-function pairs into
	 * t_role_func. Each function row uses one property value for its name, alias and description
	 * alike. The first failing insert throws, leaving the rows written before it.
	 */
	private void insertFuncData(Connection conn, DBType type) throws SQLException
	{
		PreparedStatement prep = null;
		// One prepared statement is reused for every row. JDBC keeps bound parameters between
		// executions, so every block rebinds all four placeholders before executeUpdate to avoid
		// carrying values over from the previous row.
		prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?, ?, ?, ?)");
		prep.setString(1, "BIZVIEWMANAGER");
		prep.setString(2, this.getProperty("BizViewManager"));
		prep.setString(3, this.getProperty("BizViewManager"));
		prep.setString(4, this.getProperty("BizViewManager"));
		prep.executeUpdate();
		prep.setString(1, "IMPORT_EXPORT");
		prep.setString(2, this.getProperty("Importexport"));
		prep.setString(3, this.getProperty("Importexport"));
		prep.setString(4, this.getProperty("Importexport"));
		prep.executeUpdate();
		prep.setString(1, "PROCQUERY");
		prep.setString(2, this.getProperty("ProcBizViewManager"));
		prep.setString(3, this.getProperty("ProcBizViewManager"));
		prep.setString(4, this.getProperty("ProcBizViewManager"));
		prep.executeUpdate();
		prep.setString(1, "QUERYBROWSER");
		prep.setString(2, this.getProperty("Analysisofbrowse"));
		prep.setString(3, this.getProperty("Analysisofbrowse"));
		prep.setString(4, this.getProperty("Analysisofbrowse"));
		prep.executeUpdate();
		prep.setString(1, "QUERYMANAGER");
		prep.setString(2, this.getProperty("QueryManager"));
		prep.setString(3, this.getProperty("QueryManager"));
		prep.setString(4, this.getProperty("QueryManager"));
		prep.executeUpdate();
		prep.setString(1, "SYSTEMMANAGER");
		prep.setString(2, this.getProperty("Systemmanagement"));
		prep.setString(3, this.getProperty("Systemmanagement"));
		prep.setString(4, this.getProperty("Systemmanagement"));
		prep.executeUpdate();
		prep.setString(1, "TEXTQUERY");
		prep.setString(2, this.getProperty("TextQuery"));
		prep.setString(3, this.getProperty("TextQuery"));
		prep.setString(4, this.getProperty("TextQuery"));
		prep.executeUpdate();
		prep.setString(1, "TOOLS");
		prep.setString(2, this.getProperty("ToolKit"));
		prep.setString(3, this.getProperty("ToolKit"));
		prep.setString(4, this.getProperty("ToolKit"));
		prep.executeUpdate();
		prep.close();
		
		// Grants, counted from the pairs below: ADMINS gets all eight functions; POWERUSERS gets
		// BIZVIEWMANAGER, QUERYMANAGER, TEXTQUERY, QUERYBROWSER and PROCQUERY; USERS gets
		// QUERYBROWSER only; GROUPADMINS gets SYSTEMMANAGER only. Every function id used here is
		// one of the eight inserted above.
		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?, ?)");
		prep.setString(1, "POWERUSERS");
		prep.setString(2, "BIZVIEWMANAGER");
		prep.executeUpdate();
		prep.setString(1, "POWERUSERS");
		prep.setString(2, "QUERYMANAGER");
		prep.executeUpdate();
		prep.setString(1, "POWERUSERS");
		prep.setString(2, "TEXTQUERY");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "BIZVIEWMANAGER");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "QUERYMANAGER");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "TEXTQUERY");
		prep.executeUpdate();
		prep.setString(1, "USERS");
		prep.setString(2, "QUERYBROWSER");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "QUERYBROWSER");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "PROCQUERY");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "SYSTEMMANAGER");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "TOOLS");
		prep.executeUpdate();
		prep.setString(1, "ADMINS");
		prep.setString(2, "IMPORT_EXPORT");
		prep.executeUpdate();
		prep.setString(1, "GROUPADMINS");
		prep.setString(2, "SYSTEMMANAGER");
		prep.executeUpdate();
		prep.setString(1, "POWERUSERS");
		prep.setString(2, "QUERYBROWSER");
		prep.executeUpdate();
		prep.setString(1, "POWERUSERS");
		prep.setString(2, "PROCQUERY");
		prep.executeUpdate();
		prep.close();
	}
	/**
	 * Seeds t_dataformat with one row per basic value type: DOUBLE, DATE, DATETIME, TIME, INTEGER
	 * and STRING. The display names come from properties, and prefix, suffix and unused pattern
	 * columns are stored as empty strings rather than NULL.
	 */
	private void insertData(Connection conn, DBType type) throws SQLException
	{
		PreparedStatement prep = null;
		// Binds follow the column types declared for t_dataformat in createTables: c_decimal is
		// INTEGER and is bound with setInt, and c_scale is DOUBLE and is bound with setDouble.
		prep = conn.prepareStatement("insert into t_dataformat(c_name, c_type, c_prefix, c_suffix, c_viewtype, c_decimal, c_scale, c_date, c_time) values(?, ?, ?, ?, ?, ?, ?, ?, ?)");
		prep.setString(1, this.getProperty("DefaultFormatNameDouble"));
		prep.setString(2, "DOUBLE");
		prep.setString(3, "");
		prep.setString(4, "");
		// Only the two numeric formats use TNUMBER as view type; the date, time and string rows
		// use NONE.
		prep.setString(5, "TNUMBER");
		// The decimal count is 2 for DOUBLE and 0 for every other format. Scale is 1 in all six
		// rows.
		prep.setInt(6, 2);
		prep.setDouble(7, 1);
		prep.setString(8, "");
		prep.setString(9, "");
		prep.executeUpdate();
		prep.setString(1, this.getProperty("DefaultFormatNameDate"));
		prep.setString(2, "DATE");
		prep.setString(3, "");
		prep.setString(4, "");
		prep.setString(5, "NONE");
		prep.setInt(6, 0);
		prep.setDouble(7, 1);
		// The date and time columns hold Java date-format patterns. DATETIME fills both, DATE only
		// the date, TIME only the time, and the rest leave both empty.
		prep.setString(8, "yyyy-MM-dd");
		prep.setString(9, "");
		prep.executeUpdate();
		prep.setString(1, this.getProperty("DefaultFormatNameDatetime"));
		prep.setString(2, "DATETIME");
		prep.setString(3, "");
		prep.setString(4, "");
		prep.setString(5, "NONE");
		prep.setInt(6, 0);
		prep.setDouble(7, 1);
		prep.setString(8, "yyyy-MM-dd");
		prep.setString(9, "HH:mm:ss");
		prep.executeUpdate();
		prep.setString(1, this.getProperty("DefaultFormatNameTime"));
		prep.setString(2, "TIME");
		prep.setString(3, "");
		prep.setString(4, "");
		prep.setString(5, "NONE");
		prep.setInt(6, 0);
		prep.setDouble(7, 1);
		prep.setString(8, "");
		prep.setString(9, "HH:mm:ss");
		prep.executeUpdate();
		prep.setString(1, this.getProperty("DefaultFormatNameInteger"));
		prep.setString(2, "INTEGER");
		prep.setString(3, "");
		prep.setString(4, "");
		prep.setString(5, "TNUMBER");
		prep.setInt(6, 0);
		prep.setDouble(7, 1);
		prep.setString(8, "");
		prep.setString(9, "");
		prep.executeUpdate();
		prep.setString(1, this.getProperty("DefaultFormatNameString"));
		prep.setString(2, "STRING");
		prep.setString(3, "");
		prep.setString(4, "");
		prep.setString(5, "NONE");
		prep.setInt(6, 0);
		prep.setDouble(7, 1);
		prep.setString(8, "");
		prep.setString(9, "");
		prep.executeUpdate();
		prep.close();
	}
	/**
	 * Issues one CREATE statement per table, 25 in all, in alphabetical order, on a single
	 * Statement. Each call passes four parallel arrays (column names, value types, a per-column
	 * flag, and the columns named in the last array), and in every table the first column is the
	 * only one flagged false and the only one listed last. The DBType-specific SQL text is built
	 * by UpgradeHelper.getCreateSQL.
	 */
	private void createTables(Connection conn, DBType type) throws SQLException
	{
		Statement stat = conn.createStatement();
		String sql = null;
		// When adding a column, extend the name, type and flag arrays at the same position. For
		// example, t_basicfield has seven entries in each of the first three arrays.
		sql = UpgradeHelper.getCreateSQL(type, "t_basicfield", 
								new String[]	{"c_bfieldid", "c_btableid", "c_bfieldname", "c_bfieldalias", "c_datatype", "c_dataformat", "c_bfielddesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_bfieldid"});
		// Each statement is logged at debug level before it runs, so if a CREATE fails, its text
		// is the last one logged.
		log.debug(sql);
		// A failure here throws at once, skipping the remaining tables and both insert steps in
		// doUpgrade.
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_basicproc", 
								new String[]	{"c_procid", "c_datasrcid", "c_catalog", "c_schema", "c_procname", "c_procalias", "c_procdesc", "c_resultindex"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
								new boolean[]	{false, true, true, true, true, true, true, true}, 
								new String[]	{"c_procid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_basicprocfield", 
								new String[]	{"c_procfieldid", "c_procid", "c_procfieldname", "c_procfieldalias", "c_datatype", "c_dataformat", "c_procfielddesc", "c_index"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
								new boolean[]	{false, true, true, true, true, true, true, true}, 
								new String[]	{"c_procfieldid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_basicprocparam", 
								new String[]	{"c_procparamid", "c_procid", "c_procparamname", "c_procparamalias", "c_datatype", "c_procparamdesc", "c_index"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_procparamid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_basictable", 
								new String[]	{"c_btableid", "c_datasrcid", "c_schema", "c_btablename", "c_btablealias", "c_btabledesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_btableid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		// Columns holding expressions, conditions, definitions or content use ValueType.ASCII,
		// while ids, names and descriptions use STRING. The SQL type each maps to for the given
		// DBType is chosen inside getCreateSQL.
		sql = UpgradeHelper.getCreateSQL(type, "t_bizattr", 
								new String[]	{"c_attrid", "c_themeid", "c_objectid", "c_datasrcid", "c_attrname", "c_attralias", "c_expression", "c_datatype", "c_dataformat", "c_condition", "c_attrdesc", "c_isingroup"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true, true, true, true, true, true}, 
								new String[]	{"c_attrid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_bizobject", 
								new String[]	{"c_objectid", "c_themeid", "c_datasrcid", "c_pobjectid", "c_objectname", "c_objectalias", "c_objectdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_objectid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_biztheme", 
								new String[]	{"c_themeid", "c_datasrcid", "c_viewid", "c_themename", "c_themealias", "c_themedesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_themeid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_bizview", 
								new String[]	{"c_viewid", "c_datasrcid", "c_viewname", "c_viewalias", "c_viewdefine", "c_viewdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_viewid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_bizviewfield", 
								new String[]	{"c_fieldid", "c_viewid", "c_fieldname", "c_fieldalias", "c_fielddesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true}, 
								new String[]	{"c_fieldid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_calcfield", 
								new String[]	{"c_fieldid", "c_datasrcid", "c_fieldname", "c_fieldalias", "c_fieldexp", "c_datatype", "c_dataformat", "c_condition", "c_fielddesc", "c_isingroup"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true, true, true, true}, 
								new String[]	{"c_fieldid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		// t_dataformat's column order and types must match the insert in insertData: nine columns,
		// with c_decimal INTEGER and c_scale DOUBLE.
		sql = UpgradeHelper.getCreateSQL(type, "t_dataformat",
								new String[]	{"c_name", "c_type", "c_prefix", "c_suffix", "c_viewtype", "c_decimal", "c_scale", "c_date", "c_time"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.DOUBLE, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true, true, true}, 
								new String[]	{"c_name"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_datasource", 
								new String[]	{"c_datasrcid", "c_datasrcname", "c_datasrcalias", "c_user", "c_password" , "c_drivertype", "c_driver", "c_url", "c_maxconnum", "c_validation", "c_datasrcdesc", "c_dbcharset"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true, true, true, true, true, true}, 
								new String[]	{"c_datasrcid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_exceltemplate", 
								new String[]	{"c_templateid", "c_viewid", "c_exceltemplate", "c_exceldefine"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII}, 
								new boolean[]	{false, true, true, true}, 
								new String[]	{"c_templateid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_filter", 
								new String[]	{"c_filterid", "c_datasrcid", "c_filtername", "c_filteralias", "c_filterexp", "c_filterdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_filterid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_jumprule", 
								new String[]	{"c_id", "c_name", "c_alias", "c_desc", "c_matcher", "c_display", "c_action"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII, ValueType.ASCII}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_id"});
		log.debug(sql);
		stat.executeUpdate(sql);
		// The widest table, with 19 entries in each of the first three arrays. The three
		// c_is…/c_multselect flag columns are INTEGER, and c_standby, c_default, c_compdefine and
		// c_root are ASCII.
		sql = UpgradeHelper.getCreateSQL(type, "t_parameter", 
								new String[]	{"c_paramid", "c_datasrcid", "c_paramname", "c_paramalias", "c_paramtype", "c_paramdesc", "c_standbytype", "c_standby", "c_defaulttype", "c_default", "c_isdisplay", "c_ismanual", "c_comptype", "c_compdefine", "c_roottype", "c_root", "c_treeexttype", "c_checkinstandby", "c_multselect"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.ASCII, ValueType.INTEGER, ValueType.INTEGER, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.INTEGER}, 
								new boolean[]	{false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, 
								new String[]	{"c_paramid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_portal", 
								new String[]	{"c_id", "c_content"}, 
								new ValueType[]	{ValueType.STRING, ValueType.ASCII}, 
								new boolean[]	{false, true}, 
								new String[]	{"c_id"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_report", 
								new String[]	{"c_reportid", "c_reportname", "c_reportalias", "c_reporttype", "c_content", "c_desc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_reportid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_rowpermission", 
								new String[]	{"c_id", "c_btableid", "c_expression"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.ASCII}, 
								new boolean[]	{false, true, true}, 
								new String[]	{"c_id"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_scheduletask", 
								new String[]	{"c_scheduletaskid", "c_scheduletaskname", "c_scheduletaskalias", "c_scheduletaskstatus", "c_scheduletaskdefine", "c_scheduletaskdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_scheduletaskid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_tablelink", 
								new String[]	{"c_tablelinkid", "c_srctableid", "c_srcfieldid", "c_desttableid", "c_destfieldid", "c_linktype", "c_expression"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_tablelinkid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_tablelinkview", 
								new String[]	{"c_viewid", "c_datasrcid", "c_viewname", "c_viewalias", "c_viewdefine", "c_tablelist", "c_viewdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true}, 
								new String[]	{"c_viewid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_transformrule", 
								new String[]	{"c_transformid", "c_datasrcid", "c_transformname", "c_transformalias", "c_transformtype", "c_transformrule", "c_ruledefine", "c_transformdesc"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING}, 
								new boolean[]	{false, true, true, true, true, true, true, true}, 
								new String[]	{"c_transformid"});
		log.debug(sql);
		stat.executeUpdate(sql);
		sql = UpgradeHelper.getCreateSQL(type, "t_urllink", 
								new String[]	{"c_id", "c_name", "c_alias", "c_desc", "c_url", "c_setting"}, 
								new ValueType[]	{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII}, 
								new boolean[]	{false, true, true, true, true, true}, 
								new String[]	{"c_id"});
		log.debug(sql);
		stat.executeUpdate(sql);
		// Closed only after all 25 statements have succeeded.
		stat.close();
	}
	
	/**
	 * Returns "2.0.16" before doUpgrade runs, or after a run that found no version row; after a
	 * run that found one, it returns that stored value.
	 */
	public String getNewVersion()
	{
		return nextVersion;
	}
}
