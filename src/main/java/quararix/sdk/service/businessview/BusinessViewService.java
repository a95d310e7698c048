/*
 * Calls the remote BusinessViewService, and for field detection also ClientReportService, through
 * one shared connector, casting each InvokeResult to the string or JSON shape that method expects.
 * Paged data access follows a lifecycle: openLoadDataView returns a clientId that loadViewData
 * pages through and closeLoadDataView releases. The other methods work on a business-view client
 * ID or a business-view ID. Results are returned as raw JSONArray or copied into ViewMetaData and
 * string lists.
 */
package quararix.sdk.service.businessview;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * 提供业务模型相关的API
 */
public class BusinessViewService{

	private ClientConnector connector;
	
	public BusinessViewService(ClientConnector connector) {
		
		this.connector = connector;
	}
	
	/**
	 * 根据业务模型ID获取SQL字符串
	 * @param bizViewId 业务模型ID
	 * @return SQL字符串
	 */
	public String getSqlString(String bizViewId){
		// The remote method name differs from this wrapper's name; the result is cast straight to
		// String.
		InvokeResult result = connector.remoteInvoke("BusinessViewService", "getSQLStringByBusinessViewId",new Object[]{bizViewId} );
		return (String) result.getResult();
	}
	
	/**
	 * 打开业务模型
	 * @param bizViewId  业务模型ID
	 * @param paramsJsonArrStr 参数列表的json字符串
	 * @param rowsPerPage 每页记录数
	 * @param getTotalRows 是否获取总记录数
	 * @return 数据集对象
	 */
	public ViewMetaData openLoadDataView(String bizViewId, String paramsJsonArrStr, int rowsPerPage,boolean getTotalRows){
		ViewMetaData result = new ViewMetaData();
		// Argument order must match the remote method; rowsPerPage and getTotalRows are boxed into
		// the Object array.
		InvokeResult ret = connector.remoteInvoke("BusinessViewService", "openLoadDataView", new Object[]{bizViewId, paramsJsonArrStr, rowsPerPage,getTotalRows});
		
		// Assumes the result is a JSONObject; any other shape throws ClassCastException here.
		JSONObject jsonObj = (JSONObject) ret.getResult();

		List<String> names = new ArrayList<String>();
		JSONArray namesArr = jsonObj.getJSONArray("fieldNames");
		// If getJSONArray yields null, names stays empty instead of failing; typesArr below is
		// handled the same way.
		if (namesArr != null) {
			for (int i = 0; i < namesArr.length(); i++) {
				names.add(namesArr.getString(i));
			}
		}

		List<String> types = new ArrayList<String>();
		JSONArray typesArr = jsonObj.getJSONArray("fieldTypes");
		if (typesArr != null) {
			for (int i = 0; i < typesArr.length(); i++) {
				types.add(typesArr.getString(i));
			}
		}
		// This clientId is the handle later passed to loadViewData and closeLoadDataView.
		result.setClientId(jsonObj.getString("clientId"));
		// Read whatever getTotalRows was, so the server must always send totalRowCount.
		result.setTotalRowCount(jsonObj.getInt("totalRowCount"));
		result.setFieldNames(names);
		result.setFieldTypes(types);
		
		return result;
	}

	/**
	 * 获取数据集指定页的数据
	 * @param loadDataClientId  数据集ID
	 * @param pageNum 第几页
	 * @return 数据集内容，每行数据是一个字符串列表
	 */
	public List<List<String>> loadViewData(String loadDataClientId,int pageNum) {
		List<List<String>> result = new ArrayList<List<String>>();
		InvokeResult ret = connector.remoteInvoke("BusinessViewService", "loadViewData", new Object[]{loadDataClientId, pageNum});
		// No null check: the result must be a JSONArray whose elements are row arrays.
		JSONArray jsonArray = (JSONArray) ret.getResult();
		for(int i=0;i<jsonArray.length();++i){
			JSONArray jsonRow = jsonArray.getJSONArray(i);
			List<String> row = new ArrayList<String>();
			// Each cell is read with getString, so [["a","1"],["b","2"]] becomes two rows of two
			// strings each.
			for (int j=0; j<jsonRow.length(); ++j){
				row.add(jsonRow.getString(j));
			}
			result.add(row);
		}
		return result;
	}
	
	/**
	 * 关闭业务模型数据集
	 * @param loadDataClientId  数据集ID
	 */
	public void closeLoadDataView(String loadDataClientId) {
		// Releases the server-side dataset behind the clientId from openLoadDataView.
		connector.remoteInvoke("BusinessViewService", "closeLoadDataView", new Object[]{loadDataClientId});
	}
	
