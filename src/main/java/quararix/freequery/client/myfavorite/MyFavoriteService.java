/*
 * Keeps a per-user favorites tree of MyfavoriteNode records, stored through the DAO from
 * FreeQueryDAOFactory. Each user gets a root folder, created the first time it is asked for;
 * folders have type "FAVORITE_TREENODE", and other entries link to a catalog resource through
 * their real node. Methods that change the tree load nodes by id, change them, and then update
 * both the node and the parent's child list so the two stay in step. Listing methods wrap children
 * as MyFavoriteElement, drop entries the current client type or license component may not show,
 * and sort them with comparators that put folders first.
 */
package quararix.freequery.client.myfavorite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ResourceTreeNode;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.MyfavoriteNode;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * Singleton service reached through getInstance; the constructor is protected, so other code uses
 * the shared instance rather than new.
 */
public class MyFavoriteService implements IModule 
{
	/**
	 * Created on the first getInstance call and reused on every later call.
	 */
	private static MyFavoriteService instance=null;
	public static MyFavoriteService getInstance()
	{
		if(instance==null)
			instance=new MyFavoriteService();
		return instance;
	}
	protected MyFavoriteService()
	{

	}

	public void activate()
	{

	}
	/**
	 * Returns null when the id is unknown. If the node links to a resource, reading its name is a
	 * probe: any exception from that read is turned into CATALOG_ELEMENT_NOT_FOUND, so callers get
	 * a service error instead of the raw failure.
	 */
	public MyfavoriteNode getNodeById(String id)
	{
		MyfavoriteNode temp = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(temp != null && temp.getRealNode() != null){
			try{
				temp.getRealNode().getName();
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
			}
		}
		return temp;
	}
	/**
	 * Scoped to the user in the current session state, so another user's favorites of the same
	 * resource are not returned.
	 */
	public List<MyfavoriteNode> getNodesByRealId(String realId){
		IUser user=FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		return FreeQueryDAOFactory.getMyfavoriteNodeDAO().getNodeByRealIDAndUser(realId, user.getId());
	}
	/**
	 * Two passes over the children. The first collects the ids of linked resources so the client
	 * filter can run once over all of them; the second keeps every folder (no real node) and only
	 * those linked entries whose id survived the filter. The result is sorted by the parent
	 * folder's stored order and then passed through the license filter. An unknown parent or a
	 * folder with no children gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<MyFavoriteElement> getChildElements(String parentid) {
		List<MyFavoriteElement> lst = new ArrayList<MyFavoriteElement>(); 
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(parentid);
		if(parent!=null){
			List<MyfavoriteNode> childs = parent.getChildNodes();
			if(childs!=null){
				ArrayList<String> resIds = new ArrayList<String>();
				for(MyfavoriteNode child:childs)
				{
					ResourceTreeNode n = child.getRealNode();
					if (n!=null)resIds.add(n.getId());
				}
				resIds = filterVisibleResOfCurrentClient(resIds);
				for(MyfavoriteNode child:childs)
				{
					ResourceTreeNode n = child.getRealNode();
					if (n!=null)
					{
						//增加根据手机类型过滤可见资源
						if (resIds.contains(n.getId()))
							lst.add(new MyFavoriteElement(child));
					}
					else
						lst.add(new MyFavoriteElement(child));
				}
				// Order values come from the changeOrderBy methods; any value outside 0..3 falls
				// back to alias order.
				switch(parent.getOrder())
				{
				case ORDER_BY_ALIAS:
					Collections.sort(lst,orderByAliasCompartor);
					break;
				case ORDER_BY_TYPE:
					Collections.sort(lst,orderByTypeCompartor);
					break;
				case ORDER_BY_CREATE_DATE:
					Collections.sort(lst,orderByCreateDateCompartor);
					break;
				case ORDER_BY_CUSTOM:
					Collections.sort(lst,orderByCustomCompartor);
					break;
				default:
					//默认按标题进行字符排序
					Collections.sort(lst,orderByAliasCompartor);
				}
			}
		}
		return filterByLicenseComponent(lst);
	}
	/**
	 * Has a side effect on the first call for a user: when no root exists, one is built and saved.
	 * The list always holds exactly that one root element.
	 */
	@SuppressWarnings("unchecked")
	public List<MyFavoriteElement> getUserFavoriteRootNode(String userid) {
		MyfavoriteNode root=FreeQueryDAOFactory.getMyfavoriteNodeDAO().getRootNode(userid);
		if(root==null) {
			root=new MyfavoriteNode();
			root.setId(UUIDGenerator.generate());
			root.setName(StringUtil.getLanguageValue("Tomyfavorites"));
			root.setType("FAVORITE_TREENODE");
			// The description joins the localized "User" label, the user id and the localized root
			// label.
			root.setDesc(StringUtil.getLanguageValue("User")+":"+userid+" "+StringUtil.getLanguageValue("Favoritesrootdirectory"));
			root.setCreatedDate(new Date(System.currentTimeMillis()));
			root.setLastModifiedDate(new Date(System.currentTimeMillis()));
			root.setUserid(userid);
			FreeQueryDAOFactory.getMyfavoriteNodeDAO().save(root);
		}
		List<MyFavoriteElement> lst=new ArrayList<MyFavoriteElement>();
		lst.add(new MyFavoriteElement(root));
		return lst;
	}
	/**
	 * Same lazy creation of the root as getUserFavoriteRootNode, but only the root id is returned.
	 */
	public String getUserFavorite(String userid) {
		MyfavoriteNode root=FreeQueryDAOFactory.getMyfavoriteNodeDAO().getRootNode(userid);
		if(root==null) {
			root=new MyfavoriteNode();
			root.setId(UUIDGenerator.generate());
			root.setName(StringUtil.getLanguageValue("Tomyfavorites"));
			root.setType("FAVORITE_TREENODE");
			root.setDesc(StringUtil.getLanguageValue("User")+":"+userid+" "+StringUtil.getLanguageValue("Favoritesrootdirectory"));
			root.setCreatedDate(new Date(System.currentTimeMillis()));
			root.setLastModifiedDate(new Date(System.currentTimeMillis()));
			root.setUserid(userid);
			FreeQueryDAOFactory.getMyfavoriteNodeDAO().save(root);
		}
		return root.getId();
	}
	/**
	 * Elements keep the order in which the DAO returns the nodes; no sorting is done. If the DAO
	 * gives null or an empty list, a new root is saved and becomes the only entry.
	 */
	@SuppressWarnings("unchecked")
	public List<MyFavoriteElement> getUserFavoriteNodes(String userid){
		List<MyfavoriteNode> nodes=FreeQueryDAOFactory.getMyfavoriteNodeDAO().getUserFavoriteNodes(userid);
		if(nodes==null || nodes.size()==0){
			MyfavoriteNode root = new MyfavoriteNode();
			root.setId(UUIDGenerator.generate());
			root.setName(StringUtil.getLanguageValue("Tomyfavorites"));
			root.setType("FAVORITE_TREENODE");
			root.setDesc(StringUtil.getLanguageValue("User")+":"+userid+" "+StringUtil.getLanguageValue("Favoritesrootdirectory"));
			root.setCreatedDate(new Date(System.currentTimeMillis()));
			root.setLastModifiedDate(new Date(System.currentTimeMillis()));
			root.setUserid(userid);
			FreeQueryDAOFactory.getMyfavoriteNodeDAO().save(root);
			if(nodes==null) nodes = new ArrayList<MyfavoriteNode>();
			nodes.add(root);
		}
		List<MyFavoriteElement> lst = new ArrayList<MyFavoriteElement>(); 
		for(MyfavoriteNode child:nodes)
		{
			lst.add(new MyFavoriteElement(child));
		}
		return lst;
	}


