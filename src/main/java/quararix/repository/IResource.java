package quararix.repository;

/**
 * 资源接口
 * 
 * 
 */
public interface IResource {
	
	/**
	 * 获得资源ID
	 * 
	 * @return 资源ID
	 */
	String getId();
	
	
	/**
	 * 获得资源名称
	 * 
	 * @return 资源名称
	 */
	String getName();

	/**
	 * 获得资源别名
	 * 
	 * @return 资源别名
	 */
	String getAlias();

	/**
	 * 获得资源描述
	 * 
	 * @return 资源描述
	 */
	String getDesc();
}
