/*
 * Helpers that turn catalog beans into JSON, resolve catalog names and metastore thrift addresses
 * from system config, and push catalog additions and removals to the Presto server over HTTP.
 * addCatalog and deleteCatalog both go through post, which takes its base URI and credentials from
 * getPrestoDriverUri. That getter loads the driver URI from the QuararixUnionDB datasource on
 * first use. getThriftUrl relies on getCatalogName to strip the datasource prefix before building
 * its config key, and hasThrift only tests the result of getThriftUrl.
 */
package quararix.presto;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.net.sf.json.JSONObject;
import quararix.presto.catalog.JsonProperty;
import quararix.repository.DAOErrorCode;
import quararix.util.DBType;

/**
 * Caches one PrestoDriverUri per JVM, built from the QuararixUnionDB datasource; every HTTP call
 * reads it and it is only replaced by reloadPrestoDriverUri.
 */
public class PrestoHttpUtil {
	/**
	 * Null until the first getPrestoDriverUri or reloadPrestoDriverUri call succeeds; a failed
	 * reload leaves the earlier value in place.
	 */
	private static PrestoDriverUri prestoDriverUri;
	
	/**
	 * Serialises the bean's readable properties, then renames each key whose getter carries
	 * JsonProperty: for a BaseCatalog the key "connectorName" is removed and its value is put back
	 * under "connector.name". Properties whose getter lacks the annotation keep their bean names.
	 */
	public static String toJson(Object o) {
		JSONObject json  = JSONObject.fromBean(o);
		PropertyDescriptor[] pds = PropertyUtils.getPropertyDescriptors(o);
		for (PropertyDescriptor pd : pds) {
			Method m = pd.getReadMethod();
			if (m != null) {
				JsonProperty prop = m.getAnnotation(JsonProperty.class);
				if (prop != null) {
					String name = prop.value();
					Object v = json.remove(pd.getName());
					json.put(name, v);
				}
			}
		}
		return json.toString();
	}
	
	/**
	 * 判断是不是hadoop hive
	 * @param dbType
	 * @return
	 */
	public static boolean isHadoopHive(DBType dbType) {
		// Five driver types count as Hive-like here; QuaraRixCommonCatalog uses this result to
		// pick its connector, so changing this set changes that choice too.
		if(dbType == DBType.HADOOP_HIVE 
				|| dbType == DBType.HADOOP_HIVE_V1
				|| dbType == DBType.XINGHUAN 
				|| dbType == DBType.HUAWEI
				|| dbType == DBType.SPARK_SQL)
			return true;
		return false;
	}

