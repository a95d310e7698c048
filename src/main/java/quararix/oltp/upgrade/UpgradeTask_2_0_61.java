/*
 * Registers three new function entries in t_funclist and grants each of them to the ADMINS role in
 * t_role_func. It then moves three existing functions under the parent id tempParentIdNotExists
 * and refreshes the name, alias and description of nine existing functions from localized
 * properties. Every statement runs on the caller's connection. The first SQLException skips all
 * later steps and yields false, and nothing already executed is rolled back here.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_61 extends UpgradeTask {
	private final static Logger log = Logger
			.getLogger(UpgradeTask_2_0_61.class);

	/**
	 * Returns true only when both batches and all thirty doUpdate calls finish without an
	 * SQLException.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// One prepared insert serves three rows. Each group of setString calls overwrites the
			// previous parameters before addBatch captures them, so all six parameters must be set
			// again for every row.
			PreparedStatement prep = conn
					.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "MANAGE_TOOLKIT_EXPORTSYSTEMLOG");
			// The same property value fills c_funcname, c_funcalias and c_funcdesc, so a new
			// entry's three text columns always match.
			prep.setString(2, 
					getProperty("Exportsystemlog"));
			prep.setString(3, 
					getProperty("Exportsystemlog"));
			prep.setString(4, 
					getProperty("Exportsystemlog"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			prep.addBatch();

			prep.setString(1, "MANAGE_TOOLKIT_CLEARCACHE");
			prep.setString(2, 
					getProperty("Emptythecache"));
			prep.setString(3, 
					getProperty("Emptythecache"));
			prep.setString(4, 
					getProperty("Emptythecache"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "MANAGE_TOOLKIT");
			prep.addBatch();
			
			// DASHBOARD gets a null c_pfuncid, while the two toolkit rows above are placed under
			// MANAGE_TOOLKIT.
			prep.setString(1, "DASHBOARD");
			prep.setString(2, 
					getProperty("Dashboard"));
			prep.setString(3, 
					getProperty("Dashboard"));
			prep.setString(4, 
					getProperty("Dashboard"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, null);
			prep.addBatch();

			// The function rows are inserted before the grants below run, so every granted
			// c_funcid already exists in t_funclist by then.
			prep.executeBatch();
			prep.close();
			prep = null;

			// A second statement batches one ADMINS grant for each of the three ids inserted
			// above.
			prep = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_TOOLKIT_EXPORTSYSTEMLOG");
			prep.addBatch();
			prep.setString(1, "ADMINS");
			prep.setString(2, "MANAGE_TOOLKIT_CLEARCACHE");
			prep.addBatch();
			prep.setString(1, "ADMINS");
			prep.setString(2, "DASHBOARD");
			prep.addBatch();
			prep.executeBatch();
			prep.close();
			prep = null;
			
			// These three functions get the parent id value tempParentIdNotExists. No t_funclist
			// row with that id is created in this task.
			doUpdate(conn, "CUSTOM_DEFINEDATASET_MULTIDIMENSIONQUERY", "t_funclist", "c_pfuncid", "tempParentIdNotExists");
			doUpdate(conn, "CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT", "t_funclist", "c_pfuncid", "tempParentIdNotExists");
			doUpdate(conn, "MANAGE_METADATAANALYSIS", "t_funclist", "c_pfuncid", "tempParentIdNotExists");
			
			// doUpdate sets one column per statement, so each function needs three calls. For
			// example, BROWSE_FLEXIBLEREPORT takes three updates to write the same
			// Flexibleanalysis text into its name, alias and description.
			doUpdate(conn, "BROWSE_FLEXIBLEREPORT", "t_funclist", "c_funcname", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "BROWSE_FLEXIBLEREPORT", "t_funclist", "c_funcalias", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "BROWSE_FLEXIBLEREPORT", "t_funclist", "c_funcdesc", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT", "t_funclist", "c_funcname", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT", "t_funclist", "c_funcalias", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT", "t_funclist", "c_funcdesc", 
					getProperty("Flexibleanalysis"));
			doUpdate(conn, "MANAGE_TOOLKIT_DELETEOPERATIONLOG", "t_funclist", "c_funcname", 
					getProperty("Thedeletionlog"));
			doUpdate(conn, "MANAGE_TOOLKIT_DELETEOPERATIONLOG", "t_funclist", "c_funcalias", 
					getProperty("Thedeletionlog"));
			doUpdate(conn, "MANAGE_TOOLKIT_DELETEOPERATIONLOG", "t_funclist", "c_funcdesc", 
					getProperty("Thedeletionlog"));
			doUpdate(conn, "MANAGE_TOOLKIT_VIEWOPERATIONLOG", "t_funclist", "c_funcname", 
					getProperty("Viewtheoperationslog"));
			doUpdate(conn, "MANAGE_TOOLKIT_VIEWOPERATIONLOG", "t_funclist", "c_funcalias", 
					getProperty("Viewtheoperationslog"));
			doUpdate(conn, "MANAGE_TOOLKIT_VIEWOPERATIONLOG", "t_funclist", "c_funcdesc", 
					getProperty("Viewtheoperationslog"));
			doUpdate(conn, "MANAGE_TOOLKIT_EXPORTRESOURCE", "t_funclist", "c_funcname", 
					getProperty("Exportresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_EXPORTRESOURCE", "t_funclist", "c_funcalias", 
					getProperty("Exportresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_EXPORTRESOURCE", "t_funclist", "c_funcdesc", 
					getProperty("Exportresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTRESOURCE", "t_funclist", "c_funcname", 
					getProperty("Importresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTRESOURCE", "t_funclist", "c_funcalias", 
					getProperty("Importresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTRESOURCE", "t_funclist", "c_funcdesc", 
					getProperty("Importresources"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYBACKUP", "t_funclist", "c_funcname", 
					getProperty("Backuptheknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYBACKUP", "t_funclist", "c_funcalias", 
					getProperty("Backuptheknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYBACKUP", "t_funclist", "c_funcdesc", 
					getProperty("Backuptheknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYRESTORE", "t_funclist", "c_funcname", 
					getProperty("Recoveryknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYRESTORE", "t_funclist", "c_funcalias", 
					getProperty("Recoveryknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_REPOSITORYRESTORE", "t_funclist", "c_funcdesc", 
					getProperty("Recoveryknowledgebase"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION", "t_funclist", "c_funcname", 
					getProperty("Importdatabasefunctions"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION", "t_funclist", "c_funcalias", 
					getProperty("Importdatabasefunctions"));
			doUpdate(conn, "MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION", "t_funclist", "c_funcdesc", 
					getProperty("Importdatabasefunctions"));
			return true;
		} catch (SQLException e) {
			// The stack trace goes to the log, and the caller learns of the failure only through
			// false.
			log.error("Error", e);
			return false;
		}
	}
	
	/**
	 * Table and column names are concatenated into the SQL because identifiers cannot be bound as
	 * parameters. Only the value and the function id are bound. For example, doUpdate(conn, "X",
	 * "t_funclist", "c_funcname", "v") runs update t_funclist set c_funcname=? where c_funcid=?
	 * with v and X. An id that matches no row updates zero rows and throws nothing.
	 */
	private void doUpdate(Connection conn, String funcId, String tableName, String colName, String value) throws SQLException{
		PreparedStatement prep = conn
		.prepareStatement("update " + tableName + " set " + colName + "=? where c_funcid=?");
		prep.setString(1, value);
		prep.setString(2, funcId);
		prep.executeUpdate();
		prep.close();
	}

	/**
	 * Reports the version the schema reaches after this task, one step past the version in the
	 * class name.
	 */
	public String getNewVersion() {
		return "2.0.62";
	}
}
