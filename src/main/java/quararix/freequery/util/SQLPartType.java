/*
 * Kinds of SQL fragment, with SQLUnknown for parts whose kind is not yet decided.
 */
package quararix.freequery.util;

/**
 * SQL语法分析AST的节点类型
 * 
 */
public enum SQLPartType {
	SQLSTR,
	SQLNUM,
	SQLFIELD,
	SQLTABLE,
	SQLQUERY,//子查询、主查询、联合查询都属于顶层Query
	SQLSUBQUERY,
	SQLUSERPROP,//自定义属性
	SQLUnknown;//还未进行该类型的判断
}
