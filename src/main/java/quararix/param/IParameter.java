/*
 * A parameter as a panel sees it: identity, component definition and a current value. The value is
 * set as a value/display pair and is also exposed as a ParamValue for expression evaluation.
 */
package quararix.param;

import quararix.freequery.expression.ParamValue;

/**
 * 参数面板中的一个参数：标识、名字、组件定义和当前值。
 */
public interface IParameter {

	String getId();

	String getName();

	String getAlias();

	String getDesc();

	/**
	 * 参数组件的定义（JSON 字符串）
	 */
	String getComponentDefine();

	/**
	 * 当前值；多选时各值以逗号分隔
	 */
	String getValue();

	String getDisplayValue();

	/**
	 * 是否已设置过值
	 */
	boolean hasValue();

	void setValue(String value, String displayValue);

	/**
	 * 参数的扩展设置
	 */
	String getExtension();

	/**
	 * 参数的种类，参数面板按它选择取值提供者
	 */
	ParamType getParamType();

	/**
	 * 当前值在表达式中的值；没有值时为 null
	 */
	ParamValue getParamValue();
}
