/*
 * Maps a group of users to the t_group table as a cached JPA entity, with annotations on the
 * getters so that persistence uses property access. Groups form a tree through parentGroup and its
 * inverse subGroups. They link to users through GroupToUser rows, to roles through GroupToRole
 * rows, and to the roles they created through Role.creatorGroup. Transient getters build views
 * from the loaded collections: the unwrapped users, and the role links and created roles limited
 * to the module's system id, with the created roles sorted by an ordering cached per request. The
 * department code is stored in orgId.
 */
package quararix.usermanager;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.config.ISystemConfigService;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_group")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
		// The queries take positional parameters. getByCode matches orgId, which is also where the
		// department code is kept. search applies like to name and alias but an exact match to
		// orgId.
		@NamedQuery(name = "Group.getRoot", query = "from Group g where g.parentGroup is null"),
		@NamedQuery(name = "Group.getByName", query = "from Group g where g.name = ?"),
		@NamedQuery(name = "Group.getByAlias", query = "from Group g where g.alias = ?"),
		@NamedQuery(name = "Group.getByCode", query = "from Group g where g.orgId = ?"),
		@NamedQuery(name = "Group.getByParentGroup", query = "from Group g where g.parentGroup = ?"),
		@NamedQuery(name = "Group.search", query = "from Group g where g.name like ? or g.alias like ? or g.orgId = ?")
})
@JSONFields(fields = {"id", "name", "alias", "desc", "departmentCode"})
public class Group implements IGroup, IDepartment, Serializable {

	private static final long serialVersionUID = 4150364880288288119L;

	// Primary key in c_groupid; hashCode and equals depend only on this value.
	private String id;

	private String name;
	
	private String alias;
	
	private String desc;

	private String orgId;

	private String departmentCode;

	private Group parentGroup;

	private List<Group> subGroups;

	private List<GroupToUser> assignedUsers;

	private List<GroupToRole> groupToRole;

	private List<Role> createdRoles;
	
	// Has no getter, so it is not part of the mapped state. It holds the module's system id after
	// the first filtered lookup, so later lookups reuse it.
	private String systemId;

	// Dereferences id, so a group needs its id set before it goes into a hash-based collection.
	public int hashCode() {
		return id.hashCode();
	}

	// Two groups are equal when their ids are equal, whatever their other fields hold.
	public boolean equals(Object obj) {
		if (obj instanceof Group)
			return ((Group) obj).getId().equals(getId());
		return false;
	}

