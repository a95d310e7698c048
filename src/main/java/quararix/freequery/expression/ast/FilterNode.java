/*
 * A filter reference whose node text is the filter id, rendered in the expression as a marker of
 * the form ^I_<id>^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 过滤条件节点
 */
public class FilterNode extends Node {
	private static final long serialVersionUID = 5442929616405567319L;

	public FilterNode() {
    }

    public String getFilterId() {
        return this.getText();
    }

    @Override
    public String getExpressionText() {
        // For node text 42 this yields ^I_42^.
        return "^I_" + getFilterId() + "^";
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.FILTER;
    }
}
