package quararix.freequery.util;

/**
 * 参数类型枚举
 */
public enum ParameterType {
	/** 自定义参数，如类目 **/
	CUSTOM,

	/** 普通参数 **/
	COMMON,

	/** 输出参数 **/
	OUTPUT;
}
