/*
 * Wraps a remote report module handle and forwards each call to it, keyed by the report session id
 * that getClientId() reads from the ManageReportBean held by the base class. setManageReportBean
 * must therefore be called before any other method, or getClientId() throws NullPointerException.
 * Parameter definitions and option values arrive in remote shapes and are copied into SDK
 * Parameter and NameValuePair lists.
 */
package quararix.sdk.service.managereport;

import java.util.ArrayList;
import java.util.List;

import quararix.managereport.DataSetFieldInfo;
import quararix.managereport.IManageReportModule;
import quararix.managereport.IParam;
import quararix.managereport.TabItemBean;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * 多维指标或自由格式指标报表信息和操作
 */
public class ComplexReport extends AbstractManageReport{
	/**
	 * Shared by every method; each remote call passes this report's session id, so one handle can
	 * serve many open reports.
	 */
	private IManageReportModule handler;
	
	/**
	 * 创建一个ComplexReport对象
	 * 
	 * @param handler 远程调用句柄
	 */
	public ComplexReport(IManageReportModule handler) {
		this.handler = handler;
	}
	
	/**
	 * 获得复杂报表定义的选项卡的数据列表（多维报表、自由格式指标报表）
	 * 
	 * @return 列表，其中的对象为{@link TabItemBean}，如果报表没有选项卡定义，返回的列表的size()方法返回值为0
	 */
	public List<TabItemBean> getTabItems() {
		return handler.getComplexReportTabItems(getClientId());
	}
	
	/**
	 * 获得复杂报表定义的参数列表
	 * 
	 * @return 列表，其中的对象为{@link IParam}，如果报表没有定义参数，返回的列表的size()方法返回值为0
	 */
	public List<? extends IParam> getParams() {
		return handler.getComplexReportParams(getClientId());
	}
	
	/**
	 * 设置复杂报表的参数的值
	 * 
	 * @param paramId
	 *            参数Id
	 * @param paramValue
	 *            参数值
	 * @param paramDisplayValue
	 *            显示的参数值
	 */
	public void setParamValue(String paramId, String paramValue, String paramDisplayValue) {
		handler.setComplexReportParamValue(getClientId(), paramId, paramValue, paramDisplayValue);
	}
	
	/**
	 * 保存用户选项卡的数据，该功能只适用于复杂表格，用户选项卡包括报表附件、计划任务、数据更新记录
	 * 
	 * @param itemKey
	 *            用户选项勾标识 时间节点标在选项卡的Alias中 格式为：attach_2012-09-24 16:44:12(例) schedule_2012-09-24 16:44:12(例)
	 *            comment_2012-09-24 16:44:12(例)
	 * @param itemValue
	 *            用户选项卡的数据
	 * @return 保存是否成功
	 */
	public boolean saveTabItemValue(String itemKey, String itemValue){
		return handler.saveComplexTabItemValue(getClientId(), itemKey, itemValue);
	}
	
	/**
	 * 获得复杂报表的可用数据集字段定义列表
	 * 
	 * @return 列表，其中的对象为{@link DataSetFieldInfo}，如果报表没有定义数据集，返回的列表的size()方法返回值为0
	 */
	public List<DataSetFieldInfo> getDatasetFields(){
		return handler.getComplexReportFields(getClientId());
	}
	
	/**
	 * 获得复杂报表定义的参数信息
	 * 
	 * @return 列表，其中的对象为{@link Parameter}，如果报表没有定义参数，返回的列表的size()方法返回值为0
	 */
	public List<Parameter> getParameters() {
		// The result is always a new list and never null; it stays empty when the remote call
		// returns null or no parameters.
		List<Parameter> result = new ArrayList<Parameter>();
		
		List<? extends IParam> params = handler.getComplexReportParams(getClientId());
		if (params != null && params.size() > 0) {
			for (IParam param : params) {
				Parameter p = new Parameter();
				p.setId(param.getId());
				p.setAlias(param.getAlias());
				p.setName(param.getName());
				p.setDesc(param.getDesc());
				// The value type becomes the SDK type. Only the default and display values are
				// copied here, not a current value.
				p.setType(param.getValueType());
				p.setComponentType(param.getComponentType());
				p.setDefaultValue(param.getDefaultValue());
				p.setDisplayValue(param.getDisplayValue());
				result.add(p);
			}
		}
		return result;
	}
	
	/**
	 *  根据传入的参数Id获得参数动态关联的参数可选值定义
	 *  
	 * @param paramId
	 *            传入的参数Id
	 * @return 列表，其中的对象为{@link NameValuePair}，如果参数Id不存在，返回的列表的size()方法返回值为0
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		// Each inner list is one option, with the value at index 0 and the name at index 1. For
		// example, ["01","Sales"] becomes name Sales and value 01. An inner list shorter than two
		// elements throws IndexOutOfBoundsException, and a null outer list yields an empty result.
		ArrayList<ArrayList<String>> rets = handler.getComplexReportParamStandbyValue(getClientId(), paramId);
		if (rets != null) {
			for (ArrayList<String> ret : rets) {
				NameValuePair pair = new NameValuePair();
				pair.setName(ret.get(1));
				pair.setValue(ret.get(0));
				result.add(pair);
			}
		}
		return result;
	}

}
