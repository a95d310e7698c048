package quararix.freequery.format.sql;

import static org.junit.Assert.*;

import org.junit.Test;

public class SqlTextTest {

	@Test
	public void formatsEachStatementAndKeepsAFunctionOnOneLine() {
		String sql = new SqlText("select ^F_SUM(a, b)^ as x, t.name from t where t.x = 1; \nselect y from u").format();
		String[] lines = sql.split("\n");
		assertEquals("select", lines[1].trim());
		// the formatter breaks the arguments apart; the function marker is joined up again; a statement
		// ends at a semicolon before a line break
		assertEquals("^F_SUM(a,b)^ as x,", lines[2].trim());
		assertTrue(sql.contains("t.x = 1;\n"));
		// No line keeps trailing blanks.
		assertFalse(sql.contains("  \n"));
	}

	@Test
	public void aRawQueryMarkerEndsItsLine() {
		String sql = new SqlText("select a from ^R_view1^ ; select b from t").format();
		// A raw-query marker is followed by a line break and indentation, and the semicolon is
		// dropped.
		assertTrue(sql.contains("^R_view1^\n    "));
		assertFalse(sql.contains(";"));
	}
}
