package quararix.catalogtree.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.repository.DAOModule;

/**
 * Catalog nodes exported to a file and imported back, through the exporters and importers registered
 * with the catalog tree of the started server (here one for the type NOTE, as a module registers its
 * own) and the tree's folders.
 */
public class ExportImportTest {
	private static final CatalogTreeModule tree = CatalogTreeModule.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		tree.registerFolderType("DEFAULT_TREENODE");
		tree.registerExporter(new Importer(tree) {
			public boolean accept(ImportResourceItem item) {
				return "NOTE".equals(item.getType());
			}

			public void importResource(ImportResourceItem item, ICatalogElement parent) {
				tree.createCatalogElement(parent.getId(), item.getId(), item.getName(), item.getAlias(), item.getElement().getAttribute("desc"), 0, "NOTE");
			}

			public void importByType(String type, Object[] datas) {
			}
		}, new Exporter(tree) {
			public boolean accept(ICatalogElement element) {
				return "NOTE".equals(element.getType());
			}

			public void export(ICatalogElement node, TransformerHandler handler) throws SAXException {
				handler.startElement("", "", node.getType(), buildAttributes(node));
				handler.endElement("", "", node.getType());
			}
		});
	}

	@After
	public void tearDown() {
		DAOModule.getInstance().doCommit();
	}

	private static byte[] export(String id) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExportResources(tree).export(Arrays.asList(id), out);
		return out.toByteArray();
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
		for (ImportResourceItem item : new ImportResources(tree).parse(new ByteArrayInputStream(file))) {
			items.add(item.getType() + " " + item.getPath() + item.getName() + " " + item.getPath2() + item.getAlias());
			assertFalse(item.isExists());
		}
		assertEquals(Arrays.asList("DEFAULT_TREENODE XA XA alias", "DEFAULT_TREENODE XA/XB XA alias/XB alias", "NOTE XA/XB/XN XA alias/XB alias/XN alias"), items);

		new ImportResources(tree).importResources(new ByteArrayInputStream(file), Collections.singletonMap("DS_OLD", "DS_NEW"), null, null);
		assertEquals(a.getId(), tree.getChildElementByName(null, "XA").getId());
		assertEquals("XB alias", tree.getCatalogElementById(b.getId()).getAlias());
		assertEquals(b.getId(), tree.getParentCatalogElement("XN").getId());
		assertEquals("uses DS_NEW", tree.getCatalogElementById("XN").getDesc());
		assertEquals("ROLE_Y", tree.getAssignedPermissions(b.getId()).getPermissionItems().get(0).getAssignee().getId());
		assertTrue(new ImportResources(tree).parse(new ByteArrayInputStream(file)).get(2).isExists());
		tree.deleteCatalogElement(a.getId());
	}

	/**
	 * Imported under a folder, the items' paths lie under it, its missing folders created.
	 */
	@Test
	public void importUnderAFolder() throws Exception {
		ICatalogElement c = tree.createFolder(null, "XC", "XC", null, null, false);
		ICatalogElement d = tree.createFolder(c.getId(), "XD", "XD", null, null, false);
		tree.createCatalogElement(d.getId(), "XM", "XM", "XM", "", 0, "NOTE");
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
}
