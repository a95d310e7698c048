package quararix.freequery.querydata.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * The calculated-column expressions (lexer and parser together): precedence and parentheses, whole
 * numbers staying whole, text joined with plus, a syntax error as its error code.
 */
public class CalcExprParserTest {
	private static Object eval(String expr) throws Exception {
		CalcExprParser parser = new CalcExprParser(new CalcExprLexer(new StringReader(expr)));
		parser.setExpr(expr);
		return parser.expr();
	}

	@Test
	public void arithmeticAndText() throws Exception {
		assertEquals(7, eval("1 + 2 * 3"));
		assertEquals(9, eval("(1 + 2) * 3"));
		// Two whole numbers divide to a whole number (7 / 2 = 3). One decimal operand gives 3.5.
		assertEquals(3, eval("7 / 2"));
		assertEquals(3.5, eval("7.0 / 2"));
		assertEquals(-1.5, eval("1 - 2.5"));
		// Once a string is involved, + joins text, and the number 1 is appended as "1". The result
		// is compared through toString.
		assertEquals("ab1", eval("'a' + \"b\" + 1").toString());
		try {
			eval("1 + * 2");
			fail();
		} catch (QuararixException e) {
			// A syntax error reaches the caller as QuararixException with EXPR_PARSE_ERROR.
			assertEquals(FreeQueryErrorCode.EXPR_PARSE_ERROR, e.getErrorCode());
		}
	}
}
