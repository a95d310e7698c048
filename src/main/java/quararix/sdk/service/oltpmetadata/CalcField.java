/*
 * Describes one calculated field: its expression, optional condition, type and format are all kept
 * as text. The two group and SQL settings are held as one String and one boolean. It is a plain
 * mutable holder with no checks.
 */
package quararix.sdk.service.oltpmetadata;

/**
 * 计算字段：表达式、条件、数据类型和格式，数据类型等枚举以名称保存
 */
public class CalcField {
	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Kept as raw text and not parsed or validated here.
	 */
	private String expression;

	private String dataType;

	private String dataFormat;

	/**
	 * May be null. Nothing here combines it with the expression.
	 */
	private String condition;

	/**
	 * Held as a String, not a boolean, so any text including null is accepted.
	 */
	private String isInGroup;

	/**
	 * Defaults to false until setIsBuildSql(true) is called.
	 */
	private boolean isBuildSql;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(String isInGroup) {
		this.isInGroup = isInGroup;
	}

	/**
	 * Uses the get prefix rather than is, so under JavaBeans naming the property pairs with
	 * setIsBuildSql as isBuildSql.
	 */
	public boolean getIsBuildSql() {
		return isBuildSql;
	}

	public void setIsBuildSql(boolean isBuildSql) {
		this.isBuildSql = isBuildSql;
	}
}
