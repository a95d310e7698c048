/*
 * Marks a parameter reference in the expression tree; the node text is printed with the ^P_
 * prefix, so id 3 becomes ^P_3^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 参数节点，文本为参数ID
 */
public class ParamNode extends Node {
	private static final long serialVersionUID = 4466503381745094131L;

	public ParamNode() {
	}

	public String getParamId() {
		return getText();
	}

	/**
	 * Written back as ^P_id^.
	 */
	@Override
	public String getExpressionText() {
		return "^P_" + getParamId() + "^";
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.PARAM;
	}
}
