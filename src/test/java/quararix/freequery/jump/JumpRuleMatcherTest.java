package quararix.freequery.jump;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class JumpRuleMatcherTest {

	private static HashMap<String, String> ids(String ds, String view, String report) {
		HashMap<String, String> ids = new HashMap<String, String>();
		ids.put(JumpRuleMatcher.JR_DATASOURCEID, ds);
		ids.put(JumpRuleMatcher.JR_BUSINESSVIEWID, view);
		ids.put(JumpRuleMatcher.JR_SIMPLEREPORTID, report);
		return ids;
	}

	/**
	 * A rule matches a report when one of its lists names the report, its view or its data source; a
	 * kind without items matches nothing.
	 */
	@Test
	public void matchesByAnyListedId() {
		// The businessview match has no items, so it matches no view.
		JumpRuleMatcher matcher = new JumpRuleMatcher("<matcher><match type=\"datasource\"><matchItem id=\"DS.a\"/></match>"
				+ "<match type=\"simplereport\"><matchItem id=\"R1\"/><matchItem id=\"R2\"/></match><match type=\"businessview\"/></matcher>");
		// Matched through the data source alone.
		assertTrue(matcher.match(ids("DS.a", "V9", "R9")));
		// Matched through R2 in the report list.
		assertTrue(matcher.match(ids("DS.b", "V9", "R2")));
		// No list names DS.b or R3.
		assertFalse(matcher.match(ids("DS.b", "V9", "R3")));
		assertTrue(matcher.getBusinessViewIDList().isEmpty());
	}
}
