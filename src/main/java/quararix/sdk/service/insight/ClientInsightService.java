/*
 * Each method maps to one remote call on InsightService or ParameterPanelService through the
 * connector and casts the result to the expected type. Callers get a clientId from openQuery and
 * pass it to getInsightQuery and close. The parameter methods take a parameter panel id instead.
 * Only getParamStandbyValue reshapes the result; the others return what the server sent.
 */
package quararix.sdk.service.insight;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.NameValuePair;

/**
 * 即席查询服务的客户端版本
 */
public class ClientInsightService {
	protected ClientConnector connector;
	/**
	 * Used for query-level calls; the parameter methods go to ParameterPanelService instead.
	 */
	private String serviceName = "InsightService";

	public ClientInsightService(ClientConnector connector) {
		this.connector = connector;
	}

	public void cleanTempTablePool() {
		// The remote method takes no arguments, so an empty argument array is sent.
		connector.remoteInvoke(serviceName, "cleanTempTablePool", new Object[0]);
	}

	/**
	 * InsightReport passes an empty pageId here.
	 */
	public JSONObject openQuery(String reportId, String pageId) {
		InvokeResult result = connector.remoteInvoke(serviceName, "openQuery", new Object[] { reportId, pageId });
		return (JSONObject) result.getResult();
	}

	/**
	 * A null server result gives null and an empty array gives an empty list. Each pair array
	 * holds the value at index 0 and the name at index 1.
	 */
	public List<NameValuePair> getParamStandbyValue(String panelId, String paramId) {
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "getParamStandbyValue", new Object[] { panelId, paramId });
		JSONArray jsonArray = (JSONArray) result.getResult();
		if (jsonArray == null) {
			return null;
		}
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONArray jsonPair = jsonArray.getJSONArray(i);
			NameValuePair pair = new NameValuePair();
			pair.setValue(jsonPair.getString(0));
			pair.setName(jsonPair.getString(1));
			ret.add(pair);
		}
		return ret;
	}

	/**
	 * Returns the raw array of defaults. InsightReport either takes its first element or returns
	 * the whole array.
	 */
	public JSONArray getParamDefaultValueByPID(String panelId, String paramId) {
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "getParamDefaultValue", new Object[] { panelId, paramId });
		return (JSONArray) result.getResult();
	}

	public void setParamValue(String panelId, String paramId, String value, String displayValue) {
		connector.remoteInvoke("ParameterPanelService", "setParamValue", new Object[] { panelId, paramId, value, displayValue });
	}

	public void close(String clientId) {
		connector.remoteInvoke(serviceName, "closeQuery", new Object[] { clientId });
	}

	public String createInsightQuery(String businessViewId, String name, String alias, String desc, String folderId) {
		InvokeResult result = connector.remoteInvoke(serviceName, "createInsightQuery", new Object[] { businessViewId, name, alias, desc, folderId });
		return (String) result.getResult();
	}

	public JSONObject getInsightQuery(String clientId) {
		// Reads the server-side state of an already opened query by clientId.
		// InsightReport.refreshObject uses it to reload its fields.
		InvokeResult result = connector.remoteInvoke(serviceName, "getFromSession", new Object[] { clientId });
		return (JSONObject) result.getResult();
	}
}
