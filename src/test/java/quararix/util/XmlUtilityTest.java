/*
 * Loads a Setting bean from an XML element with XmlUtility.loadObject and saves the parsed
 * document back to text. Hyphenated element names map to setters, e.g. max-rows to setMaxRows.
 * Each value is converted to the setter's type: int, String, enum, boolean, a map from the key and
 * value attributes of p elements, a list from child texts, or a nested bean. The element unknown
 * has no setter and is passed over without failing the load.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlUtilityTest {

	/**
	 * Has setters only; the test reads the private fields directly, which Java allows because the
	 * class is nested in the test.
	 */
	public static class Setting {
		private int maxRows;
		private String userName;
		private DBType dbType;
		private boolean enabled;
		private Map<String, String> props;
		private List<String> names;
		private Setting child;

		public void setMaxRows(int maxRows) { this.maxRows = maxRows; }
		public void setUserName(String userName) { this.userName = userName; }
		public void setDbType(DBType dbType) { this.dbType = dbType; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public void setProps(Map<String, String> props) { this.props = props; }
		public void setNames(List<String> names) { this.names = names; }
		public void setChild(Setting child) { this.child = child; }
	}

	@Test
	public void loadsAnObjectFromItsElementsAndSavesTheDocument() {
		String xml = "<setting><max-rows>500</max-rows><user-name>admin</user-name><db-type>mysql</db-type>"
				+ "<enabled>true</enabled><props><p key=\"a\" value=\"1\"/></props><names><n>x</n><n>y</n></names>"
				+ "<child><max-rows>7</max-rows></child><unknown>1</unknown></setting>";
		Document doc = XmlUtility.parse(xml);
		Setting s = (Setting) XmlUtility.loadObject(doc.getDocumentElement(), new Setting());
		assertEquals(500, s.maxRows);
		assertEquals("admin", s.userName);
		// The lower-case text mysql becomes the constant DBType.MYSQL.
		assertEquals(DBType.MYSQL, s.dbType);
		assertTrue(s.enabled);
		assertEquals(Collections.singletonMap("a", "1"), s.props);
		assertEquals(Arrays.asList("x", "y"), s.names);
		// child is built as a new Setting from its own element, so of its fields only maxRows, 7,
		// is set.
		assertEquals(7, s.child.maxRows);

		// save writes the whole document, and parsing the saved text gives back user-name's text,
		// admin.
		String saved = XmlUtility.save(doc);
		assertTrue(saved, saved.contains("<user-name>admin</user-name>"));
		assertEquals("admin", XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(
				XmlUtility.parse(saved).getDocumentElement(), "user-name")));
	}
}
