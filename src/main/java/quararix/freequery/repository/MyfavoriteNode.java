/*
 * Maps t_myfavorite, a per-user tree of favourites. Each node has a user id, an optional parent,
 * children ordered by order descending, and an optional lazy link to a resource tree node. The
 * named queries find a user's root (the node with no parent), all of a user's nodes, the nodes
 * pointing at one resource, and nodes sharing a type and alias. Unlike the other entities here, it
 * is not placed in the POJO second-level cache region.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

import quararix.catalogtree.ResourceTreeNode;
import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

/**
 * 我的收藏夹节点：用户的收藏目录（FAVORITE_TREENODE）或指向资源树节点(realNode)的收藏项
 */
@Entity
@Table(name = "t_myfavorite")
@NamedQueries({
	// getRootNode runs the first query with a unique lookup, so each user is expected to have a
	// single parentless node. getSameAliasNodes is not limited to one user, and the realNode
	// queries match on the id of the linked resource node.
	@NamedQuery(name = "MyfavoriteNode.getRootNode", query = "from MyfavoriteNode n where n.userid = ? and n.parentNode is null"),
	@NamedQuery(name = "MyfavoriteNode.getUserFavoriteNodes", query = "from MyfavoriteNode n where n.userid = ? order by n.order desc"),
	@NamedQuery(name = "MyfavoriteNode.getSameAliasNodes", query = "from MyfavoriteNode n where n.type = ? and n.alias = ?"),
	@NamedQuery(name = "MyfavoriteNode.getNodeByRealID", query = "from MyfavoriteNode n where n.realNode.id = ?"),
	@NamedQuery(name = "MyfavoriteNode.getNodeByRealIDAndUser", query = "from MyfavoriteNode n where n.realNode.id = ? and n.userid = ?")
})
public class MyfavoriteNode implements IEditableResource, Serializable {
	private static final long serialVersionUID = 2313862781740151473L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	// order drives the descending sort of both a user's node list and each node's children.
	// customOrder is only stored and read; no sort here uses it.
	private int order;
	private int customOrder;
	private String userid;
	private String extended;
	private Date createdDate;
	private Date lastModifiedDate;
	private ResourceTreeNode realNode;
	private MyfavoriteNode parentNode;
	private List<MyfavoriteNode> childNodes;

	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		// Because mapping is on the getters, Hibernate saves what this returns. When
		// StringUtil.isNullOrEmpty holds for the alias, c_alias is written with the name, and the
		// alias-based query then matches that name.
		if (StringUtil.isNullOrEmpty(alias))
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Column(name = "c_customorder")
	public int getCustomOrder() {
		return customOrder;
	}

	public void setCustomOrder(int customOrder) {
		this.customOrder = customOrder;
	}

	@Column(name = "c_userid")
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	@Column(name = "c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_created")
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_lastmodified")
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	// Lazy: the linked resource node loads only when it is first touched, which needs an open
	// session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_realid")
	public ResourceTreeNode getRealNode() {
		return realNode;
	}

	public void setRealNode(ResourceTreeNode realNode) {
		this.realNode = realNode;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pid")
	public MyfavoriteNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(MyfavoriteNode parentNode) {
		this.parentNode = parentNode;
	}

	// This is the inverse side, owned by parentNode, so changing this list alone does not move a
	// node in the database. MyfavoriteNodeDAO.deleteByResourceId removes a node from its parent's
	// list before deleting it, which keeps a loaded list in step.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parentNode")
	@OrderBy("order desc")
	public List<MyfavoriteNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<MyfavoriteNode> childNodes) {
		this.childNodes = childNodes;
	}
}