	public JSONArray openBusinessView(String bizViewId){
		return (JSONArray) connector.remoteInvoke("BusinessViewService", "openBusinessView", new Object[]{bizViewId}).getResult();
	}
	
	public void closeBusinessView(String bizViewClientId){
		 // The result is fetched and discarded; only the remote side effect matters.
		 connector.remoteInvoke("BusinessViewService", "closeBusinessView", new Object[]{bizViewClientId}).getResult();
	}
	
	public JSONArray getRawSqlOutputField(String bizViewClientId){
		// Maps to the remote getOutputFieldList for the given client ID.
		return (JSONArray) connector.remoteInvoke("BusinessViewService", "getOutputFieldList", new Object[]{bizViewClientId}).getResult();
	}
	
	/**
	 * 获取输出列
	 * @param clientId  业务模型客户端ID
	 * @return 输出列的json数组
	 */
	public JSONArray detectOutputFields(String clientId ){
		// The business object ID is needed because initFromBizViewEx takes it, not the client ID.
		String boid = (String) connector.remoteInvoke("BusinessViewService", "getBOIdByClientId", new Object[]{clientId}).getResult();
		// A temporary simple report is created only to run field detection against this business
		// view.
		JSONObject jsonObject = (JSONObject)connector.remoteInvoke("ClientReportService", "createSimpleReport", new Object[]{}).getResult();
		String simpleReportClientId = jsonObject.getString("clientId");
		connector.remoteInvoke("ClientReportService", "initFromBizViewEx", new Object[]{simpleReportClientId, boid, true});
		// Detection has to run before getOutputFieldList below, which reads the fields from the
		// business view's client ID, not from the temporary report.
		connector.remoteInvoke("ClientReportService", "autoDetectOutputFields", new Object[]{simpleReportClientId});
		
		JSONArray outputFieldList = (JSONArray) connector.remoteInvoke("BusinessViewService", "getOutputFieldList", new Object[]{clientId}).getResult();
		// Closes the temporary report after the list has been read.
		connector.remoteInvoke("ClientReportService", "closeQuery", new Object[]{simpleReportClientId});
		return outputFieldList;
	}
	
	/**
	 * 保存业务模型
	 * @param bizViewClientId  业务模型客户端ID
	 */
	public void overwriteBusinessView(String bizViewClientId){
		String boid = (String) connector.remoteInvoke("BusinessViewService", "getBOIdByClientId", new Object[]{bizViewClientId}).getResult();
		// overwrite needs both the client ID and its resolved business object ID; the third
		// argument is passed as null.
		connector.remoteInvoke("BusinessViewService", "overwrite", new Object[]{bizViewClientId, boid, null}).getResult();
	}
	/**
	 * 创建RawSQL模式的业务模型并保存
	 * @param datasourceId  数据源资源ID
	 * @param sql 针对数据源对应数据库的可执行Sql语句
	 * @param name 业务模型名
	 * @param alias 业务模型别名
	 * @param desc 业务模型描述
	 * @param folderId 业务模型保存的目标文件夹ID
	 * @return 业务模型ID
	 */
	public String createRawSqlQueryBusinessViewAndSave(String datasourceId, String sql, String name, String alias, String desc, String folderId){
		// Returns the ID the server assigns to the newly saved business view.
		return (String) connector.remoteInvoke("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", new Object[]{datasourceId,sql,name,alias, desc, folderId}).getResult();
	}
	
	/**
	 * 更新RawSQL模式的业务模型
	 * @param businessViewId  业务模型ID
	 * @param sql 针对数据源对应数据库的可执行Sql语句
	 */
	public String updateRawSqlQueryBusinessView(String businessViewId, String sql){
		return (String)connector.remoteInvoke("BusinessViewService", "updateRawSqlQueryBusinessView", new Object[]{businessViewId,sql}).getResult();
	}
	
	/**
	 * 根据属性名称更新输出列信息
	 * @param businessViewClientId  业务模型客户端ID
	 * @param fieldId 字段ID
	 * @param propertyName 字段属性名
	 * @param propertyValue 属性值
	 */
	public void setOutputFieldInfo(String businessViewClientId, String fieldId, String propertyName, String propertyValue){
		// Sets one property per call; several properties need several calls.
		connector.remoteInvoke("BusinessViewService", "setOutputFieldInfo",new Object[]{businessViewClientId, fieldId, propertyName, propertyValue}).getResult();
	}

}
