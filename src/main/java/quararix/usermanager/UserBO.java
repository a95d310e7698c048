/*
 * Wraps one User entity to answer role, group and permission questions and to write changes
 * through the UserDAO, RoleDAO, GroupDAO and GroupToUserDAO singletons. Many reads call reloadUser
 * first, which swaps the wrapped user for a fresh load by id, so they see stored state rather than
 * earlier in-memory edits. A user's roles come from direct assignment plus group grants, walked up
 * the parent-group chain; above the user's own groups, only grants flagged descend pass. Passwords
 * are stored with a one-character scheme prefix chosen from the configured default encrypt type,
 * and checked by that prefix. Group membership is held as GroupToUser links, kept on both the user
 * and the group side.
 */
package quararix.usermanager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.Bootstrap;
import quararix.QuararixException;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.usermanager.auth.IAuthentication;
import quararix.util.UUIDGenerator;
import quararix.util.UserLevel;
import quararix.util.ValidationType;

public class UserBO {

	private static Logger log = Logger.getLogger(UserBO.class);
	/**
	 * Built on first use by getAuth from the configured validation class, then reused for the life
	 * of this wrapper.
	 */
	private IAuthentication auth;

	/**
	 * Replaced by reloadUser, so a reference obtained earlier through toUser may no longer be the
	 * instance this wrapper edits.
	 */
	private User user;
	/**
	 * When true, setPassword stores its argument unchanged, for callers that pass an already
	 * prefixed value; when false it is hashed first.
	 */
	private boolean encryptedPassword = false;
    private IStateModule stateModule;
    private UserManagerConfig userManagerConfig;

	/**
	 * Reads the state module and config from the UserManagerModule singleton, which must already
	 * be set up before any UserBO is built.
	 */
	public UserBO(User user) {
		this.user = user;
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		stateModule = userManagerModule.getStateModule();
        userManagerConfig = userManagerModule.getUserManagerConfig();
	}

    /**
     * Two wrappers are equal when their user ids match, whatever state each loaded copy holds;
     * hashCode below uses the same id, so the two stay consistent.
     */
    @Override
	public boolean equals(Object user) {
		if (!(user instanceof UserBO))
			return false;
		if (this.user.getId().equals(((UserBO) user).getId()))
			return true;
		return false;
	}

    @Override
	public int hashCode() {
		return this.user.getId().hashCode();
	}

	/**
	 * Returns the currently wrapped instance itself, not a copy.
	 */
	public User toUser() {
		return this.user;
	}

	public String getId() {
		return user.getId();
	}

	public String getName() {
		return user.getName();
	}

	public String getAlias() {
		return user.getAlias();
	}

	private void setAlias(String alias) {
		user.setAlias(alias);
	}

	public String getDesc() {
		return user.getDesc();
	}

	private void setDesc(String desc) {
		user.setDesc(desc);
	}

	public String getPassword() {
		return user.getPassword();
	}

	/**
	 * Used by update(...): with the default flag the plain text is hashed by the configured scheme
	 * before it is set on the entity; nothing is saved here.
	 */
	protected void setPassword(String password) {
		if (isEncryptedPassword())
			user.setPassword(password);
		else
			user.setPassword(getEncryptPassword(password));
	}

    public boolean isEnabled() {
        return user.isEnabled();
    }

    /**
     * The entity keeps this flag as a string; update(...) only ever writes "1" or "0".
     */
    private void setEnabled(String enabled) {
        user.setEnabled(enabled);
    }

	/**
	 * 获得用户的直接父组
	 */
	public List<Group> getParentGroup() {
		// Reloads first, so the groups reflect the stored record.
		reloadUser();
		return getAssignedGroups();
	}

    /**
     * Gives the same list as getParentGroup: a reload, then a copy of the assigned groups.
     */
    public List<Group> getParentGroupInCurHierarchy() {
    	reloadUser();
		return getAssignedGroupsInCurHierarchy();
	}

	/**
	 * 获得用户的角色对象集合
	 */
	public List<Role> getAssignedRoles() {
        // No reload here, so the result reflects whatever user instance is currently wrapped.
        return user.getAssignedRolesFiltered();
	}

	/**
	 * 为用户设置多个角色
	 *
	 * @param roleIdList
	 *            要分配的角色的Id集合,已经分配的角色不会改变,
	 *            已分配但不在roleIdList中的角色,将会删除
	 */
	public void setAssignedRoles(List<String> roleIdList) {
		// Always keeps each role's own user list in step with the user's roles.
		setAssignedRolesInner(roleIdList, true);
	}

