/*
 * Authentication and function-access operations. They cover login checks, switching the current
 * user, reading and setting the functions of a role, and testing whether a function type is
 * accessible.
 */
package quararix.usermanager;

import java.util.List;

import quararix.usermanager.auth.UserInfo;

public interface SecurityService {
	boolean login(String userName, String password);

	/**
	 * A login variant with the same credentials and boolean result as login, named for checking
	 * against the database.
	 */
	boolean loginFromDB(String userName, String password);

	List<Function> getAllFunctions();
	
	List<Function> getFunctionsByRoleId(String roleId);

	void setFunctionsOfRole(String roleId, List<String> funcIds);

	boolean isFuncTypeAccessible(String funcType);

	public UserInfo getLocalUserInfo(String userName, String password);

	boolean switchUser(String userName);

	boolean isFunctionInV8Mode();
}
