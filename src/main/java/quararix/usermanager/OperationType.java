/*
 * Operation types for the audit log. Each constant carries a language key, which getMsg resolves
 * through StringUtil. OperationLog uses name() to decide whether to log and getMsg for the stored
 * text.
 */
package quararix.usermanager;

import quararix.util.StringUtil;

public enum OperationType {
	LOGIN("Login"), 
	LOGOUT("Logout"),
	ADDUSER("AddUser"),
	UPDATEUSER("UpdateUser"), 
	DELETEUSER("Deleteuser"),
	MOVEUSER("Toremoveauser"),
	ADDGROUP("AddUserGroup"),
	UPDATEGROUP("UpdateUserGroup"),
	DELETEGROUP("Deleteusergroup"),
	ADDROLE("AddRole"),
	UPDATEROLE("UpdateRole"),
	DELETEROLE("Deletingarole"),
	CHANGEPASSWORD("ChangePassword"),
	SETROLERIGHT("SetRoleFunctions"),
	ASSIGNROLESTOUSER("UpdateUserRole"),
	MANAGE_USERMANAGEMENT_USER_IMPORT("Importusers");
	private final String msgKey;
	
	/**
	 * No constant uses this constructor. It would yield a null key, which getMsg and getDetail
	 * both handle.
	 */
	OperationType() {
		msgKey = null;
	}
	
	OperationType(String msgKey) {
		this.msgKey = msgKey;
	}
	
	public String getMsg() {
		if (msgKey == null)
			return null;
		return StringUtil.getLanguageValue(msgKey);
	}
	
	public String getDetail() {
		String msg = getMsg();
		// For example, ADDUSER gives "ADDUSER:" followed by the localized "AddUser" text. With no
		// key it gives just "ADDUSER".
		return name() + (msg == null ? "" : ":" + msg);
	}
}
