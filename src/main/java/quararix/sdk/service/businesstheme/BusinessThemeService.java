/*
 * Holds a connector and forwards business-theme object creation to the remote
 * BusinessThemeService.
 */
package quararix.sdk.service.businesstheme;

import quararix.sdk.ClientConnector;

/**
 * 提供业务主题相关的API
 */
public class BusinessThemeService {

	private ClientConnector clientConnector;
	
	public BusinessThemeService(ClientConnector conn) {
		clientConnector = conn;
		
	}

	/**
	 * SQL逻辑主题下新增或修改对象
	 * @param businessThemeId 业务主题Id
	 * @param parentId 表ID
	 */
	public void createBusinessThemeObject(String businessThemeId,String parentId, String tableId)
	{
		// The second argument is the fixed string UPDATE; only the theme, parent and table IDs
		// come from the caller.
		clientConnector.remoteInvoke("BusinessThemeService", "createBusinessThemeObject", new Object[]{businessThemeId, "UPDATE", parentId, tableId});
	}
}
