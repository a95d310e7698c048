/*
 * Maps one row of t_user to a user object, with annotations on the getters so that Hibernate reads
 * and writes each column through them. The named queries declared here take positional parameters
 * and are run by UserDAO; the last one finds users through matching UserAttribute rows. Group
 * membership is reached through lazily loaded GroupToUser rows, and roles through the t_user_role
 * join table. Both collections share the read-write second-level cache region "POJO" with the
 * entity itself. The enabled flag is kept as a string column and read as a boolean by isEnabled.
 */
package quararix.usermanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.user.IUser;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 该类对应数据库t_User 表，代表数据库系统中的一个用户。
 * 对外提供存取用户相关信息的方法
 * 
 */
@Entity
@Table(name = "t_user")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
    @NamedQuery(name = "User.getByName", query = "from User u where u.name = ?"),
    @NamedQuery(name = "User.getByAlias", query = "from User u where u.alias = ?"),
    @NamedQuery(name = "User.likeName", query = "from User u where (u.name like ? or u.alias like ?) and u.id <> ? and u.id <> ? "),
    @NamedQuery(name = "User.searchAllByCondition", query = "from User u where (u.name like ? or u.alias like ? or u.id like ?) and u.id <> ? and u.id <> ? order by u.alias, u.name"),
    @NamedQuery(name = "User.getByExtendedValue", query = "from User u where u.id in (select c.userId from UserAttribute c where c.key = ? and c.value = ?)"),

})
@JSONFields(fields = { "id", "name", "alias", "desc", "enabled" })
public class User implements IUser, Serializable {
	private static final long serialVersionUID = -7528607780744233063L;
	private String id;
	private String name;
	private String alias;
	private String password;
	private String desc;
	private String enabled;
	private List<GroupToUser> assignedGroups;
	private List<Role> assignedRoles;

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			return ((User) obj).getId().equals(getId());
		}
		return false;
	}

	@Override
	@Id
	@Column(name = "c_userid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(nullable = false, name = "c_username")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_useralias")
	public String getAlias() {
		// A missing alias falls back to the name, and since the mapping goes through this getter,
		// that fallback is what Hibernate writes to c_useralias.
		if (this.alias == null) {
			return this.getName();
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_userpwd")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	@Column(name = "c_userdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_isenabled")
	public String getEnabledCol() {
		return enabled;
	}

	public void setEnabledCol(String isEnabled) {
		this.enabled = isEnabled;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "user")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<GroupToUser> getGroupToUserList() {
		return this.assignedGroups;
	}

	public void setGroupToUserList(List<GroupToUser> assignedGroups) {
		this.assignedGroups = assignedGroups;
	}

	@Transient
	public List<Group> getAssignedGroups() {
		// Returns null, not an empty list, when the GroupToUser list is unset; an empty list
		// yields an empty result, and the groups keep the order of the join rows.
		List<Group> groupList = new ArrayList<Group>();
		if (this.assignedGroups == null) {
			return null;
		}
		for (GroupToUser gtu : this.assignedGroups) {
			groupList.add(gtu.getGroup());
		}
		return groupList;
	}

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "t_user_role", joinColumns = @JoinColumn(name = "c_userid"), inverseJoinColumns = @JoinColumn(name = "c_roleid"))
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	
	public List<Role> getAssignedRoles() {
		return assignedRoles;
	}

	@Transient
	public List<Role> getAssignedRolesFiltered() {
		List<Role> roles = this.getAssignedRoles();
		List<Role> filteredAssignedRoles = null;
		if (filteredAssignedRoles == null && roles != null) {
			// Keeps only roles whose system id equals the module's current one: with system id S1
			// and roles from S1, S2, S1, two roles are returned. Each role's system id must be
			// non-null, since equals is called on it.
			String systemId = UserManagerModule.getInstance().getSystemId();
			filteredAssignedRoles = new ArrayList<Role>();
			for (Role role : roles) {
				if (role.getSystemId().equals(systemId)) {
					filteredAssignedRoles.add(role);
				}
			}
		}
		return filteredAssignedRoles;
	}

	public void setAssignedRoles(List<Role> assignedRoles) {
		this.assignedRoles = assignedRoles;
	}

	public Object getAttribute(String attributeName) {

		return null;
	}

	@Transient
	public String getEnabled() {
		return this.getEnabledCol();
	}

	public void setEnabled(String isEnabled) {
		this.setEnabledCol(isEnabled);
	}

	@Override
	@Transient
	public boolean isEnabled() {
		// Only the exact string "1" counts as enabled; null, empty, "0" or "true" all give false.
		if ((!StringUtil.isNullOrEmpty(this.enabled)) && this.enabled.equals("1")) {
			return true;
		} else {
			return false;
		}
	}
}
