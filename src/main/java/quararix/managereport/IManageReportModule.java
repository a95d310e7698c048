/*
 * Declares the report module's operations: opening a report or complex report by name, then
 * working on its data through methods keyed by a session key string, plus methods keyed by report
 * id for complex-report tab items, parameters, fields, and available attributes and metrics.
 */
package quararix.managereport;

import java.util.ArrayList;
import java.util.List;

import quararix.user.IDepartment;

public interface IManageReportModule {

    public ManageReportBean openReportByName(String reportName);

    public ManageReportBean openComplexReportByName(String reportName);

    public void refreshComplexReport(String rptId);

    public void removeSessionInfo(String key);

    public String getReportTypeByName(String reportName);

    /**
     * The wildcard type lets callers read elements as IReportCell but not add to the list.
     */
    public List<? extends IReportCell> getData(String sessionKey);

    /**
     * Returns a raw List, so element types are unchecked and callers must cast.
     */
    public List verifyReport(String sessionKey);

    public List<String> getAllSummaryFlag(String sessionKey);

    public void getSummaryData(String sessionKey);

    public void saveReportData(String sessionKey, String alias);

    public List<List<String>> getAllInputConditions(List<List<Integer>> bindList,
            String sessionKey);

    public List<List<String>> getAllInputConditionsBindingOnly(
            List<List<Integer>> bindList, String sessionKey);

    public String addUserDefinedSummary(String userId, String reportId,
            String summary, String factor);

    /**
     * pos has the same type as each entry that getAllDataAreas returns.
     */
    public boolean isDataArea(List<Integer> pos, String sessionKey);

    public List<List<Integer>> getAllDataAreas(String sessionKey);

    public List<RuleBean> getCalRule(List<List<Integer>> cal,
            String sessionKey);

    public String getReportDataState(String sessionKey);
    
    /**
     * All six arguments are Strings, so the compiler cannot catch a swapped order.
     */
    public String getReportState(String sessionKey,String sessionUserId,String preiod, String version, String orgInfo, String orgId);

    /**
     * Four String parameters in a row, so argument order is unchecked by the compiler.
     */
    public void setParamValue(String sessionKey, String valueJson, String oppUserId,
            String reportId);
    
    public List getOriginalData(String sessionKey);
    
    public String getFormulaContent(int row,int col,String rptID);
    
    public void updateSnapShot(String rptId,String clientId);
    // 应用snapshot数据
    public void showSnapShotData(String sessionKey,String period);
    
    public void displayModifiedDataByFlag(String sessionId,String flagType);
    
    /**
     * The wildcard return accepts a list of any IDepartment subtype, but callers cannot insert
     * into it.
     */
    public List<? extends IDepartment> getSubDepartmentsWithoutSnapShot(String rptId,String preiod);
    
    public void summarizeSnapShotData(String periodId, String objVerSual);
    
    public boolean isSnapShotExist(String periodId, String objId, List<String> authDepts);
    
    public List verifyReportBySnapShot(String sessionKey,String period);
    
    public List verifyFreeReportBySnapShot(String sessionKey,String period);
    
    //复合表复合组件 应用标准值 获得填报单元 时间范围 填报部门 填报主体下拉值获取
    public boolean saveComplexTabItemValueByParams(String sessionKey,String ycode,String xcode,String value);
    /**
     * Passing eight Strings selects this overload, and nine selects the next one, which adds
     * periodType at the end.
     */
    public boolean saveMetricTabItemValueByParams(String sessionKey,String ycode,String xcode,String value,String period,String version,String department,String catalog);
    public boolean saveMetricTabItemValueByParams(String sessionKey,String ycode,String xcode,String value,String period,String version,String department,String catalog,String periodType);
    
    // 修改自定义综合指标
    public void updateUserDefinedSummary(String curName,String newName,String alias,String reportId, String departmentId);
    // 删除自定义综合指标
    public void deleteUserDefinedSummary(String alias);
    //根据名称，部门 获取自定义综合指标
    public List<UserDefinedSummaryBean> getUserDefinedSummaryByNameAndDepartment(String alias,String departmentId);
    //获取部门自定义综合指标
    public List<UserDefinedSummaryBean> getUserDefinedSummaryOfDepartment(String departmentId);
    
    
    
    public List<TabItemBean> getComplexReportTabItems(String rptId);
    
    public List<? extends IParam> getComplexReportParams(String rptId);
    
    public void setComplexReportParamValue(String rptId, String itemCode,
			String itemVal, String exp);
    
    /**
     * Unlike the ByParams variants, it takes only yCode, with no xCode.
     */
    public boolean saveComplexTabItemValue(String rptId, String yCode,
			String value);
    
    public List<DataSetFieldInfo> getComplexReportFields(String rptId);
    
    /**
     * Returns concrete ArrayList types, so an implementation cannot return another kind of List.
     */
    public ArrayList<ArrayList<String>> getComplexReportParamStandbyValue(
			String rptId, String itemCode);
    
   /**
    * TabItemBean has matching getters but does not implement ITabItem, so getComplexReportTabItems
    * results cannot be returned here without conversion.
    */
   public List<? extends ITabItem> getReportTabItems(String rptId);
   
   public List<? extends ITabItem> getRepInfoData(String rptId);
   
   public List<? extends IParam> getParams(String rptId);
   
   public String getReportSummaryFlag(String rptId);
   
   public List<AttributeInfo> getReportAvailableAttributes(String rptId);
   
   public List<MetricInfo> getReportAvailableMetrics(String rptId);

	/**
	 * Takes itemX before itemY, while saveComplexTabItemValueByParams takes ycode before xcode, so
	 * keep the order straight when calling.
	 */
	public boolean saveMetricTabItemValue(String sessionId, String itemX, String itemY, String itemValue);
	
	public ArrayList<ArrayList<String>> getParamStandbyValue(String itemCode);

}