	/**
	 * 为用户设置多个角色
	 *
	 * @param roleIdList
	 * @param updateRoleCache
	 *            是否同时更新角色中的用户列表
	 */
	public void setAssignedRolesInner(List<String> roleIdList, boolean updateRoleCache) {
	    // Works on a copy of the requested ids. Each requested role that is already assigned is
	    // struck from both needRemove and the copy. Roles left in needRemove are then dropped, and
	    // ids left in the copy are added. Example: assigned {A,B}, requested [B,C]: B is struck, A
	    // is dropped, C is added, giving {B,C}.
	    List<String> newRoleIdList = new ArrayList<String>(roleIdList);
	    // 已经授予权限的角色不会改变，
        List<Role> list = getAssignedRoles();

        boolean changed = false;

        // With no current roles, every requested id counts as new.
        if(list == null){
            list = new ArrayList<Role>();
        }
        else{
            //已有但不在roleIdList中的角色,将会删除
            List<Role> needRemove = new ArrayList<Role>(list);
            //原有中已经包含的编号移除
            for(Iterator<String> it = newRoleIdList.iterator(); it.hasNext(); ){
                String id = it.next();

                Role role = RoleDAO.getInstance().load(id);
                // Matching relies on Role equality with the freshly loaded instance; an id that
                // loads nothing stays in the copy and is skipped later.
                if(needRemove.remove(role)) {
                    it.remove();
                }
            }
            //先移除掉不在新列表中的角色
            if(needRemove.size()>0){
                changed = true;
                for(Role r : needRemove) {
                    if(updateRoleCache) {
                        // Keeps the role side consistent by taking this user out of the role's
                        // user list and saving the role.
                        List<User> userList = r.getAssignedUsers();
                        if(userList == null){
                            userList = new ArrayList<User>();
                        }
                        if(userList.contains(user)){
                            userList.remove(user);
                        }
                        r.setAssignedUsers(userList);

                        //更新缓存
                        RoleDAO.getInstance().update(r);
                    }
                    list.remove(r);
                }
            }
        }
        if(newRoleIdList.size()>0){
            changed = true;
            for(String id : newRoleIdList) {
                Role role = RoleDAO.getInstance().load(id);
                // Ids with no stored role are skipped silently, yet changed is already true, so
                // the user is still saved.
                if(role!=null){
                    list.add(role);
                    //授权角色
                    if(updateRoleCache) {
                        List<User> userList = role.getAssignedUsers();
                        if(userList == null) {
                            userList = new ArrayList<User>();
                            // The new list is set on the role before the add, so the added user is
                            // held by the role itself.
                            role.setAssignedUsers(userList);
                        }
                        if(!userList.contains(user)){
                            userList.add(user);
                        }
                        // 更新缓存
                        RoleDAO.getInstance().update(role);
                    }
                }
            }
        }
        // Requesting exactly the current set leaves changed false and causes no write.
        if(changed) {
            user.setAssignedRoles(list);
            update();
        }
	}

	/**
	 * 获得用户所有的角色对象的集合，包括直接拥有的和间接拥有的(通过组或祖组继承)
	 */
	public List<Role> getAllRoles() {
		// Direct roles come first, then inherited ones; duplicates are dropped by Role equality,
		// so each role appears once.
		List<Role> list = new ArrayList<Role>();
		reloadUser();
		// Covers the case where the reload finds no stored record for this id.
		if(user == null) {
			return list;
		}
		List<Role> roleList = getAssignedRoles();
		if (roleList != null) {
			for (Role rrole : roleList) {
				if (!list.contains(rrole))
					list.add(rrole);
			}
		}
		for (Role role : getInheritRoles()) {
			if (!list.contains(role))
				list.add(role);
		}
		return list;
	}

    /**
     * Any unsaved edits on the previous instance are no longer seen through this wrapper after the
     * swap.
     */
    private void reloadUser() {
        user = UserDAO.getInstance().load(user.getId());
    }

