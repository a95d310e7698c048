package quararix.index;

/**
 * 
 * 关于索引文件的状态
 *  
 */
public enum IndexStatus{
	/**
	 * 索引文件尚未被创建
	 */
	INVALID,
	
	/**
	 * 索引文件已经存在，但是不包含任何文档
	 */
	EMPTY,
	
	/**
	 * 索引正在重建
	 */
	REINDEXING,

	/**
	 * 索引可用
	 */
	AVAILABLE
}
