/*
 * Client-side handle for one ad hoc query. open calls openQuery, and refreshByJson stores the
 * clientId, parameter panel id and filtered output parameters from the returned JSON.
 * refreshObject reloads the same state from the server by clientId. The parameter reads and writes
 * go through ClientInsightService with the panel id, and doExport posts the clientId to an export
 * servlet. open must run first, since the other methods use the state it sets; until then
 * getParamList returns null.
 */
package quararix.sdk.service.insight;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.util.StringUtil;

public class InsightReport {
	private String reportId;
	private String clientId;
	private String paramPanelId;
	private ClientConnector connector;
	private ClientInsightService insightService;

	/**
	 * Replaced by a new list on each refresh, so a list obtained earlier from getParamList keeps
	 * its old contents.
	 */
	private ArrayList<Parameter> allOutputParams;

	public InsightReport(ClientConnector connector) {
		this.connector = connector;
		insightService = new ClientInsightService(this.connector);
	}

	public void open(String reportId) {
		this.reportId = reportId;
		JSONObject boJson = insightService.openQuery(reportId, "");
		refreshByJson(boJson);
	}

	private void refreshByJson(JSONObject boJson) {
		// A null response leaves all earlier fields as they were.
		if (boJson != null) {
			clientId = boJson.getString("clientId");
			paramPanelId = boJson.getString("paramPanelId");
			allOutputParams = new ArrayList<Parameter>();
			JSONArray paramArray = boJson.getJSONArray("outputParameters");
			for (int i = 0; i < paramArray.length(); i++) {
				JSONObject paramJson = paramArray.getJSONObject(i);
				Parameter param = getParamFromJson(paramJson);
				// The check is a substring match on the id, so the marker is matched anywhere in
				// it.
				if (param.getId().indexOf("_InsightFilter2_") == -1) { //排除过滤器中生成的对象的参数
					allOutputParams.add(param);
				}
			}
		}

	}

	private Parameter getParamFromJson(JSONObject paramJson) {
		Parameter param = new Parameter();
		param.setAlias(paramJson.getString("alias"));
		param.setDefaultValue(paramJson.getString("defaultValue"));
		param.setDesc(paramJson.getString("desc"));
		param.setId(paramJson.getString("id"));
		param.setName(paramJson.getString("name"));
		param.setType(paramJson.getString("type"));
		param.setComponentType(paramJson.getString("componentType"));
		param.setValue(paramJson.getString("value"));
		// displayValue wins over currentDisplayValue, and when neither key is present the display
		// value stays unset.
		if (paramJson.has("displayValue")) {
			param.setDisplayValue(paramJson.getString("displayValue"));
		} else if (paramJson.has("currentDisplayValue")) {
			param.setDisplayValue(paramJson.getString("currentDisplayValue"));
		}
		return param;

	}

	public List<Parameter> getParamList() {
		return allOutputParams;
	}

	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return insightService.getParamStandbyValue(paramPanelId, paramId);
	}

	/**
	 * 返回参数的第一个默认值
	 * 
	 * @param pid
	 * @return
	 */
	public String getParamDefaultValueByPID(String pid) {
		JSONArray valueArray = insightService.getParamDefaultValueByPID(paramPanelId, pid);
		// A null array and an empty array both give null.
		if (valueArray == null || valueArray.length() == 0) {
			return null;
		}
		// Only the first default is returned.
		return valueArray.getString(0);

	}

	/**
	 * 返回参数的全部默认值
	 * 
	 * @param pid
	 * @return
	 */
	public JSONArray getParamDefaultValueByPID2(String pid) {
		// Returns every default, or null when the server returns none.
		return insightService.getParamDefaultValueByPID(paramPanelId, pid);
	}

	/**
	 * 执行导出
	 * 
	 * @param type
	 * @param delimiter
	 * @param maxRow
	 * @param os
	 */
	public void doExport(String type, String delimiter, String maxRow, OutputStream os, String resourceBasePath, String valueType, String contentType){
		// The flag is written into the request body and also passed to download.
		boolean throwExceptionIfError = true;
		// Only the delimiter is URL-encoded, e.g. "," becomes "%2C"; maxRow and the optional
		// values are appended as given.
		String postData = "type=" + type;
		postData += "&clientId=" + this.clientId;
		postData += "&delimiter=" + URLEncoder.encode(delimiter);
		postData += "&maxRow=" + maxRow;
		postData += "&throwExceptionIfError=" + throwExceptionIfError;
		// A null or empty optional value leaves its key out of the body entirely.
		if (!StringUtil.isNullOrEmpty(resourceBasePath)) {
			postData += "&resourceBasePath=" + resourceBasePath;
		}
		if (!StringUtil.isNullOrEmpty(valueType)) {
			postData += "&valueType=" + valueType;
		}
		if (!StringUtil.isNullOrEmpty(contentType)) {
			postData += "&contentType=" + contentType;
		}
		
		connector.download("/vision/InsightExportServlet", postData, os, throwExceptionIfError);
	}

	public void setParamValue(String id, String value, String displayValue) {
		// 按id最后一截匹配参数，找到一个后即退出
		String pname = id.substring(id.lastIndexOf(".") + 1);
		for (Parameter param : this.allOutputParams) {
			String temp = param.getId();
			temp = temp.substring(temp.lastIndexOf(".") + 1);
			if (pname.equals(temp)) {
				insightService.setParamValue(paramPanelId, param.getId(), value, displayValue);
				break;
			}
		}

	}

	/**
	 * 从服务器刷新查询对象
	 */
	public void refreshObject() {
		// Reuses the clientId from open; the panel id and parameter list are replaced from the
		// response.
		JSONObject boJson = insightService.getInsightQuery(this.clientId);
		refreshByJson(boJson);
	}
	
	public void close(){
		// Closes the server-side query for the clientId stored by the last open or refresh.
		insightService.close(clientId);
	}

}
