/*
 * Marks a table reference in the expression tree; the node text is printed with the ^T_ prefix, so
 * id 5 becomes ^T_5^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 表节点，文本为表ID
 */
public class TableNode extends Node {
	private static final long serialVersionUID = 6152030366092154307L;

	public TableNode() {
	}

	public String getTableId() {
		return getText();
	}

	/**
	 * Written back as ^T_id^.
	 */
	@Override
	public String getExpressionText() {
		return "^T_" + getTableId() + "^";
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.TABLE;
	}
}
