/*
 * Wraps a piece of literal text in a TextNode so that it can sit among other expression items, and
 * passes that text through unchanged as SQL.
 */
package quararix.freequery.expression;

import quararix.freequery.expression.antlr.ExpressionASTFactory;
import quararix.freequery.expression.ast.TextNode;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;

/**
 * 表达式中的文本项：文本原样作为SQL
 */
public class TextExpressionItem implements IExpressionItem {
	/**
	 * One factory is shared by all instances; the constructor's cast relies on create with the
	 * TEXT token type giving a TextNode.
	 */
	private static final ExpressionASTFactory FACTORY = new ExpressionASTFactory();

	private final TextNode textNode;

	public TextExpressionItem(String text) {
		textNode = (TextNode) FACTORY.create(ExpressionBuilder.TEXT, text);
	}

	public TextNode getTextNode() {
		return textNode;
	}

	/**
	 * The text itself, of a type not yet known.
	 */
	public SQLPart getSQLPart() {
		return new SQLPart(SQLPartType.SQLUnknown, textNode.getText());
	}

	/**
	 * Text belongs to no business view.
	 */
	public String getBusinessViewId() {
		return null;
	}

	@Override
	public String toString() {
		return textNode.getText();
	}
}
