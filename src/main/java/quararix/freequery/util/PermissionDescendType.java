package quararix.freequery.util;

/**
 * 批量设置资源权限时可用于指定是否同时分别设置到子文件或子文件夹
 */
public enum PermissionDescendType {
	/**
	 * 都不设置到子文件、子文件夹的权限
	 */
	NONE,
	/**
	 * 设置到子文件、子文件夹的权限
	 */
	FOLDER_FILE,
	/**
	 * 设置到子文件夹的权限
	 */
	FOLDER_ONLY,
	/**
	 * 设置到子文件的权限
	 */
	FILE_ONLY;
}
