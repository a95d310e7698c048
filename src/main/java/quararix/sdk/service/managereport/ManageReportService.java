package quararix.sdk.service.managereport;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.List;

import quararix.managereport.IManageReportModule;
import quararix.managereport.IReportCell;
import quararix.managereport.ManageReportBean;
import quararix.managereport.RuleBean;
import quararix.managereport.UserDefinedSummaryBean;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.sdk.managereport.ISDKManageReportModule;
import quararix.user.IDepartment;

/**
 * 指标报表的操作服务
 */
public class ManageReportService {
	private ClientConnector clientConnector;
	private IManageReportModule manageReportHandler = null;
	
	public ManageReportService(ClientConnector conn) {
		clientConnector = conn;
		// Every call on this handler is sent through RemoteInvocationHandler to the server module
		// "ManageReportService" over this connection; the proxy only implements
		// IManageReportModule.
		manageReportHandler = (IManageReportModule) Proxy.newProxyInstance(
				ISDKManageReportModule.class.getClassLoader(),
				new Class[] { IManageReportModule.class },
				new RemoteInvocationHandler(conn, "ManageReportService"));
	}
	/**
	 * 打开指定名称的报表
	 * 
	 * @param reportName
	 *            报表的名称
	 * @return 报表类型为"METRIC_REPORT"时返回{@link MetricReport}对象；"COMPLEX_REPORT"类型返回{@link ComplexReport}对象；其它类型返回null
	 */
	public AbstractManageReport openReportByName(String reportName){
		// The report is opened on the server before its type is checked, so a session is created
		// even when the type is unknown and null is returned.
		ManageReportBean reportBean = manageReportHandler.openReportByName(reportName);
		// A second remote call; a null type throws NullPointerException at equals.
		String reportType = getReportTypeByName(reportName);
		AbstractManageReport ret = null;
		// Only "METRIC_REPORT" and "COMPLEX_REPORT" give a report object; any other type returns
		// null.
		if(reportType.equals("METRIC_REPORT")){
			ret = new MetricReport(manageReportHandler);
			ret.setManageReportBean(reportBean);
		}
		else if(reportType.equals("COMPLEX_REPORT")){
			ret = new ComplexReport(manageReportHandler);
			ret.setManageReportBean(reportBean);
		}
		return ret;
	}
	
	/**
	 * 打开自由格式指标或多维报表
	 * @param reportName 报表名称
	 * @return {@link ComplexReport ComplexReport}
	 */
	public ComplexReport openComplexReportByName(String reportName){
		// The type is never checked here, so the caller must know the name refers to a complex
		// report.
		ManageReportBean reportBean = manageReportHandler.openComplexReportByName(reportName);
		ComplexReport report = new ComplexReport(manageReportHandler);
		report.setManageReportBean(reportBean);
		return report;
	}
	
	/**
	 * 刷新复杂报表（多维指标或自由格式指标报表）的数据，每次打开多维报表的时候，在程序中展现。在展现之前调用此方法，会进行权限过滤的操作。
	 *
	 * @param reportClientId --打开复杂报表的句柄
	 */
	public void refreshComplexReport(String reportClientId){
		manageReportHandler.refreshComplexReport(reportClientId);
	}
	
	/**
	 * 打开指定名称的指标报表，如果名称所指定的不是指标报表将返回null
	 * @param reportName 报表名称
	 * @return {@link MetricReport MetricReport}
	 */
	public MetricReport openMetricReportByName(String reportName){
		// Unlike openReportByName, the type is checked first, so no session is opened for a report
		// of another type.
		String reportType = getReportTypeByName(reportName);
		if(reportType.equals("METRIC_REPORT")){
			ManageReportBean reportBean = manageReportHandler.openReportByName(reportName);
			MetricReport report = new MetricReport(manageReportHandler);
			report.setManageReportBean(reportBean);
			return report;
		}
		return null;
	}
	
	/**
	 * 关闭指定的报表
	 * 
	 * @param reportClientId
	 *            报表的客户端ID
	 */
	public void closeReport(String reportClientId){
		// Ends the server session for this client id; later calls that pass the same id depend on
		// the server's handling of a removed session.
		manageReportHandler.removeSessionInfo(reportClientId);
	}
	
