package quararix.freequery.expression;

import antlr.ASTFactory;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.antlr.ExpressionASTFactory;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.Node;

/**
 * 把表达式文本解析成语法树。
 * <p>
 * 项写作 ^C_字段ID^、^T_表ID^、^P_参数ID^、^I_过滤条件ID^、^S_查询ID^、^A_用户属性名^、^R_原生SQL视图ID^（ID中没有空白），
 * 函数写作 ^F_函数名(参数,参数...)^，每个参数又是一个表达式；{[ 与 ]} 之间是可忽略参数区域。其余为文本；
 * 不构成项的 ^ 也是文本。函数参数中，引号内的文本和括号内的逗号不分隔参数。
 * 节点由 ExpressionASTFactory 按记号类型创建。
 */
public class ExpressionBuilder {
	/** token types, as ExpressionASTFactory maps them to node classes */
	public static final int EXPRESSION = 4;
	public static final int TEXT = 5;
	public static final int PARAM = 6;
	public static final int COLUMN = 7;
	public static final int FILTER = 8;
	public static final int TABLE = 9;
	public static final int FUNCTION = 10;
	public static final int FUNCTION_PARAM = 11;
	public static final int USER_PROP = 12;
	public static final int SUBQUERY = 13;
	public static final int PARAM_IGNORE_AREA = 14;
	public static final int RAWSQLQUERY = 16;
	public static final int STRING = 17;

	/**
	 * Kinds and types are matched by index, so the two must change together. 'F' is left out
	 * because functions are parsed on their own.
	 */
	private static final String ITEM_KINDS = "CTPISAR";
	private static final int[] ITEM_TYPES = { COLUMN, TABLE, PARAM, FILTER, SUBQUERY, USER_PROP, RAWSQLQUERY };

	private static final int IN_TEXT = 0;
	private static final int IN_AREA = 1;
	private static final int IN_PARAM = 2;

	private final ASTFactory factory = new ExpressionASTFactory();
	private final String text;
	private int pos;

	private ExpressionBuilder(String text) {
		this.text = text;
	}

	/**
	 * The syntax tree of an expression text: an expression node whose children are the items in
	 * order. A function without its closing ")^" or an area without "]}" is a parse error.
	 */
	public static ExpressionNode parseExpression(String expressionText) {
		ExpressionBuilder builder = new ExpressionBuilder(expressionText == null ? "" : expressionText);
		ExpressionNode root = (ExpressionNode) builder.factory.create(EXPRESSION, "");
		builder.parseItems(root, IN_TEXT);
		return root;
	}