	/**
	 * Throws CATALOG_ELEMENT_NOT_FOUND for an unknown id. The new alias is rejected only when a
	 * different node of the same type with that alias has the same parent; reusing the alias
	 * elsewhere in the tree is allowed.
	 */
	@SuppressWarnings("unchecked")
	public void updateMyFavoriteElement(String id,String alias,String desc,String image)
	{
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(node==null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		List<MyfavoriteNode> nodes = FreeQueryDAOFactory.getMyfavoriteNodeDAO().getSameAliasNodes(node.getType(),alias);
		for(int i=0;i<nodes.size();i++)
		{
			// Skipping the node itself lets a caller save the node's current alias again without a
			// duplicate error.
			if(!nodes.get(i).equals(node))
			{
				if(nodes.get(i).getParentNode().equals(node.getParentNode()))
				{
					throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER);
				}
			}
		}
		node.setAlias(alias);
		node.setDesc(desc);
		// Extended data is JSON. If it already exists, customImage is set when image is non-empty
		// and removed when it is empty, while other keys are kept. If there is none, a new object
		// is created only for a non-empty image; otherwise extended stays as it was.
		String nodeExtended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(nodeExtended)) {
			JSONObject json = new JSONObject(nodeExtended);
			if (!StringUtil.isNullOrEmpty(image))
				json.put("customImage", image);
			else
				json.remove("customImage");
			nodeExtended = json.toString();
		} else if (!StringUtil.isNullOrEmpty(image)) {
			JSONObject json = new JSONObject();
			json.put("customImage", image);
			nodeExtended = json.toString();
		}
		node.setExtended(nodeExtended);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(node);
	}
	/**
	 * Returns the new node's id, or an empty string if no node came back.
	 */
	public String addToFolder(String sourceid,String folderid,String name)
	{
		MyfavoriteNode node = addToFolderAndGetNode(sourceid, folderid, name);
		return node!=null?node.getId():"";
	}
	@SuppressWarnings("unchecked")
	public MyfavoriteNode addToFolderAndGetNode(String sourceid,String folderid,String name)
	{
		CatalogElement sourceelem =  (CatalogElement)FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(sourceid);
		if(sourceelem == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(folderid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		List<MyfavoriteNode> nodes = parent.getChildNodes();
		if(nodes != null){
			for(MyfavoriteNode n : nodes){
				if(n.getName().equals(name))
					throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(name);
				if(n.getAlias().equals(name))
					throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(name);
			}
		}
		// Reused for every favorite that links to sourceid, across all folders; only one whose
		// parent is this folder counts as a duplicate.
		nodes = FreeQueryDAOFactory.getMyfavoriteNodeDAO().getNodeByRealID(sourceid);
		for(MyfavoriteNode n : nodes){
			if(n.getParentNode().equals(parent)){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ALREADY_EXISTS).setDetail(n.getAlias());
			}
		}
		MyfavoriteNode node = new MyfavoriteNode();
		node.setId(UUIDGenerator.generate());
		node.setName(name);
		node.setAlias(name);
		node.setType(sourceelem.getType());
		node.setDesc(sourceelem.getDesc());
		node.setParentNode(parent);
		node.setRealNode(sourceelem.getNode());
		node.setCreatedDate(new Date(System.currentTimeMillis()));
		node.setLastModifiedDate(new Date(System.currentTimeMillis()));
		node.setUserid(parent.getUserid());
		String img = sourceelem.getCustomImage();
		if(img != null){
			JSONObject json = new JSONObject();
			json.put("customImage", img);
			node.setExtended(json.toString());
		}
		// The node is saved before it is added to the parent's child list and the parent is
		// updated.
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().save(node);
		List<MyfavoriteNode> siblings = parent.getChildNodes();
		if(siblings == null){
			siblings = new ArrayList<MyfavoriteNode>();
			parent.setChildNodes(siblings);
		}
		siblings.add(node);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
		return node;
	}
	/**
	 * The folder takes its user id from the parent, so it stays inside the same user's tree.
	 */
	public MyFavoriteElement createFolder(String parentid,String foldername)
	{
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(parentid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		MyfavoriteNode node = new MyfavoriteNode();
		node.setId(UUIDGenerator.generate());
		node.setName(foldername);
		node.setAlias(foldername);
		node.setType("FAVORITE_TREENODE");
		node.setParentNode(parent);
		node.setCreatedDate(new Date(System.currentTimeMillis()));
		node.setLastModifiedDate(new Date(System.currentTimeMillis()));
		node.setUserid(parent.getUserid());
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().save(node);
		List<MyfavoriteNode> nodes = parent.getChildNodes();
		if(nodes == null){
			nodes = new ArrayList<MyfavoriteNode>();
			parent.setChildNodes(nodes);
		}
		nodes.add(node);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
		return new MyFavoriteElement(node);
	}
	public void delNode(String id)
	{
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(node == null)throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		killAll(node);
	}
	/**
	 * Detaches the node from its parent, deletes its subtree depth first, and deletes the node
	 * itself last.
	 */
	private void killAll(MyfavoriteNode node) {
		MyfavoriteNode parent = node.getParentNode();
		if(parent != null){
			parent.getChildNodes().remove(node);
			FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
		}
		List<MyfavoriteNode> children = node.getChildNodes();
		if(children != null){
			// Each recursive call removes the child from this node's child list. Iterating over a
			// copy avoids changing the list that is being looped over.
			children = new ArrayList<MyfavoriteNode>(children);
			for(MyfavoriteNode child : children){
				killAll(child);
			}
		}
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().delete(node);
	}
	/**
	 * The changeOrderBy methods all store one of the ORDER_ constants on the folder;
	 * getChildElements reads it when listing.
	 */
	public void changeOrderByName(String fid)
	{
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(fid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		parent.setOrder(ORDER_BY_ALIAS);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
	}
	public void changeOrderByCustom(String fid)
	{
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(fid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		parent.setOrder(ORDER_BY_CUSTOM);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
	}
	public void changeOrderByType(String fid)
	{
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(fid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		parent.setOrder(ORDER_BY_TYPE);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
	}
	public void changeOrderByTime(String fid)
	{
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(fid);
		if(parent == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		parent.setOrder(ORDER_BY_CREATE_DATE);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(parent);
	}
	/**
	 * Returns the stored order, which matches one of the ORDER_ constants.
	 */
	public int getOrderByStatus(String id){
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(node == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		return node.getOrder();
	}
	/**
	 * Folders come before other entries; ties are then broken by a case-insensitive alias, or by
	 * the name when the alias is null. Example: folder "zeta" sorts before entry "Alpha", and
	 * "apple" before "Banana".
	 */
	private Comparator<MyFavoriteElement> orderByAliasCompartor=new Comparator<MyFavoriteElement>()
	{
		public int compare(MyFavoriteElement o1, MyFavoriteElement o2)
		{
			if(getTypeLevel(o1)!=getTypeLevel(o2))
			{
				return getTypeLevel(o1)-getTypeLevel(o2);
			}
			String alias1=o1.getAlias();
			if(alias1==null) alias1=o1.getName();
			String alias2=o2.getAlias();
			if(alias2==null) alias2=o2.getName();
			return alias1.toUpperCase().compareTo(alias2.toUpperCase());
		}
	};
	/**
	 * Within a type level, the higher customOrder comes first. For example, changeChildrenOrders
	 * with three ids gives them 3, 2 and 1, which sort in that order.
	 */
	private Comparator<MyFavoriteElement> orderByCustomCompartor=new Comparator<MyFavoriteElement>()
	{
		public int compare(MyFavoriteElement node1, MyFavoriteElement node2)
		{
			if(getTypeLevel(node1)!=getTypeLevel(node2))
			{
				return  getTypeLevel(node1) - getTypeLevel(node2);
			}
			return node2.getCustomOrder()-node1.getCustomOrder();
		}
	};
	/**
	 * Within a type level, type strings are compared in natural string order.
	 */
	private Comparator<MyFavoriteElement> orderByTypeCompartor=new Comparator<MyFavoriteElement>()
	{
		public int compare(MyFavoriteElement o1, MyFavoriteElement o2)
		{
			if(getTypeLevel(o1)!=getTypeLevel(o2))
			{
				return getTypeLevel(o1)-getTypeLevel(o2);
			}
			return o1.getType().compareTo(o2.getType());
		}
		
	};
	/**
	 * Within a type level, the oldest creation date comes first.
	 */
	private Comparator<MyFavoriteElement> orderByCreateDateCompartor=new Comparator<MyFavoriteElement>()
	{
		public int compare(MyFavoriteElement o1, MyFavoriteElement o2)
		{
			if(getTypeLevel(o1)!=getTypeLevel(o2))
			{
				return getTypeLevel(o1)-getTypeLevel(o2);
			}
			return o1.getCreatedDate().compareTo(o2.getCreatedDate());
		}
		
	};
	/**
	 * Folders get level 0; every other entry, and null, gets level 1, so subtracting levels puts
	 * folders first.
	 */
	private int getTypeLevel(MyFavoriteElement node)
	{
		if(node!=null && StringUtil.equals(node.getType(), "FAVORITE_TREENODE")) return 0;
		return 1;
	}
	/**
	 * Stored in a folder's order field and switched on in getChildElements.
	 */
	private static final int ORDER_BY_ALIAS=0;
	private static final int ORDER_BY_TYPE=1;
	private static final int ORDER_BY_CREATE_DATE=2;
	private static final int ORDER_BY_CUSTOM=3;
	/**
	 * Checks come first: the source exists, the target is a folder, the target has no child with a
	 * clashing name or alias, and the target is not the source or one of its descendants. Only
	 * then is the node detached from its old parent, re-parented and appended to the target's
	 * children, with each node updated.
	 */
	public void moveCatalogElement(String id,String toDir){
		MyfavoriteNode srcNode = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(srcNode == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		if(!checkCanDrag(id,toDir)) throw new QuararixException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TYPE_ERROR);
		checkDuplicateName(toDir, srcNode.getName(), srcNode.getAlias());
		String parentId = toDir;
		/** 移动到自己的子孙节点下会出现成环 */
		MyfavoriteNode parentel = null;
		// Walks up from the target to the root. Example: moving A into C, where C's parent is B
		// and B's parent is A, visits C, B and then A, matches id, and throws before anything
		// changes.
		while(parentId != null){
			if(parentId.equals(id)) throw new QuararixException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD);
			parentel = getParentCatalogElement(parentId);
			if(parentel != null){
				parentId = parentel.getId();
			}else{
				parentId = null;
			}
		}
		MyfavoriteNode destNode = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(toDir);
		if(srcNode.getParentNode() != null){
			srcNode.getParentNode().getChildNodes().remove(srcNode);
			FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(srcNode.getParentNode());
		}
		srcNode.setParentNode(destNode);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(srcNode);
		if(destNode.getChildNodes() == null) destNode.setChildNodes(new ArrayList<MyfavoriteNode>());
		destNode.getChildNodes().add(srcNode);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(destNode);
	}
	//只能拖放到收藏夹目录下
	private boolean checkCanDrag(String id,String toDir){
		MyfavoriteNode destNode = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(toDir);
		if(StringUtil.equals(destNode.getType(),"FAVORITE_TREENODE")) return true;
		return false;
	}
		/**
		 * An empty alias is replaced by the name. Any child whose name equals name, or whose alias
		 * equals the alias, causes CATALOG_DUPLICATE_FOLDER.
		 */
		private void checkDuplicateName(String id,String name,String alias){
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(node == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		if(StringUtil.isNullOrEmpty(alias)) alias = name;
		if(node.getChildNodes() != null){
			for(MyfavoriteNode child:node.getChildNodes()){
				//校验的时候,目录名、节点名和别名都需校验
				if(child.getName().equals(name)) throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER);
				if(alias.equals(child.getAlias())) throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER);
			}
		}
	}
	/**
	 * Returns null for an unknown id or for a node with no parent, which ends the walk in
	 * moveCatalogElement.
	 */
	private MyfavoriteNode getParentCatalogElement(String id){
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		MyfavoriteNode parentNode = null;
		if(node != null){
			parentNode = node.getParentNode();
		}
		return parentNode;
	}

	/**
	 * Filters the same way as getChildElements, but always sorts by custom order, whatever order
	 * the folder has stored.
	 */
	@SuppressWarnings("unchecked")
	public List<MyFavoriteElement> getChildElementsByCustomOrder(String parentid){
		List<MyFavoriteElement> elems = new ArrayList<MyFavoriteElement>(); 
		MyfavoriteNode parent = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(parentid);
		if(parent!=null){
			List<MyfavoriteNode> childs = parent.getChildNodes();
			if(childs!=null){
				ArrayList<String> resIds = new ArrayList<String>();
				for(MyfavoriteNode child:childs)
				{
					ResourceTreeNode n = child.getRealNode();
					if (n!=null)resIds.add(n.getId());
				}
				resIds = filterVisibleResOfCurrentClient(resIds);
				for(MyfavoriteNode child:childs)
				{
					ResourceTreeNode n = child.getRealNode();
					if (n!=null)
					{
						//增加根据手机类型过滤可见资源
						if (resIds.contains(n.getId()))
							elems.add(new MyFavoriteElement(child));
					}
					else
						elems.add(new MyFavoriteElement(child));
				}
				Collections.sort(elems,orderByCustomCompartor);
			}
		}
		return filterByLicenseComponent(elems);
	}
	
	/**
	 * 按组件授权过滤收藏元素
	 * @param elems
	 * @return
	 */
	private List<MyFavoriteElement> filterByLicenseComponent(List<MyFavoriteElement> elems){
		// Null or empty input is returned as it is. Otherwise a copy is filtered, so the caller's
		// list is not changed. Elements with no real node id, such as folders, are always kept.
		if(elems==null || elems.size()==0) return elems;
		List<MyFavoriteElement> result = new ArrayList<MyFavoriteElement>(elems);
		Iterator<MyFavoriteElement> it = result.iterator();
		while(it.hasNext()){
			MyFavoriteElement elem = it.next();
			if(elem.getRealNodeId()==null) continue;
			boolean accessible = FreeQueryModule.getInstance().getCatalogTreeModule().isAccessibleByLicenseComponent(elem.getRealNodeId());
			if(!accessible){
				it.remove();
			}
		}
		return result;
	}
	
	/**
	 * Depends on Collections.sort being stable. Sorting by date and then reversing puts the newest
	 * entries first; the final custom-order sort keeps that order among equal customOrder values
	 * and puts folders first again. Example: two entries with customOrder 0 created at t1 < t2 end
	 * up as t2, then t1.
	 */
	public List<MyFavoriteElement> getChildElementsByCustomOrderAndCreateDate(String parentid)
	{
		List<MyFavoriteElement> elems = getChildElements(parentid);
		Collections.sort(elems,orderByCreateDateCompartor);
		Collections.reverse(elems);
		Collections.sort(elems,orderByCustomCompartor);
		return elems;
	}
	
	@SuppressWarnings("unchecked")
	public void changeChildrenOrders(String parentId,List<String> childrenId){
		MyfavoriteNode catalog = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(parentId);
		if(catalog == null) throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		List<MyfavoriteNode> childNodes = new ArrayList<MyfavoriteNode>();
		for(int i=0;i<childrenId.size();i++){
			for(MyfavoriteNode child:catalog.getChildNodes()){
				if(child.getId().equals(childrenId.get(i))){
					MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(childrenId.get(i));
			 		childNodes.add(node);
			 		node.setCustomOrder(childrenId.size()-i);
			 		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(node);
				}
		 	}
		}
		catalog.setChildNodes(childNodes);
		FreeQueryDAOFactory.getMyfavoriteNodeDAO().update(catalog);
	}
	
	public ArrayList<String> filterVisibleResOfCurrentClient(ArrayList<String> resIds)
	{
		// A missing, empty or "pc" client type returns the same list unchanged. For "ipad" only
		// ids whose element has isShowOnPad are kept, for "iphone" only those with isShowOnPhone,
		// and any other type keeps none. Ids with no catalog element are always dropped.
		String clientType = (String) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("mobileClientType");
		if ((clientType==null) || ("".equals(clientType)) || "pc".equals(clientType))
			return resIds;
		ArrayList<String> filteredResIds = new ArrayList<String>();
		for (String resId : resIds)
		{
			ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(resId);
			if (elem!=null)
			{
				if (elem.isShowOnPad() && "ipad".equals(clientType))
					filteredResIds.add(resId);
				else if (elem.isShowOnPhone() && "iphone".equals(clientType))
					filteredResIds.add(resId);
			}
		}
		return filteredResIds;
	}
	/**
	 * 设置节点的自定义排序号
	 * @param id
	 * @param customOrder
	 * @return
	 */
	public boolean setCustomOrder(String id,int customOrder){
		// Returns false when no node has the id; otherwise sets the value on the loaded node and
		// returns true.
		MyfavoriteNode node = FreeQueryDAOFactory.getMyfavoriteNodeDAO().load(id);
		if(node!=null){
			node.setCustomOrder(customOrder);
			return true;
		}
		return false;
	}
}
