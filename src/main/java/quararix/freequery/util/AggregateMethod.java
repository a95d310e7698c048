/*
 * Lists the default aggregation methods; each constant except NULL holds a message key that getMsg
 * resolves through StringUtil.getLanguageValue into display text.
 */
package quararix.freequery.util;

import quararix.util.StringUtil;

/**
 * 默认聚合方式（求和、计数、最大值、最小值、平均数、求非空值的不重复计数、不聚合）
 * 通过msgKey属性和getMsg方法获取该值对应的国际化信息
 */
public enum AggregateMethod {
	SUM("Summation"),
	MIN("Minimum2"),
	MAX("Max"),
	COUNT("Count"),
	DISTINCT_COUNT("Onlycount"),
	AVG("AverageValue"),
	NONE("NoAggregation"),
	NULL;
	
	private final String msgKey;
	
	AggregateMethod(){
		msgKey = null;
	}
	
	AggregateMethod(String msgKey){
		this.msgKey = msgKey;
	}
	
	public String getMsg(){
		
		return msgKey == null ? null : StringUtil.getLanguageValue(msgKey);
	
	}
	
	public String getDesc(){
			
		return StringUtil.getLanguageValue("Aggregatefunctions")+":"+getMsg();
	}
		
	public String getDetail(){
			
		String msg = getMsg();
		
		// For NULL, getMsg returns null, so only the bare name "NULL" comes back, while SUM gives
		// "SUM:" plus its message.
		return name()+(msg==null?"":":"+msg);
	}
	
}
