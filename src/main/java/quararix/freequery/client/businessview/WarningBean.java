/*
 * Mutable holder of one warning rule for the client, filled either empty through setters or by
 * copying the four values from a WarningBO.
 */
package quararix.freequery.client.businessview;

import quararix.freequery.metadata.WarningBO;

/**
 * 业务视图中一条告警规则的客户端形式：ID、名称、条件表达式文本与告警格式(JSON)
 */
public class WarningBean {
	private String id;
	private String name;
	private String expressionText;
	private String format;

	public WarningBean() {
	}

	/**
	 * A null warning throws NullPointerException at the first getter call, before any field is
	 * assigned.
	 */
	public WarningBean(WarningBO warning) {
		this.id = warning.getId();
		this.name = warning.getName();
		this.expressionText = warning.getExpressionText();
		this.format = warning.getFormat();
	}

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

	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expressionText) {
		this.expressionText = expressionText;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
