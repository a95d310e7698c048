/*
 * Keeps the client-side state of one opened office report. open stores the report id, asks
 * OfficeReportService to open it, and reads back the client id, the parameter-panel id and the
 * output parameters, which it keys by parameter id. Later calls depend on that state, so open must
 * run first. Parameter lookups and setParamValue use the panel id, while doExport and close use
 * the client id. setParamValue changes the local copy only after the server reports success, and
 * doExport sends the local values with the export request.
 */
package quararix.sdk.service.officereport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class OfficeReport {
	private String reportId;
	private String clientId;
	private String paramPanelId;
	private ClientConnector connector;
	private OfficeReportService officeReportService;
	/**
	 * Replaced by a fresh map on each refresh; it stays null until open receives a non-null
	 * context.
	 */
	private Map<String, Parameter> allOutputParamsMap;

	public OfficeReport(ClientConnector connector) {
		this.connector = connector;
		officeReportService = new OfficeReportService(this.connector);
	}

	public void open(String id) {
		reportId = id;
		JSONObject contextJson = officeReportService.openReport(reportId);
		refreshByJson(contextJson);
	}

	public void close() {
		officeReportService.closeReport(clientId);
	}

	private void refreshByJson(JSONObject contextJson) {
		// A null context leaves the ids and the parameter map as they were.
		if (contextJson != null) {
			clientId = contextJson.getString("clientId");
			paramPanelId = contextJson.getString("parameterPanelClientId");
			allOutputParamsMap = new HashMap<String, Parameter>();
			// optJSONArray yields null when the key is absent, which leaves the map empty.
			JSONArray paramArray = contextJson.optJSONArray("outputParameters");
			if (paramArray != null) {
				for (int i = 0; i < paramArray.length(); i++) {
					JSONObject paramJson = paramArray.getJSONObject(i);
					Parameter param = getParamFromJson(paramJson);
					// If two entries share an id, the later one replaces the earlier.
					allOutputParamsMap.put(paramJson.getString("id"), param);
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
		// displayValue wins over currentDisplayValue; if neither key exists, the display value is
		// never set.
		if (paramJson.has("displayValue")) {
			param.setDisplayValue(paramJson.getString("displayValue"));
		} else if (paramJson.has("currentDisplayValue")) {
			param.setDisplayValue(paramJson.getString("currentDisplayValue"));
		}

		return param;
	}

	public List<Parameter> getParamList() {
		// Returns a new list, so callers can change it without touching the map; its order follows
		// the HashMap, not the server.
		return new ArrayList<Parameter>(allOutputParamsMap.values());
	}

	/**
	 * 根据参数ID查找待选值列表
	 * 
	 * @param paramId 参数ID
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return officeReportService.getParamStandbyValue(paramPanelId, paramId);
	}

	/**
	 * @param pid 参数的ID。OfficeReport 中的 getParamList 可以用于获得当前的参数集合。
	 * @return 指定参数的默认值
	 */
	public String getParamDefaultValueByPID(String pid) {
		JSONArray valueArray = officeReportService.getParamDefaultValueByPID(paramPanelId, pid);
		// Null and empty both give null. Otherwise only the first element is used.
		if (valueArray == null || valueArray.length() == 0) {
			return null;
		}
		return valueArray.getString(0);
	}

	/**
	 * 导出刷新后Office的报表为文件
	 * 
	 * @param type : 导出类型
	 * @param os : 将返回的文件保存在此流内
	 */
	public void doExport(String type, OutputStream os) {
		// The parameter JSON is URL encoded before it goes into the form body.
		String postData = "refreshType=" + type;
		postData += "&clientId=" + clientId;
		postData += "&paramsInfo=" + encodeFormValue(getCurrentParamInfo());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The servlet's response goes into a local buffer; only the second request's body reaches
		// the caller's stream.
		connector.download("/vision/officeReportServlet", postData, bos);

		// The attachment path is built from the client id returned by open, and the request
		// carries empty post data.
		connector.download("/vision/officehtmls/" + clientId + "/attachment", "", os);
	}

	private static String encodeFormValue(String value) {
		try {
			// Every Java platform must support UTF-8, so the catch branch is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String getCurrentParamInfo() {
		// Produces an array such as [{"id":"p1","value":"v","displayValue":"V"}], one object per
		// parameter in map order.
		JSONArray array = new JSONArray();
		for (Parameter param : getParamList()) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", param.getId());
			jsonObject.put("value", param.getValue());
			jsonObject.put("displayValue", param.getDisplayValue());
			array.put(jsonObject);
		}
		return array.toString();
	}

	/**
	 * 设置Office报表的参数值
	 * 
	 * @param id：参数ID值
	 * @param value： 参数值
	 * @param displayValue： 参数显示值
	 */
	public void setParamValue(String id, String value, String displayValue) {
		if (officeReportService.setParamValue(paramPanelId, id, value, displayValue)) {
			// The map is touched only after a successful server call, so a failed call leaves the
			// local values unchanged.
			Parameter parameter = allOutputParamsMap.get(id);
			parameter.setValue(value);
			parameter.setDisplayValue(displayValue);
		}
	}
}
