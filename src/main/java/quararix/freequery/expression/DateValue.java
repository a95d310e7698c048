/*
 * Keeps the date text and its ValueType unchanged in final fields; getValue returns the text as
 * passed.
 */
package quararix.freequery.expression;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 日期、时间或日期时间参数值；SQLPartBuilder 按数据库类型写成日期常量
 */
public class DateValue extends ParamValue {
	private final String date;
	private final ValueType type;

	public DateValue(String date, ValueType type, DBType dbType) {
		this.date = date;
		this.type = type;
		// dbType is inherited from ParamValue and assigned here.
		this.dbType = dbType;
	}

	public ValueType getType() {
		return type;
	}

	/**
	 * The date text as given, e.g. 2020-01-31.
	 */
	@Override
	public String getValue() {
		return date;
	}
}
