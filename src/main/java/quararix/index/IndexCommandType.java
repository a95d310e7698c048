package quararix.index;

/**
 * 
 * IndexService的命令
 * 
 */
public enum IndexCommandType{
	/**
	 * 开始重建索引
	 */
	REBUILD_INDEX_BEGIN,
	/**
	 * 设置重建索引的任务总数
	 */
	REBUILD_INDEX_COUNT,
	/**
	 * 结束重建索引
	 */
	REBUILD_INDEX_END,
	/**
	 * 增量更新索引
	 */
	REBUILD_INDEX,
	/**
	 * 清除索引
	 */
	CLEAN_INDEX,
	
	/**
	 * 清除手动加入的索引
	 */
	CLEAN_MANUAL_INDEX,
	
	/**
	 * 删除索引
	 */
	DELETE_DOCUMENT,
	/**
	 * 增加索引
	 */
	ADD_DOCUMENT,
	/**
	 * 无效的命令
	 */
	UNKNOWN
}
