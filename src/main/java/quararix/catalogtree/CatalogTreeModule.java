package quararix.catalogtree;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.composite.ICompositeModule;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONObject;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.repository.IResource;
import quararix.state.IStateModule;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * The catalog tree: the nodes (ResourceTreeNode) that show the resources of the other modules, with
 * their permissions. The framework creates the module from its configuration and hands it the DAO,
 * state, user manager, metadata and composite modules through its setters; the other modules
 * register their DAOs, folder types, exporters, duplicators and listeners on it.
 * <p>
 * Permissions: the owner of a node, the administrators and a caller without a current user (a
 * system task) may do anything. Anyone else holds the permission types of the node's assignments
 * that match them (their user, one of their roles, one of their groups, or everyone), plus, while
 * the node inherits, those its ancestors hand down to it by their scope (sub-folders and files,
 * sub-folders only, files only). A type grants the types before it in REF, READ, WRITE, DELETE,
 * GRANT. Within a request, results are kept in the request attribute ACCESSIBLE_MAP (purview type to
 * node id to Boolean), where callers may also grant one for the request; nodes, parents and
 * children are kept in CATALOGELEMENT_MAP, CATALOGELEMENT_PARENT_MAP and CATALOGELEMENT_CHILDREN_MAP.
 * <p>
 * A node is listed among its parent's children (getChildElements) unless its type is registered as
 * a non-child type; getAllChildren lists those too. Names are unique among siblings. Siblings are
 * ordered by descending order, then alias. A drag listener answers a move with a positive number to
 * allow it, a negative one to refuse it, or 0 to leave it to the others.
 */
public class CatalogTreeModule implements ICatalogTreeModule {
	private static final Logger log = Logger.getLogger(CatalogTreeModule.class);

	/**
	 * The single instance. The framework sets its modules through the setters before activate.
	 */
	private static final CatalogTreeModule instance = new CatalogTreeModule();

	/**
	 * Maps purview type to node id to Boolean. An entry here answers isAccessible before the
	 * administrator check, so a preset FALSE denies even an administrator for the request.
	 */
	static final String ACCESSIBLE_MAP = "ACCESSIBLE_MAP";
	static final String ELEMENT_MAP = "CATALOGELEMENT_MAP";
	static final String PARENT_MAP = "CATALOGELEMENT_PARENT_MAP";
	static final String CHILDREN_MAP = "CATALOGELEMENT_CHILDREN_MAP";

	/** Cascade DAOs registered under this type run for nodes of every type. */
	private static final String ALL_TYPE = "ALL_TYPE";

	/** Grantable permission types, each granting those before it. */
	private static final List<PurviewType> PURVIEW_ORDER = Collections.unmodifiableList(Arrays.asList(
			PurviewType.REF, PurviewType.READ, PurviewType.WRITE, PurviewType.DELETE, PurviewType.GRANT));

	private IDAOModule daoModule;
	private IStateModule stateModule;
	private IUserManagerModule userManagerModule;
	private IMetadataModule metadataModule;
	private ICompositeModule compositeModule;

	/**
	 * The maps and sets are guarded by this object's lock through the synchronized methods. The
	 * lists below are copy-on-write, so they are iterated without locking.
	 */
	private final Map<String, AbstractDAO> daos = new HashMap<String, AbstractDAO>();
	private final Map<String, List<AbstractDAO>> cascadeDeleteDAOs = new HashMap<String, List<AbstractDAO>>();
	private final Set<String> nonChildElementTypes = new HashSet<String>();
	private final Set<String> folderTypes = new HashSet<String>();
	/**
	 * Copy-on-write: a listener added during a notification is not called in that round.
	 */
	private final List<Importer> importers = new CopyOnWriteArrayList<Importer>();
	private final List<Exporter> exporters = new CopyOnWriteArrayList<Exporter>();
	private final List<IExportSessions> exportSessions = new CopyOnWriteArrayList<IExportSessions>();
	private final List<IExportLogListener> exportLogListeners = new CopyOnWriteArrayList<IExportLogListener>();
	private final List<ICatalogTreeListener> listeners = new CopyOnWriteArrayList<ICatalogTreeListener>();
	private final List<IDragListener> dragListeners = new CopyOnWriteArrayList<IDragListener>();
	private final List<Duplicator> duplicators = new CopyOnWriteArrayList<Duplicator>();
	private final List<CascadeDuplicator> cascadeDuplicators = new CopyOnWriteArrayList<CascadeDuplicator>();
	private final Map<String, IGetRelyResource> relyResources = new HashMap<String, IGetRelyResource>();

	protected CatalogTreeModule() {
	}

	public static CatalogTreeModule getInstance() {
		return instance;
	}

