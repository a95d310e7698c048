/*
 * Marks a column reference in the expression tree; the node text is wrapped in the ^C_ marker, so
 * id 12 prints as ^C_12^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 字段节点，文本为字段ID
 */
public class ColumnNode extends Node {
	private static final long serialVersionUID = -2095418839510302431L;

	public ColumnNode() {
	}

	public String getColumnId() {
		return getText();
	}

	/**
	 * Written back as ^C_id^.
	 */
	@Override
	public String getExpressionText() {
		return "^C_" + getColumnId() + "^";
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.COLUMN;
	}
}
