package quararix.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.fake.FakeHttpRequest;
import quararix.framework.IFrameworkListener;
import quararix.index.IDocument;
import quararix.index.IndexCommand;
import quararix.index.IndexCommandType;
import quararix.index.IndexService;
import quararix.index.IndexStatus;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.metadata.document.CatalogDocument;
import quararix.repository.IDAOModule;
import quararix.repository.IResourceDate;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

/**
 * The metadata module: it keeps a document for each resource, a catalog node (built from the node and
 * from the references that the modules register for its type: what it refers to, what depends on it,
 * its content) or a category resource (a user, a role, a group), in the repository table t_metadata,
 * and has the local index service index them, for the keyword search and the search by reference.
 * The index lies in the folder "index-&lt;product&gt;" beside the configuration files, or the one set;
 * the folder's index.properties keeps whether the index is disabled and the documents' index version.
 */
public class MetadataModule implements IMetadataModule, IFrameworkListener {
	private static final Logger log = Logger.getLogger(MetadataModule.class);

	private static final MetadataModule instance = new MetadataModule();

	/** Catalog types and the licence component they need. */
	private static final Map<String, String> TYPE_LICENSES = new HashMap<String, String>();
	static {
		TYPE_LICENSES.put("PUBLISH_THEMES", "CatalogPublish");
		TYPE_LICENSES.put("PUBLISH_THEME", "CatalogPublish");
	}

	/**
	 * The values of c_flag. loadStored(false) also takes rows whose flag is null, and store writes
	 * a null flag as BUILT.
	 */
	private static final String MANUAL = "1";
	private static final String BUILT = "0";

	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;
	private IUserManagerModule userManagerModule;
	private IStateModule stateModule;

	private final IndexService indexService = IndexService.getInstance();
	private final List<IReference> references = new CopyOnWriteArrayList<IReference>();
	private final List<IExtensionIndexHandler> extensionHandlers = new CopyOnWriteArrayList<IExtensionIndexHandler>();
	private final Set<String> denyTypes = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Each thread has its own cache, so caching opened on one thread never holds back another
	 * thread's additions.
	 */
	private final ThreadLocal<Set<String>> addCache = new ThreadLocal<Set<String>>();

	private String indexServerUrl;
	private volatile boolean disableIndex;
	/**
	 * dbIndexVersion comes from outside. docIndexVersion is the version the index was last built
	 * for and is kept in index.properties. When the two differ, a rebuild follows startup.
	 */
	private volatile long dbIndexVersion;
	private volatile long docIndexVersion;
	private volatile boolean needRebuildAllIndexAfterStartup;
	/**
	 * A count of 0 means no rebuild is running. Each rebuild swaps in a new latch of 1, so a
	 * caller waits on the latch it fetched, not on a later one.
	 */
	private volatile CountDownLatch reindexLatch = new CountDownLatch(0);

	protected MetadataModule() {
	}

	public static MetadataModule getInstance() {
		return instance;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * Opens the index in its folder and reads the folder's settings.
	 */
	public void activate() {
		try {
			// Only when no folder is set yet, so a folder set before activation is kept.
			if (indexService.getIndexDirectory() == null) {
				String dir = ServerUtil.getConfigFileDir();
				// Without a configuration folder the index goes under the working directory, as
				// ./index-<product>.
				setIndexDirectory(new File(StringUtil.isNullOrEmpty(dir) ? "." : dir, "index-" + ServerUtil.getProductNameLowerCase()).getPath());
			}
		} catch (IOException | RuntimeException e) {
			// The failure is logged, not thrown, so activation goes on without an index folder.
			log.error(MetadataErrorCode.SET_INDEX_DIRECTORY_FAIL.name(), e);
		}
	}

	/**
	 * A rebuild when the index and the repository disagree.
	 */
	public void afterStartup() {
		if (isNeedRebuildAllIndexAfterStartup())
			rebuildAllIndex();
	}

	// ---- references and handlers

	public void registerReference(IReference reference) {
		references.add(reference);
	}

	public List<IReference> getReferences() {
		return new ArrayList<IReference>(references);
	}

	public void unRegisterReference(IReference reference) {
		references.remove(reference);
	}

	public void addExtensionIndexHandler(IExtensionIndexHandler handler) {
		extensionHandlers.add(handler);
	}

	public void removeExtensionIndexHandler(IExtensionIndexHandler handler) {
		extensionHandlers.remove(handler);
	}

	public void addIndexDenyTypes(String type) {
		denyTypes.add(type);
	}

	private boolean isDenied(String type) {
		if (type == null)
			return false;
		// The module's own set is checked before the handlers are asked. A handler that returns
		// null types denies nothing.
		if (denyTypes.contains(type))
			return true;
		for (IExtensionIndexHandler handler : extensionHandlers) {
			List<String> types = handler.getIndexDenyTypes();
			if (types != null && types.contains(type))
				return true;
		}
		return false;
	}

	// ---- the index folder and its settings

	public void setIndexDirectory(String indexDirectoryPath) {
		try {
			indexService.setIndexDirectory(indexDirectoryPath);
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SET_INDEX_DIRECTORY_FAIL, e).setDetail(indexDirectoryPath);
		}
		// Read after the folder changes, because the settings live in the new folder. A
		// docIndexVersion that is not a number throws NumberFormatException here.
		refreshDisableIndexFromConfigFile();
		docIndexVersion = Long.parseLong(readSettings().getProperty("docIndexVersion", "0"));
	}

