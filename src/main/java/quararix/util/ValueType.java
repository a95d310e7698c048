/*
 * Lists the value kinds a variable can take, each paired with an SQL type name: the constant's own
 * name by default, VARCHAR for STRING, and UNKNOWN for the older name UNKNOW.
 */
package quararix.util;

/**
 * 变量的数据类型<br>
 * 
 */
public enum ValueType
{
	/**
	 * 整型
	 */
	INTEGER,
	/**
	 * 浮点型
	 */
	DOUBLE,
	/**
	 * 长整型，支持long及其对应的对象
	 */
	LONG,
	/**
	 * 字符串型(对应变量中的词汇)，支持char/String及其对应的对象
	 */
	STRING("VARCHAR"),
	/**
	 * 日期型，支持java.sql.Date及其对应的对象，也可以使用格式“yyyyMMdd”表示的数字/字符串
	 */
	DATE,
	/**
	 * 时间型，支持java.sql.Timestamp及其对应的对象，也可以使用格式“HH:mm:ss”表示的数字/字符串
	 */
	TIME,
	/**
	 * 日期+时间型，支持java.sql.Timestamp及其对应的对象，也可以使用格式“yyyyMMddHHmmss”表示的数字/字符串
	 */
	DATETIME,
	/**
	 * 字符串，支持字符串
	 */
	ASCII,
	/**
	 * 二进制，支持字节数组byte[]及其对应的对象
	 */
	BINARY,
	/**
	 * 集合型
	 */
	SET,
	/**
	 * 未知类型
	 */
	UNKNOWN,
	/**
	 * 数组
	 */
	ARRAY,
	/**
	 * 大整数
	 */
	BIGINT,
	/**
	 * 高精度数
	 */
	BIGDECIMAL,
	/**
	 * 未知类型的旧名称，SQL类型为UNKNOWN
	 */
	UNKNOW;

	private final String type;

	private ValueType()
	{
		// UNKNOW reports the same SQL type as UNKNOWN.
		if (name().equals("UNKNOW"))
		{
			type = "UNKNOWN";
		}
		else
		{
			type = name();
		}
	}

	private ValueType(String type)
	{
		if (type.equals("UNKNOW"))
		{
			this.type = "UNKNOWN";
		}
		else
		{
			this.type = type;
		}
	}

	/**
	 * 获取SQL类型
	 */
	public String getSQLType()
	{
		return type;
	}

	/**
	 * 根据字符串配置类型，解析出参数类型
	 */
	public static ValueType parseValueType(String type, ValueType defaultValue)
	{
		ValueType valueType;
		try
		{
			// valueOf matches names exactly, case included; a null, unknown or differently cased
			// name throws and yields defaultValue, so string gives the default, not STRING.
			valueType = ValueType.valueOf(type);
		}
		catch (Exception e)
		{
			valueType = defaultValue;
		}
		return valueType;
	}
}
