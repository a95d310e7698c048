/*
 * Registers twenty-one operation-log types, covering OLAP reports, datasets, datasources, cubes,
 * custom members, named sets and parameters, by adding one row per type to t_operationlog_type
 * through a single prepared insert run as a batch. doUpgrade prepares the statement and queues
 * each row through the short insertOperationLogType overload. That overload copies the caption
 * into name, alias and desc and hands off to the full overload, which binds all seven parameters
 * and calls addBatch. The batch runs once at the end, and an SQLException anywhere is logged and
 * turns into a false result.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_20 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		PreparedStatement sql_type = null;
		try {
			sql_type = conn
					.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order)"
							+ " values(?, ?, ?, ?, ?, ?, ?)");
			// Every row here has no parent (pid null), write_log 1 and order 20; OLAP_DATASET_OPEN
			// and OLAP_DATASET_UPDATE below share the caption key OlapDataset, so their name,
			// alias and desc texts are equal while their ids differ.
			insertOperationLogType(sql_type, "OLAP_REPORT_CREATE", getProperty("CreateOlapAnalysis"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_REPORT_UPDATE", getProperty("Modifiedmultidimensionalanalysis"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_REPORT_DELETE", getProperty("Deletemultidimensionalanalysis"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_DATASET_OPEN", getProperty("OlapDataset"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_DATASET_UPDATE", getProperty("OlapDataset"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_REPORT_DISCOVER", getProperty("DiscoverMultidimensionAlanalysis"), null, 1, 20);
			insertOperationLogType(sql_type, "EXPORT_OLAP_REPORT", getProperty("Exportmultidimensionalanalysis"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_DATASOURCE_CREATE", getProperty("Anewmultidimensionaldatasource"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_DATASOURCE_UPDATE", getProperty("Modifymultidimensionaldatasource"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_DATASOURCE_DELETE", getProperty("Deletemultidimensionaldatasource"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_CUBE_ADD", getProperty("Addcube"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_CUBE_DELETE", getProperty("Deletecube"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_CUSTOM_MEMBER_CREATE", getProperty("Newglobalcustommember"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_CUSTOM_MEMBER_UPDATE", getProperty("Modifyglobalcustommember"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_CUSTOM_MEMBER_DELETE", getProperty("Deleteglobalcustommember"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_NAMED_SET_CREATE", getProperty("Newglobalnamedset"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_NAMED_SET_UPDATE", getProperty("Modifyglobalnamedsets"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_NAMED_SET_DELETE", getProperty("Deleteglobalnamedset"), null, 1, 20);

			insertOperationLogType(sql_type, "OLAP_PARAM_CREATE", getProperty("Newparameters"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_PARAM_UPDATE", getProperty("Modifyparameter"), null, 1, 20);
			insertOperationLogType(sql_type, "OLAP_PARAM_DELETE", getProperty("Deleteparameter"), null, 1, 20);

			// Nothing reaches the table until executeBatch runs; a failure here is caught below
			// and reported as false.
			sql_type.executeBatch();
			sql_type.close();
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("upgrade failed", e);
			return false;
		}
		return true;
	}

	/**
	 * Short form for rows whose name, alias and description are the same text: a call with caption
	 * "X" stores "X" in c_name, c_alias and c_desc alike.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String caption, String pid, int write_log, int order)
			throws SQLException {
		insertOperationLogType(ps, id, caption, caption, caption, pid, write_log, order);
	}

	/**
	 * Binds the seven placeholders in the insert's column order, c_id through c_order, and only
	 * queues the row with addBatch; the caller must run executeBatch afterwards.
	 */
	private void insertOperationLogType(PreparedStatement ps, String id, String name, String alias, String desc, String pid, int write_log, int order)
			throws SQLException {
		ps.setString(1, id);
		ps.setString(2, name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		// A null pid is bound explicitly as SQL NULL of type VARCHAR rather than through
		// setString; in this file every call passes null.
		if (pid == null) {
			ps.setNull(5, Types.VARCHAR);
		} else {
			ps.setString(5, pid);
		}
		ps.setInt(6, write_log);
		ps.setInt(7, order);
		ps.addBatch();
	}

	/**
	 * Returns "0.0.21", one step past the 0.0.20 in the class name.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.21";
	}
}
