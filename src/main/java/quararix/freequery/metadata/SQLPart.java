package quararix.freequery.metadata;

import quararix.freequery.util.SQLPartType;

/**
 * A piece of SQL built from an expression item: its text, its kind, and the statements that must run
 * before (prepare) and after (clean-up) the query that holds it.
 */
public class SQLPart {
	private SQLPartType type;
	private String sqlStr;
	private String prepareSqlStr;
	private String cleanupSqlStr;

	/**
	 * Prepare and clean-up statements start out null, and readers skip them while null.
	 */
	public SQLPart(SQLPartType type, String sqlStr) {
		this.type = type;
		this.sqlStr = sqlStr;
	}

	public SQLPartType getType() {
		return type;
	}

	public void setType(SQLPartType type) {
		this.type = type;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public String getPrepareSqlStr() {
		return prepareSqlStr;
	}

	public void setPrepareSqlStr(String prepareSqlStr) {
		this.prepareSqlStr = prepareSqlStr;
	}

	public String getCleanupSqlStr() {
		return cleanupSqlStr;
	}

	public void setCleanupSqlStr(String cleanupSqlStr) {
		this.cleanupSqlStr = cleanupSqlStr;
	}

	/**
	 * Only the query text; the prepare and clean-up statements are not part of it.
	 */
	public String toString() {
		return sqlStr;
	}
}
