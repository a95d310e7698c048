package quararix.freequery.util;

/**
 * 用户的等级的枚举定义
 *
 */
public enum UserLevel
{
	/**
	 * NULL is a constant of its own, not a missing level.
	 */
	ADMINS, 		//ADMINS 管理员
	GROUPADMINS, 	//GROUPADMINS 业务主题管理员
	USER, 	//USER 普通权限
	NULL 
}
