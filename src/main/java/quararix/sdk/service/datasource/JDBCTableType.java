package quararix.sdk.service.datasource;

/**
 * 表对象类型
 *
 */

public enum JDBCTableType {
	/**表*/
	TABLE,
	/**视图*/
	VIEW,
	/**过程*/
	PROC,
	/**宏*/
	MACRO
}
