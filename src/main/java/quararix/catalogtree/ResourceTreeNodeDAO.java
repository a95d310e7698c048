package quararix.catalogtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import quararix.repository.AbstractDAO;

/**
 * The DAO of the catalog tree's nodes. It keeps a set of the ids that were loaded and had no node
 * (the null cache): load answers null for them without asking the repository, and saving a node
 * takes its id out of the set again. A node written past this DAO (by SQL, or by another server)
 * is made visible with removeFromNullCache.
 */
public class ResourceTreeNodeDAO extends AbstractDAO<ResourceTreeNode, String> {

	private static ResourceTreeNodeDAO instance;

	private final Set<String> nullCache = ConcurrentHashMap.newKeySet();

	private final AtomicLong saveCount = new AtomicLong();

	private ResourceTreeNodeDAO() {
		super(CatalogTreeModule.getInstance().getDaoModule());
	}

	/**
	 * Created on first use, on the DAO module the catalog tree module was given.
	 */
	public static synchronized ResourceTreeNodeDAO getInstance() {
		// A new instance is made when the catalog tree module's DAO module changes, so the
		// instance and its null cache never outlive the module they were built on. The new
		// instance starts with an empty null cache.
		if (instance == null || instance.getDaoModule() != CatalogTreeModule.getInstance().getDaoModule())
			instance = new ResourceTreeNodeDAO();
		return instance;
	}

	@Override
	public ResourceTreeNode load(String id) {
		if (id == null || nullCache.contains(id))
			return null;
		// The save count is taken before the repository is asked. If a save runs before the miss
		// is recorded, the miss may already be stale, so it is dropped. The count is checked under
		// the same lock forgetNull takes, so a save cannot slip in between the check and the add.
		long saves = saveCount.get();
		ResourceTreeNode node = super.load(id);
		if (node == null)
			synchronized (nullCache) {
				if (saveCount.get() == saves)
					nullCache.add(id);
			}
		return node;
	}

	private void forgetNull(String id) {
		synchronized (nullCache) {
			saveCount.incrementAndGet();
			nullCache.remove(id);
		}
	}

	@Override
	public java.io.Serializable save(ResourceTreeNode node) {
		// The first call stops loads made during the save from answering null from the cache. The
		// second call bumps the count again, so a load that began while the save ran and found no
		// row does not record its miss.
		forgetNull(node.getId());
		java.io.Serializable result = super.save(node);
		forgetNull(node.getId());
		return result;
	}

	public void addToNullCache(String id) {
		// The save count is not touched here, so the id answers null until a save or a removal
		// takes it out of the set.
		nullCache.add(id);
	}

	public void removeFromNullCache(String id) {
		nullCache.remove(id);
	}

	/**
	 * Forgets the given nodes' ids in the null cache, for nodes whose creation was undone or is
	 * about to be redone.
	 */
	public void removeNullObjectFromCache(List<ResourceTreeNode> nodes) {
		for (ResourceTreeNode node : nodes)
			nullCache.remove(node.getId());
	}

	public void clearNullCache() {
		nullCache.clear();
	}

	public List<ResourceTreeNode> getRootNodes() {
		return findByNamedQuery("ResourceTreeNode.getRootNodes");
	}

	public List<ResourceTreeNode> getChildNodes(String parentId) {
		return findByNamedQuery("ResourceTreeNode.getChildNodes", parentId);
	}

	public List<ResourceTreeNode> getByName(String name) {
		return findByNamedQuery("ResourceTreeNode.getByName", name);
	}

	public List<ResourceTreeNode> getByType(String type) {
		return findByNamedQuery("ResourceTreeNode.getByType", type);
	}

	/**
	 * The child of the parent (a root when the parent id is null) with the name.
	 */
	public List<ResourceTreeNode> getChildByName(String parentId, String name) {
		if (parentId == null)
			return findByNamedQuery("ResourceTreeNode.getRootByName", name);
		return findByNamedQuery("ResourceTreeNode.getChildByName", parentId, name);
	}

	/**
	 * Nodes whose name or alias contains the keyword, in any letter case.
	 */
	public List<ResourceTreeNode> search(String keyword) {
		// The keyword must not be null. A % or _ in it is passed through and acts as a like
		// wildcard.
		String pattern = "%" + keyword.toLowerCase() + "%";
		return findByNamedQuery("ResourceTreeNode.search", pattern, pattern);
	}

	/**
	 * Nodes of the type whose alias contains the keyword, in any letter case.
	 */
	public List<ResourceTreeNode> searchAliasOfType(String keyword, String type) {
		return findByNamedQuery("ResourceTreeNode.searchAliasOfType", type, "%" + keyword.toLowerCase() + "%");
	}

	/**
	 * The personal folder of a user.
	 */
	public ResourceTreeNode getSelfNode(String userId) {
		// Goes through load, so a user id already found missing answers null from the null cache.
		return load("SELF_" + userId);
	}

	/**
	 * Deletes the nodes of the union database's cache tables and their fields.
	 */
	public void deletePrestoMpp() {
		executeNamedQuery("ResourceTreeNode.deletePrestoMpp");
	}
}
