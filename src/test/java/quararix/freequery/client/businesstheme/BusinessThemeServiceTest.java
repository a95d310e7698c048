package quararix.freequery.client.businesstheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quararix.freequery.SampleData.call;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.RemoteException;

/**
 * A business theme of the sample data source through the remote service BusinessThemeService of the
 * started server, as the theme editor uses it.
 */
public class BusinessThemeServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
	}

	/** A new theme with one object and its attribute, in the editor's session; returns its client id. */
	private static String newTheme(String name) {
		// Returns the client id of the theme in the editor's session, not a catalog id.
		String clientId = (String) call("BusinessThemeService", "createTheme", SampleData.DS, name, name, "");
		String objectId = ((JSONObject) call("BusinessThemeService", "createBusinessObject", clientId, null, "customer", "Customer", "")).getString("id");
		// The attribute reads the column customers.region.
		call("BusinessThemeService", "createBusinessAttribute", clientId, objectId, "region", "Region", "", "STRING", null, "", "customers.region", "AUTO",
				true, false, null, null, null);
		return clientId;
	}

	/**
	 * A theme saved under the business themes folder: its object and attribute in the catalog tree with
	 * its filters folder; opened again, searched, and deleted. A second theme of the same name is
	 * refused.
	 */
	@Test
	public void aThemeSavedAndOpenedAgain() {
		String clientId = newTheme("sales");
		// saveAs takes a relation pane of the theme's data source.
		String pane = (String) call("RelationPaneService", "createRelationPaneForBusinessTheme", SampleData.DS);
		String themeId = (String) call("BusinessThemeService", "saveAs", clientId, "BUSINESS_THEMES", null, "Sales", "", pane);
		// The editor's session is left before the saved theme is checked in the catalog.
		call("BusinessThemeService", "cleanEnv", clientId);
		assertEquals("BUSINESS_THEMES", ((JSONObject) call("CatalogService", "getParentCatalogElement", themeId)).getString("id"));
		JSONArray children = (JSONArray) call("CatalogService", "getChildElements", themeId);
		// The filters folder comes first and the business object second.
		assertEquals(2, children.length());
		assertEquals("FILTERS", children.getJSONObject(0).getString("type"));
		String objectId = children.getJSONObject(1).getString("id");
		assertEquals("BUSINESS_ATTRIBUTE", ((JSONArray) call("CatalogService", "getChildElements", objectId)).getJSONObject(0).getString("type"));
		assertEquals(SampleData.DS, call("BusinessThemeService", "getBizThemeDs", themeId));

		String opened = (String) call("BusinessThemeService", "openTheme", themeId);
		assertEquals(objectId, ((JSONArray) call("BusinessThemeService", "getThemeChildren", opened)).getJSONObject(0).getString("id"));
		// "REG" finds the attribute "region", so the search ignores case; a hit holds the object
		// and then the attribute.
		JSONArray hits = (JSONArray) call("BusinessThemeService", "search", "REG", opened, 10);
		assertEquals(1, hits.length());
		assertEquals("customer region", hits.getJSONArray(0).getJSONObject(0).getString("name") + " " + hits.getJSONArray(0).getJSONObject(1).getString("name"));
		// A blank search finds nothing.
		assertEquals(0, ((JSONArray) call("BusinessThemeService", "search", " ", opened, 10)).length());

		// A new theme of the same name "Sales" in the same folder.
		String again = newTheme("sales");
		String pane2 = (String) call("RelationPaneService", "createRelationPaneForBusinessTheme", SampleData.DS);
		try {
			call("BusinessThemeService", "saveAs", again, "BUSINESS_THEMES", null, "Sales", "", pane2);
			fail("saved twice");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("META_BIZ_THEME_EXIST"));
		}

		// Deleting through the opened session removes the theme and its object from the catalog.
		call("BusinessThemeService", "deleteElement", opened);
		assertNull(call("CatalogService", "getCatalogElementById", themeId));
		assertNull(call("CatalogService", "getCatalogElementById", objectId));
	}
}
