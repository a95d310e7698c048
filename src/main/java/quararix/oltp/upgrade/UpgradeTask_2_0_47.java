/*
 * Creates the t_datatype_para table, fills it with six default rows, and adds a DATATYPE_REF_PARAM
 * node under ADVANCED_SECURITY in t_restree. The three steps run in that order on the caller's
 * connection; the inserts depend on the table created first. Any SQLException is logged, and the
 * method returns false. When all steps succeed, getNewVersion reports 2.0.48 as the version
 * reached.
 */
package quararix.oltp.upgrade;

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

public class UpgradeTask_2_0_47 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_0_47.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// 新增数据类型
			String sql = UpgradeHelper.getCreateSQL(type, "t_datatype_para",
					new String[] { "c_name", "c_type", "c_paramid",
							"c_operation" }, new ValueType[] {
							ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING }, new boolean[] {
							false, false, true, true },
					new String[] { "c_name" });

			// A plain Statement is enough for the generated DDL because it takes no parameters.
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			// 默认数据类型
			PreparedStatement prep = conn
					.prepareStatement("insert into t_datatype_para(c_name, c_type, c_paramid, c_operation)values(?, ?, ?, ?)");
			// One prepared statement is reused for all six rows: all four parameters are set again
			// before each executeUpdate. Each row pairs a display name read through getProperty
			// with a type keyword, an empty c_paramid and the operation "=".
			prep.setString(1, getProperty("DefaultFormatNameDouble"));
			prep.setString(2, "DOUBLE");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.setString(1, getProperty("DefaultFormatNameDate"));
			prep.setString(2, "DATE");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.setString(1, getProperty("DefaultFormatNameDatetime"));
			prep.setString(2, "DATETIME");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.setString(1, getProperty("DefaultFormatNameTime"));
			prep.setString(2, "TIME");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.setString(1, getProperty("DefaultFormatNameInteger"));
			prep.setString(2, "INTEGER");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.setString(1, getProperty("DefaultFormatNameString"));
			prep.setString(2, "STRING");
			prep.setString(3, "");
			prep.setString(4, "=");
			prep.executeUpdate();
			prep.close();

			// 新增节点
			prep = conn
					.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// The same string serves as both the node id and its resource type; c_pid places the
			// node under ADVANCED_SECURITY, and c_order is 400.
			prep.setString(1, "DATATYPE_REF_PARAM");
			prep.setString(2, getProperty("Thedatatypeoftheparameter"));
			prep.setString(3, getProperty("Thedatatypeoftheparameter"));
			prep.setString(4, "ADVANCED_SECURITY");
			prep.setString(5, "DATATYPE_REF_PARAM");
			prep.setInt(6, 400);
			// The permission XML is stored as plain text; the 2.0.54.2.4 task looks for this same
			// node with inherited="true" and rewrites it to this inherited="false" form.
			prep.setString(7,
					"<Permissions inherited=\"false\" role=\"ADMINS\"/>");
			prep.setString(8, getProperty("Thedatatypeoftheparameter"));
			// Created and last-modified come from two separate currentTimeMillis calls, so they
			// can differ by a millisecond.
			prep.setTimestamp(9, new java.sql.Timestamp(System
					.currentTimeMillis()));
			prep.setTimestamp(10, new java.sql.Timestamp(System
					.currentTimeMillis()));
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.48";
	}

}
