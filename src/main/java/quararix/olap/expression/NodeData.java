package quararix.olap.expression;

/**
 * One node of an expression as the expression editor shows it: its kind, its text and the value it stands for.
 */
public class NodeData {
	/**
	 * All three values start as null, and nothing here checks them.
	 */
	private String type;
	private String text;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
