/*
 * Deprecated client for the server's CatalogService module, which checks access to a catalog
 * element and lists root or child elements. Each method makes one remoteInvoke and casts getResult
 * to the expected type. List results are copied field by field into new CatalogElement objects.
 */
package quararix.sdk.catalog;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * 目录管理器<br/>
 * 已不再使用。
 */

@Deprecated
public class CatalogService {

	private ClientConnector clientConnector;

	/**
	 * 构造目录管理器
	 * @param clientConnector 客户端连接器
	 */
	public CatalogService(ClientConnector clientConnector){
		this.clientConnector = clientConnector;
	}

	/**
	 * 判断是否业务包实例对象的可访问权限
	 */
	public boolean isCatalogElementAccessible(String elementId,String type){
		InvokeResult result = clientConnector.remoteInvoke("CatalogService", "isCatalogElementAccessible", new Object[]{ elementId, type});
		// A failed call gives a null result, which surfaces here as a NullPointerException on
		// unboxing instead of a false value.
		return (Boolean) result.getResult();
	}

	/**
	 * 得到业务包的根节点。
	 */
	public List<CatalogElement> getRootElements(){
		InvokeResult result = clientConnector.remoteInvoke("CatalogService", "getRootElements", new Object[0]);
		return jsonArrayToElementList((JSONArray)result.getResult());
	}

	/**
	 * 根据指定的业务包的节点，得到对应的子节点。
	 */
	public List<CatalogElement> getChildElements(String nodeID){
		InvokeResult result = clientConnector.remoteInvoke("CatalogService", "getChildElements", new Object[]{ nodeID});
		return jsonArrayToElementList((JSONArray)result.getResult());
	}


	/**
	 * Each array entry must be an object with id, name, alias, desc, type and hasChild; the list
	 * keeps the server's order and is empty for an empty array.
	 */
	private List<CatalogElement> jsonArrayToElementList(JSONArray jsonArray) {
		List<CatalogElement> ret = new ArrayList<CatalogElement>();
		for(int i=0;i<jsonArray.length();i++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			CatalogElement element = new CatalogElement();
			element.setId(jsonObject.getString("id"));
			element.setName(jsonObject.getString("name"));
			element.setAlias(jsonObject.getString("alias"));
			element.setDesc(jsonObject.getString("desc"));
			element.setType(jsonObject.getString("type"));
			element.setHasChild(jsonObject.getBoolean("hasChild"));
			ret.add(element);
		}
		return ret;
	}
}
