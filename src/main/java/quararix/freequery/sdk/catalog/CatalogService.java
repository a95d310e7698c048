/*
 * Wraps a ClientConnector so that each public method becomes a remote call to the server's
 * CatalogService. Each call sends the method name and an Object array of arguments, then casts
 * InvokeResult.getResult() to the type it expects. List results arrive as a JSONArray and are
 * turned into CatalogElement objects by jsonArrayToElementList. createFolder reads only the id
 * from the returned JSONObject. The connector is given once at construction and used by all calls.
 */
package quararix.freequery.sdk.catalog;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * 目录服务客户端
 */
public class CatalogService {

	private ClientConnector clientConnector;

	/**
	 * 构造函数
	 * @param clientConnector
	 */
	public CatalogService(ClientConnector clientConnector) {
		this.clientConnector = clientConnector;
	}

	/**
	 * 是否是可访问目录对象
	 * 
	 * @param id
	 *            目录对象的ID
	 * @param type
	 *            目录对象的类型
	 * @return 是否可访问
	 */
	public boolean isCatalogElementAccessible(String id, String type) {
		// 该目录对象总是可访问，无需远程调用
		if("I2c94ea9f259a5abd01259a6bf8240065".equals(id)){
			// One fixed ID is answered locally without a remote call, whatever type is passed.
			return true;
		}
		InvokeResult InvokeResult = this.clientConnector.remoteInvoke("CatalogService", "isCatalogElementAccessible",
				new Object[] { id, type });
		// The remote result is expected to be a Boolean, and it is unboxed to give the primitive
		// return value.
		Boolean ret = (Boolean) InvokeResult.getResult();
		return ret.booleanValue();
	}

	/**
	 * 获取根目录的列表
	 * 
	 * @return 根目录的列表
	 */
	public List getRootElements() {
		InvokeResult InvokeResult = this.clientConnector.remoteInvoke("CatalogService", "getRootElements", new Object[] {});
		return jsonArrayToElementList((JSONArray) InvokeResult.getResult());
	}

	/**
	 * 获取子目录的列表
	 * 
	 * @param nodeID
	 *            父目录的ID
	 * @return 子目录的列表
	 */
	public List getChildElements(String nodeID) {
		InvokeResult InvokeResult = this.clientConnector.remoteInvoke("CatalogService", "getChildElements",
				new Object[] { nodeID });
		return jsonArrayToElementList((JSONArray) InvokeResult.getResult());
	}

	/**
	 * 创建目录
	 * 
	 * @param parentFolderId
	 *            父目录的 ID
	 * @param folderName
	 *            目录名称
	 * @param folderAlias
	 *            目录别名
	 * @param folderDesc
	 *            目录描述
	 * @param coType
	 *            目录类型
	 * @return 目录的id
	 */
	public String createFolder(String parentFolderId, String folderName, String folderAlias, String folderDesc,
			String coType) {
		// A sixth argument, false, is sent with the five caller values on every call, so callers
		// cannot change it.
		InvokeResult InvokeResult = this.clientConnector.remoteInvoke("CatalogService", "createFolder", new Object[] {
				parentFolderId, folderName, folderAlias, folderDesc, coType, false });
		// 获得返回值
		JSONObject catalogElement = (JSONObject) InvokeResult.getResult();
		// Only the id of the created element is returned, and the other fields of the response are
		// dropped.
		return catalogElement.getString("id");
	}

	/**
	 * 将JSON形式的消息转化为CatalogElement列表
	 * 
	 * @param jsonArray
	 * @return CatalogElement列表
	 */
	private List jsonArrayToElementList(JSONArray jsonArray) {
		// Builds one CatalogElement per array entry, in order. Each entry is read for id, name,
		// alias, desc, type and hasChild, and an empty array gives an empty list.
		List ret = new ArrayList();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			CatalogElement element = new CatalogElement();
			element.setId(jsonObject.getString("id"));
			element.setName(jsonObject.getString("name"));
			element.setAlias(jsonObject.getString("alias"));
			element.setDesc(jsonObject.getString("desc"));
			element.setType(jsonObject.getString("type"));
			// The hasChild flag is stored through setMayHasChild.
			element.setMayHasChild(jsonObject.getBoolean("hasChild"));
			ret.add(element);
		}
		return ret;
	}
}