	@Id
	@Column(name = "c_groupid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(nullable = false, name = "c_groupname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_groupalias")
	public String getAlias() {
		// Falls back to the name when no alias is set, so callers and alias sorting see the name.
		// For example, name "Sales" with a null alias returns "Sales".
		if (alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_groupdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_orgid")
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	// Root groups have a null parent; Group.getRoot selects exactly those.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pgroupid")
	public Group getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(Group parentGroup) {
		this.parentGroup = parentGroup;
	}

	// Inverse side of parentGroup, so only a child's parentGroup decides what is stored. The list
	// is ordered by alias and then name when it is loaded.
	@OneToMany(mappedBy = "parentGroup", fetch = FetchType.LAZY)
	@OrderBy("alias,name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Group> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(List<Group> subGroups) {
		this.subGroups = subGroups;
	}
	// The join rows are stored in the assignedUsers field but exposed as the groupToUserList
	// property.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "group")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<GroupToUser> getGroupToUserList() {
		return assignedUsers;
	}

	public void setGroupToUserList(List<GroupToUser> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}
	
	// Returns null rather than an empty list when the join rows are not set. Otherwise it builds a
	// new list, so sorting the result does not reorder the mapped collection.
	@Transient
	public List<User> getAssignedUsers() {
		List<User> userList = new ArrayList<User>();
		if (assignedUsers == null)
			return null;
		for (GroupToUser gtu : assignedUsers) {
			// The user with id "SCHEDULEADMIN" is left out of every member list built here.
			if ("SCHEDULEADMIN".equals(gtu.getUser().getId()))
				continue;
			userList.add(gtu.getUser());
		}
		return userList;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "group")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<GroupToRole> getGroupToRole() {
		return groupToRole;
	}
	
	@Transient
	public List<GroupToRole> getFilteredGroupToRole() {
		List<GroupToRole> filteredGroupToRole = null;
		if(filteredGroupToRole == null && groupToRole != null) {
			// The system id is fetched from the module only while the field is still null.
			if(systemId == null){
				systemId = UserManagerModule.getInstance().getSystemId();
			}
			filteredGroupToRole = new ArrayList<GroupToRole>();
			for (GroupToRole role : groupToRole) {
				// Keeps a link only when its role's system id matches. For example, links to roles
				// of systems "A" and "B" with module system "A" leave only the "A" link.
				if (role.getRole().getSystemId().equals(systemId)) {
					filteredGroupToRole.add(role);
				}
			}
		}
		// Null when groupToRole is null; otherwise a new list that may be empty.
		return filteredGroupToRole;
	}

	public void setGroupToRole(List<GroupToRole> groupToRole) {
		this.groupToRole = groupToRole;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "creatorGroup")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Role> getCreatedRoles() {
		return createdRoles;
	}
	
	@Transient
	public List<Role> getFilteredCreatedRoles() {
		List<Role> filteredCreatedRoles = null;
		if(filteredCreatedRoles == null && createdRoles != null) {
			if(systemId == null){
				systemId = UserManagerModule.getInstance().getSystemId();
			}
			filteredCreatedRoles = new ArrayList<Role>();
			for (Role role : createdRoles) {
				if (role.getSystemId().equals(systemId)) {
					filteredCreatedRoles.add(role);
				}
			}
		}
		
		// The ordering key is looked up as a request attribute first, so system config is read at
		// most once per request.
		String orderBy = (String) UserManagerModule.getInstance().getStateModule().getRequestAttribute("__USERMANAGER_ROLE_ORDERBY");
		if (orderBy == null) {
			ISystemConfigService systemConfig = UserManagerModule.getInstance().getSystemConfigService();
				if (systemConfig != null)
					orderBy = UserManagerModule.getInstance().getSystemConfigService().getValue("ROLE_ORDERBY");
				// The sentinel is stored when no setting exists, so a missing setting is also
				// cached for the request; it is turned back into null below.
				if (orderBy == null)
					orderBy = "_____NULL_____";
				UserManagerModule.getInstance().getStateModule().setRequestAttribute("__USERMANAGER_ROLE_ORDERBY", orderBy);
		}
		if (orderBy.equals("_____NULL_____"))
			orderBy = null;
		
		// Sorts only when createdRoles was present; the list sorted is the new filtered one.
		if (filteredCreatedRoles != null) {
			// The value "alias" sorts by alias using a Chinese-locale collator; any other value,
			// including none, sorts by name.
			if((orderBy != null) && orderBy.equals("alias"))
				Collections.sort(filteredCreatedRoles, new Comparator<Role>() {
					public int compare(Role o1, Role o2) {
						// When either alias is null the first role is reported as greater.
						if (o1.getAlias() == null || o2.getAlias() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getAlias(), o2.getAlias());
					}
				});
			else
				Collections.sort(filteredCreatedRoles, new Comparator<Role>() {
					public int compare(Role o1, Role o2) {
						if (o1.getName() == null || o2.getName() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					}
				});
		}
		return filteredCreatedRoles;
	}	

	public void setCreatedRoles(List<Role> createdRoles) {
		this.createdRoles = createdRoles;
	}

	// Returns null for every attribute name; nothing is looked up.
	public Object getAttribute(String attributeName) {
		return null;
	}

	/* (non-Javadoc)
	 * @see quararix.user.IDepartment#getDepartmentCode()
	 */
	@Transient
	public String getDepartmentCode() {
		// Reads orgId, and setDepartmentCode writes orgId, so both names share the c_orgid column.
		return getOrgId();
	}
	
	@Transient
	public boolean isDepartment() {
		// A group counts as a department only when its orgId is neither null nor empty.
		return !StringUtil.isNullOrEmpty(getDepartmentCode());
	}

	public void setDepartmentCode(String departmentCode) {
		setOrgId(departmentCode);
	}
}
