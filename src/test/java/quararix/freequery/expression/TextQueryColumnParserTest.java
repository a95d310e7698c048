/*
 * Checks which output column names TextQueryColumnParser reads from SQL text. Only the select list
 * of the first select counts; comments, quoted commas and subqueries are skipped, and a text
 * without a select gives null.
 */
package quararix.freequery.expression;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class TextQueryColumnParserTest {

	/**
	 * Collects the first element of each column array, its name. A null result would throw here,
	 * so the null cases call the parser directly.
	 */
	private static String names(String sql) {
		StringBuilder names = new StringBuilder();
		for (String[] col : TextQueryColumnParser.parseExpression(sql))
			names.append(col[0]).append(' ');
		return names.toString().trim();
	}

	@Test
	public void outputColumnsOfTheFirstSelect() {
		// "t.a" gives "a" and an alias after AS or a bare alias wins. "t.*" gives "*", a marker
		// stays whole, and the case expression gives its last word "end". Neither the leading "--"
		// comment nor the quoted 'x,from' ends or splits the list.
		assertEquals("a \"B\" n c * ^P_PARAM.x^ end", names("-- top, from\nselect distinct t.a, b as \"B\", count(*) n,"
				+ " 'x,from' c, t.*, ^P_PARAM.x^, case when a > 1 then 1 end from t where a in (select a, b from u)"));
		List<String[]> cols = TextQueryColumnParser.parseExpression("SELECT k AS Key FROM t");
		// Both entries of the array hold the alias "Key" with its case kept.
		assertArrayEquals(new String[] { "Key", "Key" }, cols.get(0));
	}

	@Test
	public void noSelectGivesNoColumns() {
		assertNull(TextQueryColumnParser.parseExpression("update t set a = 1"));
		// A select inside a block comment does not count, and neither does the word "selection".
		assertNull(TextQueryColumnParser.parseExpression("/* select */ delete from selection"));
	}
}
