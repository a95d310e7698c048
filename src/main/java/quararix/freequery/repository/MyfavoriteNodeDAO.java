package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the favourites of the users. It is also the catalog tree's cascade-delete DAO of every
 * resource type: deleting a resource deletes the favourites that point to it.
 */
public class MyfavoriteNodeDAO extends AbstractDAO<MyfavoriteNode, String> {

	MyfavoriteNodeDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public MyfavoriteNode getRootNode(String userId) {
		return findByNamedQueryUnique("MyfavoriteNode.getRootNode", new Object[] { userId });
	}

	public List<MyfavoriteNode> getUserFavoriteNodes(String userId) {
		return findByNamedQuery("MyfavoriteNode.getUserFavoriteNodes", new Object[] { userId });
	}

	public List<MyfavoriteNode> getSameAliasNodes(String type, String alias) {
		return findByNamedQuery("MyfavoriteNode.getSameAliasNodes", new Object[] { type, alias });
	}

	public List<MyfavoriteNode> getNodeByRealID(String realId) {
		return findByNamedQuery("MyfavoriteNode.getNodeByRealID", new Object[] { realId });
	}

	public List<MyfavoriteNode> getNodeByRealIDAndUser(String realId, String userId) {
		return findByNamedQuery("MyfavoriteNode.getNodeByRealIDAndUser", new Object[] { realId, userId });
	}

	/**
	 * The catalog tree's cascade delete of a resource: the favourites that point to it.
	 */
	@Override
	public void deleteByResourceId(Object resourceId) {
		// The resource id arrives as Object and is cast to String, so an id of another type throws
		// ClassCastException.
		for (MyfavoriteNode node : getNodeByRealID((String) resourceId)) {
			MyfavoriteNode parent = node.getParentNode();
			// The child list is the inverse side, so removing from it changes no row. It only
			// keeps the loaded parent from still listing a deleted node. A null list is skipped.
			if (parent != null && parent.getChildNodes() != null)
				parent.getChildNodes().remove(node);
			// Each favourite is deleted as its own entity rather than through a bulk statement.
			delete(node);
		}
	}
}
