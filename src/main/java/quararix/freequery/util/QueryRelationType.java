package quararix.freequery.util;

/**
 * 数据集的所有者查询的类型表示
 * 
 */
public enum QueryRelationType {
	/** 主查询 **/
	MAIN,
	/** 子查询 **/
	SUB,
	/** 联合 **/
	UNION,
	/** 联合（保留重复行） **/
	UNION_ALL,
	/** 数据集及其查询之间的关系未定义 **/
	UNDEFINE;
}
