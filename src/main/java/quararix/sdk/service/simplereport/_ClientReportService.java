/*
 * The session starts with openQuery or openQueryWithoutInit, whose view carries the clientId that
 * every other method takes as its first argument. Callers then set parameters, conditions, sort
 * order and aggregation, call executeQuery for the row count and fetch pages with getReportData or
 * getRawReportData. Every call passes through invoke, so each public method makes exactly one
 * remote call. The static helpers toBeans, string and toPairs turn the JSON results into beans.
 * Methods that return boolean treat anything other than Boolean TRUE as false.
 */
package quararix.sdk.service.simplereport;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;

/**
 * 简单报表服务的客户端：每个方法远程调用一次服务端的ClientReportService，并把返回的JSON转换成SDK的对象
 */
public class _ClientReportService {
	/**
	 * Service name sent with every remote call. Renaming it redirects all methods of this class at
	 * once.
	 */
	private static final String SERVICE = "ClientReportService";

	/**
	 * Set once in the constructor and shared by all calls on this instance.
	 */
	protected ClientConnector connector;

	public _ClientReportService(ClientConnector connector) {
		this.connector = connector;
	}

	private Object invoke(String methodName, Object... args) {
		// Sends the method name and arguments through the connector and unwraps getResult. Callers
		// then cast the raw result to the type that remote method returns.
		return connector.remoteInvoke(SERVICE, methodName, args).getResult();
	}

	/**
	 * 打开报表，返回的视图带有clientId（后续调用的句柄）和报表的参数、字段
	 */
	public ClientReportView openQuery(String queryId) {
		return toView((JSONObject) invoke("openQuery", queryId));
	}

	/**
	 * 打开报表，但不初始化参数
	 */
	public ClientReportView openQueryWithoutInit(String queryId) {
		return toView((JSONObject) invoke("openQueryWithoutInit", queryId));
	}

	/**
	 * The server's view: clientId and reportBean, whose params, fields and clientConfig are kept.
	 */
	private ClientReportView toView(JSONObject jsonView) {
		// The reportBean object is required here. By contrast, params and fields are read with
		// optJSONArray, so a missing array reaches toBeans as null and becomes an empty list.
		JSONObject jsonReportBean = jsonView.getJSONObject("reportBean");
		ReportBean reportBean = new ReportBean();
		reportBean.setParams(toBeans(jsonReportBean.optJSONArray("params"), Parameter.class));
		reportBean.setFields(toBeans(jsonReportBean.optJSONArray("fields"), Field.class));
		// Read through string, so a JSON null becomes a Java null rather than the text "null".
		reportBean.setClientConfig(string(jsonReportBean, "clientConfig"));
		ClientReportView view = new ClientReportView();
		// This clientId is the handle the caller must pass to every later method of this class.
		view.setClientId(jsonView.getString("clientId"));
		view.setReportBean(reportBean);
		return view;
	}

	/**
	 * Each JSON object of the array as a bean of that class; no array gives an empty list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List toBeans(JSONArray array, Class beanClass) {
		List list = new ArrayList();
		// The null test sits in the loop condition, so a null array skips the loop and returns the
		// empty list. Each element is mapped onto a new instance of beanClass by
		// JSONObject.toBean.
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(JSONObject.toBean(array.getJSONObject(i), beanClass));
		return list;
	}

	/**
	 * The text of the key, or null when the key is missing or JSON null.
	 */
	private static String string(JSONObject json, String key) {
		Object value = json.opt(key);
		// The equals(null) test catches the JSON null object, which reports itself equal to null.
		// Ordinary values such as strings return false and go on to toString.
		return value == null || value.equals(null) ? null : value.toString();
	}

	public String getFunctionValue(String clientId, String func) {
		// The result is cast directly, so the remote method must return a string or null.
		return (String) invoke("getFunctionValue", clientId, func);
	}

	public void setRowsPerPage(String clientId, int rowsPerPage) {
		// The remote result is discarded.
		invoke("setRowsPerPage", clientId, rowsPerPage);
	}

	/**
	 * 执行查询
	 * 
	 * @return 结果的总行数
	 */
	public int executeQuery(String clientId) {
		// Calls the server's getTotalRows and narrows whatever Number comes back to int. For
		// example, a Long 1200 becomes 1200.
		return ((Number) invoke("getTotalRows", clientId)).intValue();
	}

