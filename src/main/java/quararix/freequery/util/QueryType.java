package quararix.freequery.util;

/**
 * 查询类型枚举
 */
public enum QueryType {
	/** SQL查询 **/
	SQL,

	/** 文本（txt）数据源查询 **/
	TEXT,

	/** 手写SQL **/
	RAWSQL,

	/** 固定值 **/
	CONST,

	/** 存储过程 **/
	PROC,

	/** Java **/
	JAVA;
}
