package quararix.metadata;

import quararix.util.MessageHelper;

/**
 * 模块元数据错误信息
 */
public enum MetadataErrorCode {
	/**
	 * As with the index error codes, each constant's text comes from a message lookup by name().
	 */
	SET_INDEX_DIRECTORY_FAIL,	// 指定索引目录失败
	GET_INDEX_DIRECTORY_FAIL,//获取索引目录失败
	CLEAN_INDEX_FAIL,	// 清空索引失败
	ADD_DOCUMENT_FAIL,	// 添加索引失败
	DELETE_DOCUMENT_FAIL,	// 删除索引失败
	SEARCH_DOCUMENT_FAIL,	// 搜索索引失败
	COMMIT_FAIL,	// 提交操作(例如add、delete等)失败
	INDEX_STATUS_REBUILDING, // 索引正在重建
	INDEX_STATUS_INVALID, 	 // 索引无效
	INDEX_STATUS_UNKNOWN,	 // 索引状态未知
	INDEX_SERVER_URL_INVALID, 	 // 索引服务器地址无效
	INDEX_SERVER_CONNECT_FAIL, 	 // 连接索引服务器失败
	/**
	 * The index cannot be built or searched when the local service is disabled and no remote
	 * connection can be made.
	 */
	PROHIBIT_BUILD_INDEX;	// 本地索引服务被禁用，且不能远程连接，因此不能够建立索引、搜索等操作
	/**
	 * Loaded once, when the enum class is initialised.
	 */
	private static final MessageHelper helper = MessageHelper.getInstance(MetadataErrorCode.class);
	/**
	 * Returns localised text; compare codes by identity or name().
	 */
	public String toString() {
		return helper.getMessage(name());
	}
}
