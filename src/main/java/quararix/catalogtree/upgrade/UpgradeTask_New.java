package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The catalog tree's first task: creates the resource tree table t_restree (with the status and extended
 * columns its node entity maps, which the freequery chain adds to an older table), with the index on the parent id
 * that a restore creates again, the root folders that the code names by id (resources, data sources, business
 * themes, parameters, user properties, data formats, portal pages) and the folders that the other modules' upgrade tasks put
 * their nodes under (the function folders, the advanced security folder), each named by its id.
 * Version 0.0.1 is the one RepositoryUpgradeHelper records for the catalog tree of a migrated repository.
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	/** id (also the name), alias (language key), parent id, order */
	private static final Object[][] FOLDERS = {
			{ "DEFAULT_TREENODE", "Resources", null, 100 },
			{ "DATASOURCES", "Datasource", null, 200 },
			{ "BUSINESS_THEMES", "Businesstheme", null, 300 },
			{ "PARAMS", "Parameters", null, 400 },
			{ "USER_PROPERTIES", "Userproperties", null, 500 },
			{ "DATAFORMATS", "DataFormat", null, 600 },
			{ "PORTAL_PAGE", "Page", null, 700 },
			{ "FUNCTIONS", "Functions", null, 760 },
			{ "catalog_number", "catalog_number", "FUNCTIONS", 1 },
			{ "catalog_string", "catalog_string", "FUNCTIONS", 2 },
			{ "ADVANCED_SECURITY", "Advancedsecurity", null, 900 } };

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// When the table already exists, true is returned at once and none of the folders
			// below are inserted.
			if (UpgradeHelper.isTableExists(conn, "t_restree"))
				return true;
			// Only c_resid is not null, and it is the primary key.
			String sql = UpgradeHelper.getCreateSQL(type, "t_restree",
					new String[] { "c_resid", "c_resname", "c_resalias", "c_resdesc", "c_restype", "c_pid", "c_order", "c_perm", "c_created", "c_lastmodified", "c_status", "c_extended" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.ASCII, ValueType.DATETIME, ValueType.DATETIME, ValueType.STRING, ValueType.ASCII },
					new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true },
					new String[] { "c_resid" });
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			stat.executeUpdate("CREATE INDEX c_restree_pid ON t_restree(c_pid)");
			insertFolders(conn);
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	private void insertFolders(Connection conn) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			// One timestamp for every row, so each folder's created and last modified times are
			// equal.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object[] folder : FOLDERS) {
				// The language text of the alias key serves as both the alias and the description.
				String name = getProperty((String) folder[1]);
				prep.setString(1, (String) folder[0]);
				prep.setString(2, (String) folder[0]);
				prep.setString(3, name);
				prep.setString(4, (String) folder[2]);
				// Roots take their own id as their type, so DATASOURCES has type DATASOURCES,
				// while catalog_number under FUNCTIONS has type FOLDER.
				prep.setString(5, folder[2] == null ? (String) folder[0] : "FOLDER");
				// Higher orders come first, so ADVANCED_SECURITY (900) leads the roots and
				// DEFAULT_TREENODE (100) ends them. Under FUNCTIONS, catalog_string (2) comes
				// before catalog_number (1).
				prep.setInt(6, (Integer) folder[3]);
				// Every folder is written with its permissions not inherited.
				prep.setString(7, PERM_INHERITED_FALSE);
				prep.setString(8, name);
				prep.setTimestamp(9, now);
				prep.setTimestamp(10, now);
				prep.executeUpdate();
			}
		} finally {
			closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
}
