package quararix.catalogtree.migrate;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.util.XmlUtility;

/**
 * Exports catalog nodes with their descendants to a file that ImportResources reads back: a zip
 * whose entry "resources.xml" holds, under the root "Resources", one element per node (parents
 * first), written by the exporter registered with the catalog tree that accepts the node; a folder
 * that no exporter takes is written with its attributes and its permissions.
 */
public class ExportResources {
	private static final Logger log = Logger.getLogger(ExportResources.class);

	public static final String ENTRY = "resources.xml";

	public static final String ROOT = "Resources";

	private final CatalogTreeModule catalogTreeModule;

	public ExportResources(CatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * Writes the nodes of the ids and their descendants; each needs READ.
	 */
	public void export(List<String> ids, OutputStream out) throws Exception {
		// Keyed by id, so a node reached from two of the ids is written once. Putting it again
		// keeps its first place in the order.
		Map<String, CatalogElement> nodes = new LinkedHashMap<String, CatalogElement>();
		for (String id : ids) {
			// Every id is checked before the zip is opened, so a refused id fails before anything
			// reaches the stream.
			catalogTreeModule.assertAccessible(id, PurviewType.READ);
			nodes.put(id, catalogTreeModule.getCatalogElementById(id));
			for (CatalogElement child : catalogTreeModule.getAllChildElements(id))
				nodes.put(child.getId(), child);
		}
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(ENTRY));
		TransformerHandler handler = XmlUtility.newTransformerHandler(zip, "UTF-8");
		handler.startDocument();
		handler.startElement("", "", ROOT, new AttributesImpl());
		FolderExporter folders = new FolderExporter(catalogTreeModule);
		for (CatalogElement node : nodes.values()) {
			Exporter exporter = null;
			// The first exporter that accepts the node wins, so registration order decides. The
			// folder exporter is only a fallback when none accepts.
			for (Exporter e : catalogTreeModule.getExporters())
				if (e.accept(node)) {
					exporter = e;
					break;
				}
			if (exporter == null && folders.accept(node))
				exporter = folders;
			if (exporter == null)
				log.warn("No exporter for " + node.getType() + " " + node.getId());
			else
				exporter.export(node, handler);
		}
		handler.endElement("", "", ROOT);
		handler.endDocument();
		zip.closeEntry();
		// finish, not close: the caller's stream stays open and stays the caller's to close.
		zip.finish();
	}

	/**
	 * A folder: its attributes and its permission element.
	 */
	private static class FolderExporter extends Exporter {
		FolderExporter(CatalogTreeModule catalogTreeModule) {
			super(catalogTreeModule);
		}

		@Override
		public boolean accept(ICatalogElement element) {
			return ((CatalogTreeModule) catalogTreeModule).isFolderType(element.getType());
		}

		@Override
		public void export(ICatalogElement node, TransformerHandler handler) throws SAXException {
			handler.startElement("", "", node.getType(), buildAttributes(node));
			exportPermission(node, handler);
			handler.endElement("", "", node.getType());
		}
	}
}
