package quararix.freequery.util;

/**
 * 表的类型的枚举定义
 *
 */
public enum TableType
{
	/**
	 * The table kinds here are basic table, business view and text business view.
	 */
	BASIC_TABLE, 			//基本表
	BUSINESS_VIEW,			//业务主题
	TEXT_BUSINESS_VIEW  	//文本业务主题
}
