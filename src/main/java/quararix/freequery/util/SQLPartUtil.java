/*
 * Classifies SQL text by its leading keyword. Each method removes line feeds, trims and
 * upper-cases the text, then tests it against one of three keyword lists; sql must not be null.
 */
package quararix.freequery.util;

public class SQLPartUtil {
	private static final String[] SQL_ROOT_AUTHORITY_LIST = {"CREATE","ALTER","DROP","TRUNCATE","COMMENT","GRANT","REVOKE","INSERT","UPDATE","DELETE","LOCK"};
	private static final String[] SQL_QUERY_AUTHORITY_LIST = {"SELECT","SEL","WITH","IF","DECLARE"};
	private static final String[] SQL_NORMAL_QUERY_LIST = {"SELECT","SEL","WITH"};
	
	/**
	 * 判断SQL语句是否不以普通查询关键字（SELECT/SEL/WITH）开头
	 * @param sql SQL语句
	 * @return 不以普通查询关键字开头时返回true
	 */
	public static boolean isComplexSql(String sql) {
		// Matching is by prefix only, with no word boundary, so text such as "WITHX" counts as a
		// normal query start.
		sql = sql.replace("\n", "").trim().toUpperCase();
		for (String sqlPart : SQL_NORMAL_QUERY_LIST) {
			if (sql.startsWith(sqlPart)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断SQL语句是否不以查询关键字（SELECT/SEL/WITH/IF/DECLARE）开头
	 * @param sql SQL语句
	 * @return 不以查询关键字开头时返回true
	 */
	public static boolean isComplexQuery(String sql) {
		sql = sql.replace("\n", "").trim().toUpperCase();
		for (String sqlPart : SQL_QUERY_AUTHORITY_LIST) {
			if (sql.startsWith(sqlPart)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断SQL语句是否以DDL或DML关键字开头
	 * @param sql SQL语句
	 * @return 以DDL或DML关键字开头时返回true
	 */
	public static boolean isDDLOrDMLSql(String sql) {
		// Example: " drop table t" becomes "DROP TABLE T", which starts with DROP, so the result
		// is true.
		sql = sql.replace("\n", "").trim().toUpperCase();
		for (String sqlPart : SQL_ROOT_AUTHORITY_LIST) {
			if (sql.startsWith(sqlPart)) {
				return true;
			}
		}
		return false;
	}
}
