/*
 * Makes one client stub from the given connector when the service is built, then answers each
 * department lookup by handing the call straight to that stub.
 */
package quararix.sdk.service.user;

import quararix.sdk.ClientConnector;
import quararix.sdk.user.UserManagerFactory;
import quararix.user.IDepartment;
import quararix.usermanager.IUserManagerModule;

/**
 * 用户部门管理服务：远程调用服务端的用户服务（UserService）
 */
public class UserManagerService {
	private IUserManagerModule userManagerHandler;

	public UserManagerService(ClientConnector conn) {
		// The stub is created once per service, so every later lookup reuses it and the connector
		// itself is never touched again.
		userManagerHandler = UserManagerFactory.getInstance().createServiceStub(conn);
	}

	/**
	 * 根据部门ID获取部门对象
	 * 
	 * @param departmentId 部门ID
	 * @return 部门对象，部门不存在时为null
	 */
	public IDepartment getDepartmentById(String departmentId) {
		// The id goes through unchecked, and whatever the stub returns, null included, comes back
		// unchanged.
		return userManagerHandler.getDepartmentById(departmentId);
	}
}
