/*
 * Module contract, marked @RemoteInterface, for managing data sources and browsing their metadata.
 * Sources are addressed by an id string, and creation takes a parent id and returns a String.
 * Tables are listed per data-source id and catalog, and fields are listed per data-source id,
 * catalog and full table name.
 */
package quararix.oltp;

import java.util.List;

import quararix.framework.IModule;
import quararix.framework.RemoteInterface;

@RemoteInterface
public interface IDataSourceModule extends IModule {
	// 检测数据库连接
	void testConnection(IDataSource dataSource);

	// 检测简单数据库连接
	void simpleTestConnection(String driverType, String driver, String url, String user, String password);

	// 获取指定数据源
	IDataSource getDataSource(String dsId);

	// 删除数据源
	void deleteDataSource(String dsId);

	// 更新数据源
	void updateDataSource(IDataSource dataSource);

	// 添加数据源
	String createDataSource(String parentId, IDataSource dataSource);

	// 获取所有数据源
	List<? extends IDataSource> getAllDataSource();

	/**
	 * Takes the same arguments and returns the same String type as createDataSource, but for a
	 * metric data source.
	 */
	String createMetricDatasource(String parentId, IDataSource dataSource);

	List<String> getSchemas(String dsId);

	List<? extends IJDBCTable> getAllJDBCTables(String dsId, String catalog);

	// 获取指定表的字段
	List<? extends IBasicField> getAllJDBCFields(String dsId, String catalog, String fullTableName);
}
