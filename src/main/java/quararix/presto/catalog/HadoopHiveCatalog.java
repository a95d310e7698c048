/*
 * Catalog bean for the hive-hadoop2 connector whose metastore address comes from the datasource's
 * thrift config; toJson writes that address under "hive.metastore.uri".
 */
package quararix.presto.catalog;

import quararix.freequery.repository.DataSource;
import quararix.presto.PrestoHttpUtil;

/**
 * 
 * 拼接json内部类
 */
public class HadoopHiveCatalog extends BaseCatalog {
	private String thriftUrl;
	public HadoopHiveCatalog() {
		this.setConnectorName("hive-hadoop2");
	}
	/**
	 * 构造时使用datasource信息生成json
	 * @param ds
	 */
	public HadoopHiveCatalog(DataSource ds) {
		setCatalogName(PrestoHttpUtil.getCatalogName(ds.getName()));
		// Null when no thrift config exists for this catalog.
		setThriftUrl(PrestoHttpUtil.getThriftUrl(ds));
		setConnectorName("hive-hadoop2");
	}
	
	@JsonProperty("hive.metastore.uri")
	public String getThriftUrl() {
		return thriftUrl;
	}
	public void setThriftUrl(String thriftUrl) {
		this.thriftUrl = thriftUrl;
	}
}
