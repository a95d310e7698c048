/*
 * Builds trees of resources linked by reference, in both directions, from the results of an
 * IMetadataModule proxy whose calls go to a RemoteInvocationHandler bound to the connector. The
 * two public tree searches fetch the first level for a resource id, drop any hit that is the
 * resource itself, and hand each remaining hit to the matching private builder. Each builder
 * copies the document fields into a DocumentTreeNode and links it to its parent. When recursive is
 * set, it also queries one more level per node. getAncestors walks the parent links so a builder
 * can skip any child already on the path to the root, which stops reference cycles. The other
 * public methods forward their arguments to the proxy unchanged.
 */
package quararix.sdk.service.metadata;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.index.IDocument;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.util.StringUtil;

public class MetadataService {
	private ClientConnector clientConnector;
	/**
	 * A java.lang.reflect.Proxy that sends every interface call to a RemoteInvocationHandler
	 * created with the connector and the name MetadataService.
	 */
	private IMetadataModule metadataModule = null;

	public MetadataService(ClientConnector conn) {
		clientConnector = conn;
		metadataModule = (IMetadataModule) Proxy.newProxyInstance(IMetadataModule.class.getClassLoader(), new Class[] { IMetadataModule.class },
		        new RemoteInvocationHandler(conn, "MetadataService"));
	}

	/**
	 * 搜索所有的被引用资源
	 * 
	 * @param resId :资源id
	 * @param recursive ： 是否递归搜索
	 * @return 被引用资源
	 */
	public List<DocumentTreeNode> searchByReferenced(String resId, boolean recursive) {
		// Only the id is filled in; the other four constructor arguments, and the filter list on
		// the next line, are null.
		CategoryResource res = new CategoryResource(resId, null, null, null, null);
		List<IDocument> documents = metadataModule.searchByReferenced(res, null);
		List<DocumentTreeNode> treeNodes = new ArrayList<DocumentTreeNode>();
		// A bare root holding only resId becomes the parent of every top-level node, so each
		// node's ancestor set starts with the searched id.
		DocumentTreeNode root = new DocumentTreeNode();
		root.setId(resId);
		for (IDocument doc : documents) {
			// Skips a self-reference, so the searched resource never appears as its own child.
			if (StringUtil.equals(resId, doc.getId())) {
				continue;
			}
			treeNodes.add(buildReferencedDocumentTreeNode(root, doc, recursive));
		}
		return treeNodes;
	}

	/**
	 * Builds one node and, if recursive, its whole subtree depth first. Two different parents can
	 * each get a copy of the same document, because only the node's own ancestor chain is checked.
	 */
	private DocumentTreeNode buildReferencedDocumentTreeNode(DocumentTreeNode parent, IDocument doc, boolean recursive) {
		DocumentTreeNode treeNode = new DocumentTreeNode();
		treeNode.setId(doc.getId());
		treeNode.setName(doc.getName());
		treeNode.setAlias(doc.getAlias());
		treeNode.setContent(doc.getContent());
		treeNode.setDesc(doc.getDesc());
		treeNode.setDocOrder(doc.getDocOrder());
		treeNode.setFlag(doc.getFlag());
		treeNode.setPath(doc.getPath());
		treeNode.setType(doc.getType());
		treeNode.setAffid(doc.getAffid());
		treeNode.setRefid(doc.getRefid());
		treeNode.setLastModified(doc.getLastModified());
		treeNode.setExtended(doc.getExtended());
		treeNode.setParent(parent);
		// 递归搜索
		CategoryResource res = new CategoryResource(treeNode.getId(), null, null, null, null);
		// Computed before any remote call, so it holds this node's id plus every id up to the
		// root.
		Set<String> ancestors = getAncestors(treeNode);
		List<DocumentTreeNode> childrenNodes = new ArrayList<DocumentTreeNode>();
		// When recursive is false, the children list is left empty rather than null.
		if (recursive) {
			// Each level asks the server for direct references only (the search that does not recurse). The
			// walk to further depth is done here, one remote call per node.
			List<IDocument> childrenDocs = metadataModule.searchByReferenced(res, null);
			// 不允许建立无限循环
			if (childrenDocs != null) {
				for (IDocument childDoc : childrenDocs) {
					// For the chain root A, then B, then C, the ancestors of C are {C, B, A}. A
					// child of C with id A or C is dropped, so A to B to C to A cannot loop.
					if (ancestors.contains(childDoc.getId())) {
						continue;
					}
					childrenNodes.add(buildReferencedDocumentTreeNode(treeNode, childDoc, recursive));
				}
			}
		}
		treeNode.setChildren(childrenNodes);
		return treeNode;
	}

