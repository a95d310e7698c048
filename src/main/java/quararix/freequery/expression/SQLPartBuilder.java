/*
 * Chooses the SQL text and the part type from the value's runtime class. Numbers and number lists
 * become numeric parts, and everything else becomes a string part. A single date always goes
 * through dateSql. A date list goes through it only when a database type is set. Every other value
 * uses its own getValue text.
 */
package quararix.freequery.expression;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.schedule.util.ScheduleUtil;
import quararix.freequery.util.SQLPartType;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 把参数值写成SQL片段：数值为数字，字符串为带引号的文本，日期按值的数据库类型写成该数据库的日期常量。
 */
public class SQLPartBuilder {

	private SQLPartBuilder() {
	}

	public static SQLPart getSQLPart(ParamValue value) {
		if (value instanceof NumValue)
			return new SQLPart(SQLPartType.SQLNUM, value.getValue());
		if (value instanceof DateValue) {
			DateValue date = (DateValue) value;
			return new SQLPart(SQLPartType.SQLSTR, dateSql(date.getDBType(), date.getValue(), date.getType()));
		}
		if (value instanceof MultiValue) {
			MultiValue multi = (MultiValue) value;
			if (MultiValue.isNumber(multi.getType()))
				return new SQLPart(SQLPartType.SQLNUM, multi.getValue());
			// Non-date lists, and date lists without a database type, keep MultiValue's quoted
			// form 'a','b'.
			if (!isDate(multi.getType()) || multi.getDBType() == null)
				return new SQLPart(SQLPartType.SQLSTR, multi.getValue());
			StringBuilder buff = new StringBuilder();
			for (String date : multi.getValues()) {
				if (buff.length() > 0)
					buff.append(',');
				// Each date is trimmed and converted on its own, then the results are joined by
				// commas.
				buff.append(dateSql(multi.getDBType(), date.trim(), multi.getType()));
			}
			return new SQLPart(SQLPartType.SQLSTR, buff.toString());
		}
		// Any other kind of value falls through here with its text as is.
		return new SQLPart(SQLPartType.SQLSTR, value.getValue());
	}

	private static boolean isDate(ValueType type) {
		return type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME;
	}

	/**
	 * A date constant of the database; without a database type the quoted date text.
	 */
	private static String dateSql(DBType dbType, String date, ValueType type) {
		if (dbType == null)
			return "'" + date + "'";
		return ScheduleUtil.getDateSql(dbType, date, type);
	}
}
