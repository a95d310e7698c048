package quararix.usermanager;

/**
 * 用户属性
 *
 */
public interface IUserProperty {
	/**
	 * 获取用户属性ID
	 */
	public String getId();
	
	/**
	 * 获取属性名称
	 * @return 用户属性名称
	 */
	public String getName();
	
	/**
	 * 获取用户属性别名
	 * @return 用户属性别名
	 */
	public String getAlias();
	
	/**
	 * 获取用户属性描述
	 * @return 用户属性描述
	 */
	public String getDesc();

	/**
	 * 获取用户属性的表达式
	 * @return 用户属性的表达式
	 */
	public String getExpression();

}
