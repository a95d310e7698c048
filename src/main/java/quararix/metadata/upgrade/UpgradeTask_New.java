package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * The metadata module's first task: creates t_metadata, the documents of the metadata index (c_flag
 * '1' for those put in by hand, as the backup's export of the manual index reads them; the reference
 * ids separated by semicolons).
 */
public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// If t_metadata already exists, the task reports success without changing anything, so
			// running it again does no harm.
			if (UpgradeHelper.isTableExists(conn, "t_metadata"))
				return true;
			// The three column arrays are matched by position and must stay the same length and
			// order. c_id alone is false in the boolean array and is the only column in the last
			// array.
			String sql = UpgradeHelper.getCreateSQL(type, "t_metadata",
					new String[] { "c_id", "c_name", "c_alias", "c_desc", "c_type", "c_path", "c_content", "c_refid", "c_affid", "c_flag", "c_lastmodified", "c_extended" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
					new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true },
					new String[] { "c_id" });
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			return true;
		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// The statement is still null here when the table already existed or building the SQL
			// threw.
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
}
