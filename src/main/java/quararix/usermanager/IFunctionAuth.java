package quararix.usermanager;

/**
 * 权限检查接口
 *
 */
public interface IFunctionAuth {
	/**
	 * 判断功能是否可访问
	 *
	 * @param funcId 功能的唯一标识
	 * @return true：可访问
	 */
	public boolean isFuncTypeAccessible(String funcId, String funcType);
}
