/*
 * Audit states. getMsg returns the message key, or the constant's name when no key is set;
 * getDetail joins them, e.g. WAITING:Waitfortheaudit.
 */
package quararix.freequery.util;

/**
 * 审核状态
 * 
 */
public enum ResAuditStatus {
	WAITING("Waitfortheaudit"),
	PASSED("Auditby"),
	NOPASS("Auditnotthrough"),
	;

	private final String msgKey;

	private ResAuditStatus() {
		this.msgKey = null;
	}

	private ResAuditStatus(String msgKey) {
		this.msgKey = msgKey;
	}

	public String getMsg() {
		return (msgKey == null ? name() : msgKey);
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
