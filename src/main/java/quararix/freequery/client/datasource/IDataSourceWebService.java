package quararix.freequery.client.datasource;

import javax.jws.WebService;

import quararix.framework.IModule;

/**
 * Exposed as a SOAP endpoint through JAX-WS, so these signatures are the public contract for
 * remote callers.
 */
@WebService
public interface IDataSourceWebService extends IModule {
	/**
	 * 创建用户数据源
	 * 
	 * @param name
	 * @param type
	 * @param host
	 * @param port
	 * @param userName
	 * @param password
	 * @param description
	 */
	String createDataSourceWS(String name, String type, String host, int port, String userName, String password, String description);

	/**
	 * 更新用户数据源
	 * 
	 * @param id
	 * @param type
	 * @param host
	 * @param port
	 * @param userName
	 * @param password
	 * @param description
	 */
	void updateDataSourceWS(String id, String type, String host, int port, String userName, String password, String description);

	/**
	 * 删除指定用户数据源
	 * 
	 * @param id
	 */
	void deleteDataSource(String id);

	/**
	 * 同步用户数据源表配置
	 * 
	 * @param dataSourceId
	 * @param tables
	 */
	void synchTablesToDataSource(String dataSourceId, String tables);
}
