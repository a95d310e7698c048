/*
 * Checks how ExpressionBuilder turns expression text with ^X_...^ markers and {[ ]} areas into a
 * tree of typed nodes, and how a function marker's arguments become child expressions. It also
 * checks which malformed texts fail with EXPR_PARSE_ERROR, and how SQLPartBuilder renders numeric,
 * multi and date values as SQL for each database type. The types helper flattens one level of
 * children into "TYPE[text]" pairs, so a whole level is compared as a single string.
 */
package quararix.freequery.expression;

import static org.junit.Assert.*;

import org.junit.Test;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.Node;
import quararix.freequery.expression.ast.ParamNode;
import quararix.util.DBType;
import quararix.util.ValueType;

public class ExpressionBuilderTest {

	/**
	 * Walks the children through getFirstChild and getNextSibling, so only direct children appear;
	 * trim drops the last space, and a node without children gives "".
	 */
	private static String types(Node parent) {
		StringBuilder buff = new StringBuilder();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			buff.append(n.getNodeType()).append('[').append(n.getText()).append("] ");
		return buff.toString().trim();
	}

	@Test
	public void itemsOfAnExpressionAndItsText() {
		// The lone "^ 2" after ^P_p1^ is not a marker and stays inside a TEXT node. The {[ ]} area
		// becomes one PARAM_IGNORE_AREA node, and its content sits in that node's own children.
		String text = "select ^C_t.a^ from ^T_t^ where ^I_f1^ and x = ^P_p1^ ^ 2 {[ and y in (^P_p2^) ]}"
				+ " and ^A_dept^ in ^S_q1^ ^R_v1^ and z = ^F_GetUserProperty( 'a,b' , ^P_p3^ )^";
		ExpressionNode root = ExpressionBuilder.parseExpression(text);
		assertEquals("TEXT[select ] COLUMN[t.a] TEXT[ from ] TABLE[t] TEXT[ where ] FILTER[f1] TEXT[ and x = ]"
				+ " PARAM[p1] TEXT[ ^ 2 ] PARAM_IGNORE_AREA[] TEXT[ and ] USER_PROP[dept] TEXT[ in ] SUBQUERY[q1]"
				+ " TEXT[ ] RAWSQLQUERY[v1] TEXT[ and z = ] FUNCTION[GetUserProperty]", types(root));
		// Counting from TEXT[select ] as 0, PARAM[p1] is child 7, the ignore area is 9 and the
		// function is 17.
		assertEquals("p1", ((ParamNode) root.getChild(7)).getParamId());
		assertEquals("TEXT[ and y in (] PARAM[p2] TEXT[) ]", types(root.getChild(9)));
		// Each argument is its own child expression. Arguments are split at commas outside quotes,
		// so the comma in 'a,b' does not split.
		FunctionNode fn = (FunctionNode) root.getChild(17);
		assertEquals(2, fn.getNumberOfChildren());
		assertEquals("'a,b'", fn.getChild(0).getExpressionText());
		// A quoted argument parses to a STRING-typed token.
		assertEquals(ExpressionBuilder.STRING, fn.getChild(0).getFirstChild().getType());
		assertEquals("^P_p3^", fn.getChild(1).getExpressionText());
		// blanks around the arguments are dropped
		assertEquals(text.replace("( 'a,b' , ^P_p3^ )", "('a,b',^P_p3^)"), root.getExpressionText());
	}

	@Test
	public void functionArguments() {
		FunctionNode fn = (FunctionNode) ExpressionBuilder.parseExpression("^F_CurrentUserName()^").getChild(0);
		assertEquals(0, fn.getNumberOfChildren());
		// "(1, 2)" stays one TEXT argument because its comma is inside parentheses. The nested
		// ^F_f(x)^ becomes a FUNCTION node inside the second argument.
		fn = (FunctionNode) ExpressionBuilder.parseExpression("^F_DoubleValue((1, 2), ^F_f(x)^)^").getChild(0);
		assertEquals("TEXT[(1, 2)]", types(fn.getChild(0)));
		assertEquals("FUNCTION[f]", types(fn.getChild(1)));
	}

	@Test
	public void unclosedItemsFail() {
		// Each text leaves something open: a function with neither ")" nor closing caret, a
		// function without closing caret, an area without "]}", and a quote that runs on past the
		// caret.
		for (String text : new String[] { "a ^F_f(1", "^F_f(1)", "{[ a ", "^F_f('a)^" }) {
			try {
				ExpressionBuilder.parseExpression(text);
				fail(text);
			} catch (QuararixException e) {
				assertEquals(FreeQueryErrorCode.EXPR_PARSE_ERROR, e.getErrorCode());
			}
		}
	}

	@Test
	public void valuesAsSQL() {
		// 2.50 renders as "2.5", with no trailing zero.
		assertEquals("2.5", SQLPartBuilder.getSQLPart(new NumValue(2.50, ValueType.DOUBLE)).getSqlStr());
		// Blanks around items and the empty item after the last comma are dropped; INTEGER items
		// stay unquoted, while STRING items are quoted.
		assertEquals("1,2", SQLPartBuilder.getSQLPart(new MultiValue("1, 2,", ValueType.INTEGER)).getSqlStr());
		assertEquals("'a','b'", SQLPartBuilder.getSQLPart(new MultiValue("a,b", ValueType.STRING)).getSqlStr());
		// MySQL takes a date as a quoted literal. Oracle wraps a DATETIME in to_date, and "10:00"
		// gains seconds as "10:00:00".
		assertEquals("'2020-01-31'",
				SQLPartBuilder.getSQLPart(new DateValue("2020-01-31", ValueType.DATE, DBType.MYSQL)).getSqlStr());
		assertEquals("to_date('2020-01-31 10:00:00', 'yyyy-MM-dd HH24:MI:SS')", SQLPartBuilder.getSQLPart(
				new DateValue("2020-01-31 10:00", ValueType.DATETIME, DBType.ORACLE)).getSqlStr());
		MultiValue dates = new MultiValue("2020-01-01,2020-01-02", ValueType.DATE);
		// The database type set after construction selects the per-item to_date form; items are
		// joined by commas without spaces.
		dates.setDBType(DBType.POSTGRESQL);
		assertEquals("to_date('2020-01-01','yyyy-MM-dd'),to_date('2020-01-02','yyyy-MM-dd')",
				SQLPartBuilder.getSQLPart(dates).getSqlStr());
	}
}
