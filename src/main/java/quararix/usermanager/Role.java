/*
 * Hibernate/JPA entity for a role in table t_role, kept in the read-write second-level cache
 * region "POJO". A role belongs to a creator group and is granted to groups through GroupToRole
 * links. It owns its function assignments through join table t_role_func and is the inverse side
 * of the user assignments. Identity is the role id alone. The named queries match by name, by
 * alias, by alias within a group, or by a like pattern.
 */
package quararix.usermanager;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.user.IRole;
import quararix.util.JSONFields;

@Entity
@Table(name = "t_role")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
		// Queries use positional "?" parameters, filled in order by the Object[] arrays that
		// RoleDAO passes.
		@NamedQuery(name = "Role.getByName", query = "from Role r where r.name = ?"),
		@NamedQuery(name = "Role.getByAlias", query = "from Role r where r.alias = ?"),
		@NamedQuery(name = "Role.likeName", query = "from Role r where r.name like ? or r.alias like ?"),
		@NamedQuery(name = "Role.getByAliasAndGroup", query = "from Role r where r.alias = ? and r.groupId = ?") })
@JSONFields(fields = { "id", "name", "alias", "desc", "componentDefine" })
public class Role implements IRole, Serializable {

	private static final long serialVersionUID = -9206242163587033816L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String systemId;
	private String groupId;
	private String componentDefine;

	private Group creatorGroup;
	private List<GroupToRole> groupToRole;
	private List<Function> assignedFunctions;
	private List<User> assignedUsers;

	// Hash and equality depend only on id. A Role with no id set throws on hashCode, so it should
	// be placed in hash-based collections only after its id is assigned.
	public int hashCode() {
		return id.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof Role) {
			// Another Role instance with the same id is equal, whatever its other fields. Anything
			// that is not a Role, including a RoleBO, is never equal.
			return ((Role) obj).getId().equals(this.getId());
		}
		return false;
	}

	@Id
	@Column(name = "c_roleid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(nullable = false, name = "c_rolename")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_rolealias")
	public String getAlias() {
		// Falls back to the name when no alias is set. Mapping annotations sit on the getters, so
		// Hibernate uses property access and reads through this getter; a null alias is therefore
		// written as the name.
		if (alias == null)
			return getName();
		else
			return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_roledesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	// Read-only view of the c_groupid column. Setting it does not change what is stored, because
	// the column is written only through creatorGroup below.
	@Column(name = "c_groupid", insertable=false, updatable=false)
	public String getGroupId() {
		return groupId;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_groupid")
	public Group getCreatorGroup() {
		return creatorGroup;
	}

	public void setCreatorGroup(Group creatorGroup) {
		this.creatorGroup = creatorGroup;
	}

	// The inverse side, owned by GroupToRole's role property. The link rows come from GroupToRole,
	// not from edits to this list.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "role")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<GroupToRole> getGroupToRole() {
		return groupToRole;
	}

	public void setGroupToRole(List<GroupToRole> groupToRole) {
		this.groupToRole = groupToRole;
	}

	// The owning side of the role-function relation. Replacing or editing this list and saving the
	// role rewrites the rows in t_role_func.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "t_role_func", joinColumns = { @JoinColumn(name = "c_roleid") }, inverseJoinColumns = { @JoinColumn(name = "c_funcid") })
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Function> getAssignedFunctions() {
		return assignedFunctions;
	}

	public void setAssignedFunctions(List<Function> assignedFunctions) {
		this.assignedFunctions = assignedFunctions;
	}

	// The inverse side of User.assignedRoles. Under JPA rules, the join table is written from the
	// User side.
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "assignedRoles")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<User> getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(List<User> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	@Column(name = "c_sysid")
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Column(name = "c_compdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

}
