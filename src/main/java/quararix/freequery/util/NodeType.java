package quararix.freequery.util;

/**
 * SQL语法分析AST的节点类型
 * 
 */
public enum NodeType {
	// 其中常用的是EXPRESSION/TEXT/PARAM/COLUMN，其余的类型主要用于解析SDO上传上来的部分查询条件

	/** 表达式，用于说明一个节点并不是简单的文本 **/
	EXPRESSION, // 如果一个节点含有EXPRESSION类型，则此节点必定含有子节点

	/** 纯文本 **/
	TEXT,

	/** 参数 **/
	PARAM, // PARAM有两种，普通的参数，#条件参数：PARAM_IGNORE_AREA

	/** 列信息 **/
	COLUMN, // 包含COLUMN的EXPRESSION必定只包含COLUMN、TEXT和FUNCTION

	/** 函数 **/
	FUNCTION,

	/** 函数的参数 **/
	FUNCTION_PARAM, // FUNCTION的参数可以有多个，属性位置(position)表明顺序

	/** 表格 **/
	TABLE,

	/** 用户自定义属性 **/
	USER_PROP,
	
	/** 子查询 **/
	SUBQUERY,
	
	/** 条件#参数**/
	PARAM_IGNORE_AREA,
	
	/** 过滤条件**/
	FILTER,
	
	/** 手写查询**/
	RAWSQLQUERY;
}
