/*
 * Registers nine function rows in t_funclist as two groups, whose top rows CUSTOM and MANAGER have
 * a null parent. It then moves the SYSTEMMANAGER and TOOLS rows under MANAGER and grants all nine
 * new functions to the ADMINS role. Every step uses the caller's connection inside one try block.
 * An SQLException is logged and turned into a false return, and no step after the failing one
 * runs.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_57 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_57.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// Each row is id, name, alias, description, system id and parent id, in the column
			// order of the insert below. Name, alias and description share one getProperty text,
			// and a null parent marks a top-level function.
			String[][] funcs = new String[][]{
				{"CUSTOM", getProperty("Showcustom"), getProperty("Showcustom"), getProperty("Showcustom"), "DEFAULT_SYS", null},
					{"DISPLAYCUSTOM", getProperty("Showcustom"), getProperty("Showcustom"), getProperty("Showcustom"), "DEFAULT_SYS", "CUSTOM"},
					{"DEFINEDATASET", getProperty("Datasetdefinition"), getProperty("Datasetdefinition"), getProperty("Datasetdefinition"), "DEFAULT_SYS", "CUSTOM"},
					{"COMMONSETTINGS", getProperty("Publicsettings"), getProperty("Publicsettings"), getProperty("Publicsettings"), "DEFAULT_SYS", "CUSTOM"},
					{"PORTALMANAGER", getProperty("PortalManagement"), getProperty("PortalManagement"), getProperty("PortalManagement"), "DEFAULT_SYS", "CUSTOM"},
					{"CATALOGPUBLISH", getProperty("Catalogpublishing"), getProperty("Catalogpublishing"), getProperty("Catalogpublishing"), "DEFAULT_SYS", "CUSTOM"},
					{"MANAGER", getProperty("Management"), getProperty("Management"), getProperty("Management"), "DEFAULT_SYS", null},
					{"USERMANAGER", getProperty("Usermanagement"), getProperty("Usermanagement"), getProperty("Usermanagement"), "DEFAULT_SYS", "MANAGER"},
					{"METADATAANALYSIS", getProperty("Metadataanalysis"), getProperty("Metadataanalysis"), getProperty("Metadataanalysis"), "DEFAULT_SYS", "MANAGER"}
					};
			PreparedStatement prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			for (int i = 0; i < funcs.length; ++i) {
				prep.setString(1, funcs[i][0]);
				prep.setString(2, funcs[i][1]);
				prep.setString(3, funcs[i][2]);
				prep.setString(4, funcs[i][3]);
				prep.setString(5, funcs[i][4]);
				prep.setString(6, funcs[i][5]);
				prep.addBatch();
			}
			prep.executeBatch();
			prep.close();
			
			// One statement serves both reparentings by rebinding its parameters. Each update only
			// matches a row whose id already exists, so it changes nothing if SYSTEMMANAGER or
			// TOOLS is absent.
			prep = conn.prepareStatement("update t_funclist set c_pfuncid = ? where c_funcid = ?");
			prep.setString(1, "MANAGER");
			prep.setString(2, "SYSTEMMANAGER");
			prep.executeUpdate();
			prep.setString(1, "MANAGER");
			prep.setString(2, "TOOLS");
			prep.executeUpdate();
			prep.close();
			
			// bs records whether any grant was added to the batch, so executeBatch runs only when
			// the batch is not empty.
			boolean bs = false;
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			for (int i = 0; i < funcs.length; ++i) {
				prep.setString(1, "ADMINS");
				prep.setString(2, funcs[i][0]);
				prep.addBatch();
				bs = true;
			}
			if (bs) {
				prep.executeBatch();
			}
			prep.close();
			
			return true;
		}catch(SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.58";
	}

}