	/**
	 * 根据报表名称获取报表类型
	 * @param name 报表名，注意:非报表别名
	 * @return 报表类型
	 */
	public String getReportTypeByName(String name){
		return manageReportHandler.getReportTypeByName(name);
	}
	
	/**
	 * 获取已经保存的指标数据
	 * @param reportClientId 报表的客户端ID
	 * @return 列表，其中的对象为{@link IReportCell}，如果报表没有填报数据，返回的列表的size()方法返回值为0
	 */
	public List<? extends IReportCell> getData(String reportClientId){
		return manageReportHandler.getData(reportClientId);
	}
	
	/**
	 * 校验报表
	 * @param reportClientId 报表的客户端ID
	 * @return List
	 */
	public List verifyReport(String reportClientId){
		return manageReportHandler.verifyReport(reportClientId);
	}
	
	/**
	 * 取得当前参数面板选择时间粒度下所有合法的汇总类型
	 * @param departmentCode 参数部门值
	 * @return 汇总类型列表，参照List<String>
	 * 		  取值:FirstTotal:期初值   LastTotal:期末值   Total:累计值   Average:时点平均值   Ratio: 比例
	 *        AverageByYear:年折算金额    AverageByHalfYear:半年折算金额    AverageByQuarterly:季度折算金额    AverageByMonthly:月折算金额
	 */
	public List<String> getAllSummaryFlag(String departmentCode){
		return manageReportHandler.getAllSummaryFlag(departmentCode);
	}
	/**
	 * 从reportService获取summaryData  for sdk
	 * @param reportClientId 报表的客户端ID
	 */
	public void getSummaryData(String reportClientId){
		manageReportHandler.getSummaryData(reportClientId);
	}
	
	/**
	 * 报表保存
	 * @param storageType storageType
	 * @param reportClientId reportClientId
	 */
	public void saveReportData(String storageType,String reportClientId){
		manageReportHandler.saveReportData(storageType,reportClientId);
	}
	
	/**
	 * 根据单元格的坐标获取这个单元格引用的条件 
	 * @param ruleCoordinates 单元格的坐标的列表
	 * @param reportClientId 报表的客户端ID
	 * @return 返回坐标引用的条件列表 ,其中的值 0:compare_type 比较方式 >,>= 1:operator_type 连接操作符,and or  2:metric_id
	 *         3:metric_name  4:attribute_id 块维度id 5:attribute_item 块维度值 6:input_condition_id 5:value 取数
	 *         6:submit_time 时间 7:imp 重要性 8:final_value 用户输入的取值
	 */
	public List<List<String>> getAllInputConditions(List<List<Integer>> ruleCoordinates, String reportClientId){
		return manageReportHandler.getAllInputConditions(ruleCoordinates, reportClientId);
	}
	
	/**
	 * 返回当前数据格区域所有的输入条件信息，只返回绑定条件，并且如此条件是按照compare_value 取最大值的排序的, 所以只返回一个
	 * @param ruleCoordinates 坐标
	 * @param reportClientId 报表的客户端ID
	 * @return 列表如下：
	 *      * 0:compare_type 比较方式 >,>= 
	 *      * 1:operator_type 连接操作符,and or
	 *      * 2:metric_id
	 *      * 3:metric_name  
	 *      * 4:attribute_id
	 *      * 5:attribute_item
	 *      * 6:input_condition_id
	 *      * 7:value category_name
	 *      * 8:imp 重要性 
	 *      * 9:final_value 用户输入的取值
	 */
	public List<List<String>> getAllInputConditionsBindingOnly(List<List<Integer>> ruleCoordinates, String reportClientId)
	{
		return manageReportHandler.getAllInputConditionsBindingOnly(ruleCoordinates, reportClientId);
	}
	
	/**
	 * 当前坐标数据格是否是配表界面设计的数据区域
	 * @param coordinate 坐标
	 * @param reportClientId 报表的客户端ID
	 * @return boolean
	 */
	public boolean isDataArea(List<Integer> coordinate, String reportClientId){
		return manageReportHandler.isDataArea(coordinate, reportClientId);
	}
	