	/**
	 * Registers the node entity with the DAO module.
	 */
	@Override
	public void activate() {
		daoModule.addPOJOClass(ResourceTreeNode.class);
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	public ICompositeModule getCompositeModule() {
		return compositeModule;
	}

	public void setCompositeModule(ICompositeModule compositeModule) {
		this.compositeModule = compositeModule;
	}

	private ResourceTreeNodeDAO dao() {
		return ResourceTreeNodeDAO.getInstance();
	}

	// ---- registrations

	@Override
	public List<CascadeDuplicator> getCascadeDuplicators() {
		return cascadeDuplicators;
	}

	@Override
	public synchronized void registerDAO(String type, AbstractDAO dao) {
		daos.put(type, dao);
	}

	@Override
	public synchronized AbstractDAO getDAO(String type) {
		return daos.get(type);
	}

	@Override
	public synchronized void registerCascadeDeleteDAO(String type, AbstractDAO dao) {
		List<AbstractDAO> list = cascadeDeleteDAOs.get(type);
		if (list == null) {
			list = new ArrayList<AbstractDAO>();
			cascadeDeleteDAOs.put(type, list);
		}
		list.add(dao);
	}

	@Override
	public synchronized void registerNonChildElementType(String type) {
		nonChildElementTypes.add(type);
	}

	@Override
	public synchronized void registerFolderType(String type) {
		folderTypes.add(type);
	}

	public synchronized boolean isFolderType(String type) {
		return folderTypes.contains(type);
	}

	private synchronized boolean isNonChildType(String type) {
		return nonChildElementTypes.contains(type);
	}

	@Override
	public void registerExporter(Importer importer, Exporter exporter) {
		if (importer != null)
			importers.add(importer);
		if (exporter != null)
			exporters.add(exporter);
	}

	@Override
	public void registerExporter(IExportSessions exportSessions) {
		this.exportSessions.add(exportSessions);
	}

	public List<Importer> getImporters() {
		return importers;
	}

	public List<Exporter> getExporters() {
		return exporters;
	}

	public List<IExportSessions> getExportSessions() {
		return exportSessions;
	}

	@Override
	public void addExportLogListener(IExportLogListener listener) {
		exportLogListeners.add(listener);
	}

	public List<IExportLogListener> getExportLogListeners() {
		return exportLogListeners;
	}

	@Override
	public synchronized void registerGetRelyResource(String typeName, IGetRelyResource clazz) {
		relyResources.put(typeName, clazz);
	}

	public synchronized IGetRelyResource getRelyResource(String typeName) {
		return relyResources.get(typeName);
	}

	@Override
	public void addCatalogTreeListener(ICatalogTreeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addDragListener(IDragListener dragListener) {
		dragListeners.add(dragListener);
	}

	@Override
	public void removeDragListener(IDragListener dragListener) {
		dragListeners.remove(dragListener);
	}

	@Override
	public void registerDuplicator(Duplicator duplicator) {
		duplicators.add(duplicator);
	}

	@Override
	public void registerCascadeDuplicator(CascadeDuplicator duplicator) {
		cascadeDuplicators.add(duplicator);
	}

	// ---- request caches

	@SuppressWarnings("unchecked")
	private <K, V> Map<K, V> requestMap(String name, boolean create) {
		// Without a current request (a background task) there is no cache: every lookup goes to
		// the DAO and nothing is kept.
		if (stateModule == null || stateModule.getRequest() == null)
			return null;
		Map<K, V> map = (Map<K, V>) stateModule.getRequestAttribute(name);
		if (map == null && create) {
			map = new HashMap<K, V>();
			stateModule.setRequestAttribute(name, map);
		}
		return map;
	}

	/**
	 * Forgets what this request keeps of the node: the node, its parent and its children.
	 */
	public void removeCache(String id) {
		Map<String, CatalogElement> elements = requestMap(ELEMENT_MAP, false);
		if (elements != null)
			elements.remove(id);
		Map<String, CatalogElement> parents = requestMap(PARENT_MAP, false);
		if (parents != null)
			parents.remove(id);
		Map<String, List<CatalogElement>> children = requestMap(CHILDREN_MAP, false);
		if (children != null)
			children.remove(id);
		dao().removeFromNullCache(id);
	}

	/**
	 * Forgets the children this request keeps of a parent (the roots, for null).
	 */
	private void removeChildrenCache(String parentId) {
		Map<String, List<CatalogElement>> children = requestMap(CHILDREN_MAP, false);
		if (children != null)
			children.remove(parentId == null ? "" : parentId);
	}

	@Override
	public void clearCache() {
		if (stateModule != null && stateModule.getRequest() != null) {
			stateModule.getRequest().removeAttribute(ELEMENT_MAP);
			stateModule.getRequest().removeAttribute(PARENT_MAP);
			stateModule.getRequest().removeAttribute(CHILDREN_MAP);
		}
		dao().clearNullCache();
	}

	@Override
	public void syncTreeComponent(String componentInstanceId) {
		clearCache();
	}

	// ---- node access without permission checks

	/**
	 * The node of the id, or null.
	 */
	CatalogElement loadElement(String id) {
		if (StringUtil.isNullOrEmpty(id))
			return null;
		Map<String, CatalogElement> elements = requestMap(ELEMENT_MAP, false);
		// Only found nodes are stored, so a missing id reaches the DAO on each call.
		if (elements != null && elements.containsKey(id))
			return elements.get(id);
		ResourceTreeNode node = dao().load(id);
		CatalogElement element = node == null ? null : new CatalogElement(node);
		elements = requestMap(ELEMENT_MAP, true);
		if (elements != null && element != null)
			elements.put(id, element);
		return element;
	}

	private CatalogElement loadExisting(String id) {
		CatalogElement element = loadElement(id);
		if (element == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		return element;
	}

	/**
	 * All children of a parent (the roots for null), of every type, in their order.
	 */
	private List<CatalogElement> rawChildren(String parentId) {
		// "" stands for the roots in the children cache.
		String key = parentId == null ? "" : parentId;
		Map<String, List<CatalogElement>> cache = requestMap(CHILDREN_MAP, false);
		// The cached list itself is returned, not a copy; changing it changes what later calls in
		// the request see.
		if (cache != null && cache.containsKey(key))
			return cache.get(key);
		List<ResourceTreeNode> nodes = parentId == null ? dao().getRootNodes() : dao().getChildNodes(parentId);
		List<CatalogElement> result = new ArrayList<CatalogElement>(nodes.size());
		Map<String, CatalogElement> elements = requestMap(ELEMENT_MAP, true);
		for (ResourceTreeNode node : nodes) {
			// Reuses a wrapper already cached, so every list in one request holds one
			// CatalogElement per id.
			CatalogElement element = elements == null ? null : elements.get(node.getId());
			if (element == null) {
				element = new CatalogElement(node);
				if (elements != null)
					elements.put(node.getId(), element);
			}
			result.add(element);
		}
		cache = requestMap(CHILDREN_MAP, true);
		if (cache != null)
			cache.put(key, result);
		return result;
	}

	/**
	 * The parent of a node, or null for a root or a missing node.
	 */
	private CatalogElement parentOf(String id) {
		Map<String, CatalogElement> parents = requestMap(PARENT_MAP, false);
		// A root's null parent is cached too, hence containsKey rather than a null test.
		if (parents != null && parents.containsKey(id))
			return parents.get(id);
		CatalogElement element = loadElement(id);
		if (element == null)
			return null;
		ResourceTreeNode parentNode = element.getNode().getParentNode();
		CatalogElement parent = parentNode == null ? null : loadElement(parentNode.getId());
		parents = requestMap(PARENT_MAP, true);
		if (parents != null)
			parents.put(id, parent);
		return parent;
	}

	/**
	 * Whether the node has a child that is listed as one.
	 */
	boolean hasChildElement(ResourceTreeNode node) {
		// A node not yet saved (no id) has no children.
		if (node.getId() == null)
			return false;
		// Children of non-child types do not count.
		for (CatalogElement child : rawChildren(node.getId()))
			if (!isNonChildType(child.getType()))
				return true;
		return false;
	}

	/**
	 * The path from the root to the node, both included; empty for a missing node.
	 */
	private List<CatalogElement> pathOf(String id) {
		List<CatalogElement> path = new ArrayList<CatalogElement>();
		CatalogElement element = loadElement(id);
		Set<String> seen = new HashSet<String>();
		// The seen set ends the walk if the parent links ever loop back, instead of looping
		// forever.
		while (element != null && seen.add(element.getId())) {
			// Inserted at the front, so the root comes first and the node last.
			path.add(0, element);
			element = parentOf(element.getId());
		}
		return path;
	}

	/**
	 * Depth first, each child before its own descendants, all types, no permission filter.
	 */
	private List<CatalogElement> descendants(String parentId, List<CatalogElement> result) {
		for (CatalogElement child : rawChildren(parentId)) {
			result.add(child);
			descendants(child.getId(), result);
		}
		return result;
	}

	private List<CatalogElement> filter(List<CatalogElement> elements, PurviewType purviewType, boolean childTypesOnly) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (CatalogElement element : elements) {
			if (childTypesOnly && isNonChildType(element.getType()))
				continue;
			// A null purview type skips the permission check.
			if (purviewType == null || isAccessible(element.getId(), purviewType))
				result.add(element);
		}
		return result;
	}

	// ---- reading the tree

	@Override
	public List<CatalogElement> getRootElements() {
		// REF is the least permission; a node without it is not listed at all.
		return filter(rawChildren(null), PurviewType.REF, true);
	}

	@Override
	public List<CatalogElement> getChildElements(String parentId) {
		return filter(rawChildren(parentId), PurviewType.REF, true);
	}

	@Override
	public List<CatalogElement> getChildElementsWithPurviewType(String parentId, String purviewType) {
		return filter(rawChildren(parentId), PurviewType.valueOf(purviewType), true);
	}

	@Override
	public List<CatalogElement> getChildElementsWithPurviewAndType(String parentId, String purviewType, String type) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (CatalogElement element : getChildElementsWithPurviewType(parentId, purviewType))
			if (StringUtil.equals(type, element.getType()))
				result.add(element);
		return result;
	}

	/**
	 * The children of the parent whose type is one of the types.
	 */
	public List<CatalogElement> getChildElementsByTypes(String parentId, String[] types) {
		Set<String> typeSet = new HashSet<String>(Arrays.asList(types));
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		// Non-child types are included here; only the permission and the type set filter.
		for (CatalogElement element : filter(rawChildren(parentId), PurviewType.REF, false))
			if (typeSet.contains(element.getType()))
				result.add(element);
		return result;
	}

	@Override
	public List<CatalogElement> getOperableChildElements(String parentId) {
		return getOperableChildElementsWithPurviewType(parentId, PurviewType.WRITE.getName());
	}

	@Override
	public List<CatalogElement> getOperableChildElementsWithPurviewType(String parentId, String purviewType) {
		return filter(rawChildren(parentId), PurviewType.valueOf(purviewType), true);
	}

	/**
	 * The direct children of the parent, of every type.
	 */
	@Override
	public List<CatalogElement> getAllChildren(String parentId) {
		return filter(rawChildren(parentId), PurviewType.REF, false);
	}

	@Override
	public List<CatalogElement> getAllChildrenIgnorePurview(String parentId) {
		// A copy, so callers may change it without touching the request's cache.
		return new ArrayList<CatalogElement>(rawChildren(parentId));
	}

	/**
	 * Every descendant of the parent, at any depth; for an empty parent id, every node of the tree.
	 */
	public List<CatalogElement> getAllChildElements(String parentId) {
		// An empty parent id counts as null, which starts from the roots.
		return filter(descendants(StringUtil.isNullOrEmpty(parentId) ? null : parentId, new ArrayList<CatalogElement>()),
				PurviewType.REF, false);
	}

	@Override
	public List<CatalogElement> getAllElements() {
		return getAllChildElements(null);
	}

	/**
	 * Every descendant of the element when it is of the type.
	 */
	@Override
	public List<CatalogElement> getAllElementsByParentId(String elementId, String type) {
		CatalogElement element = loadElement(elementId);
		// An empty type matches any node; a node of another type gives an empty list.
		if (element == null || (!StringUtil.isNullOrEmpty(type) && !type.equals(element.getType())))
			return new ArrayList<CatalogElement>();
		return getAllChildElements(elementId);
	}

	@Override
	public CatalogElement getParentCatalogElement(String elementId) {
		return parentOf(elementId);
	}

	@Override
	public CatalogElement getParentElement(ICatalogElement node) {
		return parentOf(node.getId());
	}

	/**
	 * The node, or null when it is missing or the current user may not reference it.
	 */
	@Override
	public CatalogElement getCatalogElementById(String id) {
		CatalogElement element = loadElement(id);
		if (element == null || !isAccessible(id, PurviewType.REF))
			return null;
		return element;
	}

	@Override
	public CatalogElement getCatalogElementByIdIgnorePurview(String id) {
		return loadElement(id);
	}

	@Override
	public CatalogElement getResourceNodeById(String nodeId) {
		return getCatalogElementById(nodeId);
	}

	@Override
	public CatalogElement getChildElementByName(String parentId, String name) {
		CatalogElement element = getChildElementByNameIgnorePurview(parentId, name);
		return element != null && isAccessible(element.getId(), PurviewType.REF) ? element : null;
	}

	public CatalogElement getChildElementByNameIgnorePurview(String parentId, String name) {
		for (CatalogElement child : rawChildren(parentId))
			if (StringUtil.equals(name, child.getName()))
				return child;
		return null;
	}

	@Override
	public CatalogElement getChildElementByType(String parentId, String type) {
		for (CatalogElement child : getAllChildren(parentId))
			if (StringUtil.equals(type, child.getType()))
				return child;
		return null;
	}

	@Override
	public CatalogElement getChildElementById(String parentId, String id) {
		for (CatalogElement child : getAllChildren(parentId))
			if (StringUtil.equals(id, child.getId()))
				return child;
		return null;
	}

	@Override
	public List<CatalogElement> getCatalogElementByName(String name) {
		return filter(wrap(dao().getByName(name)), PurviewType.REF, false);
	}

	@Override
	public List<CatalogElement> getCatalogElementByType(String type) {
		return filter(wrap(dao().getByType(type)), PurviewType.REF, false);
	}

	/**
	 * Every parameter node the current user may reference.
	 */
	public List<CatalogElement> getParamElements() {
		return getCatalogElementByType("PARAM");
	}

	@Override
	public List<ICatalogElement> getTaskElementByAliasAndCreateTime(String alias, Date createdBeginDate, Date createdEndDate) {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		for (CatalogElement element : getCatalogElementByType("TASK")) {
			Date created = element.getCreatedDate();
			// A case-sensitive containment test on the alias. When a date bound is given, a node
			// without a created date is left out. Both bounds are inclusive.
			if (!StringUtil.isNullOrEmpty(alias) && (element.getAlias() == null || element.getAlias().indexOf(alias) < 0))
				continue;
			if (createdBeginDate != null && (created == null || created.before(createdBeginDate)))
				continue;
			if (createdEndDate != null && (created == null || created.after(createdEndDate)))
				continue;
			result.add(element);
		}
		return result;
	}

	private List<CatalogElement> wrap(List<ResourceTreeNode> nodes) {
		List<CatalogElement> result = new ArrayList<CatalogElement>(nodes.size());
		for (ResourceTreeNode node : nodes) {
			CatalogElement element = loadElement(node.getId());
			// Prefers the request's cached wrapper for the node.
			result.add(element == null ? new CatalogElement(node) : element);
		}
		return result;
	}

	@Override
	public List<CatalogElement> getCatalogElementPath(String id) {
		return pathOf(id);
	}

	/**
	 * The aliases (or names) of the path from the root to the node, joined by '/'; empty for a
	 * missing node.
	 */
	@Override
	public String getCatalogElementFullPath(String id) {
		StringBuilder buff = new StringBuilder();
		for (CatalogElement element : pathOf(id)) {
			if (buff.length() > 0)
				buff.append('/');
			// Alias, or name without one. For example, a root aliased "Reports" and a child named
			// "x" without alias give "Reports/x".
			buff.append(StringUtil.isNullOrEmpty(element.getAlias()) ? element.getName() : element.getAlias());
		}
		return buff.toString();
	}

	@Override
	public void initDescendants(String id) {
		initDescendantsByQuery(id);
	}

	/**
	 * Loads the subtree of the node into this request's caches and returns its descendants by id.
	 */
	@Override
	public Map<String, ICatalogElement> initDescendantsByQuery(String id) {
		Map<String, ICatalogElement> result = new LinkedHashMap<String, ICatalogElement>();
		CatalogElement root = loadElement(id);
		// The result holds the descendants only, not the node itself; a missing node gives an
		// empty map.
		if (root == null)
			return result;
		List<CatalogElement> pending = new ArrayList<CatalogElement>();
		pending.add(root);
		Map<String, CatalogElement> parents = requestMap(PARENT_MAP, true);
		while (!pending.isEmpty()) {
			// Taking from the end walks depth first; the map keeps the order of discovery.
			CatalogElement parent = pending.remove(pending.size() - 1);
			for (CatalogElement child : rawChildren(parent.getId())) {
				result.put(child.getId(), child);
				if (parents != null)
					parents.put(child.getId(), parent);
				pending.add(child);
			}
		}
		return result;
	}

	@Override
	public ResourceStatus getResourceTreeNodeStatus(String id) {
		// The reverse of the mapping in updateResourceTreeNodeStatus: null is NULL, "" is BLANK,
		// and anything else is a ResourceStatus name.
		String status = loadExisting(id).getNode().getStatus();
		if (status == null)
			return ResourceStatus.NULL;
		if (status.length() == 0)
			return ResourceStatus.BLANK;
		return ResourceStatus.valueOf(status);
	}

	@Override
	public void updateResourceTreeNodeStatus(String id, ResourceStatus status) {
		ResourceTreeNode node = loadExisting(id).getNode();
		// A null argument is stored like NULL; no permission is checked.
		node.setStatus(status == null || status == ResourceStatus.NULL ? null : status == ResourceStatus.BLANK ? "" : status.name());
		dao().update(node);
	}

	@Override
	public String getOwnerUser(String id) {
		CatalogElement element = loadElement(id);
		if (element == null)
			return null;
		IAssignee owner = element.getAssignedPermission().getOwner();
		return owner == null ? null : owner.getName();
	}

	@Override
	public <T extends IResource> List<T> orderResource(List<T> resources) {
		final Map<String, CatalogElement> elements = new HashMap<String, CatalogElement>();
		for (T resource : resources)
			elements.put(resource.getId(), loadElement(resource.getId()));
		List<T> result = new ArrayList<T>(resources);
		// The sort is stable, so resources that compare equal keep their given order.
		Collections.sort(result, new Comparator<T>() {
			public int compare(T o1, T o2) {
				return compareElements(elements.get(o1.getId()), elements.get(o2.getId()));
			}
		});
		return result;
	}

	/**
	 * Descending order, then alias; missing nodes last.
	 */
	private static int compareElements(CatalogElement e1, CatalogElement e2) {
		if (e1 == null || e2 == null)
			return e1 == null ? (e2 == null ? 0 : 1) : -1;
		if (e1.getOrder() != e2.getOrder())
			return e1.getOrder() > e2.getOrder() ? -1 : 1;
		// A missing alias compares as "", so it sorts before the others at equal order.
		return StringUtil.nullToEmpty(e1.getAlias()).compareTo(StringUtil.nullToEmpty(e2.getAlias()));
	}

	// ---- names

	/**
	 * Whether the parent (the roots, for null) has a child of the name or the alias.
	 */
	@Override
	public boolean hasDuplicateName(String parentId, String name, String alias) {
		for (CatalogElement child : rawChildren(parentId)) {
			// Every child counts, listed or not and whatever the permission. The name is always
			// compared; the alias only when one is given.
			if (StringUtil.equals(name, child.getName()))
				return true;
			if (!StringUtil.isNullOrEmpty(alias) && alias.equals(child.getAlias()))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasDuplicateNameExceptOne(String parentId, String name, String id) {
		for (CatalogElement child : rawChildren(parentId))
			if (!StringUtil.equals(id, child.getId()) && StringUtil.equals(name, child.getName()))
				return true;
		return false;
	}

	/**
	 * Throws CATALOG_DUPLICATE_FOLDER when the parent has a child of the name or the alias.
	 */
	@Override
	public void checkDuplicateName(String parentId, String name, String alias) {
		if (hasDuplicateName(parentId, name, alias))
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
					getCatalogElementFullPath(parentId) + "/" + (StringUtil.isNullOrEmpty(alias) ? name : alias));
	}

	/**
	 * Data source names are unique in the whole tree: throws CATALOG_DUPLICATE_FOLDER when a node of
	 * the type has the name anywhere, or a sibling has it.
	 */
	@Override
	public void checkDataSourceDuplicateName(String parentId, String name, String type) {
		// Across the whole tree only nodes of the same type clash; among the siblings, any type
		// does.
		for (ResourceTreeNode node : dao().getByName(name))
			if (StringUtil.equals(type, node.getType()))
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(name);
		checkDuplicateName(parentId, name, null);
	}

	// ---- creating nodes

	/**
	 * Creates a node under the parent (a root for null): the current user owns it and it inherits
	 * the parent's permissions. Needs WRITE on the parent; the id and the name must be free.
	 */
	private CatalogElement createNode(String parentId, String id, String name, String alias, String desc, String type,
			int order, String extended) {
		CatalogElement parent = null;
		// A root needs no permission; a child needs WRITE on an existing parent.
		if (parentId != null) {
			parent = loadExisting(parentId);
			assertAccessible(parentId, PurviewType.WRITE);
		}
		// A generated id when none is given.
		if (StringUtil.isNullOrEmpty(id))
			id = UUIDGenerator.generate();
		// The id must be free in the whole tree and the name among the siblings; the alias is not
		// checked here.
		if (loadElement(id) != null || getChildElementByNameIgnorePurview(parentId, name) != null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
					getCatalogElementFullPath(parentId) + "/" + (StringUtil.isNullOrEmpty(alias) ? name : alias));
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(id);
		node.setName(name);
		// The alias defaults to the name.
		node.setAlias(StringUtil.isNullOrEmpty(alias) ? name : alias);
		node.setDesc(desc);
		node.setType(type);
		node.setOrder(order);
		node.setExtended(extended);
		node.setParentNode(parent == null ? null : parent.getNode());
		// Inherits, is owned by the current user (or ADMINS), and holds no assignments of its own.
		node.setPermission(new ResourcePermission(true, currentOwner(), null).toXml());
		Date now = new Date();
		node.setCreatedDate(now);
		node.setLastModifiedDate(now);
		dao().save(node);
		// Keeps a child collection the session has already loaded in step with the new node.
		if (parent != null)
			addChildNode(parent.getNode(), node);
		// The caches go before the reload, so loadElement sees the saved node and the parent's
		// children are read again.
		removeCache(id);
		removeChildrenCache(parentId);
		clearAccessible(id);
		CatalogElement element = loadElement(id);
		// Falls back to a wrapper of the saved node when the load returns none.
		if (element == null)
			element = new CatalogElement(node);
		// The listeners run before indexing. A listener that throws leaves the node saved but not
		// indexed.
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementCreated(element);
		addDocument(id);
		return element;
	}

	/**
	 * The owner of the nodes the current user creates: the user, or the administrators' role
	 * without one.
	 */
	private IAssignee currentOwner() {
		IUser user = currentUser();
		// Without a current user (a system task), the node is owned by the ADMINS role.
		if (user == null)
			return new ResourcePermission.Assignee("ADMINS", "ADMINS", "ADMINS", AssigneeType.ROLE);
		return new ResourcePermission.Assignee(user.getId(), user.getName(), user.getAlias(), AssigneeType.USER);
	}

	/**
	 * Hidden is stored only as showOnPC false; a visible node gets no extended text at all.
	 */
	private static String hiddenExtended(boolean hidden) {
		if (!hidden)
			return null;
		JSONObject json = new JSONObject();
		json.put("showOnPC", false);
		return json.toString();
	}

	/**
	 * Creates the node of a resource; the third argument is the node type.
	 */
	@Override
	public CatalogElement createResourceNode(String parentId, IResource resource, String type, int order) {
		return createNode(parentId, resource.getId(), resource.getName(), resource.getAlias(), resource.getDesc(), type, order, null);
	}

	@Override
	public CatalogElement createResourceNode(String parentId, IResource resource, String name, int order, String type) {
		return createNode(parentId, resource.getId(), name, resource.getAlias(), resource.getDesc(), type, order, null);
	}

	@Override
	public CatalogElement createResourceNode(String parentId, IResource resource, String type) {
		return createResourceNode(parentId, resource, type, 0);
	}

	@Override
	public CatalogElement createResourceNode(String parentId, IResource resource, String type, boolean hidden) {
		return createNode(parentId, resource.getId(), resource.getName(), resource.getAlias(), resource.getDesc(), type, 0,
				hiddenExtended(hidden));
	}

	/**
	 * Creates a folder; without a type it is a DEFAULT_TREENODE.
	 */
	@Override
	public CatalogElement createFolder(String parentId, String name, String alias, String desc, String type, boolean hidden) {
		return createFolderById(parentId, null, name, alias, desc, type, hidden);
	}

	@Override
	public CatalogElement createFolderElement(String parentId, String name, String alias, String desc, String type,
			boolean isHiddenInBrowse, String extended) {
		CatalogElement element = createFolder(parentId, name, alias, desc, type, isHiddenInBrowse);
		// The creator owns the new node, so the WRITE check of this update passes for them.
		if (extended != null)
			updateCatalogElementExtended(element.getId(), mergeExtended(element.getExtended(), extended));
		return element;
	}

	@Override
	public CatalogElement createFolderById(String parentId, String id, String name, String alias, String desc, String type,
			boolean hidden) {
		// An empty type becomes DEFAULT_TREENODE.
		return createNode(parentId, id, name, alias, desc, StringUtil.isNullOrEmpty(type) ? "DEFAULT_TREENODE" : type, 0,
				hiddenExtended(hidden));
	}

	@Override
	public CatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order,
			String type) {
		return createNode(parentId, id, name, alias, desc, type, order, null);
	}

	// ---- updating nodes

	private CatalogElement loadWritable(String id) {
		CatalogElement element = loadExisting(id);
		assertAccessible(id, PurviewType.WRITE);
		return element;
	}

	/**
	 * Every update through here stamps the modified date, notifies the listeners and re-indexes
	 * the node.
	 */
	private void save(CatalogElement element) {
		ResourceTreeNode node = element.getNode();
		node.setLastModifiedDate(new Date());
		dao().update(node);
		notifyCatalogElementUpdated(element);
		addDocument(node.getId());
	}

	/**
	 * Sets the alias and the description of the node.
	 */
	@Override
	public void updateCatalogElement(String id, String alias, String desc) {
		CatalogElement element = loadWritable(id);
		element.getNode().setAlias(alias);
		element.getNode().setDesc(desc);
		save(element);
	}

	@Override
	public void updateCatalogElement(String id, String alias, String desc, boolean hidden) {
		CatalogElement element = loadWritable(id);
		element.getNode().setAlias(alias);
		element.getNode().setDesc(desc);
		setHidden(element, hidden);
		save(element);
	}

	@Override
	public void updateCatalogElementEx(String id, String alias, String desc, boolean hidden) {
		updateCatalogElement(id, alias, desc, hidden);
	}

	@Override
	public void updateCatalogElementExOther(String id, String name, String alias, boolean hidden, String desc, boolean isInherit) {
		CatalogElement element = loadWritable(id);
		// The name is checked first, so a duplicate throws before anything on the node has
		// changed.
		renameTo(element, name);
		element.getNode().setAlias(alias);
		element.getNode().setDesc(desc);
		setHidden(element, hidden);
		ResourcePermission permission = element.getAssignedPermission();
		permission.setInherited(isInherit);
		element.getNode().setPermission(permission.toXml());
		// The inherited flag changes what the node holds, so this request's results for it are
		// forgotten.
		clearAccessible(id);
		save(element);
	}

	public void updateCatalogElementNameAndAlias(String id, String name, String alias) {
		CatalogElement element = loadWritable(id);
		renameTo(element, name);
		element.getNode().setAlias(alias);
		save(element);
	}

	@Override
	public void updateCatalogElementProperty(String id, String name, String alias, String desc) {
		CatalogElement element = loadWritable(id);
		renameTo(element, name);
		element.getNode().setAlias(alias);
		element.getNode().setDesc(desc);
		save(element);
	}

	private void renameTo(CatalogElement element, String name) {
		// An unchanged name is never checked, so keeping the current name never fails.
		if (StringUtil.equals(name, element.getName()))
			return;
		CatalogElement parent = parentOf(element.getId());
		// The node itself is excluded, so it does not clash with its own name.
		if (hasDuplicateNameExceptOne(parent == null ? null : parent.getId(), name, element.getId()))
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(name);
		element.getNode().setName(name);
	}

	private void setHidden(CatalogElement element, boolean hidden) {
		// Other keys of the extended JSON stay. Extended text that does not parse is replaced by
		// an object holding only this flag.
		JSONObject json = parseExtended(element.getExtended());
		if (hidden)
			json.put("showOnPC", false);
		else
			json.remove("showOnPC");
		element.setExtended(json.toString());
	}

	private static JSONObject parseExtended(String extended) {
		if (StringUtil.isNullOrEmpty(extended))
			return new JSONObject();
		try {
			JSONObject json = new JSONObject(extended);
			// The JSON null counts as an empty object, so callers can always put keys into the
			// result.
			return json.isNullObject() ? new JSONObject() : json;
		} catch (RuntimeException e) {
			return new JSONObject();
		}
	}

	/**
	 * The extended JSON with the keys of the other JSON put over it.
	 */
	private static String mergeExtended(String extended, String other) {
		JSONObject json = parseExtended(extended);
		JSONObject add = parseExtended(other);
		for (Iterator<?> it = add.keys(); it.hasNext();) {
			String key = (String) it.next();
			// Top-level keys only, so a nested object replaces the old one whole. For example,
			// {"a":1,"b":2} with {"b":3} gives {"a":1,"b":3}.
			json.put(key, add.get(key));
		}
		return json.toString();
	}

	@Override
	public void updateCatalogElementImage(String id, String imageId) {
		CatalogElement element = loadWritable(id);
		JSONObject json = parseExtended(element.getExtended());
		// An empty image id removes the key, which getCustomImage then reports as null.
		if (StringUtil.isNullOrEmpty(imageId))
			json.remove("customImage");
		else
			json.put("customImage", imageId);
		element.setExtended(json.toString());
		save(element);
	}

	@Override
	public void updateCatalogElementExtended(String id, String extended) {
		CatalogElement element = loadWritable(id);
		element.setExtended(extended);
		save(element);
	}

	/**
	 * Updates the node from a JSON object of the properties to change: name, alias, desc,
	 * lastModifiedDate ("yyyy-MM-dd HH:mm:ss") and extended, whose keys are put over the node's
	 * extended JSON. With checkedAlias true, a sibling of the same alias is refused. A wholeExtended
	 * replaces the extended JSON.
	 */
	@Override
	public void updateCatalogNode(String id, String config, String wholeExtended) {
		CatalogElement element = loadWritable(id);
		ResourceTreeNode node = element.getNode();
		JSONObject json = parseExtended(config);
		// A duplicate name throws before anything is changed on the node.
		if (json.has("name"))
			renameTo(element, json.optString("name"));
		if (json.has("alias")) {
			String alias = json.optString("alias");
			// Only an alias that changes and asks for checkedAlias is compared with the siblings;
			// otherwise duplicates are allowed.
			if (json.optBoolean("checkedAlias") && !StringUtil.equals(alias, node.getAlias())) {
				CatalogElement parent = parentOf(id);
				for (CatalogElement sibling : rawChildren(parent == null ? null : parent.getId()))
					if (!sibling.getId().equals(id) && StringUtil.equals(alias, sibling.getAlias()))
						throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(alias);
			}
			node.setAlias(alias);
		}
		if (json.has("desc"))
			node.setDesc(json.optString("desc"));
		if (json.has("extended"))
			node.setExtended(mergeExtended(node.getExtended(), json.optString("extended")));
		// Applied after the merge, so wholeExtended wins over a config's extended keys.
		if (wholeExtended != null)
			node.setExtended(wholeExtended);
		Date modified = new Date();
		if (json.has("lastModifiedDate")) {
			try {
				// A new format per call, since SimpleDateFormat is not thread-safe. It parses in
				// the JVM's default time zone, and a date that does not parse leaves now.
				modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.optString("lastModifiedDate"));
			} catch (ParseException e) {
				log.debug(e.getMessage(), e);
			}
		}
		node.setLastModifiedDate(modified);
		dao().update(node);
		notifyCatalogElementUpdated(element);
		addDocument(id);
	}

