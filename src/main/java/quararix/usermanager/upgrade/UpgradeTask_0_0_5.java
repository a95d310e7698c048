/*
 * Inserts seven function rows into t_funclist, from CREATE_METRICREPORT to ARCHIVE_ROLLBACK,
 * reusing one prepared statement. Each row's name, alias and description are the same getProperty
 * value. A SQLException stops the run at the failing insert, is logged with the package name and
 * target version, and yields false.
 */
package quararix.usermanager.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask 
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			// Only the four listed columns are set; any other t_funclist column takes its default
			// or null.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?, ?, ?, ?)");

			// Each block rebinds all four parameters before executeUpdate, so nothing carries over
			// from the previous row. Rows go in one at a time, so a failure on a later id leaves
			// the earlier inserts already executed.
			prep.setString(1, "CREATE_METRICREPORT");
			prep.setString(2, getProperty("CreateMetricReport"));
			prep.setString(3, getProperty("CreateMetricReport"));
			prep.setString(4, getProperty("CreateMetricReport"));
			prep.executeUpdate();
			
			prep.setString(1, "WRITE_BACK");
			prep.setString(2, getProperty("WriteBack"));
			prep.setString(3, getProperty("WriteBack"));
			prep.setString(4, getProperty("WriteBack"));
			prep.executeUpdate();
			
			prep.setString(1, "DATA_SAVE");
			prep.setString(2, getProperty("DataSave"));
			prep.setString(3, getProperty("DataSave"));
			prep.setString(4, getProperty("DataSave"));
			prep.executeUpdate();
			
			prep.setString(1, "DATA_AUDIT");
			prep.setString(2, getProperty("DataAudit"));
			prep.setString(3, getProperty("DataAudit"));
			prep.setString(4, getProperty("DataAudit"));
			prep.executeUpdate();
			
			prep.setString(1, "AUDIT_ROLLBACK");
			prep.setString(2, getProperty("Auditfallback"));
			prep.setString(3, getProperty("Auditfallback"));
			prep.setString(4, getProperty("Auditfallback"));
			prep.executeUpdate();
			
			// ARCHIVE uses the same text for the id and the property key; the other rows use
			// distinct keys.
			prep.setString(1, "ARCHIVE");
			prep.setString(2, getProperty("ARCHIVE"));
			prep.setString(3, getProperty("ARCHIVE"));
			prep.setString(4, getProperty("ARCHIVE"));
			prep.executeUpdate();
			
			prep.setString(1, "ARCHIVE_ROLLBACK");
			prep.setString(2, getProperty("Archivingfallback"));
			prep.setString(3, getProperty("Archivingfallback"));
			prep.setString(4, getProperty("Archivingfallback"));
			prep.executeUpdate();
			
			prep.close();
			return true;
		}
		catch(SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}
	
	/**
	 * 获取升级到的版本号
	 * @return 升级到的版本号
	 */
	public String getNewVersion() {
		return "0.0.6";
	}
}
