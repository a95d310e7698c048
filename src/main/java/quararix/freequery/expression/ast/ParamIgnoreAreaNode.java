/*
 * Groups the nodes of an optional area as its children. The area's text is rebuilt from them on
 * each call, so editing a child changes what getExpressionText returns.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 可忽略参数区域：{[ 与 ]} 之间的表达式，其中的参数没有值时整个区域被忽略
 */
public class ParamIgnoreAreaNode extends Node {
	private static final long serialVersionUID = -3391305866651530283L;

	public ParamIgnoreAreaNode() {
	}

	/**
	 * The children's texts between "{[" and "]}".
	 */
	@Override
	public String getExpressionText() {
		StringBuilder result = new StringBuilder("{[");
		// Children are appended in sibling order with no separator: a text child a= and a
		// parameter child x give {[a=^P_x^]}.
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
			result.append(child.getExpressionText());
		return result.append("]}").toString();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.PARAM_IGNORE_AREA;
	}
}
