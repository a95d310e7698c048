package quararix.freequery.expression;

import quararix.util.DBType;

/**
 * 表达式中参数的值。getValue 给出值在SQL中的写法（例如字符串 'abc'，数字 12），
 * 表达式用它替换参数；数据库类型决定日期等值的写法。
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
	 * The value as it is written in SQL.
	 */
	public abstract String getValue();

	/**
	 * A copy whose database type can be changed without touching this value.
	 */
	@Override
	public ParamValue clone() throws CloneNotSupportedException {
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
