/*
 * Audit resource types. getMsg looks up each key through StringUtil.getLanguageValue, so getDetail
 * gives the name, a colon and the localized text, or just the name when there is no key.
 */
package quararix.freequery.util;

import quararix.util.StringUtil;

/**
 * 审核类型
 * 
 */
public enum ResAuditType {
	QUERY("Queryresource"), //Query resources 
	IMPORT("Importresources");//Import Resources
	
	private final String msgKey;

	private ResAuditType() {
		this.msgKey = null;
	}

	private ResAuditType(String msgKey) {
		this.msgKey = msgKey;
	}

	public String getMsg() {
		return msgKey == null ? null : StringUtil.getLanguageValue(msgKey);
	}

	/**
	 * 获取类型说明
	 * 
	 * @return 形如'name:msg'，name为枚举名，msg为提示信息；无提示信息时仅返回name
	 */
	public String getDetail() {
		String msg = getMsg();
		return name() + (msg == null ? "" : ":" + msg);
	}
	
}