	@Override
	public void updateCatalogElementLastModifiedDate(String id) {
		// No permission check, no listener and no re-indexing.
		ResourceTreeNode node = loadExisting(id).getNode();
		node.setLastModifiedDate(new Date());
		dao().update(node);
	}

	@Override
	public void changeCatalogElementType(String id, String type) {
		updateCatalogElementType(id, type);
	}

	@Override
	public void updateCatalogElementType(String nodeId, String type) {
		// No permission check.
		CatalogElement element = loadExisting(nodeId);
		element.getNode().setType(type);
		save(element);
	}

	@Override
	public void changeOrder(String id, int order) {
		CatalogElement element = loadExisting(id);
		element.getNode().setOrder(order);
		dao().update(element.getNode());
		CatalogElement parent = parentOf(id);
		// The parent's cached child list is dropped, so the next read in this request comes from
		// the DAO again.
		removeChildrenCache(parent == null ? null : parent.getId());
	}

	/**
	 * Orders the children as the list gives them: the first gets the highest order.
	 */
	@Override
	public void changeChildrenOrders(String parentId, List<String> newChildrenIds) {
		int size = newChildrenIds.size();
		for (int i = 0; i < size; i++) {
			ResourceTreeNode node = loadExisting(newChildrenIds.get(i)).getNode();
			// The first id gets the size: three ids get 3, 2 and 1. No permission is checked, and
			// the ids are not checked to be children of parentId.
			node.setOrder(size - i);
			dao().update(node);
		}
		removeChildrenCache(parentId);
	}