    /**
	 * 获得用户所有角色的集合, 包括直接拥有的, 父组，祖父组(需要向下继承)的角色
	 */
	public List<RolesOfGroup> getAllRolesList() {
		// Builds one RolesOfGroup per group that contributes new roles, walking up from each
		// direct group. It then adds a final entry with a null group holding direct roles not
		// already reached through a group, each marked not descend. That final entry is added
		// whenever the direct-role list is non-null, even if it ends up empty.
		List<RolesOfGroup> list = new ArrayList<RolesOfGroup>();
		List<Group> groupList = getAssignedGroups();
		if (groupList != null) {
			for (Group pgroup : groupList) {
				getInheritedRoles(pgroup, list, true);
			}
		}
        // Ids of every role already reached through groups, used to keep direct roles from being
        // listed twice.
        List<String> roleIdList = new ArrayList<String>();

        for(RolesOfGroup r : list){
            List<? extends IRoleForGroup> rolesOfGroup = r.getRolesList();
            for(IRoleForGroup rg : rolesOfGroup){
                roleIdList.add(rg.getRole().getId());
            }
        }
        List<RoleForGroup> tempRoleList = new ArrayList<RoleForGroup>();
        List<Role> roleList = getAssignedRoles();
        if (roleList != null) {
            for (Role role : roleList) {
                if (!roleIdList.contains(role.getId())){
                    tempRoleList.add(new RoleForGroup(role, false));
                }
            }
            list.add(new RolesOfGroup(null, tempRoleList));
        }
		return list;
	}

    /**
     * Returns a copy, so callers can change the list without touching the entity.
     */
    public List<Group> getAssignedGroups() {
        return new ArrayList<Group>(user.getAssignedGroups());
	}

    public List<GroupToUser> getGroupToUserList() {
    	return user.getGroupToUserList();
	}

    public List<Group> getAssignedGroupsInCurHierarchy() {
    	return new ArrayList<Group>(user.getAssignedGroups());
	}

	/**
	 * The direct group passes all its grants; ancestors pass only descend grants. Each role id is
	 * recorded once, under the first group that grants it, and a group adding nothing gets no
	 * entry. Example: G grants R; its parent P grants R (descend) and S (not descend): G gets [R],
	 * while P gets nothing.
	 */
	private void getInheritedRoles(Group group, List<RolesOfGroup> list, boolean isDirectnessParentGroup) {
        List<RoleForGroup> tempRoleList = new ArrayList<RoleForGroup>();
        List<String> roleIdList = new ArrayList<String>();

        //将已经存在的roleid集合取出来，用于比较
        for(RolesOfGroup rg : list){
            List<? extends IRoleForGroup> roleList = rg.getRolesList();
            for(IRoleForGroup rfg : roleList){
                roleIdList.add(rfg.getRole().getId());
            }
        }

		List<GroupToRole> groupToRoleList = group.getGroupToRole();
		if (groupToRoleList != null) {
			for (GroupToRole groupToRole : groupToRoleList) {
				if (!groupToRole.isDescend() && (!isDirectnessParentGroup))
					continue;
				if (!roleIdList.contains(groupToRole.getRole().getId())){
                    tempRoleList.add(new RoleForGroup(groupToRole.getRole(),groupToRole.isDescend()));
                    roleIdList.add(groupToRole.getRole().getId());
                }
			}
		}

        if(tempRoleList.size()>0){
            list.add(new RolesOfGroup(group, tempRoleList));
        }

		// The walk ends when GroupBO.getParentGroup returns null.
		if (GroupBO.getParentGroup(group) != null)
			getInheritedRoles(GroupBO.getParentGroup(group), list, false);
	}

	/**
	 * 获取当前用户可以进行授权的角色列表
	 */
	public List<Role> getGrantableRoles() {
		// A holder of the ADMINS role, or a group admin of the root group, may grant every role.
		// Otherwise the result is the user's own roles plus any role whose creator department is
		// one of the user's departments or lies below one of them. The roleIds set keeps each role
		// id once.
		List<Role> list = new ArrayList<Role>();
		Set<String> roleIds = new HashSet<String>();

		list.addAll(getAllRoles());
	    for(Role r : list) {
	    	roleIds.add(r.getId());
	    }

	    List<Role> allRoles = RoleDAO.getInstance().findAllOrderByName();

		if(!(roleIds.contains("ADMINS") || UserManagerModule.getInstance().isGroupAdminOfRootGroup(this.getId()))){

			List<? extends IDepartment> departments = UserManagerModule.getInstance().getAllDepartmentsOfUser(this.getId());
			Set<String> deptIds = new HashSet<String>();
			for(IDepartment d : departments){
				deptIds.add(d.getId());
			}

			for (Role role : allRoles) {
				IDepartment dept = role.getCreatorGroup();
				// Roles without a creator department are only grantable through the user's own
				// roles or the admin shortcut.
				if (dept == null){
					continue;
				}
				if (deptIds.contains(dept.getId())) {
					if(roleIds.add(role.getId())){
						list.add(role);
					}
				}
				// 如果是parentDepartment的，也可以grant
				else{
					// Walks up from the creator's department and stops at the first ancestor the
					// user belongs to, or at the top.
					IDepartment pdept = UserManagerModule.getInstance().getParentDepartment(dept.getId());
					while(pdept != null) {
						if(deptIds.contains(pdept.getId())){
							if(roleIds.add(role.getId())){
								list.add(role);
							}
							break;
						}
						pdept = UserManagerModule.getInstance().getParentDepartment(pdept.getId());
					}
				}
			}
			// Order: the user's own roles, then the extra roles in the name order of
			// findAllOrderByName.
			return list;
		}

		return allRoles;
	}

