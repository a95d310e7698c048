/*
 * Lists resource states; each state has an optional message key that is resolved through
 * StringUtil.getLanguageValue, while NULL and BLANK return fixed text.
 */
package quararix.catalogtree;

import quararix.util.StringUtil;

/**
 * 资源状态
 *
 */
public enum ResourceStatus{

	/**
	 * 空值
	 */
	NULL,
	
	/**
	 * 空白
	 */
	BLANK,

	/**
	 * 隐藏
	 */
	HIDDEN("Resourcehiding"),
	
	/**
	 * 临时
	 */
	TEMPORARY("Querybuffer"),
	
	/**
	 * 导入待审核
	 */
	IMPORTWAITING("Importtobeaudited"),
	
	/**
	 * 等待审核
	 */
	WAITING("Waitfortheaudit"),
	
	/**
	 * 已通过
	 */
	PASSED("Auditby"),
	
	/**
	 * 未通过
	 */
	NOPASS("Auditnotthrough");
	
	private final String msgKey;
	private ResourceStatus() {
		msgKey = null;
	}
	
	private ResourceStatus(String msg){
		this.msgKey = msg;
	}
	public String getMsg(){
		if(this == NULL){
			return "null";
		}else if(this == BLANK){
			return "";
		}else{
			return msgKey == null ? null : StringUtil.getLanguageValue(msgKey);
		}
		
	}

	/**
	 * 同时返回名称和描述的字符串。
	 * @return 格式为：“名称:描述”的字符串。
	 */
	public String getDetail() {
		// Example: BLANK gives "BLANK:", since its empty message is not null, and NULL gives
		// "NULL:null".
		String msg = getMsg();
		return name() + (msg == null ? "" : ":" + msg);
	}
}
