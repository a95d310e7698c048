package quararix.freequery.util;

/**
 * Where a field comes from: a plain column, a calculated field, or a dataset, procedure or insight
 * output.
 */
public enum FieldType {
	
	/**
	 * 基本字段
	 */
	BASIC_FIELD,
	
	/**
	 * 业务视图输出字段
	 */
	BUSINESSVIEW_OUTPUT_FIELD,
	
	/**
	 * 业务视图自定义字段
	 */
	BUSINESSVIEW_CALC_FIELD,
	
	/**
	 * 自定义字段
	 */
	CALC_FIELD,
	
	/**
	 * 业务属性
	 */
	BUSINESS_ATTRIBUTE,
	
	/**
	 * 文本字段
	 */
	TEXT_FIELD,
	
	/**
	 * 过程字段
	 */
	PROC_FIELD,
	
	/**
	 * 数据集字段(Java数据集)
	 */
	JAVA_QUERY_DEFINE_FIELD,
	
	/**
	 * 洞察输出字段
	 */
	INSIGHT_OUPUT_FIELD,
	
	/**
	 * Smartbix数据集字段
	 */
	SMARTBIX_DATASET_FIELD,
	/**
	 * 过程的子查询字段
	 */
	PROC_SUBQUERY,
	/**
	 * 过程的结果集字段
	 */
	PROC_RESULTSET,
	
	/**
	 * 跨业务主题的引用计算字段
	 */
	REFCLAC
}