	/**
	 * Compares by id string, not by Role equality.
	 */
	private boolean containsRole(List<Role> list, String id){
		for(Role role : list){
			if(role.getId().equals(id))
				return true;
		}
		return false;
	}

	/**
	 * The built-in ADMIN id short-circuits before any role lookup.
	 */
	public UserLevel getUserLevel() {
	    if (user.getId().equals("ADMIN")) {
	    	return UserLevel.ADMINS;
	    }

		List<Role> list = new ArrayList<Role>();
		list.addAll(getAllRoles());
		// A user with no roles at all is rated NULL before the function-type check, so such a user
		// can never be rated GROUPADMINS.
		if (list.size() <1) {
			return UserLevel.NULL;
		}
		if(containsRole(list, "ADMINS")){
			return UserLevel.ADMINS;
		}
		// This check takes no user argument; its answer comes from the security service, not from
		// this user's roles.
		if(UserManagerModule.getInstance().getSecurityService().isFuncTypeAccessible("MANAGE_USERMANAGEMENT")){
			return UserLevel.GROUPADMINS;
		}else{
			return UserLevel.USER;
		}
	}

	public boolean isPowerUser() {
		List<Role> list = new ArrayList<Role>();
		list.addAll(getAllRoles());
		if(list.contains(RoleDAO.getInstance().load("POWERUSERS")))
			return true;
		return false;
	}

	/**
	 * Caches the answer as a request attribute keyed by user id, so repeated calls in one request
	 * compute it once. Role changes made later in the same request are therefore not seen. A
	 * request must be available from the state module.
	 */
	public boolean isAdmin() {
		HttpServletRequest req = UserManagerModule.getInstance().getStateModule().getRequest();
		String key = "REQ_ATTR_CURRENTUSER_ISADMIN_" + user.getId();
		boolean flag = false;
		Boolean reqAttr = (Boolean)req.getAttribute(key);
		if(reqAttr == null) {
			flag = isAdminInner();
			req.setAttribute(key, new Boolean(flag));
		} else {
			flag = reqAttr.booleanValue();
		}
		return flag;
	}

	/**
	 * Uncached form: the ADMIN id, or ADMINS among all direct and inherited roles.
	 */
	public boolean isAdminInner() {
	    if (user.getId().equals("ADMIN")) {
	    	return true;
	    }
		List<Role> list = new ArrayList<Role>();
		list.addAll(getAllRoles());
		if (list.contains(RoleDAO.getInstance().load("ADMINS"))) {
			return true;
		} else
			return false;
	}

	/**
	 * Unlike isAdminInner, there is no built-in id shortcut; only the GROUPADMINS role counts.
	 */
	public boolean isGroupAdmin() {
		List<Role> list = new ArrayList<Role>();
		list.addAll(getAllRoles());
		if (list.contains(RoleDAO.getInstance().load("GROUPADMINS")))
			return true;
		else
			return false;
	}

	/**
	 * Flat list, using the same descend rules as getInheritedRoles; null group entries are
	 * skipped.
	 */
	public List<Role> getInheritRoles() {
		List<Role> list = new ArrayList<Role>();
		List<Group> pgroupList = getAssignedGroups();
		if (pgroupList != null) {
			for (Group pgroup : pgroupList) {
				if (pgroup != null)
					getParentGroupRole(pgroup, list, true);
			}
		}
		return list;
	}

