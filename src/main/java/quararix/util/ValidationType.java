package quararix.util;

/**
 * 用于查询验证及查询方式
 */
public enum ValidationType
{
	/**
	 * 验证码
	 */
	MD5,
	/**
	 * DES sits between MD5 and CLASS, so its ordinal depends on that position.
	 */
	DES,
	/**
	 * 由查询验证类设定查询验证的方式
	 */
	CLASS
}
