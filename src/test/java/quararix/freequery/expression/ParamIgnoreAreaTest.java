/*
 * Evaluates Expression objects against the server started in start. An ignore area whose parameter
 * has no value becomes 1=1, while a parameter outside any area must have a value. The same
 * Expression is evaluated again after its value map changes, and its expression text stays as
 * written.
 */
package quararix.freequery.expression;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.util.ValueType;

/**
 * Ignore areas {[ ]} of an expression, as the server evaluates them (a parameter without a value is looked up
 * in the repository for the error it gives).
 */
public class ParamIgnoreAreaTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void anAreaWhoseParameterHasNoValueIsTrue() {
		Expression expr = new Expression("where {[a = ^P_p^]} and {[b in (^P_q^)]}", null);
		Map<String, ParamValue> values = new HashMap<String, ParamValue>();
		values.put("q", new MultiValue("x,y", ValueType.STRING));
		expr.setParametersValue(values);
		// p has no value, so its whole area becomes 1=1. q's area loses its braces and takes its
		// quoted multi value.
		assertEquals("where 1=1 and b in ('x','y')", expr.getSQLPart().getSqlStr());
		values.put("p", new NumValue(2.0, ValueType.INTEGER));
		// Passing the map again after adding p makes the next getSQLPart render p's area with the
		// number.
		expr.setParametersValue(values);
		assertEquals("where a = 2 and b in ('x','y')", expr.getSQLPart().getSqlStr());
		assertEquals("where {[a = ^P_p^]} and {[b in (^P_q^)]}", expr.getExpressionText());
	}

	@Test
	public void aParameterOutsideAnAreaMustHaveAValue() {
		Expression expr = new Expression("a = ^P_p^ {[and b = ^P_q^]}", null);
		// The map is empty, so p, which sits outside any area, has no value and evaluation must
		// fail.
		expr.setParametersValue(new HashMap<String, ParamValue>());
		try {
			expr.getSQLPart();
			fail();
		} catch (QuararixException e) {
			assertEquals(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE, e.getErrorCode());
		}
	}
}
