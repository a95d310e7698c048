/*
 * A raw SQL query reference whose node text is the query id, rendered as ^R_<id>^; for node text
 * q1 the expression text is ^R_q1^.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

public class RAWSQLQueryNode extends Node {
    public RAWSQLQueryNode() {
    }

    public String getQueryId() {
        return this.getText();
    }

    @Override
    public String getExpressionText() {
        return "^R_" + getQueryId() + "^";
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.RAWSQLQUERY;
    }
}
