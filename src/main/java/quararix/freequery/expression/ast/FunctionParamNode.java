/*
 * A single function argument whose text joins its children's texts. Its clearEmptyParam trims
 * whitespace text from both ends of the argument and reports when nothing remains, so the
 * enclosing FunctionNode can unlink it.
 */
package quararix.freequery.expression.ast;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.util.NodeType;

/**
 * 函数参数节点
 */
public class FunctionParamNode extends Node {

    private static final long serialVersionUID = -8279573300434298104L;

    public FunctionParamNode() {
    }

    @Override
    public String getExpressionText() {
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
        return NodeType.FUNCTION_PARAM;
    }

    @Override
    public boolean clearEmptyParam() {
        Node child = getFirstChild();
        // Leading text nodes are trimmed in place and empty ones are skipped. The first non-empty
        // or non-text child becomes the new first child.
        while (child != null && child instanceof TextNode) {
            child.setText(child.getText().trim());
            if (child.getText().length() != 0)
                break;
            child = child.getNextSibling();
        }

        // No child is left when the argument held only whitespace text or had no children, and
        // true then tells the parent to unlink it.
        if (child == null)
            return true;
        else
            this.setFirstChild(child);

        List<Node> nodeList = new ArrayList<Node>();
        child = child.getNextSibling();
        while (child != null) {
            nodeList.add(child);
            child = child.getNextSibling();
        }

        // Scans the remaining children from the end, trimming trailing text nodes. It stops at the
        // first non-text or non-empty one, which becomes the last child.
        int i = nodeList.size() - 1;
        child = null;
        while (i >= 0) {
            child = nodeList.remove(i);
            if (!(child instanceof TextNode))
                break;

            child.setText(child.getText().trim());
            if (child.getText().length() != 0)
                break;
            i--;
        }

        if (i < 0) {
            return this.getFirstChild() == null;
        } else {
            // Cuts off the trailing empty text nodes: children ' ', ' x ', a column node and '  '
            // end up as 'x' followed by the column node.
            child.setNextSibling(null);
            return false;
        }
    }
}
