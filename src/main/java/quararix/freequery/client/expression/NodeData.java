/*
 * Plain mutable holder for one node of the expression editor; it has only the default constructor,
 * so every field starts null until its setter runs.
 */
package quararix.freequery.client.expression;

/**
 * 表达式编辑器中的一个节点：类型（TEXT、FIELD、PARAM、FUNCTION 等）、所指对象的ID与名称，以及显示的文字
 */
public class NodeData {
	private String type;
	private String id;
	private String name;
	private String label;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
