package quararix.repository;

/**
 *	 资源库升级处理器接口
 *
 */
public interface IUpgradeHandler
{
	/**
	 * 表更新前的操作
	 */
	public boolean beforeUpgrade();
	
	/**
	 * 表更新后的操作
	 */
	public boolean afterUpgrade();
	
	/**
	 * 用于与客户定制资源库升级接口类
	 */
	public boolean beforePostUpgrade();
	
	/**
	 * 用于与客户定制资源库升级接口类
	 */
	public boolean afterPostUpgrade();
}
