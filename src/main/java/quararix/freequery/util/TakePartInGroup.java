/*
 * Says whether a field joins grouping: yes, no, or decided automatically.
 */
package quararix.freequery.util;

public enum TakePartInGroup {

	/**
	 * 参与分组项（比如表格中的显示维度,图表中的非标签字段）
	 */
	YES,
	
	/**
	 * 不参与分组项
	 */
	NO,
	
	/**
	 * 自动判断是否参与
	 */
	AUTO
}
