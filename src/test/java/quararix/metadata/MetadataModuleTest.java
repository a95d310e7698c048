package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.SampleData;
import quararix.index.IDocument;
import quararix.index.IndexService;
import quararix.index.IndexStatus;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;

/**
 * The metadata module of the started server: documents of catalog nodes (from the references
 * registered for their types) and of category resources, kept in t_metadata and indexed, searched by
 * reference and by keyword, remotely as "MetadataService" too.
 */
public class MetadataModuleTest {
	/**
	 * These are the server's singletons, so state carries over between tests.
	 */
	private static final MetadataModule module = MetadataModule.getInstance();
	private static final CatalogTreeModule tree = CatalogTreeModule.getInstance();

	/**
	 * A report or a portal refers to the nodes its description names (comma-separated); its content
	 * is its name.
	 */
	private static final IReference REPORT_REFERENCE = new IReference() {
		public boolean accept(String type) {
			return "REPORT".equals(type) || "PORTAL".equals(type);
		}

		public RefResource getResource(ICatalogElement r) {
			// The copy is modifiable, which Arrays.asList alone is not. An empty description
			// splits into one empty id.
			List<String> ids = new ArrayList<String>(Arrays.asList(r.getDesc().split(",")));
			return new RefResource(ids, "report content " + r.getName(), null);
		}

		public void resetObjectCache() {
		}
	};

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		// A fresh directory gives each run an empty index.
		module.setIndexDirectory(Files.createTempDirectory("index").toString());
		// This is registered before any node is created, so REPORT and PORTAL nodes get their
		// references from the start.
		module.registerReference(REPORT_REFERENCE);
	}

	@After
	public void tearDown() {
		// The module is shared, so each test's changes are committed before the next test.
		DAOModule.getInstance().doCommit();
	}

	private static ICatalogElement node(String parentId, String name, String type, String desc) {
		// The alias "name alias" is searchable, as the search for "MR3 alias" shows.
		return tree.createCatalogElement(parentId, name, name, name + " alias", desc, 0, type);
	}

	private static List<String> ids(List<IDocument> docs) {
		List<String> ids = new ArrayList<String>();
		for (IDocument doc : docs)
			ids.add(doc.getId());
		Collections.sort(ids);
		return ids;
	}

	private static List<String> ids(JSONArray docs) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < docs.length(); i++)
			ids.add(docs.getJSONObject(i).getString("id"));
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Nodes get their documents as the tree creates and deletes them; the remote search by reference,
	 * one level and recursive, and the keyword search find them.
	 */
	@Test
	public void searchByReference() throws Exception {
		ICatalogElement folder = tree.createFolder(null, "MF", "MF", null, null, false);
		node(folder.getId(), "MT1", "BASETABLE", "");
		node(folder.getId(), "MR1", "REPORT", "MT1");
		node(folder.getId(), "MR2", "REPORT", "MR1,MT1");
		node(folder.getId(), "MR3", "REPORT", "MR2");
		// The test commits here because tearDown only commits after it ends.
		DAOModule.getInstance().doCommit();

		// MR3 reaches MT1 only through MR2, so one level finds MR1 and MR2.
		assertEquals(Arrays.asList("MR1", "MR2"), ids(module.searchByReferenced(new CategoryResource("MT1", null, null, null, null), null)));
		assertEquals(Arrays.asList("MR1", "MT1"), ids(module.searchReferringTo(new CategoryResource("MR2", null, null, null, null), null)));
		assertEquals(Arrays.asList("MR1", "MR2", "MR3"), ids(module.searchByReferencedRecursive(new CategoryResource("MT1", null, null, null, null), null, false)));
		// Element 1 holds the types of what MR1 names: MT1 is a BASETABLE.
		assertEquals(Arrays.asList("BASETABLE"), module.getFilterTypes(new CategoryResource("MR1", null, null, null, null)).get(1));
		// Every report's content starts with "report content", and the type filter leaves out MT1.
		assertEquals(Arrays.asList("MR1", "MR2", "MR3"), ids(module.searchByKeywords("report content", Arrays.asList("REPORT"), null, 0, 0)));
		assertEquals(Arrays.asList("MR3"), ids(module.searchByKeywords("MR3 alias", null, null, 0, 0)));

		ClientConnector connector = new ClientConnector(TestServer.url());
		assertTrue(connector.open("admin", TestServer.ADMIN_PASSWORD));
		JSONObject table = new JSONObject();
		table.put("id", "MT1");
		// The remote call takes just the id, as a JSON object.
		JSONArray found = (JSONArray) connector.remoteInvoke("MetadataService", "searchByReferenced", new Object[] { table, null }).getResult();
		assertEquals(Arrays.asList("MR1", "MR2"), ids(found));

		tree.deleteCatalogElement(folder.getId());
		DAOModule.getInstance().doCommit();
		assertTrue(module.searchByKeywords("report content", null, null, 0, 0).isEmpty());
		// Ids here equal the names, so 'M%' covers the folder and its nodes.
		assertEquals(0, rows("select count(*) from t_metadata where c_id like 'M%'"));
	}

	/**
	 * A rebuild puts back the documents of the nodes and the category resources kept in t_metadata;
	 * the recursive search with types keeps, unless told to exclude them, the documents through which
	 * one of the types is reached.
	 */
	@Test
	public void rebuildAndRecursiveTypes() throws Exception {
		ICatalogElement folder = tree.createFolder(null, "NF", "NF", null, null, false);
		node(folder.getId(), "NT", "BASETABLE", "");
		// NU is not a node but the category resource added below.
		node(folder.getId(), "NR1", "REPORT", "NT,NU");
		node(folder.getId(), "NR2", "REPORT", "NR1");
		node(folder.getId(), "NP", "PORTAL", "NR2");
		module.addCategoryResource(new CategoryResource("NU", "nuser", "N user", null, "USER"));
		DAOModule.getInstance().doCommit();

		// The index is emptied so the rebuild has to restore everything, NU included, from
		// t_metadata.
		IndexService.getInstance().cleanIndex();
		assertEquals(IndexStatus.EMPTY, module.getIndexStatus());
		module.rebuildAllIndex();
		// The rebuild runs apart from the caller, and the latch counts down when it ends.
		assertTrue(module.getReindexLatch().await(30, TimeUnit.SECONDS));
		assertEquals(IndexStatus.AVAILABLE, module.getIndexStatus());
		assertEquals(Arrays.asList("NU"), ids(module.searchByKeywords("N user", Arrays.asList("USER"), null, 0, 0)));

		CategoryResource user = new CategoryResource("NU", null, null, null, null);
		CategoryResource portal = new CategoryResource("NP", null, null, null, null);
		// The chain is NU, named by NR1, named by NR2, named by NP. Without exclusion, the
		// documents through which PORTAL is reached stay.
		assertEquals(Arrays.asList("NP", "NR1", "NR2"), ids(module.searchByReferencedRecursive(user, null, false)));
		assertEquals(Arrays.asList("NP", "NR1", "NR2"), ids(module.searchByReferencedRecursive(user, Arrays.asList("PORTAL"), false)));
		// With exclusion, only the documents of the chosen types are left.
		assertEquals(Arrays.asList("NP"), ids(module.searchByReferencedRecursive(user, Arrays.asList("PORTAL"), true)));
		assertEquals(Arrays.asList("NR1", "NR2", "NU"), ids(module.searchReferringToRecursive(portal, Arrays.asList("USER"), false)));
		assertEquals(Arrays.asList("NU"), ids(module.searchReferringToRecursive(portal, Arrays.asList("USER"), true)));
		tree.deleteCatalogElement(folder.getId());
		// NU isn't in the tree, so deleting the folder leaves its document behind.
		module.deleteDocument("NU");
	}

	/**
	 * A rebuild with a business theme in the catalog (its document reads the user's settings) runs as
	 * the user who asked for it, and, without one, as at the start; then a table added is read.
	 */
	@Test
	public void rebuildWithThemeThenNewTable() throws Exception {
		SampleData.connector();
		String clientId = (String) SampleData.call("BusinessThemeService", "createTheme", SampleData.DS, "rebuilt", "rebuilt", "");
		String pane = (String) SampleData.call("RelationPaneService", "createRelationPaneForBusinessTheme", SampleData.DS);
		String links = (String) SampleData.call("RelationPaneService", "save", pane, "", "rebuilt_links", "rebuilt_links", "", false);
		String themeId = (String) SampleData.call("BusinessThemeService", "saveAs", clientId, "BUSINESS_THEMES", links, "Rebuilt", "", pane);
		SampleData.call("BusinessThemeService", "cleanEnv", clientId);

		SampleData.call("MetadataService", "rebuildAllIndex");
		assertTrue(module.getReindexLatch().await(30, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(themeId), ids(module.searchByKeywords("Rebuilt", Arrays.asList("BUSINESS_THEME"), null, 0, 0)));
		// The second rebuild runs without a requesting user and must rebuild the theme's document
		// again.
		IndexService.getInstance().cleanIndex();
		module.rebuildAllIndex();
		assertTrue(module.getReindexLatch().await(30, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(themeId), ids(module.searchByKeywords("Rebuilt", Arrays.asList("BUSINESS_THEME"), null, 0, 0)));

		SampleData.call("DataSourceService", "addTablesToDataSource", SampleData.DS, Arrays.asList("{\"name\":\"products\"}"));
		assertEquals(Arrays.asList("FIELD.sample.null.products.category", "FIELD.sample.null.products.name", "FIELD.sample.null.products.product_id",
				"FIELD.sample.null.products.unit_price"), ids((JSONArray) SampleData.call("DataSourceService", "getFields", "TAB.sample.null.products")));
	}

	/**
	 * A rebuild that fails (here a reference that can't build its documents) leaves no cache of the
	 * fields behind: a table added afterwards is read.
	 */
	@Test
	public void failedRebuildLeavesNoCache() throws Exception {
		SampleData.connector();
		// Every type is accepted and every call throws, so the rebuild fails on its first node.
		IReference failing = new IReference() {
			public boolean accept(String type) {
				return true;
			}

			public RefResource getResource(ICatalogElement r) {
				throw new IllegalStateException("no document");
			}

			public void resetObjectCache() {
			}
		};
		module.registerReference(failing);
		try {
			module.rebuildAllIndex();
			// The latch is counted down even when the rebuild fails.
			assertTrue(module.getReindexLatch().await(30, TimeUnit.SECONDS));
		} finally {
			// This runs in finally so later rebuilds don't fail too.
			module.unRegisterReference(failing);
		}
		SampleData.call("DataSourceService", "addTablesToDataSource", SampleData.DS, Arrays.asList("{\"name\":\"order_totals\"}"));
		assertEquals(Arrays.asList("FIELD.sample.null.order_totals.customer_id", "FIELD.sample.null.order_totals.order_date",
				"FIELD.sample.null.order_totals.order_id", "FIELD.sample.null.order_totals.status", "FIELD.sample.null.order_totals.total"),
				ids((JSONArray) SampleData.call("DataSourceService", "getFields", "TAB.sample.null.order_totals")));
	}

	/**
	 * Without an open index the tree's changes go on, unindexed, until a rebuild.
	 */
	@Test
	public void treeGoesOnWithoutIndex() throws Exception {
		String dir = module.getIndexDirectory();
		// The index is closed, which makes its status INVALID.
		IndexService.getInstance().close();
		assertEquals(IndexStatus.INVALID, module.getIndexStatus());
		try {
			ICatalogElement folder = tree.createFolder(null, "OF", "OF", null, null, false);
			node(folder.getId(), "OR", "REPORT", "");
			tree.deleteCatalogElement(folder.getId());
		} finally {
			// Setting the same directory again puts the index back for later tests.
			module.setIndexDirectory(dir);
		}
	}

	private static int rows(String sql) throws Exception {
		try (Connection conn = TestServer.connect(); Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
