package quararix.freequery.basicdata;

/**
 * The kind of a stored procedure of a data source (t_basicproc.c_tabletype): MACRO marks one that
 * a macro defines rather than the database. Stored by name.
 */
public enum JDBCTableType {
	/**
	 * Stored by name, so renaming this constant breaks the stored rows.
	 */
	MACRO
}
