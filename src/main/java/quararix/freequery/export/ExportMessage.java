/*
 * Lists the steps of an export; toString returns each step's localized text, looked up by the
 * constant's name through a MessageHelper bound to this enum.
 */
package quararix.freequery.export;

import quararix.util.MessageHelper;

/**
 * 导出报表消息记录枚举类
 * 
 *
 */
public enum ExportMessage {
	
	/**
	 * 执行报表
	 */
	EXECUTE_REPORT,
	/**
	 * 读取数据
	 */
	GET_GRID_DATA,
	/**
	 * 处理行
	 */
	ADD_TO_FILE,
	/**
	 * 合并单元格
	 */
	MERGE_REGION,
	/**
	 * 下载报表
	 */
	DOWNLOAD_FILE;
	
	private static final MessageHelper helper = MessageHelper.getInstance(ExportMessage.class);
	
	public String toString() {
		return helper.getMessage(this.name());
	}
}
