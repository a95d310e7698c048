/*
 * Builds a folder tree through the SDK's CatalogService and copies the folder at its top into
 * another folder. It then adds and edits a URL link and deletes the top folder. Each step is
 * checked by reading the tree back.
 */
package quararix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;

/**
 * The catalog through the SDK's CatalogService against the server.
 */
public class CatalogServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Registers the folder type that createFolder is given below.
		CatalogTreeModule.getInstance().registerFolderType("DEFAULT_TREENODE");
	}

	/**
	 * Collects the element names in list order, so the toString checks compare ordered lists.
	 */
	private static List<String> names(List<? extends ICatalogElement> elements) {
		List<String> names = new ArrayList<String>();
		for (ICatalogElement element : elements)
			names.add(element.getName());
		return names;
	}

	@Test
	public void foldersAreCreatedCopiedAndDeleted() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		CatalogService catalog = new CatalogService(conn);
		ICatalogElement top = catalog.createFolder(null, "sdkTop", "SDK top", "desc", "DEFAULT_TREENODE", false);
		ICatalogElement child = catalog.createFolder(top.getId(), "child", "Child", null, "DEFAULT_TREENODE", false);
		// A null parent puts the folder at the top of the tree, and this one is given a null type.
		ICatalogElement target = catalog.createFolder(null, "sdkTarget", "SDK target", null, null, false);
		assertEquals("[child]", names(catalog.getChildElements(top.getId())).toString());
		assertEquals("Child", catalog.getCatalogElementById(child.getId()).getAlias());

		// Pastes a copy of top into target under the new name "copy" and returns its id.
		String copyId = catalog.copyAndPasteReturnNewId(target.getId(), top.getId(), "copy", "Copy", null);
		assertEquals("[copy]", names(catalog.getChildElements(target.getId())).toString());
		// The copy carries top's child too, so children are copied with the folder.
		assertEquals("[child]", names(catalog.getChildElements(copyId)).toString());

		String linkId = catalog.createURLLink(top.getId(), "link", "Link", null, "http://localhost/a", "{}");
		catalog.updateURLLink(linkId, "Link 2", null, "http://localhost/b", "{}");
		assertEquals("Link 2", catalog.getCatalogElementById(linkId).getAlias());

		catalog.deleteCatalogElement(top.getId());
		// After its parent is deleted, the child's lookup returns null rather than throwing.
		assertNull(catalog.getCatalogElementById(child.getId()));
	}
}
