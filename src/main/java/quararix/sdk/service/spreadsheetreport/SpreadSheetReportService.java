/*
 * Forwards spreadsheet report calls through a shared ClientConnector. Opening and closing a report
 * go to the SpreadSheetReportModule service, while parameter lookups and updates go to
 * ParameterPanelService, keyed by a panel ID. Each method unwraps the InvokeResult payload and
 * returns it; only the standby values are converted, into NameValuePair objects.
 */
package quararix.sdk.service.spreadsheetreport;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.NameValuePair;

public class SpreadSheetReportService {
	protected ClientConnector connector;
	/**
	 * Used only for open and close; the parameter methods name ParameterPanelService directly.
	 */
	private String serviceName = "SpreadSheetReportModule";
	
	public SpreadSheetReportService(ClientConnector connector){
		this.connector = connector;
	}
	
	/**
	 * 打开一个电子表格
	 * @param reportId	电子表格ID
	 * @return 包含打开的电子表格的ClientId和PanelId的JSON对象
	 */
	public JSONObject openQuery(String reportId) {
		InvokeResult result = this.connector.remoteInvoke(this.serviceName, "openQuery",
				new Object[] {reportId });
		// A null payload is returned as null, which SSReport then treats as nothing to load.
		return (JSONObject)result.getResult();
	}
	
	/**
	 * 关闭电子表格
	 * @param clientId
	 */
	public void closeQuery(String clientId) {
		// The call's result is not read; the method returns nothing either way.
		this.connector.remoteInvoke(this.serviceName, "closeQuery",
				new Object[] {clientId });
	}
	
	/**
	 * 获取指定参数的备选值列表
	 * @param panelId	参数面板ID
	 * @param paramId	参数ID
	 * @return 指定参数的备选值列表
	 */
	public List<NameValuePair> getParamStandbyValue(String panelId, String paramId) {
		InvokeResult result = this.connector.remoteInvoke("ParameterPanelService", "getParamStandbyValue",
				new Object[] {panelId, paramId });
		JSONArray jsonArray = (JSONArray)result.getResult();
		// A null payload gives null, while an empty array gives an empty list.
		if(jsonArray == null){
			return null;
		}
		
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		for(int i = 0; i < jsonArray.length(); ++i){
			// Each entry is a two-element array with the value first and the name second; for
			// example, ["01","North"] becomes value 01 and name North.
			JSONArray jsonPair = jsonArray.getJSONArray(i);
			NameValuePair pair = new NameValuePair();
			pair.setValue(jsonPair.getString(0));
			pair.setName(jsonPair.getString(1));
			ret.add(pair);
		}
		return ret;
		
	}
	
	/**
	 * 获取指定参数的默认值列表
	 * @param panelId	参数面板ID
	 * @param paramId	参数ID
	 * @return 指定参数的默认值列表
	 */
	public JSONArray getParamDefaultValueByPID(String panelId, String paramId) {
		InvokeResult result = this.connector.remoteInvoke("ParameterPanelService", "getParamDefaultValue",
				new Object[] {panelId, paramId });
		// Returned as the raw array; SSReport keeps only its first element.
		return (JSONArray)result.getResult();
	}
	
	/**
	 * 设置指定参数的值
	 * @param panelId	参数面板ID
	 * @param paramId	参数ID
	 * @param value		指定参数的值
	 * @param displayValue	指定参数的显示值
	 * @return 是否设置指定参数值成功
	 */
	public boolean setParamValue(String panelId, String paramId, String value, String displayValue){
		InvokeResult result = this.connector.remoteInvoke("ParameterPanelService", "setParamValue",
				new Object[] {panelId, paramId, value, displayValue });
		// Only the success flag is passed back, and SSReport updates its cached parameter only
		// when it is true.
		return result.isSucceed(); 
	}
}
