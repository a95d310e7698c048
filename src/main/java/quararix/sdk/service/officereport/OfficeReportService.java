/*
 * Wraps ClientConnector.remoteInvoke calls for office reports. Opening and closing go to the
 * OfficeReportModule service, and parameter calls go to ParameterPanelService with the panel id as
 * the first argument.
 */
package quararix.sdk.service.officereport;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.NameValuePair;

public class OfficeReportService {
	protected ClientConnector connector;
	private String serviceName = "OfficeReportModule";

	public OfficeReportService(ClientConnector connector) {
		this.connector = connector;
	}

	public JSONObject openReport(String reportId) {
		InvokeResult result = connector.remoteInvoke(serviceName, "openReport", new Object[] { reportId });
		// The result object is cast directly, so any other type raises ClassCastException.
		return (JSONObject) result.getResult();
	}

	public void closeReport(String clientId) {
		connector.remoteInvoke(serviceName, "closeReport", new Object[] { clientId });
	}

	public List<NameValuePair> getParamStandbyValue(String panelId, String paramId) {
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "getParamStandbyValue", new Object[] { panelId, paramId });
		JSONArray jsonArray = (JSONArray) result.getResult();
		if (jsonArray == null) {
			// A missing result gives null instead of an empty list, so callers must check for
			// null.
			return null;
		}
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		// 每一项为 [值, 名称]
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONArray jsonPair = jsonArray.getJSONArray(i);
			NameValuePair pair = new NameValuePair();
			// A pair such as ["v1","Name 1"] becomes value v1 and name Name 1.
			pair.setValue(jsonPair.getString(0));
			pair.setName(jsonPair.getString(1));
			ret.add(pair);
		}
		return ret;
	}

	public JSONArray getParamDefaultValueByPID(String panelId, String paramId) {
		// The server method is named getParamDefaultValue. The returned array may be null or
		// empty.
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "getParamDefaultValue", new Object[] { panelId, paramId });
		return (JSONArray) result.getResult();
	}

	public boolean setParamValue(String panelId, String paramId, String value, String displayValue) {
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "setParamValue", new Object[] { panelId, paramId, value, displayValue });

		// Only the success flag is returned; any result payload is dropped.
		return result.isSucceed();
	}
}
