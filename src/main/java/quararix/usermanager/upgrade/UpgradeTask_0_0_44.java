/*
 * Renames six CUSTOM_DEFINEDATASET_* functions in t_funclist, setting name, alias and description
 * to the same localized text from getProperty. The updates run through one prepared statement as a
 * JDBC batch, which is closed in finally. A SQLException is logged and yields false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_44 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_44.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			updateFunctions(conn);
    	}
    	catch(SQLException ex){
    		LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
    		return false;
    	}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.45";
	}

	@Override
	public String getDate() {
		return "2019-07-24 13:40:00";
	}

	private void updateFunctions(Connection conn) throws SQLException {
		String[][] funcs = new String[][] { 
			{ "CUSTOM_DEFINEDATASET_VISUALQUERY", getProperty("Visualquery") },
			{ "CUSTOM_DEFINEDATASET_RAWSQLQUERY", getProperty("RawSQL") },
			{ "CUSTOM_DEFINEDATASET_PROCEDUREQUERY", getProperty("Storedprocedurequery") },
			{ "CUSTOM_DEFINEDATASET_OLAPQUERY", getProperty("OlapDataset") },
			{ "CUSTOM_DEFINEDATASET_JAVAQUERY", getProperty("JavaQuery") },
			{ "CUSTOM_DEFINEDATASET_SQLQUERY", getProperty("SQLQuery") } 
		};

		PreparedStatement prep = null;
		String sql = null;
		try {
			// All three text columns get the same value; the function id only selects the row.
			sql = "update t_funclist set c_funcname=?, c_funcalias=?, c_funcdesc=? where c_funcid=?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			// Each row adds one batched update. An id with no matching row changes nothing, and
			// executeBatch sends all six together.
			for (String[] infos : funcs) {
				String funcId = infos[0];
				String name = infos[1];
				String alias = name;
				String desc = name;
				prep.setString(1, name);
				prep.setString(2, alias);
				prep.setString(3, desc);
				prep.setString(4, funcId);
				prep.addBatch();
			}
			prep.executeBatch();
		} finally {
			closeDBObject(null, prep);
		}
	}
}
