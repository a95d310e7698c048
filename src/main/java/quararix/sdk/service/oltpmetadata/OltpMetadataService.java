/*
 * Gets metadata beans from the remote CalcFieldService and DataSourceService. Each method makes
 * one remote call with a single id argument and turns the JSON result into a bean with
 * JSONObject.toBean.
 */
package quararix.sdk.service.oltpmetadata;

import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class OltpMetadataService {
	
	private ClientConnector clientConnector;

	public OltpMetadataService(ClientConnector conn) {
		clientConnector = conn;
	}

	public CalcField getCalcFieldById(String calcFieldById) {
		InvokeResult result = clientConnector.remoteInvoke("CalcFieldService", "getCalcFieldById", new Object[]{calcFieldById});
		JSONObject jsonObject = (JSONObject) result.getResult();
		return (CalcField) JSONObject.toBean(jsonObject, CalcField.class);
	}

	public DataSource getDataSource(String dataSourceID) {
		InvokeResult result = clientConnector.remoteInvoke("DataSourceService", "getDataSource", new Object[]{dataSourceID});
		JSONObject jsonObject = (JSONObject)result.getResult();
		return (DataSource)JSONObject.toBean(jsonObject, DataSource.class);
	}

	public TableField getFieldAttribute(String fieldId) {
		InvokeResult result = clientConnector.remoteInvoke("DataSourceService", "getFieldAttribute", new Object[]{fieldId});
		// The two methods above receive a JSONObject, but this result arrives as JSON text, so
		// fromString parses it before it is mapped to a bean.
		String jsonString = (String)result.getResult();
		return (TableField)JSONObject.toBean(JSONObject.fromString(jsonString), TableField.class);
	}
}