	public String getIndexDirectory() {
		try {
			return indexService.getIndexDirectory();
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.GET_INDEX_DIRECTORY_FAIL, e);
		}
	}

	private File settingsFile() {
		String dir = getIndexDirectory();
		// Null when the service has no folder. readSettings then gives empty settings, and
		// writeSetting does nothing.
		return dir == null ? null : new File(dir, "index.properties");
	}

	private Properties readSettings() {
		Properties settings = new Properties();
		File file = settingsFile();
		// A missing or unreadable file gives empty settings: the index is enabled and
		// docIndexVersion is 0.
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		return settings;
	}

	private void writeSetting(String key, String value) {
		File file = settingsFile();
		if (file == null)
			return;
		// Reads the file first, so writing one key keeps the other.
		Properties settings = readSettings();
		settings.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public boolean isDisableIndex() {
		return disableIndex;
	}

	public void setDisableIndex(boolean disable) {
		// The field is set first, so the change holds for this run even when the file cannot be
		// written, which is only logged.
		disableIndex = disable;
		writeSetting("disable", String.valueOf(disable));
	}

	public void refreshDisableIndexFromConfigFile() {
		// Only the exact text "true" disables the index; a missing key or any other value enables
		// it.
		disableIndex = "true".equals(readSettings().getProperty("disable"));
	}

	public long getDBIndexVersion() {
		return dbIndexVersion;
	}

	public void setDBIndexVersion(long ver) {
		dbIndexVersion = ver;
	}

	public long getDocIndexVersion() {
		return docIndexVersion;
	}

	public void setDocIndexVersion(long ver) {
		docIndexVersion = ver;
		writeSetting("docIndexVersion", String.valueOf(ver));
	}

	public boolean isNeedRebuildAllIndexAfterStartup() {
		// A version mismatch alone forces a rebuild, even with the flag false. A rebuild that
		// succeeds sets docIndexVersion to dbIndexVersion and clears both.
		return needRebuildAllIndexAfterStartup || dbIndexVersion != docIndexVersion;
	}

	public void setNeedRebuildAllIndexAfterStartup(boolean value) {
		needRebuildAllIndexAfterStartup = value;
	}

	/**
	 * A remote index server is named by its address; this server has none of its own to reach, so
	 * the documents stay in the local index.
	 */
	public void setIndexServerUrl(String url) {
		// Only a nonempty address is checked; null or empty chooses the local service.
		if (!StringUtil.isNullOrEmpty(url)) {
			try {
				// The URL is built only to check its syntax. It is then dropped, and nothing is
				// contacted.
				new URL(url);
			} catch (MalformedURLException e) {
				throw new QuararixException(MetadataErrorCode.INDEX_SERVER_URL_INVALID, e).setDetail(url);
			}
		}
		indexServerUrl = url;
	}

	public boolean isUseLocalIndexService() {
		return StringUtil.isNullOrEmpty(indexServerUrl);
	}

	public IndexStatus getIndexStatus() {
		return indexService.getIndexStatus();
	}

	public String getRebuildIndexProgress() {
		return String.valueOf(indexService.getRebuildIndexProgress());
	}

	// ---- documents

	/**
	 * The document of the catalog node of the id, as the references accepting its type make it, or
	 * null (no node, or a type kept out of the index).
	 */
	private CatalogDocument buildDocument(String id) {
		// Purview is ignored, so the document covers the node whatever the current user may see.
		ICatalogElement element = catalogTreeModule == null ? null : catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
		if (element == null || isDenied(element.getType()))
			return null;
		CatalogDocument doc = new CatalogDocument();
		doc.setId(element.getId());
		doc.setName(element.getName());
		doc.setAlias(element.getAlias());
		doc.setDesc(element.getDesc());
		doc.setType(element.getType());
		doc.setDocOrder(element.getOrder());
		doc.setExtended(element.getExtended());
		doc.setFlag(BUILT);
		doc.setPath(catalogTreeModule.getCatalogElementFullPath(id));
		if (element instanceof IResourceDate && ((IResourceDate) element).getLastModifiedDate() != null)
			doc.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((IResourceDate) element).getLastModifiedDate()));
		RefResource ref = null;
		for (IReference reference : references) {
			if (!reference.accept(element.getType()))
				continue;
			RefResource r = reference.getResource(element);
			if (r == null)
				continue;
			// The first reference's result is the base. A result with the same path merges whole.
			// A result with another path is rebuilt with the base's path and a null third value
			// before it merges, so the first path is kept.
			if (ref == null)
				ref = r;
			else if (StringUtil.equals(ref.getPath(), r.getPath()))
				ref.merge(r);
			else
				ref.merge(new RefResource(r.getRefIdList(), r.getAffIdList(), null, ref.getPath(), r.getExtResList()));
		}
		if (ref != null) {
			ref.eliminateDuplicates();
			if (!StringUtil.isNullOrEmpty(ref.getPath()))
				doc.setPath(ref.getPath());
			doc.setContent(ref.getContent());
			// refid is always a fresh list that can be changed, because the ids of the extra
			// resources are appended below. affid stays null when there is none.
			doc.setRefid(ref.getRefIdList() == null ? new ArrayList<String>() : new ArrayList<String>(ref.getRefIdList()));
			doc.setAffid(ref.getAffIdList() == null ? null : new ArrayList<String>(ref.getAffIdList()));
			doc.setExtResList(ref.getExtResList());
			// Each extra resource's id is added to refid once, so a search by that resource finds
			// this node.
			if (ref.getExtResList() != null)
				for (CategoryResource res : ref.getExtResList())
					if (!doc.getRefid().contains(res.getId()))
						doc.getRefid().add(res.getId());
		}
		return doc;
	}

	private static CatalogDocument toDocument(CategoryResource resource) {
		CatalogDocument doc = new CatalogDocument();
		doc.setId(resource.getId());
		doc.setName(resource.getName());
		doc.setAlias(resource.getAlias());
		doc.setDesc(resource.getDesc());
		doc.setType(resource.getType());
		// The type also serves as the path.
		doc.setPath(resource.getType());
		doc.setFlag(BUILT);
		return doc;
	}

	public void addDocument(String id) {
		addDocuments(new LinkedHashSet<String>(Arrays.asList(id)));
	}

	/**
	 * Indexes the documents of the catalog nodes; between beginAddCache and endAddCache the ids wait
	 * for endAddCache. A node that is gone loses its document.
	 */
	public void addDocuments(Set<String> ids) {
		// These checks come before the cache, so ids added while the index is disabled or closed
		// are not held for endAddCache either.
		if (disableIndex || ids == null || !isIndexOpen())
			return;
		Set<String> cache = addCache.get();
		if (cache != null) {
			cache.addAll(ids);
			return;
		}
		List<IDocument> docs = new ArrayList<IDocument>();
		List<CategoryResource> extRes = new ArrayList<CategoryResource>();
		for (String id : ids) {
			CatalogDocument doc = buildDocument(id);
			if (doc == null) {
				// A node that is gone or of a denied type also loses its row in t_metadata.
				deleteDocument(id);
			} else {
				docs.add(doc);
				if (doc.getExtResList() != null)
					extRes.addAll(doc.getExtResList());
			}
		}
		index(docs);
		// Handlers see the extra resources before they are indexed. A resource that several nodes
		// name is indexed again each time, and store leaves one row per id.
		if (!extRes.isEmpty()) {
			for (IExtensionIndexHandler handler : extensionHandlers)
				handler.processActionList(extRes);
			addCategoryResources(extRes);
		}
	}

	public void addCategoryResource(CategoryResource resource) {
		addCategoryResources(Arrays.asList(resource));
	}

	public void addCategoryResources(List<CategoryResource> resources) {
		if (disableIndex || resources == null || !isIndexOpen())
			return;
		List<IDocument> docs = new ArrayList<IDocument>();
		for (CategoryResource resource : resources)
			if (!isDenied(resource.getType()))
				docs.add(toDocument(resource));
		index(docs);
	}

	/**
	 * Without an open index (its folder could not be opened) the documents wait for a rebuild; the
	 * changes of the resources go on.
	 */
	private boolean isIndexOpen() {
		// Every status except INVALID counts as open, REINDEXING included, so changes made during
		// a rebuild still reach the index.
		if (indexService.getIndexStatus() != IndexStatus.INVALID)
			return true;
		log.warn(MetadataErrorCode.INDEX_STATUS_INVALID.name() + ": no index folder open");
		return false;
	}

	/**
	 * Keeps the documents in t_metadata and adds them to the index.
	 */
	private void index(List<IDocument> docs) {
		if (docs.isEmpty())
			return;
		try {
			// Rows are written before the index is touched, so an SQLException stops the call
			// before anything is added to the index.
			for (IDocument doc : docs)
				store(doc);
			indexService.addDocuments(docs);
			indexService.commit();
		} catch (IOException | SQLException e) {
			throw new QuararixException(MetadataErrorCode.ADD_DOCUMENT_FAIL, e);
		}
	}

	public void deleteDocument(String id) {
		deleteDocuments(new LinkedHashSet<String>(Arrays.asList(id)));
	}

	public void deleteDocuments(Set<String> ids) {
		// The LinkedHashMap keeps the order of the ids. A null type deletes the document whatever
		// its type.
		Map<String, String> typeMap = new LinkedHashMap<String, String>();
		for (String id : ids)
			typeMap.put(id, null);
		deleteDocumentsWithType(typeMap);
	}

	public void deleteDocumentWithType(String id, String type) {
		Map<String, String> typeMap = new HashMap<String, String>();
		typeMap.put(id, type);
		deleteDocumentsWithType(typeMap);
	}

	/**
	 * Deletes the document of each id, only when it is of the type mapped to it (when one is).
	 */
	public void deleteDocumentsWithType(Map<String, String> typeMap) {
		// Without an open index the rows in t_metadata are kept as well.
		if (!isIndexOpen())
			return;
		List<IDocument> docs = new ArrayList<IDocument>();
		try {
			for (Map.Entry<String, String> entry : typeMap.entrySet()) {
				// With a type, only the row of that type goes, and the index receives the same id
				// and type.
				unstore(entry.getKey(), entry.getValue());
				CatalogDocument doc = new CatalogDocument();
				doc.setId(entry.getKey());
				doc.setType(entry.getValue());
				docs.add(doc);
			}
			indexService.deleteDocuments(docs);
			indexService.commit();
		} catch (IOException | SQLException e) {
			throw new QuararixException(MetadataErrorCode.DELETE_DOCUMENT_FAIL, e);
		}
	}

	public void beginAddCache() {
		// Nested begin calls share one cache; the first endAddCache flushes it and ends caching
		// for the thread.
		if (addCache.get() == null)
			addCache.set(new LinkedHashSet<String>());
	}

	public void endAddCache() {
		Set<String> cache = addCache.get();
		// Removed before adding, so addDocuments indexes now instead of caching the ids again.
		addCache.remove();
		// An endAddCache without a beginAddCache does nothing.
		if (cache != null && !cache.isEmpty())
			addDocuments(cache);
	}

	public int getAddCacheDocumentCount() {
		Set<String> cache = addCache.get();
		return cache == null ? 0 : cache.size();
	}

	// ---- t_metadata

	private Connection connection() {
		// The connection is never closed here; only the statements are.
		Connection conn = daoModule == null ? null : daoModule.getConnection();
		if (conn == null)
			throw new QuararixException(MetadataErrorCode.COMMIT_FAIL).setDetail("no repository connection");
		return conn;
	}

	private void store(IDocument doc) throws SQLException {
		// Delete first, whatever the type, so an id has exactly one row after each store.
		unstore(doc.getId(), null);
		try (PreparedStatement stat = connection().prepareStatement("insert into t_metadata(c_id, c_name, c_alias, c_desc, c_type, c_path, "
				+ "c_content, c_refid, c_affid, c_flag, c_lastmodified, c_extended) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			stat.setString(1, doc.getId());
			stat.setString(2, doc.getName());
			stat.setString(3, doc.getAlias());
			stat.setString(4, doc.getDesc());
			stat.setString(5, doc.getType());
			stat.setString(6, doc.getPath());
			stat.setString(7, doc.getContent());
			stat.setString(8, join(doc.getRefid()));
			stat.setString(9, join(doc.getAffid()));
			stat.setString(10, doc.getFlag() == null ? BUILT : doc.getFlag());
			stat.setString(11, doc.getLastModified());
			stat.setString(12, doc.getExtended());
			stat.executeUpdate();
		}
	}

	private void unstore(String id, String type) throws SQLException {
		try (PreparedStatement stat = connection().prepareStatement(
				type == null ? "delete from t_metadata where c_id = ?" : "delete from t_metadata where c_id = ? and c_type = ?")) {
			stat.setString(1, id);
			if (type != null)
				stat.setString(2, type);
			stat.executeUpdate();
		}
	}

	/**
	 * The stored documents: those put in by hand, or the others.
	 */
	private List<CatalogDocument> loadStored(boolean manual) throws SQLException {
		List<CatalogDocument> docs = new ArrayList<CatalogDocument>();
		// c_flag <> ? is not true for a null flag in SQL, so null flags are named explicitly and
		// count as built. Both queries bind MANUAL as their one parameter.
		try (PreparedStatement stat = connection().prepareStatement(manual ? "select * from t_metadata where c_flag = ?"
				: "select * from t_metadata where c_flag is null or c_flag <> ?")) {
			stat.setString(1, MANUAL);
			try (ResultSet rs = stat.executeQuery()) {
				while (rs.next()) {
					CatalogDocument doc = new CatalogDocument();
					doc.setId(rs.getString("c_id"));
					doc.setName(rs.getString("c_name"));
					doc.setAlias(rs.getString("c_alias"));
					doc.setDesc(rs.getString("c_desc"));
					doc.setType(rs.getString("c_type"));
					doc.setPath(rs.getString("c_path"));
					doc.setContent(rs.getString("c_content"));
					doc.setRefid(split(rs.getString("c_refid")));
					doc.setAffid(split(rs.getString("c_affid")));
					doc.setFlag(rs.getString("c_flag"));
					doc.setLastModified(rs.getString("c_lastmodified"));
					doc.setExtended(rs.getString("c_extended"));
					docs.add(doc);
				}
			}
		}
		return docs;
	}

	private static String join(List<String> ids) {
		// E.g. [a, b] gives "a;b", and a null or empty list gives null. An id that contains ';'
		// comes back split.
		return ids == null || ids.isEmpty() ? null : String.join(";", ids);
	}

	/**
	 * E.g. "a; b;;" gives [a, b], and null gives an empty list, so loaded documents never have a
	 * null refid or affid.
	 */
	private static List<String> split(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids != null)
			for (String id : ids.split(";"))
				if (id.trim().length() > 0)
					list.add(id.trim());
		return list;
	}

	/**
	 * The documents put in by hand: id, name, alias, description, type, path, content, and the ids
	 * they refer to and that depend on them (separated by semicolons).
	 */
	public List<List<String>> loadManualIndexData() {
		List<List<String>> rows = new ArrayList<List<String>>();
		try {
			for (CatalogDocument doc : loadStored(true))
				rows.add(Arrays.asList(doc.getId(), doc.getName(), doc.getAlias(), doc.getDesc(), doc.getType(), doc.getPath(),
						doc.getContent(), join(doc.getRefid()), join(doc.getAffid())));
		} catch (SQLException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
		return rows;
	}

	public boolean cleanManualIndex() {
		// The manual rows go first; the result is the index service's answer.
		try (PreparedStatement stat = connection().prepareStatement("delete from t_metadata where c_flag = ?")) {
			stat.setString(1, MANUAL);
			stat.executeUpdate();
			return indexService.cleanManualIndex();
		} catch (IOException | SQLException e) {
			throw new QuararixException(MetadataErrorCode.CLEAN_INDEX_FAIL, e);
		}
	}

	// ---- rebuild

	public CountDownLatch getReindexLatch() {
		return reindexLatch;
	}

	/**
	 * Rebuilds the index on a thread of its own: the stored documents that are no catalog node (the
	 * category resources and those put in by hand), then the document of every catalog node, built
	 * anew. It runs in a request of its own as the user who asked for it (at the start, the built-in
	 * SERVICE user), as the references build the documents in a request. The latch opens when it has
	 * finished.
	 */
	public synchronized void rebuildAllIndex() {
		// Only one rebuild runs at a time. Being synchronized with cleanAndRebuildAllIndex means
		// two callers cannot both pass this check.
		if (reindexLatch.getCount() > 0)
			throw new QuararixException(MetadataErrorCode.INDEX_STATUS_REBUILDING);
		final CountDownLatch latch = new CountDownLatch(1);
		// Set before the thread starts, so getReindexLatch gives the new latch at once.
		reindexLatch = latch;
		// Taken on the calling thread, because the current user belongs to the caller's request,
		// not to the new thread.
		final IUser user = stateModule.getCurrentUser();
		Thread thread = new Thread("RebuildAllIndex") {
			public void run() {
				// The new thread has no request of its own, so a fake one is opened for the state
				// module.
				stateModule.doStartRequest(new FakeHttpRequest());
				try {
					stateModule.setCurrentUser(user != null ? user : userManagerModule.getUserById("SERVICE"));
					rebuild();
				} catch (Exception e) {
					log.error("Rebuild index", e);
				} finally {
					// Always ends the request, clears the reindexing state and opens the latch,
					// even after a failure. A latch left closed would refuse every later rebuild.
					stateModule.doEndRequest(stateModule.getRequest());
					indexService.setReindexing(false);
					latch.countDown();
				}
			}
		};
		// A daemon thread, so a rebuild still running does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Empties the index, drops the documents of catalog nodes that are gone, then rebuilds it.
	 */
	public synchronized void cleanAndRebuildAllIndex() {
		if (reindexLatch.getCount() > 0)
			throw new QuararixException(MetadataErrorCode.INDEX_STATUS_REBUILDING);
		try {
			// If cleaning fails, the exception is thrown and no rebuild starts.
			indexService.cleanIndex();
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.CLEAN_INDEX_FAIL, e);
		}
		rebuildAllIndex();
	}

	private void rebuild() throws Exception {
		// The whole rebuild is one repository transaction: it commits after all rows are stored
		// and rolls back on any failure.
		daoModule.doStart();
		try {
			for (IReference reference : references) {
				// Caches are reset so the documents are built from the objects as they are now.
				reference.resetObjectCache();
				if (reference instanceof IReference.RebuildAllIndexListener)
					((IReference.RebuildAllIndexListener) reference).beforeRebuildAll();
			}
			indexService.setReindexing(true);
			// The index service gets the commands in this order: BEGIN, COUNT, the REBUILD_INDEX
			// batches, then END.
			indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX_BEGIN, 0, null, null));
			List<? extends ICatalogElement> elements = catalogTreeModule.getAllElements();
			Set<String> nodeIds = new HashSet<String>();
			for (ICatalogElement element : elements)
				nodeIds.add(element.getId());
			// Every manual document, plus each built row whose id is not a node. The rows of nodes
			// are replaced by the store calls below.
			List<IDocument> stored = new ArrayList<IDocument>(loadStored(true));
			for (CatalogDocument doc : loadStored(false))
				if (!nodeIds.contains(doc.getId()))
					stored.add(doc);
			// The total for the progress. E.g. 30 stored documents and 250 nodes give 280.
			indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX_COUNT, stored.size() + elements.size(), null, null));
			indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX, 0, null, stored));
			List<IDocument> batch = new ArrayList<IDocument>();
			for (ICatalogElement element : elements) {
				CatalogDocument doc = buildDocument(element.getId());
				if (doc == null)
					continue;
				store(doc);
				batch.add(doc);
				// Batches of 100, with a new list after each because the command keeps the one it
				// got. E.g. 250 nodes give 100, 100 and 50; the last batch may be empty.
				if (batch.size() == 100) {
					indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX, 0, null, batch));
					batch = new ArrayList<IDocument>();
				}
			}
			indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX, 0, null, batch));
			// Committed before END, so the rows are in the repository before the index finishes.
			daoModule.doCommit();
			indexService.addCommand(new IndexCommand(IndexCommandType.REBUILD_INDEX_END, 0, null, null));
			// Waits until the index service has worked through the commands, checking every 20 ms.
			while (indexService.getIndexStatus() == IndexStatus.REINDEXING)
				Thread.sleep(20);
			// Set only after a rebuild succeeds, so a failed rebuild leaves the mismatch and
			// afterStartup asks for another.
			setDocIndexVersion(dbIndexVersion);
			needRebuildAllIndexAfterStartup = false;
		} catch (Exception e) {
			// Rolled back and rethrown; the thread then logs the failure and opens the latch.
			daoModule.doRollback();
			throw e;
		} finally {
			for (IReference reference : references)
				if (reference instanceof IReference.RebuildAllIndexListener)
					((IReference.RebuildAllIndexListener) reference).afterRebuildAll();
		}
	}

	/**
	 * Indexes anew the catalog nodes of the types.
	 */
	public void rebuildIndexByElementTypes(List<String> elementTypes) {
		Set<String> ids = new LinkedHashSet<String>();
		// Ids of nodes found under several types count once. Going through addDocuments means the
		// add cache and the disable flag apply here too.
		for (String type : elementTypes)
			for (ICatalogElement element : catalogTreeModule.getCatalogElementByType(type))
				ids.add(element.getId());
		addDocuments(ids);
	}

	// ---- search

	private IDocument documentOf(CategoryResource r) {
		try {
			// The indexed document is preferred. Otherwise one is built from the resource; it is
			// not stored.
			IDocument doc = indexService.searchDocumentById(r.getId());
			if (doc != null)
				return doc;
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
		return toDocument(r);
	}

	/**
	 * The ids of the documents whose words begin with the keyword's, of the types (all when none) and
	 * under the path (when given).
	 */
	public List<String> presearch(String keyword, List<String> catIds, String path) {
		try {
			return indexService.presearch(keyword, catIds, path);
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
	}

	public List<IDocument> searchByKeywords(String keyword, List<String> rootIds, String path, int start, int count) {
		return searchByKeywordsExactly(keyword, rootIds, path, start, count, 0);
	}

	/**
	 * The documents of the types (rootIds; all when none) under the path that hold every word of the
	 * keyword, best first, from the start'th on, count of them at most (all when count is 0 or
	 * less), none that scores under docscore.
	 */
	public List<IDocument> searchByKeywordsExactly(String keyword, List<String> rootIds, String path, int start, int count,
			double docscore) {
		List<IDocument> docs;
		try {
			// Asks for start + count hits and drops the first start here; count of 0 or less asks
			// for 0, meaning all. E.g. start 20 and count 10 fetch 30 and return 10. docscore is
			// floored, so 2.7 becomes 2.
			docs = indexService.searchByKeywords(keyword, rootIds, path, count > 0 ? start + count : 0, (int) Math.floor(docscore));
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
		if (start >= docs.size())
			return new ArrayList<IDocument>();
		// A negative start counts as 0.
		return new ArrayList<IDocument>(docs.subList(Math.max(0, start), docs.size()));
	}

	/**
	 * The documents that refer to the resource, of the types (rootIds; all when none).
	 */
	public List<IDocument> searchByReferenced(CategoryResource r, List<String> rootIds) {
		try {
			return indexService.searchByReferenced(documentOf(r), rootIds, true);
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
	}

	/**
	 * The documents the resource refers to, of the types (rootIds; all when none).
	 */
	public List<IDocument> searchReferringTo(CategoryResource r, List<String> rootIds) {
		try {
			return indexService.searchReferringTo(documentOf(r), rootIds, true);
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
	}

	public List<IDocument> searchByReferencedRecursive(CategoryResource r, List<String> rootIds, boolean excludeNotMatchedRef) {
		return searchRecursive(r, rootIds, excludeNotMatchedRef, true);
	}

	public List<IDocument> searchReferringToRecursive(CategoryResource r, List<String> rootIds, boolean excludeNotMatchedAffRef) {
		return searchRecursive(r, rootIds, excludeNotMatchedAffRef, false);
	}

	/**
	 * Every document reached from the resource by following the references one way (those that refer
	 * to it, or those it refers to), each once: of the types (rootIds; all when none); unless
	 * excludeNotMatched, with the documents of other types through which one of the types is reached.
	 */
	private List<IDocument> searchRecursive(CategoryResource r, List<String> types, boolean excludeNotMatched, boolean referenced) {
		Map<String, IDocument> reached = new LinkedHashMap<String, IDocument>();
		Set<String> kept = new LinkedHashSet<String>();
		Set<String> visited = new HashSet<String>();
		// The resource itself is marked visited, so a cycle back to it never lists it.
		visited.add(r.getId());
		collect(documentOf(r), types, referenced, reached, kept, visited);
		List<IDocument> result = new ArrayList<IDocument>();
		// With no types, everything reached is returned. Otherwise a document must lead to a
		// match, and when excludeNotMatched it must be of the types itself.
		for (Map.Entry<String, IDocument> entry : reached.entrySet())
			if (types == null || types.isEmpty() || kept.contains(entry.getKey())
					&& (!excludeNotMatched || types.contains(entry.getValue().getType())))
				result.add(entry.getValue());
		return result;
	}

	/**
	 * @return whether a document of the types is reached from the document
	 */
	private boolean collect(IDocument doc, List<String> types, boolean referenced, Map<String, IDocument> reached, Set<String> kept,
			Set<String> visited) {
		List<IDocument> next;
		try {
			// One level per call, without type filter; the recursion goes as deep as the longest
			// chain of references.
			next = referenced ? indexService.searchByReferenced(doc, null, false) : indexService.searchReferringTo(doc, null, false);
		} catch (IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e);
		}
		boolean found = false;
		for (IDocument d : next) {
			// Each document is expanded only once, the first time it is reached, which also stops
			// cycles.
			if (!visited.add(d.getId()))
				continue;
			reached.put(d.getId(), d);
			// An empty list matches nothing here, but searchRecursive then returns everything
			// reached.
			boolean match = types == null || types.contains(d.getType());
			// collect comes before match, so the branch is walked even when this document already
			// matches.
			if (collect(d, types, referenced, reached, kept, visited) || match) {
				kept.add(d.getId());
				found = true;
			}
		}
		return found;
	}

	/**
	 * [the types of the documents that refer to the resource, the types of those it refers to].
	 */
	public List<List<String>> getFilterTypes(CategoryResource r) {
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(typesOf(searchByReferenced(r, null)));
		result.add(typesOf(searchReferringTo(r, null)));
		return result;
	}

	private static List<String> typesOf(List<IDocument> docs) {
		Set<String> types = new LinkedHashSet<String>();
		for (IDocument doc : docs)
			if (doc.getType() != null)
				types.add(doc.getType());
		return new ArrayList<String>(types);
	}

	/**
	 * The documents related to the resource either way, directly or through others, of the types
	 * (all when none).
	 */
	public List<IDocument> getAllRelated(CategoryResource resource, List<String> typeList) {
		// With excludeNotMatched true both ways, only documents of the types themselves are
		// returned.
		return union(searchByReferencedRecursive(resource, typeList, true), searchReferringToRecursive(resource, typeList, true));
	}

	/**
	 * The documents that refer to the resource or that it refers to, of the types (all when none).
	 */
	public List<IDocument> getRelated(CategoryResource resource, List<String> typeList) {
		return union(searchByReferenced(resource, typeList), searchReferringTo(resource, typeList));
	}

	/**
	 * The documents of a come first, then those of b not yet seen. On a repeated id, a's document
	 * is kept.
	 */
	private static List<IDocument> union(List<IDocument> a, List<IDocument> b) {
		Map<String, IDocument> docs = new LinkedHashMap<String, IDocument>();
		for (IDocument doc : a)
			docs.put(doc.getId(), doc);
		for (IDocument doc : b)
			if (!docs.containsKey(doc.getId()))
				docs.put(doc.getId(), doc);
		return new ArrayList<IDocument>(docs.values());
	}

	/**
	 * For each document, whether the current user may see it: a catalog node when the user may refer
	 * to it, and each when every extension handler lets it be seen.
	 */
	public List<Boolean> checkPermission(List<IDocument> docs) {
		List<Boolean> result = new ArrayList<Boolean>();
		for (IDocument doc : docs) {
			// A document that is no catalog node, such as a category resource or one put in by
			// hand, passes this test; only nodes are checked for the REF purview.
			boolean accessible = catalogTreeModule == null || catalogTreeModule.getCatalogElementByIdIgnorePurview(doc.getId()) == null
					|| catalogTreeModule.isAccessible(doc.getId(), PurviewType.REF);
			for (IExtensionIndexHandler handler : extensionHandlers)
				accessible = accessible && handler.isDocumentAccessible(doc);
			result.add(accessible);
		}
		return result;
	}

	// ---- licence

	/**
	 * The catalog types whose licence component the licence lacks.
	 */
	public Set<String> getDenyCatalogTypesByLicense() {
		// Without a user module, or with null licences, every listed type is denied.
		List<String> licenses = userManagerModule == null ? null : userManagerModule.getLicenses();
		Set<String> deny = new HashSet<String>();
		for (Map.Entry<String, String> entry : TYPE_LICENSES.entrySet())
			if (licenses == null || !licenses.contains(entry.getValue()))
				deny.add(entry.getKey());
		return deny;
	}

	public boolean hasLicense(String typeId) {
		// A type that is not in TYPE_LICENSES always has a licence.
		return !getDenyCatalogTypesByLicense().contains(typeId);
	}

	/**
	 * The top catalog nodes whose type the licence covers: id and type.
	 */
	public Map<String, String> getVisibleCatalogIdsByLicense() {
		Map<String, String> visible = new LinkedHashMap<String, String>();
		if (catalogTreeModule == null)
			return visible;
		Set<String> deny = getDenyCatalogTypesByLicense();
		// Only the root nodes are considered, not their descendants.
		for (ICatalogElement element : catalogTreeModule.getRootElements())
			if (!deny.contains(element.getType()))
				visible.put(element.getId(), element.getType());
		return visible;
	}
}
