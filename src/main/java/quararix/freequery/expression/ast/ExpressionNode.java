/*
 * Represents a whole expression whose text is its children's expression texts joined in sibling
 * order with no separator.
 */
package quararix.freequery.expression.ast;

import java.util.List;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.NodeType;

/**
 * 表达式节点，表达式文本由各子节点的表达式文本拼接而成
 */
public class ExpressionNode extends Node {
	private static final long serialVersionUID = -3970829098302016999L;

	public List<SQLPart> getSqlPartList() {
        return null;
    }

    @Override
    public String getExpressionText() {
        // Walks from the first child through each next sibling, so a node with no children yields
        // an empty string.
        StringBuilder result = new StringBuilder();
        Node child = getFirstChild();
        while (child != null) {
            result.append(child.getExpressionText());
            child = child.getNextSibling();
        }
        return result.toString();
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.EXPRESSION;
    }
}
