/*
 * Plain mutable holder for a custom filter on one field; it keeps no rule between its fields, so
 * whether the second condition and groupType are filled is left to whoever reads it.
 */
package quararix.freequery.client.simplereport;

/**
 * 字段的自定义条件：一个或两个（运算符、值、显示值）条件，由 groupType（AND、OR）连接
 */
public class CustomFilterDataBean {
	private String fieldId;
	/**
	 * Operator, value and display value with suffix 1 form the first condition; all start null.
	 */
	private String operator1;
	private String value1;
	private String displayValue1;
	/**
	 * Joins condition one and condition two; nothing here checks it against AND or OR.
	 */
	private String groupType;
	private String operator2;
	private String value2;
	private String displayValue2;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getOperator1() {
		return operator1;
	}

	public void setOperator1(String operator1) {
		this.operator1 = operator1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getDisplayValue1() {
		return displayValue1;
	}

	public void setDisplayValue1(String displayValue1) {
		this.displayValue1 = displayValue1;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getOperator2() {
		return operator2;
	}

	public void setOperator2(String operator2) {
		this.operator2 = operator2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getDisplayValue2() {
		return displayValue2;
	}

	public void setDisplayValue2(String displayValue2) {
		this.displayValue2 = displayValue2;
	}
}
