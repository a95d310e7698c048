package quararix.util;

/**
 * 用户级别
 */
public enum UserLevel
{
	/**
	 * 系统管理员
	 */
	ADMINS,

	/**
	 * 分组管理员
	 */
	GROUPADMINS,

	/**
	 * 普通用户
	 */
	USER,

	/**
	 * 无效用户
	 */
	NULL
}
