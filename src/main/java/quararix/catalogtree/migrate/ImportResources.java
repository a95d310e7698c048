package quararix.catalogtree.migrate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Reads back a file of ExportResources: each element under the root is an item, imported under the
 * folder of its path (the folders of the path found by name, missing ones created) by the importer
 * registered with the catalog tree that accepts it; a folder that no importer takes is created, or
 * updated when it is there, through the catalog tree.
 */
public class ImportResources implements IImportResources {
	private static final Logger log = Logger.getLogger(ImportResources.class);

	private final CatalogTreeModule catalogTreeModule;

	public ImportResources(CatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * The items of the file, each marked when a node of its id exists.
	 */
	public List<ImportResourceItem> parse(InputStream zipstream) {
		return parse(read(zipstream));
	}

	private List<ImportResourceItem> parse(String xml) {
		List<ImportResourceItem> items = new ArrayList<ImportResourceItem>();
		Element root = XmlUtility.parse(xml).getDocumentElement();
		// Only element children become items; text and whitespace between them are skipped.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			ImportResourceItem item = new ImportResourceItem((Element) node);
			// The check ignores permissions, so an item is marked as existing even when the
			// importing user cannot see the node.
			item.setExists(catalogTreeModule.getCatalogElementByIdIgnorePurview(item.getId()) != null);
			items.add(item);
		}
		return items;
	}

	/**
	 * The XML of the file's entry.
	 */
	private static String read(InputStream zipstream) {
		try {
			ZipInputStream zip = new ZipInputStream(zipstream);
			// Only the entry named resources.xml is read, decoded as UTF-8 as the export wrote it.
			// When the stream has no such entry, XML_ERROR is thrown with the entry name as its
			// detail.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (ExportResources.ENTRY.equals(entry.getName())) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					zip.transferTo(bytes);
					return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
			}
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.XML_ERROR, e);
		}
		throw new QuararixException(CommonErrorCode.XML_ERROR).setDetail(ExportResources.ENTRY);
	}

	/**
	 * Imports the items of the file under the folder (the root when none). The data source ids of
	 * the file are replaced by those they map to, and an item named as a data set of the map takes
	 * its id.
	 */
	public void importResources(InputStream fileStream, Map<String, String> srcDsUUID2CurrentDsUUID, Map<String, String> dataSetName2UUID,
			String folder) {
		String xml = read(fileStream);
		// The replacement is plain text over the whole XML, so an id is replaced wherever it
		// appears. An empty key is skipped because replacing "" would insert the value between
		// every pair of characters.
		if (srcDsUUID2CurrentDsUUID != null)
			for (Map.Entry<String, String> entry : srcDsUUID2CurrentDsUUID.entrySet())
				if (!StringUtil.isNullOrEmpty(entry.getKey()))
					xml = xml.replace(entry.getKey(), entry.getValue());
		ICatalogElement base = null;
		if (!StringUtil.isNullOrEmpty(folder)) {
			// The target folder is checked before any importer begins, so an unknown folder fails
			// before anything is imported.
			base = catalogTreeModule.getCatalogElementById(folder);
			if (base == null)
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(folder);
		}
		List<Importer> importers = catalogTreeModule.getImporters();
		// Every importer is begun before the first item, and the finally block ends them all even
		// when an item fails.
		for (Importer importer : importers)
			importer.beginImport();
		try {
			for (ImportResourceItem item : parse(xml)) {
				if (dataSetName2UUID != null && dataSetName2UUID.containsKey(item.getName())) {
					String id = dataSetName2UUID.get(item.getName());
					item.getElement().setAttribute("id", id);
					// The item is made again from the element whose id was just set. The exists
					// mark from parse is not carried over to it.
					item = new ImportResourceItem(item.getElement());
				}
				// The folders of the path are made before an importer is chosen, even for an item
				// that no importer takes.
				ICatalogElement parent = mkdirs(base, item);
				Importer importer = null;
				for (Importer i : importers)
					if (i.accept(item)) {
						importer = i;
						break;
					}
				if (importer != null)
					importer.importResource(item, parent);
				else if (catalogTreeModule.isFolderType(item.getType()))
					catalogTreeModule.importFolder(item, parent);
				else
					log.warn("No importer for " + item.getType() + " " + item.getId());
			}
		} finally {
			for (Importer importer : importers)
				importer.endImport();
		}
	}

	/**
	 * The folder of the item's path under the base: each folder found by name, or created with the
	 * name and the alias of path2.
	 */
	private ICatalogElement mkdirs(ICatalogElement base, ImportResourceItem item) {
		// For "/a/b" the split gives "", "a" and "b"; the empty name is skipped below. When path2
		// splits into a different count, say "/A" against "/a/b", the names serve as aliases.
		String[] names = item.getPath().split("/");
		String[] aliases = item.getPath2().split("/");
		if (aliases.length != names.length)
			aliases = names;
		ICatalogElement parent = base;
		for (int i = 0; i < names.length; i++) {
			if (names[i].isEmpty())
				continue;
			// A null parent means the folder is looked up and created among the roots.
			String parentId = parent == null ? null : parent.getId();
			ICatalogElement child = catalogTreeModule.getChildElementByNameIgnorePurview(parentId, names[i]);
			parent = child != null ? child : catalogTreeModule.createFolder(parentId, names[i], aliases[i], "", null, false);
		}
		return parent;
	}
}
