package quararix.usermanager;

import java.util.List;

import quararix.user.IGroup;

/**
 * 用户组权限信息
 *
 */
public interface IRolesOfGroup {
	/**
	 * 分配的角色列表
	 * @return 角色列表
	 */
	public List<? extends IRoleForGroup> getRolesList();

	/**
	 * 用户组
	 * @return 用户组
	 */
	public IGroup getGroup();
}
