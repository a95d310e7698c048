/*
 * Sets up masking data in the repository database directly: one rule with one masked field on each
 * of two data sets, V1 and V2. It then creates the catalog element V1 in process and commits, and
 * deletes it through the remote CatalogService as a client would. Only the field whose source is
 * the deleted element may disappear from t_mask_rule_field.
 */
package quararix.freequery.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;

/**
 * The masking rules of the started server follow the catalog tree: a deleted data set takes its
 * fields' masking with it.
 */
public class MaskingRuleCatalogTreeListenerTest {

	@Test
	public void theMaskedFieldsOfADeletedViewGo() throws Exception {
		TestServer.start();
		// Rows are written with plain JDBC, so they exist before and outside the server's
		// Hibernate session.
		try (Connection c = TestServer.connect();
				PreparedStatement rule = c.prepareStatement("insert into t_mask_rule(c_rule_id, c_name) values(?, ?)");
				PreparedStatement field = c.prepareStatement("insert into t_mask_rule_field(c_id, c_rule_id, c_field_id, c_source_id) values(?, ?, ?, ?)")) {
			rule.setString(1, "R1");
			rule.setString(2, "r1");
			rule.executeUpdate();
			for (String[] row : new String[][] { { "F1", "V1.a" }, { "F2", "V2.a" } }) {
				field.setString(1, row[0]);
				field.setString(2, "R1");
				field.setString(3, row[1]);
				// The source id is the field id's first two characters, e.g. "V1.a" gives "V1".
				field.setString(4, row[1].substring(0, 2));
				field.executeUpdate();
			}
		}
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		// Only V1 exists in the catalog; V2 is never created, so F2's source is not deleted.
		tree.createCatalogElement("DEFAULT_TREENODE", "V1", "v1", "v1", "", 0, "TEXT_BUSINESS_VIEW");
		// Committed so that the remote delete finds the element.
		DAOModule.getInstance().doCommit();
		ClientConnector conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		// Deleted through the remote service, the same path the client uses.
		conn.remoteInvoke("CatalogService", "deleteCatalogElement", new Object[] { "V1" });
		List<String> left = new ArrayList<String>();
		try (Connection c = TestServer.connect(); ResultSet rs = c.createStatement().executeQuery("select c_id from t_mask_rule_field")) {
			while (rs.next())
				left.add(rs.getString(1));
		}
		// F1, whose source was V1, is gone; F2 is untouched.
		assertEquals(Arrays.asList("F2"), left);
	}
}
