/*
 * String constants shared by the Presto catalog code: datasource and MPP ids and names, the HTTP
 * paths that post appends to the server URI, and the prefixes PrestoHttpUtil uses to strip names
 * and build config keys. Several are built from others; for example, PRESTO_MPP_ID equals
 * PRESTO_PREFIX_DATASOURCEID plus MPP_NAME.
 */
package quararix.presto;

public class QuararixPrestoConstant {
	/**
	 * smartbi缓存数据名
	 */
	public static final String QUARARIX_CACHE_DS_NAME = "QuararixCache";
	
	public static final String QUARARIX_CACHE_DS_ID = "DS.QuararixCache";

	/**
	 * 数据源名称
	 */
	public static final String DATASOURCE_NAME = "QuararixUnionDB";

	/**
	 * 数据源id
	 */
	public static final String DATASOURCE_ID = "DS.QuararixUnionDB";
	
	/**
	 * http请求，servlet中前半段 新增catalog
	 */
	public static final String HTTP_ADDCATALOG = "/quararix/addCatalog";
	
	/**
	 * http请求，servlet中前半段 删除catalog
	 */
	public static final String HTTP_DELETECATALOG = "/quararix/deleteCatalog/";

	/**
	 * 以下为其他可能用到的常量，不一一注解
	 */
	public static final String PRESTO_PREFIX_DATASOURCEID = "DS.QuararixUnionDB.";

	public static final String PRESTO_PREFIX_SCHEMA = "SCHEMA.QuararixUnionDB.";

	public static final String PRESTO_PREFIX_DATASOURCE_NAME = "QuararixUnionDB.";

	/**
	 * Prefix for per-catalog thrift keys; getThriftUrl follows it with
	 * PRESTO_PREFIX_DATASOURCE_NAME and then the catalog name.
	 */
	public static final String PRESTO_PREFIX_THRIFT_KEY = "thriftUri.config.";

	public static final String PRESTO_MPP_ID = "DS.QuararixUnionDB.QuararixCache";

	public static final String MPP_ID = "DS.QuararixCache";

	public static final String MPP_NAME = "QuararixCache";

	public static final String MPP_TYPE = "QUARARIX_CACHE";

	public static final String MPP_NAME_THRIFT_KEY = MPP_NAME + ".";

	public static final String FIELD_PRESTO_MPP_THRIFT_KEY = "FIELD.QuararixUnionDB.QuararixCache.";

	public static final String TAB_PRESTO_MPP_THRIFT_KEY = "TAB.QuararixUnionDB.QuararixCache.";
	
}