	/**
	 * 导出报表数据到EXCEL文件
	 * @param reportClientId --打开报表的句柄
	 * @param os 保存到的文件的输出流
	 */
	public void exportExcel(String reportClientId, OutputStream os) {
		// Both exports post to the same endpoint; without a format parameter the server chooses
		// the default format.
		String postData = "sessionId=" + reportClientId;
		// The client id goes into the post body without encoding, so characters such as '&' or '='
		// in it would split the form fields.
		clientConnector.download("/vision/ManageReportExport", postData, os);
	}
	
	/**
	 * 根据格式导出报表
	 * @param reportClientId 报表的客户端ID
	 * @param format pdf/xls
	 * @param os 导出文件的输出流 
	 */
	public void export(String reportClientId, String format, OutputStream os){
		String postData = "sessionId=" + reportClientId;
		// The format is appended as is, for example "sessionId=abc&format=pdf".
		postData += "&format=" + format;
		clientConnector.download("/vision/ManageReportExport", postData, os);
	}
	
	/**
	 * 返回当前报表中所有数据格坐标
	 * @param reportClientId 报表的客户端ID
     * @return List<List<Integer>>
	 */ 
	public List<List<Integer>> getAllDataAreas(String reportClientId){
		return manageReportHandler.getAllDataAreas(reportClientId);
	}
	
	/**
	 * 获取指定数据格的所有计算公式，每一条计算公式是一个向量,包含的元素:
	 *      0:element_index 数字s,表示该元素在计算公式中的序号
	 *      1:element_type 字符串s,表示元素的类型，可能取值为：Attribute,DataArea,Operator,InputCondition,Metric,Constant,IntepreterRule,Comp
	 *      2:element_id 字符串s,表示该元素的标识
	 *      3:element_value 字符串s,表示该元素的值，如果是数据格，值为数据格的坐标，
	 *      如果是常量，值为常量的值，如果是其它类型，值为相应的元素名称,如果是Comp，值为compare_type
	 * @param ruleCoordinates 待获取计算公式的数据格坐标
	 * @param reportClientId 报表的客户端ID
	 * @return List 返回的计算公式的列表
	 */
	public List<RuleBean> getCalRule(List<List<Integer>> ruleCoordinates, String reportClientId){
		return manageReportHandler.getCalRule(ruleCoordinates, reportClientId);
	}
	
	/**
	 * 得到已经保存的报表是草稿态还是正式态
	 * @param reportClientId 报表的客户端ID
	 * @return String 返回:String DataState.DRAFT：草稿态 DataState.FINAL：正式态
	 */
	public String getReportDataState(String reportClientId){
		return manageReportHandler.getReportDataState(reportClientId);
	}
	
	/**
	 * 根据报表的参数（部门、时间粒、币种、日期、界面汇总）信息得到已经保存报表数据的状态
	 * @param name 报表名称
	 * @param departmentCode 部门ID
	 * @param currency 币种
	 * @param date 日期
	 * @param interval 时间粒
	 * @param summaryFlag 汇总类型
	 * @return String 返回:String DataState.DRAFT：草稿态 DataState.FINAL：正式态
	 */
	public String getReportState(String name, String departmentCode, String currency,
			 String date, String interval, String summaryFlag){
		return manageReportHandler.getReportState(name,departmentCode,currency,date,interval,summaryFlag);
	}
	
	/**
	 * 设置参数
	 * @param paramId 参数Id
	 * @param paramValue 参数值
	 * @param paramDisplayValue 显示的参数值
	 * @param reportClientId 报表的客户端ID
	 */
	public void setParamValue(final String paramId, final String paramValue, final String paramDisplayValue, String reportClientId){
		manageReportHandler.setParamValue(paramId, paramValue, paramDisplayValue, reportClientId);
	}
	
	/**
	 * 获取原始表中的数据
	 * @param reportClientId 报表的客户端ID
	 * @return 返回列表，列表中的每个元素是一个原始表的数据
	 */
	public List getOriginalData(String reportClientId){
		return manageReportHandler.getOriginalData(reportClientId);
	}
	
