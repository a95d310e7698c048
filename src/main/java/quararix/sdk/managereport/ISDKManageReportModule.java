package quararix.sdk.managereport;

import java.util.List;
import java.util.Map;

import quararix.user.IDepartment;

/**
 * SDK多维分析表格下报送
 */
public interface ISDKManageReportModule {

	/**
	 * 获取多维表格对应模型对象
	 */
	public IManageReport getManageReport(String reportId);


	/**
	 * 获取多维表格对应模型对象的集合
	 */
	public Map<String,IManageReport> getManageReportList(List<String> reportIds);


	/**
	 * 获取多维表对应的度量列表
	 */
	public List<? extends IMetric> getAvailableMetricsByReportName(String reportName);

	/**
	 * 获取多维表对应的维度列表
	 */
	public List<? extends IAttribute> getAvailableAttributesByReportName(String reportName);


	/**
	 * 获取多维表对应的度量列表的集合
	 */
	public Map<String,List<? extends IMetric>> getAvailableMetricsByReportNameList(List<String> reportNames);


	/**
	 * 获取多维表对应的维度列表的集合
	 */
	public Map<String,List<? extends IAttribute>> getAvailableAttributesByReportNameList(List<String> reportNames);


	/**
	 * 获取多维表对应的报送状态
	 */
	public String getReportState(String itemId, String department, String year, String month, String period);

	/**
	 * 获取汇总机构集合
	 */
	public List<? extends IDepartment> getSummaryDepartments(String itemId);

	/**
	 * 获取用户有权限的汇总机构集合
	 */
	public List<? extends IDepartment> getUserDefinedSummaryDepartments(String itemId, String department);

	/**
	 * 执行汇总操作
	 */
	public boolean summaryReport(String itemId, String department, String userName, String year, String month, String period);

	/**
	 * 校验多维表格数据
	 */
	public List<? extends IRuleBO> validateReport(String itemId, String department, String userName, String year, String month, String period);

	/**
	 * 获取预处理的结果标记集合
	 */
	public List<String> getAllSummaryFlag(String bizBatId);
}
