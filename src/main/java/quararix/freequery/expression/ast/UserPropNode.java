/*
 * Marks a user property reference in the expression tree; the property name is printed with the
 * ^A_ prefix, so dept becomes ^A_dept^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 用户属性节点，文本为用户属性名
 */
public class UserPropNode extends Node {
	private static final long serialVersionUID = -724458001637524610L;

	public UserPropNode() {
	}

	public String getPropName() {
		return getText();
	}

	/**
	 * Written back as ^A_id^.
	 */
	@Override
	public String getExpressionText() {
		return "^A_" + getPropName() + "^";
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.USER_PROP;
	}
}
