package quararix.sdk.managereport;

/**
 * 多维分析表格校验规则
 */
public interface IRuleBO {

	/**
	 * 获取校验规则ID
	 */
	public String getId();

	/**
	 * 记录每个校验条件的语句格式为：[Jan]=1.2*[Metric]+[Metric]/2&&[Feb]=20+[Metric]
	 */
	public String getContent();

	/**
	 * 获取校验规则名称
	 */
	public String getName();

	/**
	 * 获取校验规则指标
	 */
	public String getMetric();

	/**
	 * 获取校验规则类别
	 */
	public String getAttribute();


	/**
	 * 获取校验规则容错率
	 */
	public Double getAllowError();
}