	/**
	 * 指定页的数据，每个单元格是显示文本
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ReportData getReportData(String clientId, int pageNum) {
		JSONArray jsonArray = (JSONArray) invoke("getReportData", clientId, pageNum);
		// Only the first element of the response is used as the page matrix, and any further
		// elements are ignored.
		JSONArray jsonMatrix = jsonArray.getJSONArray(0);
		List matrix = new ArrayList();
		for (int i = 0; i < jsonMatrix.length(); i++) {
			JSONArray jsonRow = jsonMatrix.getJSONArray(i);
			List row = new ArrayList();
			for (int j = 0; j < jsonRow.length(); j++)
				row.add(jsonRow.getString(j));
			matrix.add(row);
		}
		ReportData data = new ReportData();
		data.setMatrix(matrix);
		return data;
	}

	/**
	 * 指定页的数据，每个单元格是{@link CellData}
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ReportData getRawReportData(String clientId, int pageNum) {
		// Unlike getReportData, the response itself is the matrix. Each row is an array of cell
		// objects that toBeans maps to CellData, so the matrix is a list of lists of CellData.
		JSONArray jsonArray = (JSONArray) invoke("getRawReportData", clientId, pageNum);
		List matrix = new ArrayList();
		for (int i = 0; i < jsonArray.length(); i++)
			matrix.add(toBeans(jsonArray.getJSONArray(i), CellData.class));
		ReportData data = new ReportData();
		data.setMatrix(matrix);
		return data;
	}

	public void removeFromSession(String clientId) {
		// The remote result is discarded.
		invoke("removeFromSession", clientId);
	}

	public boolean setParamValue(String clientId, String paramId, String paramValue, String paramDisplayValue) {
		// Boolean.TRUE.equals yields false for a null or non-Boolean result instead of failing on
		// unboxing. For example, a null result gives false.
		return Boolean.TRUE.equals(invoke("setParamValue", clientId, paramId, paramValue, paramDisplayValue));
	}

	public boolean setParamValueByName(String clientId, String paramName, String paramValue, String paramDisplayValue) {
		return Boolean.TRUE.equals(invoke("setParamValueByName", clientId, paramName, paramValue, paramDisplayValue));
	}

	public boolean setOrderByType(String clientId, String fieldId, String orderType) {
		return Boolean.TRUE.equals(invoke("setOrderByType", clientId, fieldId, orderType));
	}

	public boolean setFieldAggregate(String clientId, String fieldId, String aggregate) {
		return Boolean.TRUE.equals(invoke("setFieldAggregate", clientId, fieldId, aggregate));
	}

	public boolean setAutoCondition(String clientId, String fieldId, String operator, String value) {
		return Boolean.TRUE.equals(invoke("setAutoCondition", clientId, fieldId, operator, value));
	}

	public boolean setCustomCondition(String clientId, CustomFilterDataBean filterData) {
		// The filter bean is handed to the connector as an object, together with the clientId.
		return Boolean.TRUE.equals(invoke("setCustomCondition", clientId, filterData));
	}

	public void setClientConfig(String clientId, String clientConfig) {
		invoke("setClientConfig", clientId, clientConfig);
	}

	/**
	 * 字段的不同值
	 */
	public List<NameValuePair> getFieldDistinctValues(String clientId, String fieldId) {
		// A null array from the server gives an empty list through toPairs.
		return toPairs((JSONArray) invoke("getFieldDistinctValues", clientId, fieldId));
	}

	/**
	 * 参数的备选值
	 */
	public List<NameValuePair> getParamStandbyValue(String clientId, String paramId) {
		return toPairs((JSONArray) invoke("getParamStandbyValue", clientId, paramId));
	}

	/**
	 * Each entry is [value, name].
	 */
	private static List<NameValuePair> toPairs(JSONArray jsonArray) {
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			// Element 0 goes to value and element 1 to name. For example, ["1","Open"] gives value
			// "1" and name "Open".
			JSONArray jsonPair = jsonArray.getJSONArray(i);
			NameValuePair pair = new NameValuePair();
			pair.setValue(jsonPair.getString(0));
			pair.setName(jsonPair.getString(1));
			ret.add(pair);
		}
		return ret;
	}

	/**
	 * 把报表另存到目录parentNodeId下
	 * 
	 * @return 新报表的ID
	 */
	public String cloneQuery(String clientId, String parentNodeId, String name, String alias, String desc) {
		// Cast directly to String, so the server must return the new ID as text or null.
		return (String) invoke("cloneQuery", clientId, parentNodeId, name, alias, desc);
	}

	public void dump(String clientId, String reportId) {
		// The remote result is discarded.
		invoke("dump", clientId, reportId);
	}

	/**
	 * 用当前报表覆盖报表replacedReportId
	 */
	public boolean overwriteQuery(String clientId, String replacedReportId, String desc) {
		// Only a Boolean TRUE from the server counts as success. Any other result gives false.
		return Boolean.TRUE.equals(invoke("overwriteQuery", clientId, replacedReportId, desc));
	}
}
