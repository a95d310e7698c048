/*
 * Registers a reference reader for REPORT elements and creates a base table and three reports in
 * one folder, committed to the repository. It then walks references both ways through the SDK's
 * MetadataService. R2 and R3 refer to each other, so the recursive searches must stop at the
 * cycle.
 */
package quararix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.ICatalogElement;
import quararix.metadata.IReference;
import quararix.metadata.MetadataModule;
import quararix.metadata.assist.RefResource;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.metadata.DocumentTreeNode;
import quararix.sdk.service.metadata.MetadataService;

/**
 * Resource references as trees through the SDK's MetadataService against the server.
 */
public class MetadataServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Points the metadata module at a fresh temporary index directory.
		MetadataModule.getInstance().setIndexDirectory(Files.createTempDirectory("index").toString());
		// what the modules of the resource types register: a report refers to the nodes its description names
		MetadataModule.getInstance().registerReference(new IReference() {
			public boolean accept(String type) {
				return "REPORT".equals(type);
			}

			public RefResource getResource(ICatalogElement r) {
				// The names referred to are the element's description split on commas; T's
				// description is empty and T is not a REPORT, so it refers to nothing.
				return new RefResource(Arrays.asList(r.getDesc().split(",")), r.getName(), null);
			}

			public void resetObjectCache() {
			}
		});
	}

	/**
	 * Renders each node's id followed by its children in brackets. R1 with child R2, which has
	 * child R3, becomes (R1(R2(R3))).
	 */
	private static String tree(List<DocumentTreeNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (DocumentTreeNode node : nodes)
			sb.append(node.getId()).append(node.getChildren().isEmpty() ? "" : tree(node.getChildren()));
		return "(" + sb + ")";
	}

	@Test
	public void referencesAreWalkedWithoutCycles() {
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		CatalogService catalog = new CatalogService(conn);
		String folder = catalog.createFolder(null, "refs", "refs", null, null, false).getId();
		// The references are R1 to T, R2 to R1 and R3, and R3 to R2.
		catalog.createCatalogElement(folder, "T", "T", "T", "", 0, "BASETABLE");
		catalog.createCatalogElement(folder, "R1", "R1", "R1", "T", 1, "REPORT");
		catalog.createCatalogElement(folder, "R2", "R2", "R2", "R1,R3", 2, "REPORT");
		catalog.createCatalogElement(folder, "R3", "R3", "R3", "R2", 3, "REPORT");
		DAOModule.getInstance().doCommit();

		MetadataService metadata = new MetadataService(conn);
		// Without recursion only T's direct referrer comes back.
		assertEquals("(R1)", tree(metadata.searchByReferenced("T", false)));
		// Recursively, R2 refers to R1 and R3 refers to R2. R2 is not listed again under R3, which
		// ends the cycle.
		assertEquals("(R1(R2(R3)))", tree(metadata.searchByReferenced("T", true)));
		// R2 refers to R1 and R3, and R1 refers to T. R3 refers back to R2, the start, which is
		// not followed.
		assertEquals("(R1(T)R3)", tree(metadata.searchReferringTo("R2", true)));
		DocumentTreeNode r3 = metadata.searchByReferenced("T", true).get(0).getChildren().get(0).getChildren().get(0);
		assertEquals("R3", r3.getName());
		// Each node also links back to its parent in the tree.
		assertEquals("R2", r3.getParent().getId());
	}
}
