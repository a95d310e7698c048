package quararix.freequery.expression;

import quararix.util.DBType;

/**
 * 表达式中参数的值。表达式中的参数项由 SQLPartBuilder 把值变成SQL片段；数据库类型决定日期等值的写法。
 */
public abstract class ParamValue implements Cloneable {
	protected DBType dbType;

	public DBType getDBType() {
		return dbType;
	}

	public void setDBType(DBType dbType) {
		this.dbType = dbType;
	}

	/**
	 * The value's text; a string value keeps the quotes it was given with, for example 'abc'.
	 */
	public abstract String getValue();

	/**
	 * A copy whose database type can be changed without touching this value.
	 */
	@Override
	public ParamValue clone() throws CloneNotSupportedException {
		// A shallow copy: setting the database type on it leaves this value alone, while other
		// fields are shared.
		return (ParamValue) super.clone();
	}

	/**
	 * Same as getValue; cache keys of query states are built from it.
	 */
	@Override
	public String toString() {
		return getValue();
	}
}