	/**
	 * 获取公式的内容
	 * @param column 列坐标
	 * @param row 行坐标
	 * @param reportClientId 报表的客户端ID
	 * @return 指定数据格的公式内容
	 */
	public String getFormulaContent(int column, int row, String reportClientId) {
		return manageReportHandler.getFormulaContent(column, row, reportClientId);
	}
	
	/**
	 * 在md中更新快照版本（只更新非父节点）<br>
	 * @param snapShotName 快照版本名称
	 * @param reportClientId 报表的客户端ID
	 */
	public void updateSnapShot(String reportClientId, String snapShotName){
		manageReportHandler.updateSnapShot(reportClientId, snapShotName);
	}
	
	/**
	 * 展示快照版本数据
	 * @param reportClientId 报表的客户端ID
	 * @param snapShotName 快照名称
	 */
	public void displaySnapshotData(String reportClientId, String snapShotName){
		manageReportHandler.showSnapShotData(reportClientId, snapShotName);
	}
	
	/**
	 * 展示当前修改数据
	 * @param reportClientId 报表的客户端ID
	 */
	public void displayModifidData(String reportClientId){
		// The data returned by getData is discarded; only the server-side effect of the call
		// matters here.
		getData(reportClientId);
	}
	
	/**
	 * 展示数据原始表
	 * @param reportClientId 报表的客户端ID
	 */
	public void displayOrginalData(String reportClientId){
		// The result is discarded in the same way as in displayModifidData.
		getOriginalData(reportClientId);
	}
	
	/**
	 * 根据填报标识展示结果数据
	 * @param reportClientId 报表的客户端ID
	 * @param modifyKey 填报记录
	 */
	public void displayModifiedDataByFlag(String reportClientId, String modifyKey){
		manageReportHandler.displayModifiedDataByFlag(reportClientId, modifyKey);
	}
	
	/**
	 * 得到当前节点下所有没有生成快照的子节点<br>
	 * 通过判断是否生成快照有哪些参数决定<br>
	 * @param reportClientId 报表的客户端ID
	 * @param snapShotName 快照名称
	 * @return 返回子节点的部门列表 {@link IDepartment IDepartment}
	 */
	public List<? extends IDepartment> getSubDepartmentsWithoutSnapShot(String reportClientId, String snapShotName) {
		return manageReportHandler.getSubDepartmentsWithoutSnapShot(reportClientId, snapShotName);
	}
	
	/**
	 * 生成汇总快照<br>
	 * 通过和子节点合并生成当前节点的快照，包括数据和明细数据
	 * @param reportClientId 报表的客户端ID
	 * @param snapShotName 快照名称
	 */
	public void summarizeSnapShotData(String reportClientId, String snapShotName){
		manageReportHandler.summarizeSnapShotData(reportClientId, snapShotName);
	}
	
	/**
	 * 指定的快照版本数据是否已经存在<br>
	 * 根据用户的寻找条件和模型判断此快照的数据是否已经在数据库中存在,<br>
	 * 如果已经存在，可以根据得到的存在结果从数据库中查询<br>
	 * 目前只支持指标报表<br>
	 * @param snapShotName 快照名称
	 * @param reportId 报表的ID
	 * @param selectParamIds 要查找的参数的ID
	 * @return 返回快照是否存在
	 */
	public boolean isSnapShotExist(String snapShotName, String reportId, List<String> selectParamIds) {
		return manageReportHandler.isSnapShotExist(snapShotName, reportId, selectParamIds);
	}
	
	/**
	 * 校验快照版本<br>
	 * @param reportClientId 报表的客户端ID
	 * @param snapShotName 快照版本名称
	 * @return 返回校验结果
	 */
	public List verifyReportBySnapShot(String reportClientId, String snapShotName){
		return manageReportHandler.verifyReportBySnapShot(reportClientId, snapShotName);
	}
	
	/**
	 * 校验自由格式指标或者多维快照版本<br>
	 * @param reportClientId 报表的客户端ID
	 * @param snapShotName 快照版本名称
	 * @return 返回校验结果
	 */
	public List verifyComplexReportBySnapShot(String reportClientId, String snapShotName){
		// The public name says complex but it calls verifyFreeReportBySnapShot on the server.
		return manageReportHandler.verifyFreeReportBySnapShot(reportClientId, snapShotName);
	}
	
