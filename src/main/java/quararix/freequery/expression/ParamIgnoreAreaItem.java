/*
 * Turns a {[ ... ]} area of the expression tree into one expression item. The constructor flattens
 * the items of each child node into a single Expression, in child order, and that Expression
 * shares the business view id. getSQLPart asks the Expression for its SQL. It converts only the
 * null-parameter error into the always-true fallback.
 */
package quararix.freequery.expression;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ast.Node;
import quararix.freequery.expression.ast.ParamIgnoreAreaNode;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;

/**
 * 可忽略参数区域 {[ ... ]}：区域中的参数都有值时是区域内表达式的SQL；有参数没有值时整个区域被忽略，写作恒真条件 1=1。
 */
public class ParamIgnoreAreaItem implements IExpressionItem {
	private static final String IGNORED_SQL = "1=1";

	private final ParamIgnoreAreaNode node;
	private Expression expression;

	public ParamIgnoreAreaItem(ParamIgnoreAreaNode node) {
		this(node, null);
	}

	/**
	 * The area's items, read from the node's children.
	 */
	public ParamIgnoreAreaItem(ParamIgnoreAreaNode node, String bizViewId) {
		this.node = node;
		// Starts from an empty expression text so that only the children's items fill it.
		expression = new Expression("", bizViewId);
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			expression.addAllExpressionItems(new Expression(child, bizViewId).getExpressionItems());
	}

	public ParamIgnoreAreaNode getNode() {
		return node;
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * The area's SQL; 1=1 when a parameter in it has no value.
	 */
	public SQLPart getSQLPart() {
		try {
			return expression.getSQLPart();
		} catch (QuararixException e) {
			// Any other error is rethrown, so only a missing parameter value makes the area drop
			// out.
			if (e.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE)
				throw e;
			return new SQLPart(SQLPartType.SQLUnknown, IGNORED_SQL);
		}
	}

	public String getBusinessViewId() {
		return expression.getBusinessViewId();
	}

	@Override
	public String toString() {
		return node.getExpressionText();
	}
}
