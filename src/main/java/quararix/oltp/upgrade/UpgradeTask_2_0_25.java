/*
 * Rebuilds t_scheduletask: it drops the table, discarding its rows, and then creates it again with
 * seven columns keyed on c_scheduletaskid. The new table includes the c_nextruntime column that
 * the 2.0.17 task added. If the drop fails the create is skipped, and either failure is logged and
 * returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_0_25 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_25.class);
	public UpgradeTask_2_0_25() {
		super();
	}

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("drop table t_scheduletask");

			// The id and name columns are non-nullable. The define column uses the ASCII value
			// type and every other column is a string, apart from the datetime c_nextruntime.
			String sql = UpgradeHelper.getCreateSQL(type, "t_scheduletask",
					new String[] {"c_scheduletaskid", "c_scheduletaskname", "c_scheduletaskalias", "c_scheduletaskstatus", "c_scheduletaskdefine", "c_scheduletaskdesc", "c_nextruntime"},
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.DATETIME},
					new boolean[] {false, false, true, true, true, true, true},
					new String[] {"c_scheduletaskid"});

			stmt.executeUpdate(sql);
			stmt.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.26";
	}
}
