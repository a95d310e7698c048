package quararix.sdk.service.managereport;

import java.util.ArrayList;
import java.util.List;

import quararix.managereport.AttributeInfo;
import quararix.managereport.IManageReportModule;
import quararix.managereport.IParam;
import quararix.managereport.ITabItem;
import quararix.managereport.MetricInfo;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * 指标报表信息和操作
 */
public class MetricReport extends AbstractManageReport {
	/**
	 * Remote proxy shared with the service that created this report; every call sends this
	 * report's client id or a parameter id.
	 */
	private IManageReportModule handler;
	
	/**
	 * 获取报表的映射表
	 */
	public String getMapTable() {
		// Read from the cached bean, not fetched from the server, so it reflects the state when
		// the report was opened.
		return this.getManageReportBean().getMapTable();
	}
	
	/**
	 * 创建一个MetricReport对象
	 * 
	 * @param handler 远程调用句柄
	 */
	public MetricReport(IManageReportModule handler) {
		this.handler = handler;
	}
	
	/**
	 * 获得指标报表定义的选项卡的数据列表
	 * 
	 * @return 列表，其中的对象为{@link ITabItem}，如果指标报表没有选项卡定义，返回的列表的size()方法返回值为0
	 */
	public List<? extends ITabItem> getTabItems(){
		return handler.getReportTabItems(getClientId());
	}
	
	/**
	 * 获取指标报表的所有选项卡的数据
	 * @return 列表，其中的对象为{@link ITabItem} 
	 */
	public List<? extends ITabItem> getTabValues(){
		return handler.getRepInfoData(getClientId());
	}
	
	/**
	 * 获得指标报表定义的参数信息
	 * 
	 * @return 列表，其中的对象为{@link IParam}。如果报表没有参数定义，返回的列表为空列表（size()方法返回值为0）
	 */
	@Deprecated
	public List<? extends IParam> getParams() {
		// The same remote list that getParameters converts; the two are kept as separate public
		// methods.
		return handler.getParams(getClientId());
	}
	
	/**
	 * 设置参数的值
	 * <br /><br />
	 * {@link #getParams()} 只是获得了报表定义的参数信息，同一个报表，在不同的会话中，参数可以设置不同的值。无参报表用报表会话（{@link #getClientId()}）执行即可，而有参的报表则需要进行设置参数值的动作
	 * 
	 * @param paramId
	 *            参数的Id
	 * @param paramValue
	 *            参数的值
	 * @param paramDisplayValue
	 *            参数的显示值
	 */
	public void setParamValue(String paramId, String paramValue, String paramDisplayValue) {
		// The argument order differs from the complex report call: the client id comes last here.
		handler.setParamValue(paramId, paramValue, paramDisplayValue, getClientId());
	}
	
	/**
	 * 取得当前参数面板选择时间粒度下合法的汇总类型(指定后台的默认汇总类型)
	 * @return FirstTotal:期初值   LastTotal:期末值   Total:累计值   Average:时点平均值   Ratio: 比例
	 * AverageByYear:年折算金额    AverageByHalfYear:半年折算金额    AverageByQuarterly:季度折算金额    AverageByMonthly:月折算金额
	 */
	public String getSummaryFlag(){
		return handler.getReportSummaryFlag(getClientId());
	}
	
	/**
	 * 获取所有可用的块维属性列表
	 * @return List<AttributeInfo>
	 */
	public List<AttributeInfo> getAttributes(){
		return handler.getReportAvailableAttributes(getClientId());
	}
	
	/**
	 * 获取所有当前可用指标列表
	 * @return List<MetricInfo>
	 */
	public List<MetricInfo> getMetrics(){
		return handler.getReportAvailableMetrics(getClientId());
	}
	
	/**
	 * 保存用户选项卡的数据，该功能只适用于指标报表，用户选项卡包括报表附件、计划任务、数据更新记录
	 * 
	 * @param itemKey 用户选项勾标识 时间节点标在选项卡的Alias中 格式为：attach_2012-09-24 16:44:12(例)  schedule_2012-09-24 16:44:12(例)
	 * @param itemValue 用户选项卡的数据
	 * @param snapshot  快照名称
	 * @return 保存是否成功
	 */
	public boolean saveTabItemValue(String itemKey,String itemValue,String snapshot){
		return handler.saveMetricTabItemValue(getClientId(), itemKey, itemValue, snapshot);
	}
	
	/**
	 * 获得指标报表定义的参数信息
	 * 
	 * @return 列表，其中的对象为{@link Parameter}。如果报表没有参数定义，返回的列表为空列表（size()方法返回值为0）
	 */
	public List<Parameter> getParameters() {
		List<Parameter> result = new ArrayList<Parameter>();
		
		// A null or empty reply gives an empty list, never null.
		List<? extends IParam> params = handler.getParams(getClientId());
		if (params != null && params.size() > 0) {
			for (IParam param : params){
				Parameter p = new Parameter();
				p.setId(param.getId());
				p.setAlias(param.getAlias());
				p.setName(param.getName());
				p.setDesc(param.getDesc());
				p.setType(param.getValueType());
				p.setComponentType(param.getComponentType());
				p.setDefaultValue(param.getDefaultValue());
				p.setDisplayValue(param.getDisplayValue());
				// Unlike ComplexReport, the current value set in this session is also copied, so
				// callers can see values already applied with setParamValue.
				p.setValue(param.getValue());
				result.add(p);
			}
		}
		return result;
	}
	
	/**
	 * 根据传入的参数的Id，获得参数动态关联的参数可选值定义
	 * 
	 * @param paramId
	 *            传入的参数的Id
	 * @return 列表，其中的对象为{@link NameValuePair}。如果参数Id不存在，或返回的列表为空列表（size()方法返回值为0）
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		// Only the parameter id is sent, not the client id, so the standby values do not depend on
		// this session.
		ArrayList<ArrayList<String>> rets = handler.getParamStandbyValue(paramId);
		if (rets != null) {
			for (ArrayList<String> ret : rets) {
				NameValuePair pair = new NameValuePair();
				// Index 0 holds the value and index 1 the display name; an inner list with fewer
				// than two entries throws IndexOutOfBoundsException.
				pair.setName(ret.get(1));
				pair.setValue(ret.get(0));
				result.add(pair);
			}
		}
		return result;
	}
	
}
