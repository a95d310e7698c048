/*
 * Catalog bean for the hive-hadoop2 connector whose metastore URI is set by the caller; toJson
 * emits it as "hive.metastore.uri".
 */
package quararix.presto.catalog;

/**
 * 
 * 拼接json内部类
 */
public class HiveCatalog extends BaseCatalog {
	private String hiveMetaStoreUri;

	public HiveCatalog() {
		this.setConnectorName("hive-hadoop2");
	}

	@JsonProperty("hive.metastore.uri")
	public String getHiveMetaStoreUri() {
		return hiveMetaStoreUri;
	}

	public void setHiveMetaStoreUri(String hiveMetaStoreUri) {
		this.hiveMetaStoreUri = hiveMetaStoreUri;
	}

}