	/**
	 * Walks parent links recursively until a node with no parent, such as the bare root. Each
	 * level adds its id and merges the set from above.
	 */
	private Set<String> getAncestors(DocumentTreeNode treeNode) {
		Set<String> ancestors = new HashSet<String>();
		ancestors.add(treeNode.getId());
		DocumentTreeNode parent = treeNode.getParent();
		if (parent != null) {
			ancestors.addAll(getAncestors(parent));
		}
		return ancestors;
	}

	/**
	 * 搜索引用了当前资源的所有资源
	 * 
	 * @param resId :资源id
	 * @param recursive ： 是否递归搜索
	 * @return 所有引用了当前资源的资源
	 */
	public List<DocumentTreeNode> searchReferringTo(String resId, boolean recursive) {
		CategoryResource res = new CategoryResource(resId, null, null, null, null);
		List<IDocument> documents = metadataModule.searchReferringTo(res, null);
		List<DocumentTreeNode> treeNodes = new ArrayList<DocumentTreeNode>();
		DocumentTreeNode root = new DocumentTreeNode();
		root.setId(resId);
		for (IDocument doc : documents) {
			if (StringUtil.equals(resId, doc.getId())) {
				continue;
			}
			treeNodes.add(buildReferringToDocumentTreeNode(root, doc, recursive));
		}
		return treeNodes;
	}

	/**
	 * Passes the list to the proxy and returns whatever list it gives back.
	 */
	public List<Boolean> checkPermission(List<IDocument> docs) {
		return metadataModule.checkPermission(docs);
	}

	/**
	 * This mirrors buildReferencedDocumentTreeNode but follows referring resources. Like that
	 * method, it treats a missing child list as empty.
	 */
	private DocumentTreeNode buildReferringToDocumentTreeNode(DocumentTreeNode parent, IDocument doc, boolean recursive) {
		DocumentTreeNode treeNode = new DocumentTreeNode();
		treeNode.setId(doc.getId());
		treeNode.setName(doc.getName());
		treeNode.setAlias(doc.getAlias());
		treeNode.setContent(doc.getContent());
		treeNode.setDesc(doc.getDesc());
		treeNode.setDocOrder(doc.getDocOrder());
		treeNode.setFlag(doc.getFlag());
		treeNode.setPath(doc.getPath());
		treeNode.setType(doc.getType());
		treeNode.setAffid(doc.getAffid());
		treeNode.setRefid(doc.getRefid());
		treeNode.setLastModified(doc.getLastModified());
		treeNode.setExtended(doc.getExtended());
		treeNode.setParent(parent);

		// 递归搜索
		CategoryResource res = new CategoryResource(treeNode.getId(), null, null, null, null);
		Set<String> ancestors = getAncestors(treeNode);
		List<DocumentTreeNode> childrenNodes = new ArrayList<DocumentTreeNode>();
		if (recursive) {
			List<IDocument> childrenDocs = metadataModule.searchReferringTo(res, null);
			if (childrenDocs == null) {
				childrenDocs = new ArrayList<IDocument>();
			}
			for (IDocument childDoc : childrenDocs) {
				if (ancestors.contains(childDoc.getId())) {
					continue;
				}
				childrenNodes.add(buildReferringToDocumentTreeNode(treeNode, childDoc, recursive));
			}
		}
		treeNode.setChildren(childrenNodes);
		return treeNode;
	}

	/**
	 * @param res 资源
	 * @param filters 过滤条件，可以为null
	 * @param recursive 是否迭代查找
	 * @return 查找到的目录树中的资源节点列表
	 */
	public List<IDocument> searchByReferencedRecursive(CategoryResource res, List<String> filters, boolean recursive) {
		return metadataModule.searchByReferencedRecursive(res, filters, recursive);
	}

	/**
	 * @param res 资源
	 * @param filters 过滤条件，可以为null
	 * @param recursive 是否迭代查找
	 * @return 查找到的目录树中的资源节点列表
	 */
	public List<IDocument> searchReferringToRecursive(CategoryResource res, List<String> filters, boolean recursive) {
		return metadataModule.searchReferringToRecursive(res, filters, recursive);
	}
}
