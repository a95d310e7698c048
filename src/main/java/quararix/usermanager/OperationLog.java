/*
 * Writes audit entries for user-management actions. It takes the acting user's name and alias and
 * the session id from the module's state module. It then asks the log module whether the operation
 * type is enabled before writing. The four-argument overload builds a localized detail string for
 * user, group and role operations and delegates to the two-argument one.
 */
package quararix.usermanager;

import org.apache.log4j.Logger;

import quararix.repository.IOperationLogModule;
import quararix.util.StringUtil;

/**
 * 记录操作日志
 */
public class OperationLog {
	private static final String VERSION = "$Revision: 1.3 $";
	private static Logger log = Logger.getLogger(OperationLog.class);
	private static OperationLog operationLog = new OperationLog();
	
	public static OperationLog getInstance() {
		return operationLog;
	}
	
	private OperationLog() {
	}

	/**
	 * Needs a current user and a session in the state module. These are read before the enable
	 * check, so they are fetched even when the type is not logged.
	 */
	public void addOperationLog(OperationType type, String detail) {
		IOperationLogModule operationLogModule=UserManagerModule.getInstance().getLogModule();
		String userName= UserManagerModule.getInstance().getStateModule().getCurrentUser().getName();
		String userAlias= UserManagerModule.getInstance().getStateModule().getCurrentUser().getAlias();
		String sessionId= UserManagerModule.getInstance().getStateModule().getSession().getId();
		// The filter is keyed by the enum constant name (e.g. "ADDUSER"), while the stored message
		// is the localized text from getMsg.
		if (operationLogModule.isWirteLog(type.name()))
		{
			operationLogModule.addOperationLog(userName, userAlias, type.getMsg(), detail, sessionId);
		}
	}

	public void addOperationLog(OperationType type, String id, String name,
			String alias) {
		// Types not listed below, such as LOGIN or MOVEUSER, fall to the default case and are
		// logged with an empty detail.
		String detail = "";
		switch (type) {
		case ADDUSER:
		case UPDATEUSER:
		case DELETEUSER:
		case CHANGEPASSWORD:
			// Example for ADDUSER with id "u1", name "bob", alias "Bob": the detail is
			// "<User>ID:u1;<Name>:bob;<Alias>:Bob", where each bracketed label is the localized
			// value of that key.
			detail = StringUtil.getLanguageValue("User") + "ID:" + id + ";" + StringUtil.getLanguageValue("Name") + ":"
					+ name + ";" + StringUtil.getLanguageValue("Alias") + ":" + alias;
			break;
		case ADDGROUP:
		case UPDATEGROUP:
		case DELETEGROUP:
			detail = StringUtil.getLanguageValue("Usergroup") + "ID:" + id + ";" + StringUtil.getLanguageValue("Name") + ":" + name + ";"
					+ StringUtil.getLanguageValue("Alias") + ":" + alias;
			break;
		case ADDROLE:
		case UPDATEROLE:
		case DELETEROLE:
			detail = StringUtil.getLanguageValue("Role") + "ID:" + id + ";" + StringUtil.getLanguageValue("Name") + ":" + name + ";" + StringUtil.getLanguageValue("Alias")
					+ ":" + alias;
			break;
		default:
			break;
		}
		addOperationLog(type, detail);
	}
}