	@Override
	public void notifyCatalogElementUpdated(ICatalogElement element) {
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementUpdated(element);
	}

	// ---- moving

	/**
	 * Moves the node under another parent; needs DELETE on the node and WRITE on the new parent. A
	 * node cannot go under itself or its descendants, nor where a drag listener refuses it or a
	 * sibling has its name. Returns the node's id.
	 */
	@Override
	public String moveCatalogElement(String id, String parentId) {
		CatalogElement element = loadExisting(id);
		CatalogElement target = loadExisting(parentId);
		// Walks up from the target. Meeting the node means the target is the node itself or one of
		// its descendants.
		for (CatalogElement p = target; p != null; p = parentOf(p.getId()))
			if (p.getId().equals(id))
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD).setDetail(id);
		int answer = 0;
		// Only a negative answer ends the loop and refuses the move; positive answers do not stop
		// later listeners from refusing.
		for (IDragListener listener : dragListeners) {
			int result = listener.canDrag(element, target);
			if (result < 0) {
				answer = result;
				break;
			}
		}
		if (answer < 0)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TYPE_ERROR).setDetail(id);
		// Checked after the listeners, so a refused move reports TYPE_ERROR even to a caller
		// without the permission.
		assertAccessible(id, PurviewType.DELETE);
		assertAccessible(parentId, PurviewType.WRITE);
		CatalogElement oldParent = parentOf(id);
		String oldParentId = oldParent == null ? null : oldParent.getId();
		// A null parentId already failed in loadExisting with NOT_FOUND, so a node cannot be moved
		// to the roots here. A move to the current parent returns without telling the listeners.
		if (parentId.equals(oldParentId))
			return id;
		if (getChildElementByNameIgnorePurview(parentId, element.getName()) != null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
					getCatalogElementFullPath(parentId) + "/" + element.getName());
		setParent(element, target);
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementMoved(id, oldParentId, parentId);
		return id;
	}

	private void setParent(CatalogElement element, CatalogElement parent) {
		ResourceTreeNode node = element.getNode();
		ResourceTreeNode oldParent = node.getParentNode();
		if (oldParent != null)
			removeChildNode(oldParent, node);
		node.setParentNode(parent == null ? null : parent.getNode());
		if (parent != null)
			addChildNode(parent.getNode(), node);
		node.setLastModifiedDate(new Date());
		dao().update(node);
		// Both parents' child lists and the node's cached parent are dropped.
		removeChildrenCache(oldParent == null ? null : oldParent.getId());
		removeChildrenCache(parent == null ? null : parent.getId());
		Map<String, CatalogElement> parents = requestMap(PARENT_MAP, false);
		if (parents != null)
			parents.remove(node.getId());
		// The whole subtree's results are forgotten, since what it inherits now comes from the new
		// ancestors.
		clearAccessibleTree(node.getId());
	}

	/**
	 * Keeps a child list the session has loaded in step with a new child.
	 */
	private static void addChildNode(ResourceTreeNode parent, ResourceTreeNode child) {
		List<ResourceTreeNode> children = parent.getChildNodes();
		// Only a collection Hibernate has already loaded is touched, so no lazy load is set off.
		// The contains test avoids adding the child twice.
		if (children != null && Hibernate.isInitialized(children) && !children.contains(child))
			children.add(child);
	}

	private static void removeChildNode(ResourceTreeNode parent, ResourceTreeNode child) {
		List<ResourceTreeNode> children = parent.getChildNodes();
		if (children != null && Hibernate.isInitialized(children))
			children.remove(child);
	}

	/**
	 * Moves every child of the old parent under the expected one.
	 */
	@Override
	public void changeParentElement(String expectParentId, String oldParentId) {
		// A null expected parent makes the children roots. No permission, name or listener checks
		// are made.
		CatalogElement parent = expectParentId == null ? null : loadExisting(expectParentId);
		// Iterates over a copy of the cached list.
		for (CatalogElement child : new ArrayList<CatalogElement>(rawChildren(oldParentId)))
			setParent(child, parent);
	}

	// ---- deleting

	/**
	 * Deletes the node, its descendants and their resources; needs DELETE on the node.
	 */
	@Override
	public void deleteCatalogElement(String id) {
		// Loaded first, so a missing node gives NOT_FOUND even for an administrator.
		loadExisting(id);
		assertAccessible(id, PurviewType.DELETE);
		deleteTree(id);
	}

	@Override
	public void deleteCatalogElementWithoutCheck(String id) {
		loadExisting(id);
		deleteTree(id);
	}

	/**
	 * Tells the listeners the node goes with its tables, then deletes it.
	 */
	public void deleteCatalogElementWithTable(String id, boolean containTable) {
		// The listeners hear of the deletion even if the DELETE check below then refuses it.
		CatalogElement element = loadExisting(id);
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementDeleteWithTable(element, containTable);
		deleteCatalogElement(id);
	}

	/**
	 * The listeners hear of the node's deletion before its descendants go; the resource of each node
	 * is deleted through the DAO of its type and the cascade DAOs, then the node.
	 */
	private void deleteTree(String id) {
		CatalogElement element = loadElement(id);
		if (element == null)
			return;
		// The order is: this node's deleting, then each descendant's whole deletion, then this
		// node's deleted.
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementDeleting(element);
		// Only the top node's DELETE was checked; the descendants go without checks of their own.
		for (CatalogElement child : new ArrayList<CatalogElement>(rawChildren(id)))
			deleteTree(child.getId());
		String type = element.getType();
		AbstractDAO dao = getDAO(type);
		if (dao != null)
			dao.deleteById(id);
		List<AbstractDAO> cascades = new ArrayList<AbstractDAO>();
		// The list is copied under the lock and run outside it, so the DAOs are called without
		// holding the module's lock.
		synchronized (this) {
			if (cascadeDeleteDAOs.containsKey(type))
				cascades.addAll(cascadeDeleteDAOs.get(type));
			if (cascadeDeleteDAOs.containsKey(ALL_TYPE))
				cascades.addAll(cascadeDeleteDAOs.get(ALL_TYPE));
		}
		for (AbstractDAO cascade : cascades)
			cascade.deleteByResourceId(id);
		ResourceTreeNode node = element.getNode();
		ResourceTreeNode parentNode = node.getParentNode();
		if (parentNode != null)
			removeChildNode(parentNode, node);
		dao().delete(node);
		removeCache(id);
		// The parent's cached child list is dropped so it is read again without the node.
		removeChildrenCache(parentNode == null ? null : parentNode.getId());
		clearAccessible(id);
		for (ICatalogTreeListener listener : listeners)
			listener.onCatalogElementDeleted(element);
		// Removed from the index after the listeners have run.
		deleteDocument(id);
	}

	// ---- copying

	/**
	 * Copies the node under the parent with the new names through the duplicator that accepts it
	 * (a folder without one is copied with its children), runs the cascade duplicators and returns
	 * the new id. Needs READ on the node and WRITE on the parent.
	 */
	@Override
	public String copyAndPaste(String id, String parentId, String newName, String alias, String desc) {
		CatalogElement src = loadExisting(id);
		CatalogElement to = loadExisting(parentId);
		assertAccessible(id, PurviewType.READ);
		assertAccessible(parentId, PurviewType.WRITE);
		String newId = null;
		// Only the first duplicator that accepts the node is used, in registration order.
		for (Duplicator duplicator : duplicators) {
			if (duplicator.accept(src)) {
				newId = duplicator.duplicate(to, src, newName, alias, desc);
				break;
			}
		}
		if (newId == null) {
			// A node that is neither accepted by a duplicator nor a folder cannot be copied.
			if (!isFolderType(src.getType()))
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_TYPE_ERROR).setDetail(id);
			CatalogElement copy = duplicateCatalogElement(to, src, UUIDGenerator.generate(), newName, alias, desc);
			duplicateChildElements(copy, src);
			newId = copy.getId();
		}
		// The cascade duplicators run whichever way the copy was made, with the new id.
		doCascadeDuplicator(to, src, newId, newName, alias, desc);
		return newId;
	}

	/**
	 * Creates the node of a copy under the target: the type, order and extended settings of the
	 * source, the given id and names. A name in use under the target throws
	 * CATALOG_DUPLICATE_FOLDER with the target's path.
	 */
	@Override
	public CatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement, String id, String name,
			String alias, String desc) {
		// The detail is the target's path alone. createNode repeats the check, with the name added
		// to the path.
		if (getChildElementByNameIgnorePurview(toElement.getId(), name) != null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(
					getCatalogElementFullPath(toElement.getId()));
		return createNode(toElement.getId(), id, name, alias, desc, srcElement.getType(), srcElement.getOrder(),
				srcElement.getExtended());
	}

	/**
	 * Copies each child of the source under the target, keeping its names.
	 */
	@Override
	public void duplicateChildElements(ICatalogElement toElement, ICatalogElement srcElement) {
		// A child neither accepted by a duplicator nor a folder is skipped without error.
		for (CatalogElement child : new ArrayList<CatalogElement>(rawChildren(srcElement.getId()))) {
			boolean done = false;
			for (Duplicator duplicator : duplicators) {
				if (duplicator.accept(child)) {
					duplicator.duplicate(toElement, child, child.getName(), child.getAlias(), child.getDesc());
					done = true;
					break;
				}
			}
			if (!done && isFolderType(child.getType())) {
				CatalogElement copy = duplicateCatalogElement(toElement, child, UUIDGenerator.generate(), child.getName(),
						child.getAlias(), child.getDesc());
				duplicateChildElements(copy, child);
			}
		}
	}

	@Override
	public void doCascadeDuplicator(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias,
			String desc) {
		for (CascadeDuplicator duplicator : cascadeDuplicators)
			duplicator.duplicate(toElement, srcElement, id, name, alias, desc);
	}

	// ---- permissions

	private IUser currentUser() {
		// The user manager's user wins; the state module's is used only without a user manager.
		if (userManagerModule != null)
			return userManagerModule.getCurrentUser();
		return stateModule == null ? null : stateModule.getCurrentUser();
	}

	private boolean isCurrentUserAdmin() {
		return userManagerModule != null && userManagerModule.isCurrentUserAdmin();
	}

	/**
	 * The ids of the roles and groups of the user, and of the groups above its groups (for group
	 * assignments that extend to sub-groups).
	 */
	private static class UserScope {
		final String userId;
		final Set<String> roles = new HashSet<String>();
		final Set<String> groups = new HashSet<String>();
		final Set<String> ancestorGroups = new HashSet<String>();

		UserScope(IUser user, IUserManagerModule userManager) {
			userId = user.getId();
			if (userManager == null)
				return;
			List<? extends IRole> roleList = userManager.getAllRolesOfUser(userId);
			if (roleList != null)
				for (IRole role : roleList)
					roles.add(role.getId());
			List<? extends IGroup> groupList = userManager.getGroupsOfUser(userId);
			if (groupList != null) {
				for (IGroup group : groupList) {
					groups.add(group.getId());
					// Climbs the parent groups. add returns false on an id already seen, which
					// ends the climb at a shared ancestor or on a loop.
					for (IGroup p = userManager.getParentGroup(group.getId()); p != null
							&& ancestorGroups.add(p.getId()); p = userManager.getParentGroup(p.getId()))
						;
				}
			}
		}

		boolean matches(IAssignee assignee, boolean groupDescend) {
			// A null assignee means everyone.
			if (assignee == null)
				return true;
			switch (assignee.getType()) {
			case USER:
				return assignee.getId().equals(userId);
			case ROLE:
				return roles.contains(assignee.getId());
			// GROUP and any other type are matched against the groups.
			default:
				return groups.contains(assignee.getId()) || (groupDescend && ancestorGroups.contains(assignee.getId()));
			}
		}
	}

	private UserScope userScope(IUser user) {
		String key = "CATALOGTREE_USER_SCOPE";
		UserScope scope = stateModule == null || stateModule.getRequest() == null ? null
				: (UserScope) stateModule.getRequestAttribute(key);
		// Kept for the request, but rebuilt when the current user has changed.
		if (scope == null || !scope.userId.equals(user.getId())) {
			scope = new UserScope(user, userManagerModule);
			if (stateModule != null && stateModule.getRequest() != null)
				stateModule.setRequestAttribute(key, scope);
		}
		return scope;
	}

	/**
	 * Whether the granted type includes the asked one.
	 */
	private static boolean grants(PurviewType granted, PurviewType asked) {
		// NONE never grants, not even NONE itself. A type outside PURVIEW_ORDER grants only
		// itself. For example, WRITE (index 2) grants READ (index 1) but not DELETE (index 3).
		if (granted == asked)
			return granted != PurviewType.NONE;
		int g = PURVIEW_ORDER.indexOf(granted);
		int a = PURVIEW_ORDER.indexOf(asked);
		return g >= 0 && a >= 0 && g >= a;
	}

	/**
	 * The items of the node's ancestors that its descendants inherit (scope other than NONE), nearest
	 * first.
	 */
	private List<ResourcePermissionItem> handedDown(CatalogElement element) {
		List<ResourcePermissionItem> items = new ArrayList<ResourcePermissionItem>();
		Set<String> seen = new HashSet<String>();
		// Climbs while the nodes inherit. The first node that does not inherit still hands down
		// its own items; the seen set guards against loops.
		for (CatalogElement p = element; p != null && seen.add(p.getId()); p = parentOf(p.getId())) {
			ResourcePermission permission = p.getAssignedPermission();
			for (ResourcePermissionItem item : permission.getPermissionItems())
				if (item.getPermissionApplyToScope() != null && item.getPermissionApplyToScope() != PermissionApplyToScope.NONE)
					items.add(item);
			if (!permission.isInherited())
				break;
		}
		return items;
	}

	/**
	 * The items the node inherits from its ancestors, by the scope of each.
	 */
	private List<ResourcePermissionItem> inheritedItems(CatalogElement element) {
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		// A node that does not inherit gets nothing from above.
		if (!element.getAssignedPermission().isInherited())
			return result;
		CatalogElement parent = parentOf(element.getId());
		if (parent == null)
			return result;
		boolean folder = isFolderType(element.getType());
		for (ResourcePermissionItem item : handedDown(parent)) {
			PermissionApplyToScope scope = item.getPermissionApplyToScope();
			// FOLDER_FILE reaches every node, FOLDER_ONLY only folder types and FILE_ONLY only the
			// others, at any depth below the granting node.
			if (scope == PermissionApplyToScope.FOLDER_FILE || (folder ? scope == PermissionApplyToScope.FOLDER_ONLY
					: scope == PermissionApplyToScope.FILE_ONLY))
				result.add(item);
		}
		return result;
	}

	@Override
	public boolean isAccessible(String id, PurviewType purviewType) {
		Map<PurviewType, Map<String, Boolean>> accessible = requestMap(ACCESSIBLE_MAP, false);
		// A cached or preset answer wins, even before the administrator shortcut.
		if (accessible != null && accessible.get(purviewType) != null && accessible.get(purviewType).get(id) != null)
			return accessible.get(purviewType).get(id).booleanValue();
		IUser user = currentUser();
		// Without a user, or for an administrator, the answer is true even for a missing id and is
		// not cached.
		if (user == null || isCurrentUserAdmin())
			return true;
		boolean result = computeAccessible(id, purviewType, user);
		accessible = requestMap(ACCESSIBLE_MAP, true);
		if (accessible != null) {
			Map<String, Boolean> map = accessible.get(purviewType);
			if (map == null) {
				map = new HashMap<String, Boolean>();
				accessible.put(purviewType, map);
			}
			map.put(id, Boolean.valueOf(result));
		}
		return result;
	}

	private boolean computeAccessible(String id, PurviewType purviewType, IUser user) {
		CatalogElement element = loadElement(id);
		if (element == null)
			return false;
		UserScope scope = userScope(user);
		ResourcePermission permission = element.getAssignedPermission();
		IAssignee owner = permission.getOwner();
		// The owner is matched without group descent, so a group owner covers only its direct
		// members.
		if (owner != null && scope.matches(owner, false))
			return true;
		List<ResourcePermissionItem> items = new ArrayList<ResourcePermissionItem>(permission.getPermissionItems());
		items.addAll(inheritedItems(element));
		for (ResourcePermissionItem item : items)
			if (grants(item.getPurviewType(), purviewType) && scope.matches(item.getAssignee(), item.isGroupDescend()))
				return true;
		return false;
	}

	/**
	 * Throws CATALOG_ELEMENT_NOT_FOUND for a missing node and NO_PERMISSION (detail: the id) when
	 * the current user lacks the permission type.
	 */
	@Override
	public void assertAccessible(String id, PurviewType purviewType) {
		if (!isAccessible(id, purviewType)) {
			// For an administrator or without a current user, isAccessible is true even for a
			// missing id, so nothing is thrown; callers that need the node load it first with
			// loadExisting.
			if (loadElement(id) == null)
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(id);
		}
	}

	@Override
	public boolean isCatalogElementAccessible(String id, String type) {
		CatalogElement element = loadElement(id);
		if (element == null)
			return false;
		// most callers (the SDK's reports, the file servlet) pass the access they need, e.g. WRITE or REF
		for (PurviewType purviewType : PURVIEW_ORDER)
			if (purviewType.getName().equals(type))
				return isAccessible(id, purviewType);
		return (StringUtil.isNullOrEmpty(type) || type.equals(element.getType())) && isAccessible(id, PurviewType.REF);
	}

	/**
	 * Whether the licensed components cover the node: the node or one of its ancestors is among the
	 * catalog ids the metadata module makes visible by the licence.
	 */
	@Override
	public boolean isAccessibleByLicenseComponent(String id) {
		if (metadataModule == null)
			return false;
		Map<String, String> visible = metadataModule.getVisibleCatalogIdsByLicense();
		if (visible == null)
			return false;
		// The node itself or any of its ancestors; a missing node has an empty path and gives
		// false.
		for (CatalogElement element : pathOf(id))
			if (visible.containsKey(element.getId()))
				return true;
		return false;
	}

	@Override
	public List<String> filterCatalogElementByPathsAcess(List<String> elementIds) {
		List<String> result = new ArrayList<String>();
		for (String id : elementIds) {
			List<CatalogElement> path = pathOf(id);
			// A missing node is left out, and every node on the path needs REF.
			boolean accessible = !path.isEmpty();
			for (CatalogElement element : path)
				if (!isAccessible(element.getId(), PurviewType.REF)) {
					accessible = false;
					break;
				}
			if (accessible)
				result.add(id);
		}
		return result;
	}

	/**
	 * Forgets the computed results of this request for the node.
	 */
	private void clearAccessible(String id) {
		Map<PurviewType, Map<String, Boolean>> accessible = requestMap(ACCESSIBLE_MAP, false);
		if (accessible != null)
			for (Map<String, Boolean> map : accessible.values())
				map.remove(id);
	}

	private void clearAccessibleTree(String id) {
		clearAccessible(id);
		// Walks the whole subtree, loading each level of children.
		for (CatalogElement child : rawChildren(id))
			clearAccessibleTree(child.getId());
	}

	@Override
	public ResourcePermission getAssignedPermissions(String id) {
		return loadExisting(id).getAssignedPermission();
	}

	@Override
	public List<ResourcePermissionItem> getInheritedPermissions(String id) {
		return inheritedItems(loadExisting(id));
	}

	@Override
	public List<ResourcePermissionItem> getInheritedPermissionsByRole(String id, String roleId) {
		return itemsOfRole(getInheritedPermissions(id), roleId);
	}

	@Override
	public List<IResourcePermissionItem> getAssignedPermissionItemsByRole(String id, String roleId) {
		return new ArrayList<IResourcePermissionItem>(itemsOfRole(getAssignedPermissions(id).getPermissionItems(), roleId));
	}

	private static List<ResourcePermissionItem> itemsOfRole(List<ResourcePermissionItem> items, String roleId) {
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		for (ResourcePermissionItem item : items)
			if (item.getAssignee() != null && item.getAssignee().getType() == AssigneeType.ROLE
					&& StringUtil.equals(roleId, item.getAssignee().getId()))
				result.add(item);
		return result;
	}

	@Override
	public boolean canInherited(String id) {
		// A root has nothing to inherit from.
		return parentOf(loadExisting(id).getId()) != null;
	}

	private void writePermission(CatalogElement element, ResourcePermission permission) {
		element.getNode().setPermission(permission.toXml());
		dao().update(element.getNode());
		// The whole subtree's results are forgotten, since the descendants may inherit from this
		// node.
		clearAccessibleTree(element.getId());
	}

	/**
	 * Replaces the assignments of the node and its inherited flag; needs GRANT on the node.
	 */
	@Override
	public void setAssignedPermissions(String id, boolean inherited, List<? extends IResourcePermissionItem> itemList) {
		CatalogElement element = loadExisting(id);
		assertAccessible(id, PurviewType.GRANT);
		ResourcePermission old = element.getAssignedPermission();
		// The owner stays as it was.
		writePermission(element, new ResourcePermission(inherited, old.getOwner(), itemList));
	}

	@Override
	public void setOwner(String id, String assigneeId, AssigneeType assigneeType) {
		CatalogElement element = loadExisting(id);
		ResourcePermission permission = element.getAssignedPermission();
		permission.setOwner(ResourcePermission.Assignee.of(assigneeId, assigneeType, userManagerModule));
		writePermission(element, permission);
	}

	/**
	 * Gives the assignee one permission type on the node in place of those it had; an empty type or
	 * NONE takes its assignments away. The scope is a PermissionApplyToScope name.
	 */
	private void setAssignedPermission(String id, String assigneeId, AssigneeType type, String purview, boolean groupDescend,
			String applyTo) {
		CatalogElement element = loadExisting(id);
		assertAccessible(id, PurviewType.GRANT);
		ResourcePermission permission = element.getAssignedPermission();
		List<ResourcePermissionItem> items = new ArrayList<ResourcePermissionItem>();
		for (ResourcePermissionItem item : permission.getPermissionItems()) {
			IAssignee assignee = item.getAssignee();
			// Keeps the everyone items and every other assignee; only this assignee's items are
			// replaced.
			if (assignee == null || assignee.getType() != type || !StringUtil.equals(assigneeId, assignee.getId()))
				items.add(item);
		}
		// An empty scope becomes NONE: the item applies to this node only.
		if (!StringUtil.isNullOrEmpty(purview) && !PurviewType.NONE.getName().equals(purview))
			items.add(new ResourcePermissionItem(ResourcePermission.Assignee.of(assigneeId, type, userManagerModule),
					PurviewType.valueOf(purview),
					StringUtil.isNullOrEmpty(applyTo) ? PermissionApplyToScope.NONE : PermissionApplyToScope.valueOf(applyTo),
					groupDescend));
		permission.setPermissionItems(items);
		writePermission(element, permission);
	}

	@Override
	public void setAssignedPermissionByUser(String id, String userId, String purview, boolean groupDescend, String applyTo) {
		setAssignedPermission(id, userId, AssigneeType.USER, purview, groupDescend, applyTo);
	}

	@Override
	public void setAssignedPermissionByRole(String id, String roleId, String purview, boolean groupDescend, String applyTo) {
		setAssignedPermission(id, roleId, AssigneeType.ROLE, purview, groupDescend, applyTo);
	}

	@Override
	public void setAssignedPermissionByGroup(String id, String roleId, String purview, boolean groupDescend, String applyTo,
			boolean isGroup) {
		// The id is a group's or a role's, as isGroup says.
		setAssignedPermission(id, roleId, isGroup ? AssigneeType.GROUP : AssigneeType.ROLE, purview, groupDescend, applyTo);
	}

	/**
	 * Replaces the assignments of the role on the node with the items, given to the role.
	 */
	@Override
	public void assignPermissionsToRole(String id, String roleId, List<? extends IResourcePermissionItem> itemList) {
		CatalogElement element = loadExisting(id);
		assertAccessible(id, PurviewType.GRANT);
		ResourcePermission permission = element.getAssignedPermission();
		List<ResourcePermissionItem> items = new ArrayList<ResourcePermissionItem>();
		for (ResourcePermissionItem item : permission.getPermissionItems())
			if (itemsOfRole(Collections.singletonList(item), roleId).isEmpty())
				items.add(item);
		IAssignee role = ResourcePermission.Assignee.of(roleId, AssigneeType.ROLE, userManagerModule);
		for (IResourcePermissionItem item : itemList)
			items.add(new ResourcePermissionItem(role, item.getPurviewType(), item.getPermissionApplyToScope(), item.isGroupDescend()));
		permission.setPermissionItems(items);
		writePermission(element, permission);
	}

	/**
	 * The permission types the current user holds on the node.
	 */
	@Override
	public List<String> getPurviewTypes(String id) {
		List<String> result = new ArrayList<String>();
		// An administrator holds all five.
		for (PurviewType type : PURVIEW_ORDER)
			if (isAccessible(id, type))
				result.add(type.getName());
		return result;
	}

	/**
	 * For each grantable permission type in order, the types it grants.
	 */
	@Override
	public List<List<String>> getPurviewTypeOrders(String id) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (int i = 0; i < PURVIEW_ORDER.size(); i++) {
			List<String> group = new ArrayList<String>();
			// The same for every node, the id unused. For example, the third list is [REF, READ,
			// WRITE].
			for (int j = 0; j <= i; j++)
				group.add(PURVIEW_ORDER.get(j).getName());
			result.add(group);
		}
		return result;
	}

	// ---- search

	/**
	 * A node found by a search, with the ids and the aliases of its path from the root.
	 */
	private static class CatalogSearchResult implements ICatalogSearchResult {
		private final CatalogElement element;
		private final List<String> idPath = new ArrayList<String>();
		private final List<String> aliasPath = new ArrayList<String>();

		CatalogSearchResult(CatalogElement element, List<CatalogElement> path) {
			this.element = element;
			for (CatalogElement p : path) {
				idPath.add(p.getId());
				aliasPath.add(StringUtil.isNullOrEmpty(p.getAlias()) ? p.getName() : p.getAlias());
			}
		}

		public CatalogElement getCatalogElement() {
			return element;
		}

		public List<String> getIdPath() {
			return idPath;
		}

		public List<String> getAliasPath() {
			return aliasPath;
		}
	}

	/**
	 * The accessible nodes among the found ones that lie under the parent (anywhere, for none).
	 */
	private List<ICatalogSearchResult> searchResults(List<ResourceTreeNode> found, String parentId) {
		List<ICatalogSearchResult> result = new ArrayList<ICatalogSearchResult>();
		for (CatalogElement element : wrap(found)) {
			List<CatalogElement> path = pathOf(element.getId());
			if (!StringUtil.isNullOrEmpty(parentId)) {
				boolean under = false;
				// The last entry of the path is the node itself, so a node never counts as under
				// itself.
				for (int i = 0; i < path.size() - 1 && !under; i++)
					under = path.get(i).getId().equals(parentId);
				if (!under)
					continue;
			}
			if (isAccessible(element.getId(), PurviewType.REF))
				result.add(new CatalogSearchResult(element, path));
		}
		return result;
	}

	@Override
	public List<ICatalogSearchResult> searchCatalogTree(String keyword, String parentId) {
		if (StringUtil.isNullOrEmpty(keyword))
			return new ArrayList<ICatalogSearchResult>();
		return searchResults(dao().search(keyword), parentId);
	}

	@Override
	public List<ICatalogSearchResult> serchCatalogElementByAlias(String keyword, String parentId) {
		if (StringUtil.isNullOrEmpty(keyword))
			return new ArrayList<ICatalogSearchResult>();
		List<ResourceTreeNode> found = new ArrayList<ResourceTreeNode>();
		for (ResourceTreeNode node : dao().search(keyword))
			if (node.getAlias() != null && node.getAlias().toLowerCase().contains(keyword.toLowerCase()))
				found.add(node);
		return searchResults(found, parentId);
	}

	@Override
	public List<ICatalogSearchResult> searchCatalogElementLikeAlias(String keyword, String type) {
		if (StringUtil.isNullOrEmpty(keyword))
			return new ArrayList<ICatalogSearchResult>();
		// With a type, the DAO searches aliases of that type; without one, the general search is
		// filtered on alias here.
		List<ResourceTreeNode> found = StringUtil.isNullOrEmpty(type) ? new ArrayList<ResourceTreeNode>()
				: dao().searchAliasOfType(keyword, type);
		if (StringUtil.isNullOrEmpty(type))
			for (ResourceTreeNode node : dao().search(keyword))
				if (node.getAlias() != null && node.getAlias().toLowerCase().contains(keyword.toLowerCase()))
					found.add(node);
		return searchResults(found, null);
	}

	@Override
	public ICatalogSearchResult getSearchResultByElementId(String resourceId) {
		CatalogElement element = getCatalogElementById(resourceId);
		return element == null ? null : new CatalogSearchResult(element, pathOf(resourceId));
	}

	/**
	 * Up to limit accessible nodes whose name or alias contains the condition, each with its path
	 * from the root (the node last).
	 */
	public List<List<CatalogElement>> getNodesAndParent(String condition, String purview, int limit) {
		List<List<CatalogElement>> result = new ArrayList<List<CatalogElement>>();
		if (StringUtil.isNullOrEmpty(condition))
			return result;
		PurviewType purviewType = StringUtil.isNullOrEmpty(purview) ? PurviewType.REF : PurviewType.valueOf(purview);
		for (CatalogElement element : wrap(dao().search(condition))) {
			// A limit of 0 or less means no limit; only accessible nodes count toward it.
			if (limit > 0 && result.size() >= limit)
				break;
			if (isAccessible(element.getId(), purviewType))
				result.add(pathOf(element.getId()));
		}
		return result;
	}

	/**
	 * The node of the data source, the procedure, and the children of the procedure.
	 */
	@Override
	public List getBusinessViewCatalogTreeByProcedureId(String procedureId, String nodeId) {
		List<Object> result = new ArrayList<Object>();
		// Needs REF on the data source node. A procedure that is missing or not referenceable
		// gives NOT_FOUND.
		CatalogElement dsElement = loadExisting(nodeId);
		assertAccessible(nodeId, PurviewType.REF);
		result.add(dsElement);
		CatalogElement procElement = getCatalogElementById(procedureId);
		if (procElement == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(procedureId);
		result.add(procElement);
		result.add(getChildElements(procedureId));
		return result;
	}

	// ---- index

	@Override
	public void addDocument(String nodeId) {
		// Without a metadata module nothing is indexed.
		if (metadataModule != null)
			metadataModule.addDocument(nodeId);
	}

	@Override
	public void deleteDocument(String nodeId) {
		if (metadataModule != null)
			metadataModule.deleteDocument(nodeId);
	}

	// ---- import

	/**
	 * An import item for an exported node under the parent: an element of the node's type holding
	 * its attributes, the path of the parent (names and aliases, each ending in '/') and the
	 * permission element.
	 */
	@Override
	public ImportResourceItem parseImportItem(String parentId, String id, String name, String type, String alias, String desc,
			String extended, Element permission) {
		Document doc = XmlUtility.newDocument();
		Element element = doc.createElement(type);
		doc.appendChild(element);
		StringBuilder path = new StringBuilder();
		StringBuilder path2 = new StringBuilder();
		for (CatalogElement p : pathOf(parentId)) {
			// Each part ends with '/', so a parent two levels deep gives, for example,
			// "root/sub/".
			path.append(p.getName()).append('/');
			path2.append(StringUtil.isNullOrEmpty(p.getAlias()) ? p.getName() : p.getAlias()).append('/');
		}
		element.setAttribute("id", id);
		element.setAttribute("name", StringUtil.nullToEmpty(name));
		element.setAttribute("alias", StringUtil.nullToEmpty(alias));
		element.setAttribute("desc", StringUtil.nullToEmpty(desc));
		element.setAttribute("path", path.toString());
		element.setAttribute("path2", path2.toString());
		if (!StringUtil.isNullOrEmpty(extended)) {
			element.setAttribute("extended", extended);
			// A customImage in the extended JSON is also copied to an attribute of its own.
			String customImage = parseExtended(extended).optString("customImage");
			if (!StringUtil.isNullOrEmpty(customImage))
				element.setAttribute("customImage", customImage);
		}
		if (permission != null)
			element.appendChild(doc.importNode(permission, true));
		return new ImportResourceItem(element);
	}

	/**
	 * Creates the folder of the item under the parent, or updates its names when it exists (of its
	 * id, or of its name in the parent); a Permissions element of the item replaces its permissions.
	 */
	@Override
	public void importFolder(ImportResourceItem item, ICatalogElement parentElement) {
		Element el = item.getElement();
		String desc = el == null ? null : el.getAttribute("desc");
		String extended = el == null ? null : el.getAttribute("extended");
		// Matched by id first, then by name under the parent.
		CatalogElement element = loadElement(item.getId());
		if (element == null)
			element = getChildElementByNameIgnorePurview(parentElement == null ? null : parentElement.getId(), item.getName());
		if (element == null) {
			element = createNode(parentElement == null ? null : parentElement.getId(), item.getId(), item.getName(),
					item.getAlias(), desc, item.getType(), 0, StringUtil.isNullOrEmpty(extended) ? null : extended);
		} else {
			element.getNode().setAlias(item.getAlias());
			element.getNode().setDesc(desc);
			save(element);
		}
		Element permissions = null;
		if (el != null)
			for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling())
				if (child instanceof Element && "Permissions".equals(child.getNodeName()))
					permissions = (Element) child;
		// The last Permissions child wins, and it is written without a GRANT check.
		if (permissions != null)
			writePermission(element, ResourcePermission.parse(XmlUtility.save(permissions), userManagerModule));
	}
}
