package quararix.sdk.managereport;

/**
 * 多维分析表格
 */
public interface IManageReport {

	/**
	 * 获取多维表格资源ID
	 */
	public String getId();

	/**
	 * 获取多维表格资源名称
	 */
	public String getName();

	/**
	 * 获取多维表格别名
	 */
	public String getAlias();

	/**
	 * 获取多维表格描述
	 */
	public String getDesc();

	/**
	 * 获取对应映射表ID
	 */
	public String getMapTable();

}
