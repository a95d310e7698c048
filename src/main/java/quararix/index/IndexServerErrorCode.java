/*
 * Lists the index service error codes; toString returns a message looked up by the constant's name
 * through a MessageHelper bound to this enum class.
 */
package quararix.index;

import quararix.util.MessageHelper;

/**
 * 索引服务的错误码
 */
public enum IndexServerErrorCode {
	UNKNOWN_ERROR, 					// 未知错误
	INDEX_DIRECTORY_INVALID, 		// 索引目录无效
	REBUILD_INDEX_IS_RUNNING,		// 正在重建索引
	INDEX_NOT_INIT, 				// 索引没有初始化
	PARAMETER_VALUE_INVALID,
	CMD_EXECUTE_FAILED,				// 执行命令失败
	INDEX_WRITER_IS_NULL,			// writer为空
	INDEX_SEARCHER_IS_NULL,			// searcher为空
	INDEX_DIRECTORY_INIT_FAILED;	// 初始化IndexDirectory失败，处理Directory的Supplier失败
	private static final MessageHelper helper = MessageHelper.getInstance(IndexServerErrorCode.class);
	/**
	 * Renaming a constant changes its lookup key, so its message entry must be renamed with it.
	 */
	public String toString() {
		return helper.getMessage(name());
	}
}
