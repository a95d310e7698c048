package quararix.sdk.managereport;

/**
 * 度量
 */
public interface IMetric {

	/**
	 * 获取度量ID
	 */
	public String getId();

	/**
	 * 获取度量名
	 */
	public String getName();

	/**
	 * 获取度量别名
	 */
	public String getAlias();
	
}
