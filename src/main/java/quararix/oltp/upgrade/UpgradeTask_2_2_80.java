/*
 * Creates the rule table and then its field table, each only when absent, using one shared
 * Statement. The two checks are independent, so a database that already holds one table gets just
 * the other. On a later run, a table that was already made is skipped.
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

/**
 * Creates the masking rule tables that MaskingRule and MaskingRuleField map, where they are missing:
 * t_mask_rule (one rule) and t_mask_rule_field (a field the rule applies to, linked by c_rule_id); moves
 * the version to 2.2.81.
 */
public class UpgradeTask_2_2_80 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_80.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			// The statement is created before either check, so it exists even when both tables are
			// present and nothing is executed.
			stat = conn.createStatement();
			// Free-form text columns (content, scope, extended) use the ASCII type, while
			// c_disabled and c_apply are INTEGER. Only the key c_rule_id is NOT NULL.
			if (!UpgradeHelper.isTableExists(conn, "t_mask_rule"))
				stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_mask_rule",
						new String[] { "c_rule_id", "c_name", "c_alias", "c_desc", "c_content", "c_scope", "c_disabled", "c_apply", "c_extended" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII, ValueType.INTEGER, ValueType.INTEGER, ValueType.ASCII },
						new boolean[] { false, true, true, true, true, true, true, true, true },
						new String[] { "c_rule_id" }));
			// c_rule_id here holds the id of the owning t_mask_rule row, but no foreign key is
			// declared; c_id alone is the primary key.
			if (!UpgradeHelper.isTableExists(conn, "t_mask_rule_field"))
				stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_mask_rule_field",
						new String[] { "c_id", "c_rule_id", "c_field_id", "c_field_alias", "c_source", "c_source_id", "c_content" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.STRING, ValueType.ASCII },
						new boolean[] { false, true, true, true, true, true, true },
						new String[] { "c_id" }));
			return true;
		} catch (SQLException e) {
			// A failure in either CREATE is logged and returned as false. A table created before
			// the failure is skipped by the existence check on a later run.
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "2.2.81";
	}
}
