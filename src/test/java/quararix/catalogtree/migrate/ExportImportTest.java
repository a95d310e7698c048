package quararix.catalogtree.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quararix.freequery.SampleData.call;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.freequery.SampleData;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.service.catalog.CatalogService;
import quararix.state.StateModule;
import quararix.uploadimg.repository.UploadImage;
import quararix.uploadimg.repository.UploadImageDAO;
import quararix.usermanager.UserManagerModule;
import quararix.util.CommonErrorCode;

/**
 * Catalog nodes exported to a file and imported back, through the exporters and importers registered
 * with the catalog tree of the started server (here one for the type NOTE, as a module registers its
 * own, and the free query module's) and the tree's folders.
 */
public class ExportImportTest {
	private static final CatalogTreeModule tree = CatalogTreeModule.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		tree.registerFolderType("DEFAULT_TREENODE");
		// An importer and exporter pair for NOTE, registered as a module would register its own.
		tree.registerExporter(new Importer(tree) {
			public boolean accept(ImportResourceItem item) {
				return "NOTE".equals(item.getType());
			}

			public void importResource(ImportResourceItem item, ICatalogElement parent) {
				// The node keeps the exported id, so an import brings back the same id.
				tree.createCatalogElement(parent.getId(), item.getId(), item.getName(), item.getAlias(), item.getElement().getAttribute("desc"), 0, "NOTE");
			}

			public void importByType(String type, Object[] datas) {
			}
		}, new Exporter(tree) {
			public boolean accept(ICatalogElement element) {
				return "NOTE".equals(element.getType());
			}

			public void export(ICatalogElement node, TransformerHandler handler) throws SAXException {
				// One empty element named after the type, carrying the node's attributes.
				handler.startElement("", "", node.getType(), buildAttributes(node));
				handler.endElement("", "", node.getType());
			}
		});
	}

	@After
	public void tearDown() {
		// Commits each test's work, as the end of a request would.
		DAOModule.getInstance().doCommit();
	}

	private static byte[] export(String... ids) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExportResources(tree).export(Arrays.asList(ids), out);
		return out.toByteArray();
	}

	private interface Job {
		void run() throws Exception;
	}

	/** The job as the server runs a request of admin: its own session of the repository, committed at the end. */
	private static void asAdmin(Job job) throws Exception {
		FakeHttpRequest request = new FakeHttpRequest(new FakeHttpSession());
		StateModule.getInstance().doStartRequest(request);
		try {
			UserManagerModule um = UserManagerModule.getInstance();
			um.loginFromDB("admin", um.getUserByName("admin").getPassword());
			job.run();
		} finally {
			// In finally, so a job that throws still ends its request and commits.
			StateModule.getInstance().doEndRequest(request);
			DAOModule.getInstance().doCommit();
		}
	}

	private static void importFile(byte[] file, String folder) throws Exception {
		asAdmin(() -> new ImportResources(tree).importResources(new ByteArrayInputStream(file), null, null, folder));
	}

	/** A data source on sampledb with the tables customers and orders; returns its id. */
	private static String dataSource(String name) throws Exception {
		SampleData.connector();
		String ds = (String) call("DataSourceService", "createDataSource", "DATASOURCES", DataSourceServiceTest.sampledb(name, "quararix"));
		call("DataSourceService", "addTablesToDataSource", ds, Arrays.asList("{\"name\":\"customers\"}", "{\"name\":\"orders\"}"));
		return ds;
	}

	private static String viewFolder(String ds) {
		// The data source's own BUSINESSVIEWS child folder.
		return ((JSONObject) call("CatalogService", "getChildElementByType", ds, "BUSINESSVIEWS")).getString("id");
	}

	private static String rawSqlView(String ds, String name, String sql) {
		return (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", ds, sql, name, name, "", viewFolder(ds));
	}

	/** The view's row count and first row, as the SDK loads its data. */
	private static String rows(String viewId) {
		JSONArray result = SampleData.run(viewId, 10);
		// The first entry holds the total row count and the second holds the rows; only the first
		// row is shown.
		return result.getJSONObject(0).getInt("totalRowCount") + " " + result.getJSONArray(1).getJSONArray(0);
	}

	@Test
	public void exportedNodesComeBack() throws Exception {
		ICatalogElement a = tree.createFolder(null, "XA", "XA alias", null, null, false);
		ICatalogElement b = tree.createFolder(a.getId(), "XB", "XB alias", null, null, false);
		tree.setAssignedPermissionByRole(b.getId(), "ROLE_Y", "WRITE", false, "FOLDER_FILE");
		tree.createCatalogElement(b.getId(), "XN", "XN", "XN alias", "uses DS_OLD", 0, "NOTE");
		byte[] file = export(a.getId());
		tree.deleteCatalogElement(a.getId());

		List<String> items = new ArrayList<String>();
		// parse only reads the file. The items come in tree order, with paths of names and
		// aliases.
		for (ImportResourceItem item : new ImportResources(tree).parse(new ByteArrayInputStream(file))) {
			items.add(item.getType() + " " + item.getPath() + item.getName() + " " + item.getPath2() + item.getAlias());
			assertFalse(item.isExists());
		}
		assertEquals(Arrays.asList("DEFAULT_TREENODE XA XA alias", "DEFAULT_TREENODE XA/XB XA alias/XB alias", "NOTE XA/XB/XN XA alias/XB alias/XN alias"), items);

		// The map replaces DS_OLD with DS_NEW in the imported text: "uses DS_OLD" becomes "uses
		// DS_NEW".
		new ImportResources(tree).importResources(new ByteArrayInputStream(file), Collections.singletonMap("DS_OLD", "DS_NEW"), null, null);
		assertEquals(a.getId(), tree.getChildElementByName(null, "XA").getId());
		assertEquals("XB alias", tree.getCatalogElementById(b.getId()).getAlias());
		assertEquals(b.getId(), tree.getParentCatalogElement("XN").getId());
		assertEquals("uses DS_NEW", tree.getCatalogElementById("XN").getDesc());
		assertEquals("ROLE_Y", tree.getAssignedPermissions(b.getId()).getPermissionItems().get(0).getAssignee().getId());
		// Once imported, the same file reports XN as existing.
		assertTrue(new ImportResources(tree).parse(new ByteArrayInputStream(file)).get(2).isExists());
		tree.deleteCatalogElement(a.getId());
	}

	/**
	 * Localized paths of an older file are read as the current folders: the warning styles' folder,
	 * a data source's temporary table space.
	 */
	@Test
	public void localizedPathsOfAnOlderFile() {
		// Localized paths from an older file are mapped to the current folder names.
		assertEquals("PublicSettings/WARNING_STYLE_SETTTING/", new ImportResourceItem(null, "XW", "AP_WARNING_STYLE", "公共设置/告警格式/", "", "XW", "XW", "").getPath());
		assertEquals("DATASOURCES/xds/TEMPORARY_TABLE_SPACE/", new ImportResourceItem(null, "XS", "TEMPTABLEWORKSPACE", "数据源/xds/临时表空间/", "", "XS", "XS", "").getPath());
	}

	/**
	 * Imported under a folder, the items' paths lie under it, its missing folders created.
	 */
	@Test
	public void importUnderAFolder() throws Exception {
		ICatalogElement c = tree.createFolder(null, "XC", "XC", null, null, false);
		ICatalogElement d = tree.createFolder(c.getId(), "XD", "XD", null, null, false);
		tree.createCatalogElement(d.getId(), "XM", "XM", "XM", "", 0, "NOTE");
		// Only XM is exported, yet its path still carries XC/XD. Imported under XT it lands at
		// XT/XC/XD/XM, with new folders created there.
		byte[] file = export("XM");
		tree.deleteCatalogElement("XM");
		ICatalogElement target = tree.createFolder(null, "XT", "XT", null, null, false);
		new ImportResources(tree).importResources(new ByteArrayInputStream(file), null, null, target.getId());
		ICatalogElement parent = tree.getParentCatalogElement("XM");
		assertEquals("XD", parent.getName());
		assertEquals(target.getId(), tree.getParentCatalogElement(tree.getParentCatalogElement(parent.getId()).getId()).getId());
		tree.deleteCatalogElement(c.getId());
		tree.deleteCatalogElement(target.getId());
		assertNull(tree.getCatalogElementById("XM"));
	}

	/**
	 * Two raw-SQL views exported, deleted and imported come back where they were and run; imported
	 * again over themselves, and under a chosen folder once deleted again.
	 */
	@Test
	public void exportedViewsComeBack() throws Exception {
		String ds = dataSource("b7src");
		String v1 = rawSqlView(ds, "b7v1", "select name, city from customers order by name");
		String v2 = rawSqlView(ds, "b7v2", "select order_id, status from orders where status = 'OPEN' order by order_id");
		// A one-element array, because the lambda cannot assign to a local variable.
		byte[][] file = new byte[1][];
		// The export runs inside a request of admin, as it would on the server.
		asAdmin(() -> file[0] = export(v1, v2));
		call("CatalogService", "deleteCatalogElement", v1);
		call("CatalogService", "deleteCatalogElement", v2);

		importFile(file[0], null);
		assertEquals("10 [\"Anna Berg\",\"Oslo\"]", rows(v1));
		assertEquals("5 [\"3\",\"OPEN\"]", rows(v2));
		assertEquals(viewFolder(ds), ((JSONObject) call("CatalogService", "getParentCatalogElement", v1)).getString("id"));
		// Importing again over the views that now exist leaves v2 running with the same rows.
		importFile(file[0], null);
		assertEquals("5 [\"3\",\"OPEN\"]", rows(v2));

		call("CatalogService", "deleteCatalogElement", v1);
		call("CatalogService", "deleteCatalogElement", v2);
		ICatalogElement target = new CatalogService(SampleData.connector()).createFolder(null, "b7target", "b7target", "", null, false);
		importFile(file[0], target.getId());
		assertEquals("10 [\"Anna Berg\",\"Oslo\"]", rows(v1));
		// Under a chosen folder, the data source's whole folder path is created beneath it.
		assertEquals("b7target/DATASOURCES/b7src/BusinessView/b7v2", tree.getCatalogElementFullPath(v2));
	}

	/**
	 * A data source exported, deleted and imported comes back with its tables, its own folders (one
	 * of each, the exported folders taken as the ones it is created with) and its views.
	 */
	@Test
	public void exportedDataSourceComesBack() throws Exception {
		String ds = dataSource("b7ds");
		String view = rawSqlView(ds, "b7open", "select order_id, status from orders where status = 'OPEN' order by order_id");
		byte[][] file = new byte[1][];
		asAdmin(() -> file[0] = export(ds));
		call("DataSourceService", "deleteDataSource", ds);
		assertNull(call("CatalogService", "getCatalogElementById", ds));

		importFile(file[0], null);
		List<String> children = new ArrayList<String>();
		JSONArray nodes = (JSONArray) call("CatalogService", "getChildElements", ds);
		for (int i = 0; i < nodes.length(); i++)
			children.add(nodes.getJSONObject(i).getString("type"));
		Collections.sort(children);
		// Five folders, one of each type: the exported folders are reused, not created twice.
		assertEquals(Arrays.asList("BUSINESSVIEWS", "CALC_FIELDS", "FILTERS", "LINK_VIEWS", "SCHEMA"), children);
		assertEquals(5, ((JSONObject) call("CommonService", "getTableInfo", "TAB.b7ds.null.orders", "BASIC_TABLE")).getJSONArray("fields").length());
		assertEquals("5 [\"3\",\"OPEN\"]", rows(view));
	}

	/**
	 * A URL link's custom image comes back with it: the image service lists it again.
	 */
	@Test
	public void exportedImageComesBack() throws Exception {
		CatalogService catalog = new CatalogService(SampleData.connector());
		ICatalogElement folder = catalog.createFolder(null, "b7links", "b7links", "", null, false);
		String link = catalog.createURLLink(folder.getId(), "b7link", "Link", null, "http://localhost/a", "{}");
		UploadImage image = new UploadImage();
		image.setId("IMG.b7");
		image.setName("logo");
		image.setType("png");
		image.setContent("iVBORw0KGgo=");
		// The image is saved inside a request of admin and committed at its end.
		asAdmin(() -> new UploadImageDAO().save(image));
		catalog.updateCatalogElementImage(link, "IMG.b7");
		byte[][] file = new byte[1][];
		asAdmin(() -> file[0] = export(link));
		catalog.deleteCatalogElement(link);
		asAdmin(() -> new UploadImageDAO().deleteById("IMG.b7"));
		// After the image is deleted, the service lists no custom images.
		assertEquals("[]", ((JSONObject) call("CommonService", "getUploadImages")).getJSONArray("customIcon").toString());

		importFile(file[0], null);
		assertEquals("[\"IMG.b7\"]", ((JSONObject) call("CommonService", "getUploadImages")).getJSONArray("customIcon").toString());
		assertEquals("iVBORw0KGgo=", new UploadImageDAO().load("IMG.b7").getContent());
		assertEquals("http://localhost/a", ((JSONObject) call("UrlLinkService", "getURLLink", link)).getString("url"));
	}

	/**
	 * A file that is no export and a folder that doesn't exist are refused.
	 */
	@Test
	public void importRefusesWhatItCantRead() throws Exception {
		try {
			// Input that is not XML is refused with XML_ERROR.
			new ImportResources(tree).importResources(new ByteArrayInputStream("no export".getBytes()), null, null, null);
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.XML_ERROR, e.getErrorCode());
		}
		byte[] file = export(tree.createFolder(null, "XR", "XR", null, null, false).getId());
		try {
			// An unknown target folder is refused with CATALOG_ELEMENT_NOT_FOUND.
			new ImportResources(tree).importResources(new ByteArrayInputStream(file), null, null, "NO.SUCH.FOLDER");
			fail();
		} catch (QuararixException e) {
			assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, e.getErrorCode());
		}
	}
}
