/*
 * Wraps one spreadsheet report opened on a remote server. open asks SpreadSheetReportService for
 * the report context, and refreshByJson stores the client ID, parameter panel ID, active sheet
 * index and output parameters, overlaying any saved values found in settings.paramsInfo.
 * Parameters are kept twice: in a map keyed by id, used by setParamValue, and in a list in server
 * order, used by getParamList and by export. Parameter lookups and updates are addressed by the
 * panel ID, while close and doExport use the client ID, so open must run before either. doExport
 * posts the cached parameter values to the report servlet and streams the generated file into the
 * caller's stream.
 */
package quararix.sdk.service.spreadsheetreport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.util.StringUtil;

/**
 * 电子表格对象
 */
public class SSReport {
	
	private String reportId;		// 当前打开的电子表格报表ID
	/**
	 * Set from the clientId in the open response; close and doExport send it, and the attachment
	 * URL for other export types is built from it.
	 */
	private String clientId;		// 当前打开的电子表格报表的客户端ID
	/**
	 * Taken from parameterPanelClientId; every parameter call (standby values, defaults,
	 * setParamValue) sends it as the panel ID.
	 */
	private String paramPanelId;	// 当前打开的电子表格的参数面板ID

	private ClientConnector connector = null;
	private SpreadSheetReportService spreadSheetReportService = null;
	
	/**
	 * Read from the open response and sent as sheetIndex when exporting.
	 */
	private int activeSheetIndex;
	
	// 所有的参数
	private Map<String,Parameter> allOutputParamsMap = null;	
	// 所有的参数
	private List<Parameter> allOutputParamsList = null;
	
	/**
	 * The service is created here and given the same connector object, so remote calls and
	 * downloads share it.
	 */
	public SSReport(ClientConnector connector) {

		this.connector = connector;
		this.spreadSheetReportService = new SpreadSheetReportService(this.connector);
	}

	
	/**
	 * 打开一个ID为reportID的电子表格报表
	 * @param id
	 */
	public void open(String id) {
		
		this.reportId = id;
		// If the result is null, refreshByJson does nothing, so only reportId changes and state
		// from any earlier open is kept.
		JSONObject contextJson = this.spreadSheetReportService.openQuery(this.reportId);
		
		refreshByJson(contextJson);
	}
	
	/**
	 * 关闭当前打开的电子表格报表
	 */
	public void close() {
		
		// Closes by client ID rather than report ID, so it relies on a prior open.
		this.spreadSheetReportService.closeQuery(this.clientId);
	}
	
	/**
	 * 将JSON对象转出getters的格式
	 * @param contextJson
	 */
	@SuppressWarnings("unchecked")
	private void refreshByJson(JSONObject contextJson) {

		if (contextJson != null) {
			
			this.clientId = contextJson.getString("clientId");
			this.paramPanelId = contextJson.getString("parameterPanelClientId");
			this.activeSheetIndex = contextJson.getInt("activeSheetIndex");
			
			// Both collections are rebuilt on each refresh, so parameters of a previously opened
			// report do not carry over.
			this.allOutputParamsMap = new HashMap<String,Parameter>();
			this.allOutputParamsList = new ArrayList<Parameter>();
			
			// When outputParameters is absent, the null result skips parsing and leaves both
			// collections empty rather than null.
			JSONArray paramArray = contextJson.optJSONArray("outputParameters");
			if(paramArray != null){
				// paramsInfo holds saved values as JSON text; if it is null or empty, the empty
				// array remains and the inner loop runs zero times.
				String p = contextJson.getJSONObject("settings").getString("paramsInfo");
				JSONArray paramsInfo = new JSONArray();
				if(!StringUtil.isNullOrEmpty(p)){
					paramsInfo = JSONArray.fromString(p);
				}
				for (int i = 0; i < paramArray.length(); i++) {
					JSONObject paramJson = paramArray.getJSONObject(i);
					Parameter param = this.getParamFromJson(paramJson);
					// A saved entry matches on id or on name, and when several entries match, the
					// last one wins. For example, entries {id:a,value:1} and {name:x,value:2} for
					// parameter a named x leave value 2.
					for(int j = 0; j < paramsInfo.length(); ++j){
						JSONObject json = paramsInfo.getJSONObject(j);
						if(json.optString("id").equals(param.getId()) || json.optString("name").equals(param.getName())){
							String v = json.getString("value");
							// Without a saved displayValue, the display value falls back to the
							// saved raw value.
							String dv = json.optString("displayValue", v);
							param.setValue(v);
							param.setDisplayValue(dv);
						}
					}
					// The map key is the same JSON id that getParamFromJson stored as the
					// parameter ID.
					this.allOutputParamsMap.put(paramJson.getString("id"), param);
					this.allOutputParamsList.add(param);
				}
			}
		}
	}
	