	/**
	 * Reloads the user and the group at every level of the walk, so each level reads stored data.
	 */
	private void getParentGroupRole(Group pgroup, List<Role> list,
			boolean isDirectnessParentGroup) {
		reloadUser();
		pgroup = GroupDAO.getInstance().load(pgroup.getId());
		List<GroupToRole> groupToRoleList = pgroup.getGroupToRole();
		if (groupToRoleList != null) {
			for (GroupToRole groupToRole : groupToRoleList) {
				if (!groupToRole.isDescend() && (!isDirectnessParentGroup))
					continue;
				if (!list.contains(groupToRole.getRole()))
					list.add(groupToRole.getRole());
			}
		}
		if (GroupBO.getParentGroup(pgroup) != null)
			getParentGroupRole(GroupBO.getParentGroup(pgroup), list, false);

	}

	/**
	 * 验证用户输入的密码原文是否正确
	 * 库中密码首字符表示加密方式: 0-MD5, 1-DES, 2-明文
	 */
	public boolean isPasswordValidate(String password) {
		// The candidate is put through the scheme the stored prefix names, and the full prefixed
		// strings are compared; plain text compares the stored string without its prefix. Example:
		// stored "2abc", input "abc" matches. An unknown prefix, or a hash that failed (null),
		// gives false.
		String passwordInLib = user.getPassword();
		if (passwordInLib == null || passwordInLib.length() == 0)
			return false;
		switch(passwordInLib.charAt(0)){
		case '0':
			if(passwordInLib.equals(pwdMD5Encrypt(password)))
				return true;
			break;
		case '1':
			if(passwordInLib.equals(pwdDESEncrypt(password)))
				return true;
			break;
		case '2':
			if(passwordInLib.substring(1).equals(password))
				return true;
			break;
		}
		return false;
	}

	/**
	 * 改密码
	 */
	public void changePassword(String oldPassword, String newPassword) {
		// The external path is used only when the default type is CLASS and the authentication
		// class claims this user; the && means getAuth is not built otherwise. An IOException from
		// that check is rethrown as AUTH_FAIL.
		try {
			if (userManagerConfig.getDefaultEncryptType().equals(
                    ValidationType.CLASS.toString())
					&& getAuth().shallUserValidateInAuthentication(getName()))
				changePasswordAuth(getName(),oldPassword, newPassword);
			else
				changePasswordInner(oldPassword, newPassword);
		} catch (IOException e) {
            throw new QuararixException(UserManagerErrorCode.AUTH_FAIL, e);
		}
	}

    /**
     * Reloads so the old password is checked against the stored value.
     */
    public void changePasswordInner(String oldPassword, String newPassword) {
        reloadUser();
		if (isPasswordValidate(oldPassword))
			setPasswordInner(newPassword);
		else
            throw new QuararixException(UserManagerErrorCode.OLD_WRONG_PASSWORD);
	}

	/**
	 * Always hashes, whatever the encryptedPassword flag, and saves at once without checking any
	 * old password.
	 */
	public void setPasswordInner(String password) {
	    reloadUser();
        user.setPassword(getEncryptPassword(password));
		UserDAO.getInstance().update(user);
	}

	/**
	 * CLASS also maps to MD5, so locally stored copies under that type carry the "0" prefix. Any
	 * other type stores plain text behind "2"; for example "abc" becomes "2abc".
	 */
	private String getEncryptPassword(String password) {
		String result = "";
		if (userManagerConfig.getDefaultEncryptType().equals(
                ValidationType.MD5.toString())
                || userManagerConfig.getDefaultEncryptType().equals(
                        ValidationType.CLASS.toString()))
			result = pwdMD5Encrypt(password);
		else if (userManagerConfig.getDefaultEncryptType().equals(
                ValidationType.DES.toString()))
			result = pwdDESEncrypt(password);
		else
			result = "2" + password;
		return result;
	}

