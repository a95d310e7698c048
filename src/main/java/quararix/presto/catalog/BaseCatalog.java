/*
 * Holds the two properties that every catalog bean shares; toJson writes connectorName under
 * "connector.name" and writes catalogName under its own property name.
 */
package quararix.presto.catalog;

/**
 * 
 * 拼接json内部类
 */
public class BaseCatalog {
	private String connectorName;
	private String catalogName;
	
	@JsonProperty("connector.name")
	public String getConnectorName() {
		return connectorName;
	}
	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}
	public String getCatalogName() {
		return catalogName;
	}
	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}
}
