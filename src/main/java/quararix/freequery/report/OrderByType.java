package quararix.freequery.report;

/**
 * 排序方式枚举
 * 
 *
 */
public enum OrderByType {
	/**
	 * Ascending order.
	 */
	ASC,    //升序
	/**
	 * Descending order.
	 */
	DESC,   //降序
	/**
	 * No sorting; setOrderBy removes the entry.
	 */
	NONE    //无排序
}
