/*
 * Marks a sub-query reference in the expression tree; the node text is printed with the ^S_
 * prefix, so id 7 becomes ^S_7^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 子查询节点，文本为查询ID
 */
public class SubQueryNode extends Node {
	private static final long serialVersionUID = 8810633524411327719L;

	public SubQueryNode() {
	}

	public String getSubQueryId() {
		return getText();
	}

	/**
	 * Written back as ^S_id^.
	 */
	@Override
	public String getExpressionText() {
		return "^S_" + getSubQueryId() + "^";
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.SUBQUERY;
	}
}
