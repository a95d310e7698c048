/*
 * Wraps one Group entity with business operations. Reads go to the entity, and member and subgroup
 * lists are sorted by orderings taken from system config. Role links are replaced wholesale, with
 * each link saved through GroupToRoleDAO. Tree walks collect descendant groups, users and created
 * roles, and climb the parent chain for inherited roles. The static helpers keep both sides of the
 * parent-child relation in step and save changes through GroupDAO.
 */
package quararix.usermanager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import quararix.config.ISystemConfigService;
import quararix.user.IRole;
import quararix.util.UUIDGenerator;

public class GroupBO {

    /**
     * All getters read the wrapped entity directly, so changes made to it show up at once.
     */
    private Group group;

    public GroupBO(Group group){
        this.group = group;
    }

    /**
     * Equal only to another GroupBO wrapping a group with the same id; a bare Group is never
     * equal.
     */
    public boolean equals(Object theGroup) {
        if (!(theGroup instanceof GroupBO))
            return false;
        if (group.getId().equals(((GroupBO) theGroup).getId()))
            return true;
        return false;
    }

    public int hashCode() {
        return group.getId().hashCode();
    }

    public Group toGroup(){
        return group;
    }

    public String getId(){
        return group.getId();
    }

    public String getName(){
        return group.getName();
    }

