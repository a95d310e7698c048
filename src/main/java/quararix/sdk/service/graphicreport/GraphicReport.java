/*
 * Client-side handle for one graphic report opened through the server's DashboardService. open
 * makes two remote calls: the first returns a clientId and a parameter panel id, and the second
 * returns the current parameter values, which are stored in params. The later calls depend on that
 * state. getParamStandbyValue needs the panel id, setParamValue does nothing without a clientId,
 * and doExport posts the clientId to an export servlet. It writes the rendered output into a
 * caller-supplied stream, sized by width and height.
 */
package quararix.sdk.service.graphicreport;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.util.StringUtil;

/**
 *@description 图形报表
 */
public class GraphicReport {

	private ClientConnector connector = null;
	/**
	 * Every remote call here goes to this service, except the standby-value lookup.
	 */
	private final String serviceName = "DashboardService";
	/**
	 * open appends to this list without clearing it, so opening twice on one instance keeps the
	 * earlier entries.
	 */
	private List<Parameter> params  = new ArrayList<Parameter>();
	/**
	 * Set at the end of open, and only after both remote calls succeed. getParamStandbyValue
	 * returns null while this is null or empty.
	 */
	private String parameterPanelId = null;
	private String clientId =  null;
	/**
	 * Width and height are kept as strings because they are pasted directly into the export
	 * request body; the defaults give 400 by 300.
	 */
	private String width = "400";
	private String height = "300";
	/**
	 * URL-encoded in UTF-8 before export; it is empty by default.
	 */
	private String flashBasePath = "";

	public GraphicReport (ClientConnector conn) {
		connector = conn;
	}
	
	/**
	 * 获取报表中的参数
	 * @deprecated
	 * @return
	 */
	@Deprecated
	public List<Parameter> getParams() {
		// Returns the same list object that getParameters returns and open fills.
		return params;
	}
	
	public List<Parameter> getParameters() {
		return params;
	}
	
	/**
	 * 打开一张图形报表
	 * @param resId
	 * @return
	 */
	public String open(String resId) {
		// The returned JSON object's clientId identifies this opened report on the server for
		// every later call.
		InvokeResult result = connector.remoteInvoke(serviceName, "getDashboard", new Object[]{resId});
		if(result == null)
			return null;
		JSONObject retArray = (JSONObject)result.getResult();
		if(retArray == null)
			return null;
		clientId = retArray.getString("clientId");
		
		// clientId is already stored, so if this second call fails, clientId stays set while
		// parameterPanelId stays null.
		result = connector.remoteInvoke(serviceName, "setAndGetDefaultParamValuesWithFuture", new Object[]{clientId});
		if(result == null)
			return null;
		JSONArray paramArray = (JSONArray)result.getResult();
		if(paramArray == null)
			return null;
		
		if(paramArray != null) {
			// Each array element is copied key by key into a Parameter; getString is called on
			// every key.
			for(int i=0; i<paramArray.length(); i++) {
				JSONObject paramObj = paramArray.getJSONObject(i);
				Parameter param = new Parameter();
				param.setId(paramObj.getString("id"));
				param.setAlias(paramObj.getString("alias"));
				param.setDisplayValue(paramObj.getString("displayValue"));
				param.setName(paramObj.getString("name"));
				param.setType(paramObj.getString("type"));
				param.setDefaultValue(paramObj.getString("defaultValue"));
				param.setValue(paramObj.getString("value"));
				params.add(param);
			}
		}
		
		parameterPanelId  = retArray.getString("paramPanelId");
		
		// GraphicReportService ignores this return value and hands back the report object instead.
		return clientId;
	}
	
	/**
	 * 获取参数的可选值
	 * @param paramId 参数ID
	 * @return
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {
		// This is sent to ParameterPanelService, keyed by the panel id that open stored.
		if(StringUtil.isNullOrEmpty(parameterPanelId) || StringUtil.isNullOrEmpty(paramId)) {
			return null;
		}
		InvokeResult result = connector.remoteInvoke("ParameterPanelService", "getParamStandbyValue", new Object[]{parameterPanelId, paramId});
		if(result == null)
			return null;
		JSONArray retArray = (JSONArray)result.getResult();
		if(retArray == null)
			return null;
		List<NameValuePair> retList = new ArrayList<NameValuePair>();
		for(int i=0; i<retArray.length(); i++) {
			// Each item is a two-element array holding the value first and the name second, e.g.
			// ["01","North"] gives value "01" and name "North".
			JSONArray item = retArray.getJSONArray(i);
			NameValuePair pair = new NameValuePair();
			pair.setValue(item.getString(0));
			pair.setName(item.getString(1));
			retList.add(pair);
		}
		return retList;
	}
	
	/**
	 * 修改参数值
	 * @param paramId 参数ID
	 */
	public void setParamValue(String paramId, String paramValue, String paramDisplayValue) {
		// Before open has set clientId this returns silently. The new value is sent to the server
		// only, and params is not updated.
		if(clientId == null) {
			return;
		}
		connector.remoteInvoke(serviceName, "setParamValue", new Object[]{clientId, paramId, paramValue, paramDisplayValue});
	}
	
	/**
	 * 执行导出
	 * @param exportType
	 */
	public void doExport(String exportType, OutputStream os) {
		// If encoding throws, the error is logged and the empty string is sent.
		String encodedFlashBasePath = "";
		try {
			encodedFlashBasePath = URLEncoder.encode(flashBasePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		// Form-encoded body in which only flashBasePath is URL-encoded; with the defaults it
		// contains "&width=400&height=300". The two fixed flags are appended last.
		StringBuffer postData = new StringBuffer();
		postData.append("clientId=" + clientId);
		postData.append("&type=" + exportType);
		postData.append("&width=" + width);
		postData.append("&height=" + height);
		postData.append("&flashBasePath=" + encodedFlashBasePath);
		postData.append("&hideCataName=true");
		postData.append("&fromSDK=true");
		// The response is written into os, and this method does not close os.
		connector.download("/vision/DpExportServlet", postData.toString(), os);
	}
	
	/**
	 * 关闭客户端Id
	 * @param clientId
	 */
	public void close(String clientId) {
		// Sends the argument, not the stored clientId.
		connector.remoteInvoke(serviceName, "removeFromSession", new Object[]{clientId});
	}
	
	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public void setParams(List<Parameter> params) {
		this.params = params;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getFlashBasePath() {
		return flashBasePath;
	}

	public void setFlashBasePath(String flashBasePath) {
		this.flashBasePath = flashBasePath;
	}
	
}