	/**
	 * 保存自由格式指标或者多维的选项卡数据
	 * 
	 * @param reportId reportId
	 * @param itemKey 选项卡标识
	 * @param value 选项卡的数据
	 * @param paramsInfo 对应的参数信息文字描述
	 * @return boolean 是否保存成功
	 */
	public boolean saveComplexTabItemValueByParams(String reportId, String itemKey, String value, String paramsInfo){
		return manageReportHandler.saveComplexTabItemValueByParams(reportId, itemKey, value, paramsInfo);
	}
	
	/**
	 * 保存指标报表的选项卡数据
	 * 
	 * @param reportId reportId
	 * @param itemKey 选项卡标识
	 * @param value 选项卡的数据
	 * @param snapShotName 对应的快照值
	 * @param departmentCode 对应的部门值
	 * @param currency 对应的币种值
	 * @param time 对应的时间值
	 * @param interval 对应的时间粒参数值
	 * @return boolean 是否保存成功
	 */
	@Deprecated
	public boolean saveMetricTabItemValueByParams(String reportId,String itemKey, String value, String snapShotName, String departmentCode, String currency, String time, String interval){
		// This older overload passes no user defined summary flag; the newer overload below takes
		// one.
		return manageReportHandler.saveMetricTabItemValueByParams(reportId, itemKey, value, snapShotName, departmentCode, currency, time, interval);
	}
	
	/**
	 * 保存指标报表的选项卡数据
	 * 
	 * @param reportId reportId
	 * @param itemKey 选项卡标识
	 * @param value 选项卡的数据
	 * @param snapShotName 对应的快照值
	 * @param departmentCode 对应的部门值
	 * @param currency 对应的币种值
	 * @param time 对应的时间值
	 * @param interval 对应的时间粒参数值
	 * @param userDefinedSummaryFlag 对应的自定义汇总规则
	 * @return boolean 是否保存成功
	 */
	public boolean saveMetricTabItemValueByParams(String reportId,String itemKey, String value, String snapShotName, String departmentCode, String currency, String time, String interval, String userDefinedSummaryFlag){
		return manageReportHandler.saveMetricTabItemValueByParams(reportId, itemKey, value, snapShotName, departmentCode, currency, time, interval, userDefinedSummaryFlag);
	}
	
	/**
	 * 添加自定义汇总规则
	 * 
	 * @param name 规则名称
	 * @param content 规则内容
	 * @param departmentCode 部门编码
	 * @param describe 描述
	 * @return String 自定义汇总规则编码
	 */
	public String addUserDefinedSummary(String name, String content, String departmentCode, String describe){
		return manageReportHandler.addUserDefinedSummary(name, content, departmentCode, describe);
	}

	/**
	 * 更新自定义汇总规则
	 * 
	 * @param id 规则编码
	 * @param name 规则名称
	 * @param content 规则内容
	 * @param departmentCode 部门编码
	 * @param describe 描述
	 */
	public void updateUserDefinedSummary(String id, String name, String content, String departmentCode, String describe){
		manageReportHandler.updateUserDefinedSummary(id, name, content, departmentCode, describe);
	}

	/**
	 * 删除自定义汇总规则
	 * 
	 * @param id 规则编码
	 */
	public void deleteUserDefinedSummary(String id){
		manageReportHandler.deleteUserDefinedSummary(id);
	}
	
	/**
	 * 根据名称与部门查找自定义汇总规则
	 * 
	 * @param name 规则名称
	 * @param departmentCode 部门编码
	 * @return List<UserDefinedSummaryBean> 自定义汇总规则列表
	 */
	public List<UserDefinedSummaryBean> getUserDefinedSummaryByNameAndDepartment(String name, String departmentCode){
		return manageReportHandler.getUserDefinedSummaryByNameAndDepartment(name, departmentCode);
	}
	
	/**
	 * 根据部门查找自定义汇总规则
	 * 
	 * @param departmentCode 部门编码
	 * @return List<UserDefinedSummaryBean> 自定义汇总规则列表
	 */
	public List<UserDefinedSummaryBean> getUserDefinedSummaryOfDepartment(String departmentCode){
		return manageReportHandler.getUserDefinedSummaryOfDepartment(departmentCode);
	}
}