    public String getAlias() {
        return group.getAlias();
    }
    /**
     * Used only by update(alias, desc, orgId), which saves only when something changed.
     */
    private void setAlias(String alias) {
    	group.setAlias(alias);
    }
    public String getDesc() {
        return group.getDesc();
    }
    private void setDesc(String desc) {
    	group.setDesc(desc);
    }
    public String getOrgId() {
        return group.getOrgId();
    }
    private void setOrgId(String orgId) {
    	group.setOrgId(orgId);
    }
    public List<User> getAssignedUsers() {
        // Group.getAssignedUsers returns a new list, so the sort below leaves the mapped
        // collection untouched.
        List<User> result = group.getAssignedUsers();
        String orderBy = null;
        // USER_ORDERBY is read on every call; "alias" sorts by alias, and anything else sorts by
        // name.
        ISystemConfigService systemConfig = UserManagerModule.getInstance().getSystemConfigService();
        if (systemConfig != null)
        	orderBy = systemConfig.getValue("USER_ORDERBY");
        
        if (result != null) {
        	if ((orderBy != null) && orderBy.equals("alias"))
                Collections.sort(result, new Comparator<User>(){
					public int compare(User o1, User o2) {
						if (o1.getAlias() == null || o2.getAlias() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getAlias(), o2.getAlias());
					}
                });
        	else 
                Collections.sort(result, new Comparator<User>(){
					public int compare(User o1, User o2) {
						if (o1.getName() == null || o2.getName() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					}
                });
        }	
        return result;
    }    

    public List<GroupToRole> getGroupToRole() {
        return group.getGroupToRole();
    }    
    
    /**
     * Replaces every role link of the group. Each entry of roleInfo holds a role id and then a
     * descend flag. For example, ["r1", "true"] links role r1 with descend set, since the flag
     * compare ignores case and any other text means false. A null roleInfo removes all links.
     */
    public void setAssignedRoles(List<List<String>> roleInfo) {
		
    	List<GroupToRole> groupToRole = group.getGroupToRole();
    	if(groupToRole == null) {
    		groupToRole = new ArrayList<GroupToRole>();
    	} else {
    		for(GroupToRole gtr : groupToRole){
    			GroupToRoleDAO.getInstance().delete(gtr);
    		}
    		// Clearing the loaded list keeps the same collection instance, which is then refilled
    		// with the new links.
    		groupToRole.clear();
    	}

    	if(roleInfo != null){
	    	for(int i = 0; i < roleInfo.size(); i ++) {
			GroupToRole gtoR = new GroupToRole();
	    		gtoR.setId(UUIDGenerator.generate());
	    		// Each entry needs at least two elements, or get(1) throws.
	    		gtoR.setRole(RoleDAO.getInstance().load(roleInfo.get(i).get(0)));
	    		gtoR.setGroup(group);
	    		gtoR.setDescend(roleInfo.get(i).get(1).equalsIgnoreCase("TRUE"));
				groupToRole.add(gtoR);
	    	}
    	}
		// At this point the list holds only the new links, so only they are saved.
		for(GroupToRole gtr : groupToRole){
			GroupToRoleDAO.getInstance().save(gtr);
		}
		
		group.setGroupToRole(groupToRole);
		update();
    }
    
    public Group getParentGroup() {
        return getParentGroup(group);
    }   

    public List<Role> getCreatedRoles() {
        return group.getCreatedRoles();
    }


    /**
     * Empties and refills the current list object instead of swapping it, which keeps Hibernate's
     * collection instance. Throws if createdRoles is null or the group's list is null. The list is
     * the inverse side, so each role's creator group is set and the role saved.
     */
    public void setCreatedRoles(List<Role> createdRoles) {
        List<Role> roleList = group.getCreatedRoles();
        roleList.clear();
        roleList.addAll(createdRoles);
        for (Role role : createdRoles) {
            role.setCreatorGroup(group);
            RoleDAO.getInstance().update(role);
        }
        group.setCreatedRoles(roleList);
        update();
    }

    public List<Group> getSubGroups() {
        return getSubGroups(group);
    }
    
    /**
     * 更新（不可修改名称）
     */
    public void update(String alias, String desc, String orgId) {        
        // Writes only when some non-null argument differs; a null argument leaves its field as it
        // is. Alias is compared through getAlias, so with no alias set, passing the current name
        // counts as no change.
        boolean changed = false;
        if (alias != null && !alias.equals(getAlias())) {
            changed = true;
            setAlias(alias);
        }
        if (desc != null && !desc.equals(getDesc())) {
            changed = true;
            setDesc(desc);
        }        
        if (orgId != null && !orgId.equals(getOrgId())) {
            changed = true;
            setOrgId(orgId);
        }
        if (changed){
            GroupDAO.getInstance().update(group);
        }
    }

    private void update() {
        GroupDAO.getInstance().update(group);
    }

    
	/**
	 * Collects members of every descendant group and of the group itself, dropping repeats through
	 * List.contains.
	 */
	public List<User> getDescendUsers() {
		List<User> userList = new ArrayList<User>();
		List<Group> subGroupList = getDescendGroups();

		if (subGroupList == null)
			subGroupList = new ArrayList<Group>();
		
		if (!subGroupList.contains(this.group))
			subGroupList.add(this.group);

		for (Group group : subGroupList) {
			List<User> uList = group.getAssignedUsers();
			if (uList != null && uList.size() > 0)
				for (User u : uList) {
					if (!userList.contains(u))
						userList.add(u);
			}
		}

		return userList;
	}
	
	/**
	 * 获得组的所有子孙组
	 * @return
	 */
	public List<Group> getDescendGroups() {
		// Builds a depth-first pre-order list of all descendants, not including the group itself.
		// Each level's children are sorted by GROUP_ORDERBY as they are fetched.
		List<Group> list = new ArrayList<Group>();
		List<Group> groupList = getSubGroups();
		if (groupList != null && groupList.size() > 0)
			for (Group group : groupList)
				getSubGroups(group, list);
		return list;
	}
	
	/**
	 * Adds the group if it is not yet listed, then recurses into its sorted children.
	 */
	private void getSubGroups(Group group, List<Group> list) {
		if ((group != null) && !list.contains(group))
			list.add(group);		
		List<Group> groupList = getSubGroups(group);
		if (groupList != null && groupList.size() > 0)
			for (Group gp : groupList)
				getSubGroups(gp, list);
	}
	
	/**
	 * 直接属于本组的角色
	 * @return
	 */
    public List<RoleForGroup> getDirectRoles() {
    	// Null when the group has no link list; otherwise one RoleForGroup per link, carrying its
    	// descend flag.
    	List<GroupToRole> tmp = group.getGroupToRole();
		if (tmp == null) {
			return null;
		}
        List<RoleForGroup> roleList = new ArrayList<RoleForGroup>();
        for (GroupToRole gtor : tmp) {
            roleList.add(new RoleForGroup(gtor.getRole(), gtor.isDescend()));
        }
		return roleList;
	}
    
	/**
	 * 获得该组所有角色，包括直接所属和继承
	 * @return
	 */
    public List<RolesOfGroup> getAllRoles(){    	
    	// The first entry is the group itself with its direct roles, which may be null. After it
    	// come the ancestors, nearest first, but only those that pass roles down.
    	List<RolesOfGroup> list = new ArrayList<RolesOfGroup>();

    	list.add(new RolesOfGroup(group, getDirectRoles()));
        Group pGroup = getParentGroup(group);
        if (pGroup != null)
           	getRoleOfParent(pGroup, list);
    	return list;
    }
   
    /**
     * 获得该组所有角色，包括直接所属和继承
     * @return
     */
    public List<IRole> getAllRoleList(){
        // Direct roles, whether passed down or not, are followed by inherited ones; a role found
        // in both places appears twice.
        List<IRole> list = new ArrayList<IRole>();
        List<RoleForGroup> directRoles = getDirectRoles();
    	if (directRoles != null)
    		for (RoleForGroup rfg : directRoles)
    			list.add(rfg.getRole());
    	list.addAll(getInheritedRoles());
    	return list;
    }

    /**
     * Walks up the parent chain, keeping only the links marked as descending. For example, parent
     * P with r1 (descend) and r2 (not), and grandparent G with r3 (not), add just one entry: P
     * with r1.
     */
    private void getRoleOfParent(Group group, List<RolesOfGroup> list){
    	if (group == null)
    		return;
    	    	
    	List<RoleForGroup> rList = new ArrayList<RoleForGroup>();
    	List<GroupToRole> gtoRList = group.getGroupToRole();    	
		if (gtoRList != null && gtoRList.size() > 0)
			for (GroupToRole gtoR : gtoRList)
				if (gtoR.isDescend())	// 只有可以下传的才在下面看的到
					rList.add(new RoleForGroup(gtoR.getRole(), gtoR.isDescend()));		

		if (rList.size() > 0)
			list.add(new RolesOfGroup(group, rList));

		// Recursion ends at a root group, whose parent is null.
		if (getParentGroup(group) != null)
	    	getRoleOfParent(getParentGroup(group), list);    	
    }
    
    /**
	 * 获得组直接及下级组下创建的角色集合
	 * 
	 * @return
	 */
	public List<Role> getDescendCreatedRoles() {
		// Gathers the roles created by every descendant group and by this group, with repeats
		// removed through List.contains.
		List<Role> roleList = new ArrayList<Role>();
		List<Group> subGroupList = getDescendGroups();

		if (subGroupList == null)
			subGroupList = new ArrayList<Group>();

		if (!subGroupList.contains(this))
			subGroupList.add(this.group);

		for (Group group : subGroupList) {
			List<Role> rList = group.getCreatedRoles();
			if (rList != null)
				for (Role r : rList) {
					if (!roleList.contains(r))
						roleList.add(r);
				}
		}

		return roleList;
	}  
    
    /**
     * 获得继承角色
     * @return
     */
    public List<Role> getInheritedRoles(){    	
        // Reuses the parent walk and flattens its result, nearest ancestor first.
        List<RolesOfGroup> list = new ArrayList<RolesOfGroup>();
        List<Role> roleList = new ArrayList<Role>();
        Group pGroup = getParentGroup(group);
        if (pGroup != null)
           	getRoleOfParent(pGroup, list);
        for (Iterator it = list.iterator(); it.hasNext();) {
        	RolesOfGroup rg = (RolesOfGroup) it.next();
			List<RoleForGroup> rdList = (List<RoleForGroup>) rg.getRolesList();
			for (Iterator rdListIt = rdList.iterator(); rdListIt.hasNext();) {				
				RoleForGroup rid = (RoleForGroup) rdListIt.next();
				if (rid.isDescend())
					roleList.add((Role) rid.getRole());
			}
		}
    	return roleList;
    }    	    

    /**
     * Sorts the entity's own subgroup list in place and returns it; a null group or a null list
     * gives a new empty list. GROUP_ORDERBY "alias" sorts by alias, "code" sorts by department
     * code, and anything else sorts by name, all using a Chinese-locale collator.
     */
    public static List<Group> getSubGroups(Group group) {
        List<Group> result = group == null ? null : group.getSubGroups();        
        if (result == null) {
            return new ArrayList<Group>();
        }
        
        String orderBy = null;
        ISystemConfigService systemConfig = UserManagerModule.getInstance().getSystemConfigService();
        if (systemConfig != null)
        	orderBy = systemConfig.getValue("GROUP_ORDERBY");
        
        if (result != null){
        	if((orderBy != null) && orderBy.equals("alias"))
        		Collections.sort(result, new Comparator<Group>(){
					public int compare(Group o1, Group o2) {
						if (o1.getAlias() == null || o2.getAlias() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getAlias(), o2.getAlias());
					}
                });
        	else if ((orderBy != null) && orderBy.equals("code"))
        		Collections.sort(result, new Comparator<Group>(){
					public int compare(Group o1, Group o2) {
						// Groups that are not departments have a null code, and a null on either
						// side makes the first group compare as greater.
						if (o1.getDepartmentCode() == null || o2.getDepartmentCode() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getDepartmentCode(), o2.getDepartmentCode());
					}
                });
        	else
        		Collections.sort(result, new Comparator<Group>(){
					public int compare(Group o1, Group o2) {
						if (o1.getName() == null || o2.getName() == null)
							return 1;
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					}
                });
        }	
        return result;
    }
    
    /**
     * Updates the parent before deleting the child, so the parent's collection no longer holds the
     * deleted group.
     */
    public static void removeSubGroup(Group group, Group subGroup){
        group.getSubGroups().remove(subGroup);
        GroupDAO.getInstance().update(group);
        GroupDAO.getInstance().delete(subGroup);
    }

    /**
     * Sets and saves the owning side first, then adds the child to the parent's list only if it is
     * absent. Unlike setParentGroup, it leaves any previous parent's list alone.
     */
    public static void addSubGroup(Group group, Group subGroup){
    	subGroup.setParentGroup(group);
    	GroupDAO.getInstance().update(subGroup);
    	List<Group> groups = group.getSubGroups();
    	if (groups == null){
    		groups = new ArrayList<Group>();
    		group.setSubGroups(groups);
    	}
        if (!groups.contains(subGroup)){
            groups.add(subGroup);
            GroupDAO.getInstance().update(group);
        }
    }

    /**
     * Returns null for a null group.
     */
    public static Group getParentGroup(Group group) {
        return group == null ? null : group.getParentGroup();
    }

    /**
     * Moves a group: it is removed from its old parent's list and saved, then its new parent is
     * set and saved, then it is added to the new parent's list. pgroup must be non-null, and an
     * existing old parent must have a non-null subgroup list.
     */
    public static void setParentGroup(Group group, Group pgroup) {
        Group oldParentGroup = getParentGroup(group);
        if (oldParentGroup != null){
            oldParentGroup.getSubGroups().remove(group);
            GroupDAO.getInstance().update(oldParentGroup);
        }
        
        group.setParentGroup(pgroup);
        GroupDAO.getInstance().update(group);
        
        List<Group> groups = pgroup.getSubGroups();
        if (groups == null){
        	groups = new ArrayList<Group>();
        	pgroup.setSubGroups(groups);
        }
        if (!groups.contains(group)){
            groups.add(group);
            GroupDAO.getInstance().update(pgroup);
        }
    }

}