	/**
	 * Returns null for a null password or when hashing fails, after logging; otherwise "0"
	 * followed by the hex digest.
	 */
	private String pwdMD5Encrypt(String password) {
		String result = null;
		MessageDigest md = null;
		try {
			if (password == null)
				return null;
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes());

			MessageDigest tc1 = (MessageDigest) md.clone();
			byte[] bt = tc1.digest();
			result = "0" + byte2hex(bt);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage());
		} catch (CloneNotSupportedException cnse) {
			log.error("couldn't make digest of partial content");
		}
		return result;
	}

	/**
	 * DES加密
	 */
	private String pwdDESEncrypt(String password) {
		// Any failure is logged and null is returned, which isPasswordValidate then treats as a
		// mismatch.
		String result = null;
		try {
			result = "1" + Bootstrap.enDES(password);
		} catch (Exception e) {
			log.error("Error", e);
		}
		return result;
	}

	/**
	 * A null name, or one equal to the current name, causes no write.
	 */
	public void updateName(String name) {
		boolean changed = false;
		if(name != null && !name.equals(getName())) {
			changed = true;
			user.setName(name);
		}
		if(changed)
			UserDAO.getInstance().update(user);
	}

	/**
	 * Null text arguments leave those fields alone; the enabled flag is always brought in line
	 * with isEnabled. At most one write is made for all changes.
	 */
	public void update(String alias, String desc, String password, boolean isEnabled) {
		boolean changed = false;
		if(alias != null && !alias.equals(getAlias())) {
			changed = true;
			setAlias(alias);
		}
		if(desc != null && !desc.equals(getDesc())) {
			changed = true;
			setDesc(desc);
		}
		// The argument is compared with the stored prefixed value, so a plain-text password that
		// differs from that string is treated as a change.
		if(password != null && !password.equals(getPassword())) {
			changed = true;
			setPassword(password);
		}
		if(isEnabled) {
			if(!"1".equals(user.getEnabled())) {
				changed = true;
				setEnabled("1");
			}
		} else {
			if(!"0".equals(user.getEnabled())) {
				changed = true;
				setEnabled("0");
			}
		}
		if(changed)
			UserDAO.getInstance().update(user);
	}

	/**
	 * Writes unconditionally; callers decide when a change happened.
	 */
	private void update() {
	    UserDAO.getInstance().update(user);
	}

    /**
     * Checks rights on the target group here, then on the user inside the delegate.
     */
    public void addUserToGroup(String groupId) {
    	UserManager.getInstance().assertCanOperateGroup(groupId, true);
    	addUserToGroup(groupId, true);
    }

	/**
	 * 把用户添加到群组里
	 */
    public void addUserToGroup(String groupId, boolean checkUser) {
    	// Every call creates and saves a new link, without looking for an existing link to the
    	// same group. The link is then added to the group's list and the user's list, and both
    	// owners are saved.
    	if(checkUser)
    		UserManager.getInstance().assertCanOperateUser(getId());

    	List<GroupToUser> list = user.getGroupToUserList();
        if (list == null)
        	list = new ArrayList<GroupToUser>();

        Group group = GroupDAO.getInstance().load(groupId);
        List<GroupToUser> uList = group.getGroupToUserList();
        if(uList == null){
        	uList = new ArrayList<GroupToUser>();
        	group.setGroupToUserList(uList);
        }

        GroupToUser gtu = new GroupToUser();
        gtu.setId(UUIDGenerator.generate());
        gtu.setUser(user);
        gtu.setGroup(group);
        gtu.setDefault(false);
        uList.add(gtu);

        GroupToUserDAO.getInstance().save(gtu);
        list.add(gtu);
        user.setGroupToUserList(list);
        UserDAO.getInstance().update(user);
        GroupDAO.getInstance().update(group);
    }

	/**
	 * The removal only changes in-memory lists; it is written by the user update that
	 * addUserToGroup performs next.
	 */
	public void move(String oldGroupId, String newGroupId) {
		deleteUserGroupRelation(oldGroupId);
		addUserToGroup(newGroupId);
	}

	/**
	 * Drops every link of this user whose group equals the loaded group, and removes the user from
	 * that group's assigned users.
	 */
	private void deleteUserGroupRelation(String groupId) {
		Group group = GroupDAO.getInstance().load(groupId);
		group.getAssignedUsers().remove(user);

		List<GroupToUser> list = getGroupToUserList();
        if (list == null)
        	list = new ArrayList<GroupToUser>();

        Iterator<GroupToUser> iter = list.iterator();
        while (iter.hasNext()) {
        	GroupToUser gtu = iter.next();
        	if (!(gtu.getGroup().equals(group)))
        		continue;
        	iter.remove();
        }

		user.setGroupToUserList(list);
	}

	/**
	 * Returns null, not an empty list, when the user has no roles; a function shared by several
	 * roles appears once per role.
	 */
	public List<Function> getFuncList() {
		if (user == null)
            throw new QuararixException(UserManagerErrorCode.NOT_EXIST_USER);
		List<Role> roleList = getAllRoles();
		List<Function> funcList = null;
		if (roleList != null && roleList.size() > 0) {
			funcList = new ArrayList<Function>();
			for (Role role : roleList) {
				List<Function> fList = role.getAssignedFunctions();
				if(fList != null)
					funcList.addAll(fList);
			}
		}
		return funcList;
	}

	private String byte2hex(byte[] b) {
		return Bootstrap.byte2hex(b);
	}

    /**
     * Non-forcing form: built-in users and the current user cannot be regrouped.
     */
    public void setAssignedGroups(List<String> groups) {
        setAssignedGroups(groups, false);
    }

	/**
	 * Checks run in order: non-empty list, built-in user, self-change, then rights on the user, on
	 * every target group and on every current group. force only lifts the built-in and self
	 * checks. Only after all of them pass is membership changed.
	 */
	public void setAssignedGroups(List<String> groups, boolean force) {
		if (groups == null || groups.isEmpty()) {
            throw new QuararixException(UserManagerErrorCode.NOT_GROUP_GRANT);
		}

		// 内嵌用户不能改变其所属组
	    if (UUIDGenerator.isBuiltIn(this.getId()) && !force) {
            throw new QuararixException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER);
	    }

        // 不能改变本身的所属组
		if(stateModule.getCurrentUser().equals(user) && !force){
            throw new QuararixException(UserManagerErrorCode.CANNOT_CHANGE_GROUP_OF_YOURSELF);
		}

		reloadUser();

		UserManager.getInstance().assertCanOperateUser(getId());

		// check assigned groups
		for (String groupId : groups) {
			Group group = GroupDAO.getInstance().load(groupId);
			if (group == null) {
                throw new QuararixException(UserManagerErrorCode.NOT_GROUP_GRANT);
			}

			UserManager.getInstance().assertCanOperateGroup(groupId, true);
		}

		// check user's groups
		List<Group> groupList = getAssignedGroups();
		for(Group group : groupList) {
			UserManager.getInstance().assertCanOperateGroup(group.getId(), true);
		}

		doSetAssignedGroups(groups);
	}

	/**
	 * Several links may be flagged default; all their group ids are returned.
	 */
	public List<String> getDefaultGroups() {
		List<String> result = new ArrayList<String>();
		List<GroupToUser> gtuList = user.getGroupToUserList();
		if(gtuList!=null){
			for(GroupToUser gtu : gtuList){
				if(gtu.isDefault()){
					result.add(gtu.getGroup().getId());
				}
			}
		}
		return result;
	}
	/**
	 * When no link is flagged, the module is asked to make the first link's group the default.
	 * That group is returned only if the call reports success; the local link is not updated here.
	 */
	public Group getDefaultGroup(){
		List<GroupToUser> gtuList = user.getGroupToUserList();
		if(gtuList!=null&&gtuList.size()>0){
			for(GroupToUser gtu : gtuList){
				if(gtu.isDefault()){
					return gtu.getGroup();
				}
			}
			//如果没有选为默认，默认选中第一个
			List<String> depIdList = new ArrayList<String>();
			depIdList.add(gtuList.get(0).getGroup().getId());
			boolean setDef = UserManagerModule.getInstance().setDefaultDepartments(user.getId(), depIdList);
			if(setDef){
				return gtuList.get(0).getGroup();
			}
			return null;
		}
		return null;
	}

	/**
	 * hierId is the same constant for every entry, so a second id in defaultGroups always throws
	 * DEFAULT_GROUP_ALREADY_SET, after the first id's changes are saved. For the one id, its link
	 * is flagged and all others are cleared, and only links whose flag changes are written.
	 * Example: G1 default, request [G2] makes two link updates.
	 */
	public void setDefaultGroups(List<String> defaultGroups){
		List<GroupToUser> gtuList = user.getGroupToUserList();
		Set<String> hierSet = new HashSet<String>();
		if(defaultGroups!=null){
			for(String groupId : defaultGroups){
				String hierId = "DEPARTMENT";
				if(hierSet.contains(hierId)){
                    throw new QuararixException(UserManagerErrorCode.DEFAULT_GROUP_ALREADY_SET);
				}
				for(GroupToUser gtu : gtuList){
					if(gtu.getGroup().getId().equals(groupId)){
						if(!gtu.isDefault()){
							gtu.setDefault(true);
							GroupToUserDAO.getInstance().update(gtu);
						}
					}else{
						if(gtu.isDefault()){
							gtu.setDefault(false);
							GroupToUserDAO.getInstance().update(gtu);
						}
					}
				}
				hierSet.add(hierId);
			}
		}
	}

    /**
     * Makes no permission checks of its own; setAssignedGroups does them. Links to requested
     * groups are kept and those ids struck from the request. Leftover links are deleted only if
     * their department is among getDepartmentsOfUserInCurUser, and the ids still in the request
     * become new links. Example: links G1, G2, request [G2,G3]: G2 kept, G1 deleted if in scope,
     * G3 added.
     */
    public void doSetAssignedGroups(List<String> groups) {
        List<String> newGroupIdList = new ArrayList<String>(groups);

        // This list is edited in place throughout.
        List<GroupToUser> oldGroups = getGroupToUserList();

        List<GroupToUser> existsGroups = new ArrayList<GroupToUser>();

        //遍历新的组和旧的组，找到交集
        for(Iterator<String> it = newGroupIdList.iterator(); it.hasNext(); ){
            String groupId = it.next();
            for(GroupToUser gtu : oldGroups){
                if(gtu.getGroup().getId().equals(groupId)){
                    existsGroups.add(gtu);
                    it.remove();
                    break;
                }
            }
        }

        boolean changed = false;
        // 移除掉不在新列表中的组的关系
        if(existsGroups.size()<oldGroups.size()){
            changed = true;
            oldGroups.removeAll(existsGroups);
            List<? extends IDepartment> assignedGroups = UserManagerModule.getInstance().getDepartmentsOfUserInCurUser(user.getId());
            for(Iterator<GroupToUser> it1 = oldGroups.iterator(); it1.hasNext(); ){
                GroupToUser gtu = it1.next();
                String groupId = gtu.getGroup().getId();
                IDepartment dep = UserManagerModule.getInstance().getDepartmentById(groupId);
                if(assignedGroups.contains(dep)){
                    GroupToUserDAO.getInstance().delete(gtu);
                    // Also drops the link from the group's own list, so both sides agree.
                    gtu.getGroup().getGroupToUserList().remove(gtu);
                    it1.remove();
                }
            }
            oldGroups.addAll(existsGroups);
        }

        // 把新的组集合增加进去
        if(newGroupIdList.size()>0){
            changed = true;
            for(String groupId : newGroupIdList) {
                Group newGroup = GroupDAO.getInstance().load(groupId);
                if(newGroup == null) {
                    throw new QuararixException(UserManagerErrorCode.NOT_GROUP_GRANT);
                }

                if(newGroup.getAssignedUsers()==null) {
                    newGroup.setGroupToUserList(new ArrayList<GroupToUser>());
                }

                GroupToUser gtu = new GroupToUser();
                gtu.setId(UUIDGenerator.generate());
                gtu.setGroup(newGroup);
                gtu.setUser(user);
                gtu.setDefault(false);
                // The link is saved before it is added to either side and before the group is
                // updated.
                GroupToUserDAO.getInstance().save(gtu);
                oldGroups.add(gtu);
                newGroup.getGroupToUserList().add(gtu);

                GroupDAO.getInstance().update(newGroup);
            }
        }
        if(changed)
            UserDAO.getInstance().update(user);
    }

    /**
     * Loads the configured class through the DAO module's loader, instantiates it and hands it the
     * servlet context. Any failure becomes SECURITY_AUTH_INIT_FAIL, with the class name as detail.
     */
    private IAuthentication getAuth() {
        if (auth == null) {
            try {
                Class authclass = UserManagerModule.getInstance().getDaoModule().loadClass(
                        userManagerConfig.getValidationClass());
                auth = (IAuthentication) authclass.newInstance();
                auth.config((ServletContext)userManagerConfig.getServletContext());
            } catch (Exception e) {
                throw new QuararixException(UserManagerErrorCode.SECURITY_AUTH_INIT_FAIL, e).setDetail(userManagerConfig.getValidationClass());
            }
        }
        return auth;
    }

    /**
     * Validates the old password through the external class before asking it to change; a false
     * result becomes WRONG_PASSWORD. The locally stored password is not touched on this path.
     */
    private void changePasswordAuth(String userName, String oldPassword, String newPassword) {
        IAuthentication auth = getAuth();
        try {
            if (!auth.isPasswordValidate(userName, oldPassword)) {
                throw new QuararixException(UserManagerErrorCode.OLD_WRONG_PASSWORD);
            }else if (!auth.changePassword(userName, oldPassword, newPassword))
                throw new QuararixException(UserManagerErrorCode.WRONG_PASSWORD);
        } catch (UnsupportedOperationException e) {
            throw new QuararixException(UserManagerErrorCode.AUTH_CANNOT_CHANGE_PASSWORD);
        } catch (IOException e) {
            throw new QuararixException(UserManagerErrorCode.SECURITY_AUTH_FAIL, e);
        }
    }

    /**
     * Read by setPassword to decide whether to hash.
     */
    public boolean isEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(boolean encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

}
