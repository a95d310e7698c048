/*
 * Tests FreeQueryModule once the framework has activated it. The @BeforeClass step starts the
 * sample connector, then registers Transfer as an RMI service. After that, each test drives the
 * module through SampleData.call by service name, Transfer included, so export and import run in
 * the user's request like any other service. The tests check the registered DAOs and the licence
 * refusal of the cache database. They also check a business view's reference, and its export,
 * delete, re-import and copy. The last test imports a report whose chart is re-pointed at it.
 */
package quararix.oltp;

import static org.junit.Assert.*;
import static quararix.freequery.SampleData.call;

import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.Framework;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.SampleData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.metadata.IReference;
import quararix.net.sf.json.JSONArray;
import quararix.util.CommonErrorCode;
import quararix.util.XmlUtility;

/**
 * FreeQueryModule as the framework activates it: what it registers, the licence refusal of the cache and
 * union data sources, and the export, import and copy of its resources.
 */
public class FreeQueryModuleTest {

	/**
	 * Runs the exporter and the importer that the module registered, in a request of the logged-in user.
	 */
	public static class Transfer {
		/**
		 * Built when Transfer is constructed in start(), so the module must already be active; the
		 * cast reaches the exporter and importer lists walked below.
		 */
		private final CatalogTreeModule tree = (CatalogTreeModule) FreeQueryModule.getInstance().getCatalogTreeModule();

		/**
		 * Writes one resources root and lets every exporter that accepts the element add it. If
		 * none accepts, the result is an empty resources element.
		 */
		public String export(String id) throws Exception {
			StringWriter out = new StringWriter();
			TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			handler.setResult(new StreamResult(out));
			// The document is opened before the root element and closed before the writer's text
			// is read.
			handler.startDocument();
			handler.startElement("", "", "resources", new AttributesImpl());
			for (Exporter exporter : tree.getExporters())
				if (exporter.accept(tree.getCatalogElementById(id)))
					exporter.export(tree.getCatalogElementById(id), handler);
			handler.endElement("", "", "resources");
			handler.endDocument();
			return out.toString();
		}

		/**
		 * Each element child of the root becomes an ImportResourceItem, handed to every importer
		 * that accepts it, under the element with parentId.
		 */
		public void importXml(String xml, String parentId) {
			Element root = XmlUtility.parse(xml).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Whitespace and other non-element nodes between resources are skipped.
				if (!(node instanceof Element))
					continue;
				ImportResourceItem item = new ImportResourceItem((Element) node);
				for (Importer importer : tree.getImporters())
					if (importer.accept(item))
						importer.importResource(item, tree.getCatalogElementById(parentId));
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
		// Registered by name so tests reach it through call("Transfer", ...).
		RMIModule.getInstance().registerService("Transfer", new Transfer());
	}

	@Test
	public void activatesWithItsResourcesBehindTheLicence() throws Exception {
		// The module is reachable from the framework under the name freequery.
		assertSame(FreeQueryModule.getInstance(), Framework.getInstance().getModule("freequery"));
		ICatalogTreeModule tree = FreeQueryModule.getInstance().getCatalogTreeModule();
		assertSame(FreeQueryDAOFactory.getBusinessViewDAO(), tree.getDAO("TEXT_BUSINESS_VIEW"));
		assertSame(FreeQueryDAOFactory.getOrderRuleDAO(), tree.getDAO("ORDERRULE"));
		// without a licence the cache and union databases are refused
		try {
			// The cache database is refused with LICENSE_ERROR rather than connected.
			ConnectionPool.getInstance().getConnection("DS.QuararixCache");
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.LICENSE_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void aBusinessViewIsExportedImportedAndCopied() {
		String folder = SampleData.folder("BUSINESSVIEWS");
		String id = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select product_id, name from products", "product_list", "Products", "", folder);
		// the metadata module learns through the module's reference that the view rests on its data source
		ICatalogElement view = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(id);
		// Counts FreeQueryReference entries; ++found > 0 is true once incremented, so the data
		// source check runs for each, and exactly one is then required.
		int found = 0;
		for (IReference reference : FreeQueryModule.getInstance().getMetadataModule().getReferences())
			if (reference instanceof FreeQueryReference && ++found > 0)
				assertEquals(Arrays.asList(SampleData.DS), reference.getResource(view).getRefIdList());
		assertEquals(1, found);
		String xml = (String) call("Transfer", "export", id);
		assertTrue(xml, xml.contains("select product_id, name from products"));

		// After the delete, the import into the same folder brings the view back under the same
		// id, which the next calls open by.
		call("BusinessViewService", "delete", id);
		assertNull(call("CatalogService", "getCatalogElementById", id));
		call("Transfer", "importXml", xml, folder);
		// Element 1 of the opened view is its data source.
		JSONArray opened = (JSONArray) call("BusinessViewService", "openBusinessView", id);
		assertEquals(SampleData.DS, opened.getString(1));
		// Two output fields, one for each selected column.
		assertEquals(2, ((JSONArray) call("BusinessViewService", "getOutputFieldListById", id)).length());

		// The copy gets a new id but keeps the SQL; trim ignores surrounding whitespace.
		String copy = (String) call("CatalogService", "copyAndPaste", id, folder, "product_copy", "Products (copy)", "");
		assertFalse(id.equals(copy));
		assertEquals("select product_id, name from products",
				((String) call("BusinessViewService", "getSQLStringByBusinessViewId", copy)).trim());
	}

	/**
	 * A report's charts go out with it and come back in with it.
	 */
	@Test
	public void aReportIsImportedWithItsCharts() {
		String folder = SampleData.folder("BUSINESSVIEWS");
		call("Transfer", "importXml", "<resources><SIMPLE_REPORT id=\"R.charts\" name=\"charts\" alias=\"Charts\" desc=\"\">"
				+ "<chart id=\"CHART.1\" resId=\"R.old\" chartType=\"BAR\"><![CDATA[{\"chartex\":{}}]]></chart>"
				+ "<content type=\"SIMPLE_REPORT\"><![CDATA[<report/>]]></content></SIMPLE_REPORT></resources>", folder);
		String xml = (String) call("Transfer", "export", "R.charts");
		// The chart came in with resId R.old and goes out with the id of the report that now owns
		// it.
		assertTrue(xml, xml.contains("<chart id=\"CHART.1\" resId=\"R.charts\" chartType=\"BAR\"><![CDATA[{\"chartex\":{}}]]></chart>"));
	}
}
