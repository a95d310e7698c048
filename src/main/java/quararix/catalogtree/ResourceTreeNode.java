/*
 * Maps each row of t_restree to a Hibernate entity through annotations on its getters, with a
 * self-reference that links every node to its parent and its children. The named HQL queries look
 * nodes up by parent, name, type or keyword, and the delete query removes nodes by id prefix. Rows
 * are held in the second-level cache region "POJO" with read-write concurrency. Two nodes count as
 * equal when their ids are equal, whatever their other fields hold.
 */
package quararix.catalogtree;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.util.StringUtil;

/**
 * A node of the catalog tree (t_restree). The id of a node is the id of the resource it shows;
 * the type names the kind of resource. The permission column holds the node's permission XML
 * (Permissions element: inherited flag and owner, with one Permission element per assignment); the
 * extended column holds a JSON object of display settings.
 */
@Entity
@Table(name = "t_restree")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Root and child lists sort by order descending and then by alias, which is the same order
	// that @OrderBy gives childNodes. The parameters are positional "?" markers. In the search
	// queries only the columns are lower-cased, so the caller must pass a lower-case pattern.
	@NamedQuery(name = "ResourceTreeNode.getRootNodes", query = "from ResourceTreeNode n where n.parentNode is null order by n.order desc, n.alias"),
	@NamedQuery(name = "ResourceTreeNode.getChildNodes", query = "from ResourceTreeNode n where n.parentNode.id = ? order by n.order desc, n.alias"),
	@NamedQuery(name = "ResourceTreeNode.getByName", query = "from ResourceTreeNode n where n.name = ?"),
	@NamedQuery(name = "ResourceTreeNode.getByType", query = "from ResourceTreeNode n where n.type = ?"),
	@NamedQuery(name = "ResourceTreeNode.getChildByName", query = "from ResourceTreeNode n where n.parentNode.id = ? and n.name = ?"),
	@NamedQuery(name = "ResourceTreeNode.getRootByName", query = "from ResourceTreeNode n where n.parentNode is null and n.name = ?"),
	@NamedQuery(name = "ResourceTreeNode.search", query = "from ResourceTreeNode n where lower(n.name) like ? or lower(n.alias) like ?"),
	@NamedQuery(name = "ResourceTreeNode.searchAliasOfType", query = "from ResourceTreeNode n where n.type = ? and lower(n.alias) like ?"),
	@NamedQuery(name = "ResourceTreeNode.deletePrestoMpp", query = "delete from ResourceTreeNode n where n.id like 'TAB.QuararixUnionDB.QuararixCache.QuararixCache%' or n.id like 'FIELD.QuararixUnionDB.QuararixCache.QuararixCache%'")
})
public class ResourceTreeNode implements Serializable {
	private static final long serialVersionUID = 1L;

	// The primary key, and the only field that equals and hashCode read. A node whose id changes
	// after it was put into a hash set or map can no longer be found there.
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	// A primitive, so a new node starts at 0, which sorts after every sibling with a positive
	// order.
	private int order;
	private String permission;
	private String status;
	private String extended;
	private Date createdDate;
	private Date lastModifiedDate;
	// Null for a root node; the root queries match on "parentNode is null".
	private ResourceTreeNode parentNode;
	// The inverse side of parentNode, so adding or removing list entries does not change c_pid;
	// set parentNode on the child instead.
	private List<ResourceTreeNode> childNodes;

	// Placing @Id on a getter makes Hibernate read and write every column through the getters and
	// setters, so the other mapping annotations must also stay on getters.
	@Id
	@Column(name = "c_resid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_resalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_resdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_restype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Position among the siblings: higher orders come first.
	 */
	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * The permission XML of the node.
	 */
	@Column(name = "c_perm")
	@Type(type = "quararix.repository.StringClobType")
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	/**
	 * The name of a ResourceStatus, or null.
	 */
	@Column(name = "c_status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	@Column(name = "c_created")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Column(name = "c_lastmodified")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	// Lazy, so the parent may be a proxy that loads only when used; touching it after its session
	// closes throws.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pid")
	public ResourceTreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ResourceTreeNode parentNode) {
		this.parentNode = parentNode;
	}

	// The @OrderBy clause names entity properties, not columns.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parentNode")
	@OrderBy("order desc, alias")
	public List<ResourceTreeNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ResourceTreeNode> childNodes) {
		this.childNodes = childNodes;
	}

	@Override
	public boolean equals(Object obj) {
		// Reading the other node's id through getId() rather than its field lets a Hibernate proxy
		// subclass, whose fields stay empty, still compare equal to its real node.
		return obj instanceof ResourceTreeNode && StringUtil.equals(getId(), ((ResourceTreeNode) obj).getId());
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, so the hash of a node changes once an id is set.
		String key = getId();
		return key == null ? 0 : key.hashCode();
	}
}