	/**
	 * 将JSON对象转出getters的格式
	 * @param paramJson
	 */
	@SuppressWarnings("unchecked")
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
		// displayValue takes priority over currentDisplayValue; with neither key present, the
		// display value stays unset.
		if(paramJson.has("displayValue")){
			param.setDisplayValue(paramJson.getString("displayValue"));
		}else if(paramJson.has("currentDisplayValue")){
			param.setDisplayValue(paramJson.getString("currentDisplayValue"));
		}
		return param;
	}
	
	/**
	 * 获取参数列表
	 * @return
	 */
	public List<Parameter> getParamList() {

		// Returns the field itself, not a copy; it is null until open has loaded a non-null
		// context.
		return this.allOutputParamsList;
	}
	
	/**
	 * 获取指定参数的备选值列表
	 * @param paramId	电子表格参数ID
	 * @return 参数备选值值对列表
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {

		// Alternatives come from the server's parameter panel, not from the cached parameters.
		return this.spreadSheetReportService.getParamStandbyValue(this.paramPanelId, paramId);
	}
	
	/**
	 * 获取指定参数的默认值
	 * @param pid	电子表格参数ID
	 * @return 参数默认值列表中的第一个值
	 */
	public String getParamDefaultValueByPID(String pid) {
		// Defaults are fetched from the server on every call; a null or empty array gives null.
		JSONArray valueArray = this.spreadSheetReportService.getParamDefaultValueByPID(this.paramPanelId, pid);
		if (valueArray == null || valueArray.length() == 0) {
			return null;
		}
		// Only the first default is returned.
		return valueArray.getString(0);
	}
	
	/**
     * 导出电子表格
     * @param type		导出的文件类型，String类型，CSV：CSV导出，LIST_EXCEL：EXCEL导出，其它：EXCEL导出
     * @param delimiter	导出文件分隔符
     * @param maxRow	导出文件行数
     * @param os		输出流
     * @param resourceBasePath	资源路径的基本路径
     * @param valueType	数据类型：VALUE：控件值，DISPLAY_VALUE：显示值
     */
    @Deprecated
    public void doExport(String type,String delimiter,String maxRow,OutputStream os,String resourceBasePath,String valueType, String contentType) 
    {
    	// Only type and os are passed on; the other arguments have no effect.
    	doExport(type,os);
    }
    
    
    /**
     * 导出电子表格
     * @param type	导出的文件类型，String类型，CSV：CSV导出，LIST_EXCEL：EXCEL导出，其它：EXCEL导出
     * @param os	输出流
     */
    public void doExport(String type,OutputStream os)
    {
    	try {
    		// Only paramsInfo is URL-encoded, as UTF-8, since it is JSON text; the other values
    		// are concatenated as they are.
    		String postData = "refreshType="+type;
    		postData += "&clientId="+this.clientId;
    		postData += "&resid="+this.reportId;
    		// Sends the client-side cached values, so changes accepted through setParamValue are
    		// included.
    		postData += "&paramsInfo="+URLEncoder.encode(getCurrentParamInfo(),"UTF-8");
    		postData += "&sheetIndex="+this.activeSheetIndex;
    		postData += "&throwExceptionIfError=true";
    		postData += "&writeBackData=";
			// CSV and LIST_EXCEL stream straight from the servlet into os; the other types need a
			// second download.
			if(type.equals("CSV") || type.equals("LIST_EXCEL")){
				postData += "&op={}";
				this.connector.download("/vision/ssreportServlet", postData, os, true);
			}else{
				// For refresh, the servlet reply is read as text and cut from ssreport/htmls/ up
				// to the next '?'. For example, text containing ssreport/htmls/abc/p.html?x=1
				// downloads /vision/ssreport/htmls/abc/p.html into os.
				if(type.equals("refresh")){
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					this.connector.download("/vision/ssreportServlet", postData, b, true);
					String url = b.toString();
					int index = url.indexOf("ssreport/htmls/");
					url = url.substring(index, url.indexOf('?', index));
					this.connector.download("/vision/" + url, "", os);
				} else {
					// The first request builds the export into a discarded buffer, and the second
					// fetches this client's generated attachment into os.
					this.connector.download("/vision/ssreportServlet", postData, new ByteArrayOutputStream(), true);
					this.connector.download("/vision/ssreport/htmls/"+this.clientId+"/attachment", "", os);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// The encoding error is raised before any download starts, so in that case os receives
			// nothing.
			Logger.getLogger(this.getClass()).error(e.getMessage(),e);
		} 
    }
    
    /**
     * Serializes the cached parameters in the shape refreshByJson reads (id, name, value,
     * displayValue), and adds alias, which falls back to the name when empty.
     */
    private String getCurrentParamInfo(){
    	JSONArray array = new JSONArray();
    	for(Parameter param : this.getParamList()){
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("id", param.getId());
			jsonObject.put("name", param.getName());
			String alias = param.getAlias();
			if(StringUtil.isNullOrEmpty(alias)){
				alias = param.getName();
			}
			jsonObject.put("alias", alias);
			jsonObject.put("value", param.getValue());
			jsonObject.put("displayValue", param.getDisplayValue());
			array.put(jsonObject);
    	}
    	return array.toString();
    }

    /**
     * 对指定参数设置参数值
     * @param id		参数ID
     * @param value		参数值
     * @param displayValue	参数显示值
     */
    public void setParamValue(String id,String value,String displayValue) {
		//向服务器发送请求，设置参数值，若成功，则更新客户端的参数值
		if(this.spreadSheetReportService.setParamValue(this.paramPanelId, id, value, displayValue)){
			// The cache is updated only after the server reports success, and the id must be one
			// loaded by open.
			Parameter parameter = this.allOutputParamsMap.get(id);
			parameter.setValue(value);
			parameter.setDisplayValue(displayValue);
		}
	}	
}
