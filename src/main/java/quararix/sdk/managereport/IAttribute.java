package quararix.sdk.managereport;

/**
 * 属性
 */
public interface IAttribute {

	/**
	 * 获取属性ID
	 */
	public String getId();

	/**
	 * 获取属性名
	 */
	public String getName();

	/**
	 * 获取属性别名
	 */
	public String getAlias();
	
}
