package quararix.freequery.util;

/**
 * 数据格式化显示风格
 */
public enum DataFormatViewType {
	
	/**
	 * ChartDataUtil converts these by name, so they must match
	 * quararix.chart.data.DataFormatViewType.
	 */
	NONE,
	TNUMBER,
	ENUMBER;

}