	/**
	 * 判断是否具有thrift
	 * @param datasource
	 * @return
	 */
	public static boolean hasThrift(DataSource datasource) {
		String thfstName = PrestoHttpUtil.getThriftUrl(datasource);
		// A null and an empty string both mean no thrift address.
		if(StringUtils.isEmpty(thfstName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取catalog名称
	 * @param datasourceName
	 * @return
	 */
	public static String getCatalogName(String datasourceName) {
		// Strips the "QuararixUnionDB." prefix, so "QuararixUnionDB.hive1" gives "hive1"; names
		// without the prefix come back unchanged. A null name throws NullPointerException.
		if (datasourceName.startsWith(QuararixPrestoConstant.PRESTO_PREFIX_DATASOURCE_NAME))
			return datasourceName.substring(QuararixPrestoConstant.PRESTO_PREFIX_DATASOURCE_NAME.length());
		return datasourceName;
	}
	
	/**
	 * 获取thrift地址
	 * @param datasource
	 * @return
	 */
	public static String getThriftUrl(DataSource datasource) {
		// Names with and without the prefix both reach "QuararixCache" here, e.g.
		// "QuararixUnionDB.QuararixCache".
		if(getCatalogName(datasource.getName()).equals(QuararixPrestoConstant.QUARARIX_CACHE_DS_NAME)) {
			//如果是SmartbiCache，改为获取MPP_SSH_CONFIG中的thrift
			ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("MPP_SSH_CONFIG");
			// A missing or empty MPP_SSH_CONFIG ends the lookup with null and skips the
			// per-catalog key below; a config whose JSON lacks "thriftUri" does fall through to
			// that key.
			if (config == null || config.getLongValue().isEmpty())
				return null;
			String longValue = config.getLongValue();
			JSONObject fromString = JSONObject.fromString(longValue);
			if (fromString.has("thriftUri")) {
				return fromString.getString("thriftUri");
			}
		}
		// Key is "thriftUri.config.QuararixUnionDB." plus the catalog name, e.g.
		// "thriftUri.config.QuararixUnionDB.hive1".
		ISystemConfig iSystemConfig = ConfigClientService.getInstance().getSystemConfig(QuararixPrestoConstant.PRESTO_PREFIX_THRIFT_KEY + QuararixPrestoConstant.PRESTO_PREFIX_DATASOURCE_NAME + getCatalogName(datasource.getName()));
		if(iSystemConfig != null) {
			return iSystemConfig.getLongValue();
		}
		return null;
	}

	/**
	 * 判断该id是否是presto catalog对应的数据源
	 * @param datasourceId
	 * @return
	 */
	public static boolean isPrestoCatalogDatasource(String datasourceId) {
		// The prefix ends in a dot, so "DS.QuararixUnionDB.hive1" matches but the union datasource
		// id "DS.QuararixUnionDB" itself does not; a null id throws NullPointerException.
		return datasourceId.startsWith(QuararixPrestoConstant.PRESTO_PREFIX_DATASOURCEID);
	}

	/**
	 * Loads the fixed datasource DS.QuararixUnionDB and replaces the cached driver URI; each
	 * failure throws QuararixException and leaves the old value untouched.
	 */
	public static void reloadPrestoDriverUri() {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(QuararixPrestoConstant.DATASOURCE_ID);
		if (ds == null) {
			QuararixException quararixException = new QuararixException(DAOErrorCode.PRESTO_NOT_FIND_FAIL);
			throw quararixException;
		}
		if (ds.getUrl() == null) {
			QuararixException quararixException = new QuararixException(DAOErrorCode.PRESTO_HTTP_REQUEST_FAIL);
			throw quararixException;
		}
		Properties driverProperties = new Properties();
		driverProperties.setProperty("user", ds.getUser());
		// Properties extends Hashtable, which rejects null values, so a null password is stored as
		// an empty string.
		driverProperties.setProperty("password", ds.getPassword() == null ? "" : ds.getPassword());
		try {
			// The field is assigned only after the constructor succeeds.
			prestoDriverUri = new PrestoDriverUri(ds.getUrl(), driverProperties);
		} catch (SQLException e) {
			QuararixException quararixException = new QuararixException(DAOErrorCode.PRESTO_HTTP_REQUEST_FAIL, e);
			throw quararixException;
		}
	}

	/**
	 * Loads lazily on first use; if loading throws, the field stays null and the next call tries
	 * again.
	 */
	public static PrestoDriverUri getPrestoDriverUri() {
		if (prestoDriverUri == null)
			reloadPrestoDriverUri();
		return prestoDriverUri;
	}
	
	/**
	 * 新增数据源
	 * @param json
	 */
	public static void addCatalog(String json) {
		post(QuararixPrestoConstant.HTTP_ADDCATALOG, json);
	}
	
	/**
	 * 删除数据源
	 * @param catalog
	 */
	public static void deleteCatalog(String catalog) {
		// The catalog name is appended to the path as is, e.g. "/quararix/deleteCatalog/hive1",
		// with no body.
		post(QuararixPrestoConstant.HTTP_DELETECATALOG+catalog, null);
	}

	/**
	 * 发送post请求，并检测请求返回是否成功
	 * @param postfix
	 * @param json
	 */
	public static void post(String postfix, String json) {
		HttpClient client = null;
		// Credentials are offered for any host and realm, and they come from the same cached
		// driver URI as the target address.
		if (getPrestoDriverUri().isUseBasicAuth()) {
			//如果是basic认证，使用带授权的httpclient
			CredentialsProvider provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getPrestoDriverUri().getUser(), getPrestoDriverUri().getPassword());
			provider.setCredentials(AuthScope.ANY, credentials);
			client = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
		} else {
			//普通httpclient
			client = HttpClientBuilder.create().build();
		}
		// The postfix is appended to the URI string with no separator added; the catalog path
		// constants supply the leading slash.
		String url = getPrestoDriverUri().getHttpUri().toString() + postfix;
		HttpPost httpPost = new HttpPost(url);
		// A null or empty json sends the request with no body.
		if(!StringUtils.isEmpty(json)) {
			StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
			httpPost.setEntity(stringEntity);
		}
		QuararixException quararixException;
		try {
			HttpResponse reponse = client.execute(httpPost);
			// Only status 200 passes; any other status throws with the URL, the request JSON if
			// any, and the response body in the detail.
			if (reponse.getStatusLine().getStatusCode() != 200) {
				quararixException = new QuararixException(DAOErrorCode.PRESTO_HTTP_REQUEST_FAIL);
				if(!StringUtils.isEmpty(json)) {
					quararixException.setDetail("请求失败http URL:"+url+";请求json:"+json+";"+ "错误信息" + EntityUtils.toString(reponse.getEntity()));
				}else {
					quararixException.setDetail("请求失败http URL:"+url+"错误信息" + EntityUtils.toString(reponse.getEntity()));
				}
				throw quararixException;
			}
			
			HttpEntity resEntity = reponse.getEntity();
			String resstr = resEntity == null ? null : EntityUtils.toString(resEntity);
			// A 200 response still fails unless the body is exactly "success"; a response with no
			// entity gives null and also fails.
			if (!"success".equals(resstr)) {
				quararixException = new QuararixException(DAOErrorCode.PRESTO_HTTP_REQUEST_FAIL);
				if(!StringUtils.isEmpty(json)) {
					quararixException.setDetail("请求失败http URL:"+url+";请求json:"+json+";"+ "错误信息" + resstr);
				}else {
					quararixException.setDetail("请求失败http URL:"+url+"错误信息" + resstr);
				}
				throw quararixException;
			}
		} catch (Exception e) {
			// Every exception from the try, including the QuararixExceptions built above, ends up
			// as the cause of a new one with the same error code.
			quararixException = new QuararixException(DAOErrorCode.PRESTO_HTTP_REQUEST_FAIL, e);
			throw quararixException;
		}
	}
}
