/*
 * Creates the t_builtin_reports table if it is missing and seeds it with eight built-in report
 * rows, each holding an id, a report type and a sign string. The create SQL comes from
 * UpgradeHelper for the given dbType. Each row is then looked up by c_id and inserted only when
 * absent, so running the task again adds no duplicates. On an SQLException the error is logged and
 * false is returned, and the finally block passes all three statements to closeDBObject.
 */
package quararix.repository.upgrade;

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

public class UpgradeTask_0_0_24 extends UpgradeTask {
	private final static Logger log = Logger.getLogger(UpgradeTask_0_0_24.class);
	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		Statement stat = null;
		PreparedStatement prep = null;
		PreparedStatement query = null;
		try {
			String sql_c_builtin_reports = null;
			// Only the flag paired with c_extended is true in the boolean array below; c_id is
			// passed as the key column.
			boolean c_extended_lob = true;
			// t_builtin_reports table
				sql_c_builtin_reports = UpgradeHelper.getCreateSQL(dbType, "t_builtin_reports",
						new String[]{"c_id", "c_type", "c_extended", "c_sign"},
						new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING},
						new boolean[]{false, false, c_extended_lob, false}, new String[]{"c_id"});
				// The table is created only when it does not exist yet, so the task can run again.
				if (!UpgradeHelper.isTableExists(conn, "t_builtin_reports")) {
					stat = conn.createStatement();
					stat.executeUpdate(sql_c_builtin_reports);
				}
				// Init data
				String sql_insert = "insert into t_builtin_reports(c_id, c_type, c_sign) values(?, ?, ?)";
				// c_extended is left out of the insert, so seeded rows carry only id, type and
				// sign.
				prep = conn.prepareStatement(sql_insert);
				// Each entry is {c_id, c_type, c_sign}: seven SIMPLE_REPORT rows and one
				// SPREADSHEET_REPORT row.
				String[][] list = new String[][]{
						{ "I2c94ea86296db80801296dd20f12005a", "SIMPLE_REPORT", "dR6Br3EV5C64rbx9CKfWVKpr/dzb2BGg31fZJuN5XFxaLYE27uS5XbQhcFPjyschL1CvupSqY6gjPN57AY/ylQ==" },
						{ "I2c9410a72d7d2295012d7d2295df0000", "SIMPLE_REPORT", "T6iWUEG+f71pxma2w4DlVa3aeW2PD8CR92onflOo2DSP9V39Mk56MSecz2mmhCFcFI/y7BPcm+2rtiDNm+Kl3Q==" },
						{ "I2c94ea86298cbe6c01298cfd9ba900fa", "SIMPLE_REPORT", "WYfvTBCkekWYtegRB31ZsACracxUNYKuUxgiKUKlha+4M3TLolK1xOPkO+GMYBLfqx7ZcDGz/nGWPLtrjC07IQ==" },
						{ "I2c94ea9f2567c7ec012567ef00b40046", "SIMPLE_REPORT", "Rq/EEHqlcRue2qI8x3i7S8dkGevEq8cvzRyECrT10x9SHa6qNJsn1BDPnQn3nF5QNW6CD76ipqeCUwTTE9pBPA==" },
						{ "I2c94ea9f25d9c4f50125d9e65b2b00d9", "SIMPLE_REPORT", "VG/v6AiTNmXAMdU6GilELv7lxwMLjzDyY4vDbx3wjA+Ws98aHdUy2k7hBGdTnFlnvEkbxnKLakknE5n9rPSVzA==" },
						{ "I402881f738d5a79a0138d5c88f7e0089", "SIMPLE_REPORT", "U/KyooWjpPGv2Laf62CrfbTY5s0mH7xA5kjwMhWWNgZi7HLYrQmtwcwVWbl/ndugLL8I58wRWgWIhYb/n3BFlA==" },
						{ "I402881f738d5a79a0138d67650d00299", "SIMPLE_REPORT", "CGGclJR8V++D1pbQnhX3glGio/O+HUE0rGPiaVtZwVQ+/TDiYRv1ce4/xh8JI6CjNc4q/06LnMqmLsXaikPluQ==" },
						{ "I402882c701552f492f49736e01552f4df2c50013", "SPREADSHEET_REPORT", "HERq0GVYmlay81gWOryfR6zutFEh1myMDVJlr0FFDux1e1nGLIZ1BfkBKbMmiI+WyegHXkcoA2bIQ/5LMxpKoA==" }
					};
				// The existence query is prepared once and reused for every entry, with only its
				// parameter changed.
				query = conn.prepareStatement("select c_id from t_builtin_reports where c_id = ?");
				for (String[] item : list) {
					query.setString(1, item[0]);
					ResultSet rs = query.executeQuery();
					boolean exists;
					// Closing in finally releases each result set even when next() throws.
					try {
						exists = rs.next();
					} finally {
						rs.close();
					}
					if (exists) {
						continue;
					}
					prep.setString(1, item[0]);
					prep.setString(2, item[1]);
					prep.setString(3, item[2]);
					// Each insert runs at once rather than in a batch, so rows written before a
					// failing one are not undone by this method.
					prep.executeUpdate();
				};
		} catch (SQLException e) {
			log.error("Upgrade module0.0.24 '"+this.getClass().getPackage().getName()+"' to "+ getNewVersion() + " fail.", e);
			// The finally block still runs after this return, so the statements reach
			// closeDBObject on both the success and the failure path.
			return false;
		}finally {
			//关闭连接
			closeDBObject(null,prep);
			closeDBObject(null,query);
			closeDBObject(null,stat);
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.25";
	}
}
