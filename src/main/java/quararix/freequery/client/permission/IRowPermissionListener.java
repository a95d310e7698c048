package quararix.freequery.client.permission;

import java.util.List;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.repository.Parameter;

/**
 * 行权限侦听器
 *
 */
public interface IRowPermissionListener {
	/**
	 * 是否允许行权限
	 * @param view 视图
	 * @param params 参数
	 * @param rp 行权限
	 * @return 是否允许
	 */
	public boolean allowPermission(BusinessViewBO view, List<Parameter> params, RowPermissionBO rp);
}