	/**
	 * Adds the items that follow to parent, up to the end of the text, the "]}" of an area, or the
	 * "," or ")" that ends a function parameter.
	 */
	private void parseItems(Node parent, int context) {
		StringBuilder buff = new StringBuilder();
		int depth = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// A '^' that does not start an item falls through and is kept as text.
			if (c == '^' && isItemStart()) {
				addText(parent, buff);
				parent.addChild(parseItem());
				continue;
			}
			// Areas are looked for in every context, so an area may stand inside another area or a
			// function argument.
			if (text.startsWith("{[", pos)) {
				addText(parent, buff);
				Node area = (Node) factory.create(PARAM_IGNORE_AREA, "");
				pos += 2;
				parseItems(area, IN_AREA);
				if (!text.startsWith("]}", pos))
					throw parseError();
				pos += 2;
				parent.addChild(area);
				continue;
			}
			// Outside an area, "]}" is plain text.
			if (context == IN_AREA && text.startsWith("]}", pos)) {
				addText(parent, buff);
				return;
			}
			if (context == IN_PARAM) {
				// Quotes count only in function arguments. The whole quoted string becomes one
				// STRING node, so '^', "{[" and commas inside it are plain text.
				if (c == '\'' || c == '"') {
					addText(parent, buff);
					parent.addChild((Node) factory.create(STRING, readQuoted(c)));
					continue;
				}
				// Brackets in an argument's text nest. Example: ^F_f(a(b,c),d)^ gives the
				// arguments "a(b,c)" and "d".
				if (depth == 0 && (c == ',' || c == ')')) {
					addText(parent, buff);
					return;
				}
				if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
			}
			buff.append(c);
			pos++;
		}
		// Running off the end inside an area or an argument is a parse error. At top level, the
		// rest is text.
		if (context != IN_TEXT)
			throw parseError();
		addText(parent, buff);
	}

	private void addText(Node parent, StringBuilder buff) {
		if (buff.length() > 0) {
			parent.addChild((Node) factory.create(TEXT, buff.toString()));
			buff.setLength(0);
		}
	}

	/**
	 * True when the "^" at pos begins an item: ^X_id^ with a known kind and an id without blanks,
	 * or ^F_name( .
	 */
	private boolean isItemStart() {
		// At least "^X_" plus one character must follow. Otherwise the '^' is text.
		if (pos + 3 >= text.length() || text.charAt(pos + 2) != '_')
			return false;
		char kind = text.charAt(pos + 1);
		if (kind == 'F')
			return functionNameEnd() > 0;
		if (ITEM_KINDS.indexOf(kind) < 0)
			return false;
		int end = text.indexOf('^', pos + 3);
		// With no closing '^' or an empty id, as in ^C_^, this is not an item.
		if (end <= pos + 3)
			return false;
		for (int i = pos + 3; i < end; i++) {
			if (Character.isWhitespace(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Index of the "(" after the function name at pos, or -1.
	 */
	private int functionNameEnd() {
		// The name ends at '(', '^' or a blank. Blanks may stand between the name and '('.
		int i = pos + 3;
		while (i < text.length() && text.charAt(i) != '(' && text.charAt(i) != '^'
				&& !Character.isWhitespace(text.charAt(i)))
			i++;
		if (i == pos + 3)
			return -1;
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		return i < text.length() && text.charAt(i) == '(' ? i : -1;
	}

	private Node parseItem() {
		char kind = text.charAt(pos + 1);
		if (kind == 'F')
			return parseFunction();
		int end = text.indexOf('^', pos + 3);
		Node node = (Node) factory.create(ITEM_TYPES[ITEM_KINDS.indexOf(kind)], text.substring(pos + 3, end));
		pos = end + 1;
		return node;
	}

	/**
	 * ^F_name(p1,p2)^: one function parameter node per argument; blank arguments are removed.
	 */
	private Node parseFunction() {
		int open = functionNameEnd();
		FunctionNode fn = (FunctionNode) factory.create(FUNCTION, text.substring(pos + 3, open).trim());
		pos = open + 1;
		while (true) {
			Node param = (Node) factory.create(FUNCTION_PARAM, "");
			parseItems(param, IN_PARAM);
			fn.addChild(param);
			// parseItems returns in an argument only at ',' or ')', so c is one of the two.
			char c = text.charAt(pos++);
			if (c == ')')
				break;
		}
		// The '^' must follow the ')' straight away.
		if (pos >= text.length() || text.charAt(pos) != '^')
			throw parseError();
		pos++;
		fn.clearEmptyParam();
		return fn;
	}

	/**
	 * A quoted string starting at pos, with its quotes; a doubled quote stands for one quote.
	 */
	private String readQuoted(char quote) {
		int i = pos + 1;
		while (true) {
			int end = text.indexOf(quote, i);
			if (end < 0)
				throw parseError();
			// A doubled quote does not end the string. Example: 'it''s' is read as one string.
			if (end + 1 < text.length() && text.charAt(end + 1) == quote) {
				i = end + 2;
				continue;
			}
			String rtn = text.substring(pos, end + 1);
			pos = end + 1;
			return rtn;
		}
	}

	private QuararixException parseError() {
		return new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ERROR).setDetail(text);
	}
}
