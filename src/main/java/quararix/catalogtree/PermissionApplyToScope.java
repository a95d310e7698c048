package quararix.catalogtree;

/**
 * 权限继承范围。
 *
 */
public enum PermissionApplyToScope {

	/**
	 * 无。
	 */
	NONE,
	
	/**
	 * 子文件及子文件夹。
	 */
	FOLDER_FILE,
	
	/**
	 * 子文件夹。
	 */
	FOLDER_ONLY,
	
	/**
	 * 子文件。
	 */
	FILE_ONLY;
}
