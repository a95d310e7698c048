package quararix.freequery.managereport;

/**
 * 时间间隔的枚举对象
 *
 */
public enum IntervalEnum {
	/**按天**/
	DAY("Day"),
	/**按五天**/
	FIVEDAYS("Five_Days"),
	/**按十天**/
	TENDAYS("Ten_Days"),
	/**按月**/
	MONTH("Month"),
	/**按季度**/
	QUARTER("Quarter"),
	/**按半年**/
	HALFYEAR("Half_Year"),
	/**按年**/
	YEAR("Year"),
	/**按周**/
	WEEK("Week");
	
	private final String msg;
	private IntervalEnum(String msg){
		this.msg = msg;
	}
	
	public String getMsg(){
		// msg is always set by the constants above, so the name() fallback applies only if one is
		// given null.
		return msg==null? this.name():msg;
	}
}
