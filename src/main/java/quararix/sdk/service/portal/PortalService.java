/*
 * Works with a portal page held open on the server through the remote DPPortalService.
 * openEntirePage returns a clientId, and every other method except getParameters identifies the
 * page by that clientId. Export is a servlet download written to the caller's stream, not a remote
 * call. JSON results become plain lists of strings, Parameter or NameValuePair objects.
 */
package quararix.sdk.service.portal;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class PortalService {
	private ClientConnector connector;
	
	public PortalService(ClientConnector conn){
		connector=conn;
	}
	
	/**
	 * Calls the remote method openPageForTask, and a null InvokeResult or null result object
	 * yields null instead of a clientId.
	 */
	public String openEntirePage(String pageId) {
		InvokeResult result = connector.remoteInvoke("DPPortalService", "openPageForTask", new Object[]{pageId});
		if(result == null) return null;
		JSONObject obj = (JSONObject)result.getResult();
		if(obj == null) return null;
		return obj.getString("clientId");
	}

	public void excuteAllQueryInPage(String clientId, String[] portletType){
		connector.remoteInvoke("DPPortalService", "excuteAllQueryInPage", new Object[]{clientId, portletType});
	}

	public void closeEntirePage(String clientId){
		connector.remoteInvoke("DPPortalService", "closeEntirePage", new Object[]{clientId});
	}
	
	public void doExport(String clientId, String exportType, int pageWidth, OutputStream os) {
		// Values are joined without encoding, e.g. clientId c1, type xls and width 800 give
		// "clientId=c1&type=xls&pageWidth=800".
		String postData="clientId="+clientId+"&type="+exportType+"&pageWidth="+String.valueOf(pageWidth);
		connector.download("/vision/PortalExportServlet", postData, os);
	}

	public String getParamDefaultValue(String clientId, String paramId) {
		InvokeResult result = connector.remoteInvoke("DPPortalService", "getPageParamDefaultDisplayValue", new Object[]{clientId, paramId});
		// Returns one display value as a String, while getParamDefaultValues reads the raw values
		// as a list.
		return (String) result.getResult();
	}

	public List<String> getParamDefaultValues(String clientId, String paramId) {
		InvokeResult result = connector.remoteInvoke("DPPortalService", "getPageParamDefaultValue", new Object[]{clientId, paramId});
		List<String> ret = new ArrayList<String>();
		// A result that is not a JSONArray, null included, leaves the list empty.
		Object obj = result.getResult();
		if (obj instanceof JSONArray) {
			JSONArray arr = (JSONArray)obj;
			for (int i=0;i<arr.length(); i++) {
				ret.add(arr.getString(i));
			}
		}
		return ret;
	}

	public void setParamValue(String clientId, String paramId, String paramValue, String paramDisplayValue) {
		connector.remoteInvoke("DPPortalService", "setPageAndPortletParamValue", new Object[]{clientId, paramId, paramValue, paramDisplayValue});
	}

	public List<Parameter> getParameters(String pageId) {
		List<Parameter> params = new ArrayList<Parameter>();
		// Takes the page id rather than a clientId, and a null result gives an empty list.
		InvokeResult result = connector.remoteInvoke("DPPortalService", "getPublicParamInPage", new Object[]{pageId});
		if (result.getResult() != null) {
			JSONArray paramArray = (JSONArray) result.getResult();
			for (int i = 0; i < paramArray.length(); i++) {
				JSONObject paramObj = paramArray.getJSONObject(i);
				Parameter param = new Parameter();
				param.setId(paramObj.getString("id"));
				param.setName(paramObj.getString("name"));
				param.setAlias(paramObj.getString("alias"));
				param.setDesc(paramObj.getString("desc"));
				// id, name, alias and desc are always read, but type, displayValue, defaultValue
				// and componentType are set only when the key is present, so otherwise they keep
				// the Parameter defaults.
				if (paramObj.has("type")) {
					param.setType(paramObj.getString("type"));
				}
				if (paramObj.has("displayValue")) {
					param.setDisplayValue(paramObj.getString("displayValue"));
				}
				if (paramObj.has("defaultValue")) {
					param.setDefaultValue(paramObj.getString("defaultValue"));
				}
				if(paramObj.has("componentType")){
					param.setComponentType(paramObj.getString("componentType"));
				}
				params.add(param);
			}
		}
		return params;
	}

	public List<NameValuePair> getParamStandbyValue(String clientId, String paramId) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		InvokeResult result = connector.remoteInvoke("DPPortalService", "getPageParamStandbyValue", new Object[]{clientId, paramId});
		if (result.getResult() != null) {
			JSONArray retArray = (JSONArray) result.getResult();
			for (int i = 0; i < retArray.length(); i++) {
				// Each item is a pair array with the value at index 0 and the name at index 1,
				// e.g. ["01","North"] gives value 01 and name North.
				JSONArray item = retArray.getJSONArray(i);
				NameValuePair pair = new NameValuePair();
				pair.setValue(item.getString(0));
				pair.setName(item.getString(1));
				values.add(pair);
			}
		}
		return values;
	}

}
