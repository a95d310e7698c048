/*
 * Holds one datasource id and the schema names to export for it; the two-argument constructor adds
 * the schema only when non-empty, so a null or empty schema leaves the list empty.
 */
package quararix.catalogtree;

import java.util.ArrayList;

import quararix.util.StringUtil;

/**
 * 数据源的schema。
 */
public class ExportDatasourceItem {
	
	String dsId;
	
	ArrayList<String> schemas = new ArrayList<String>();
	
	public ExportDatasourceItem() {}
	
	public ExportDatasourceItem(String dsId, String schema) {
		this.dsId = dsId;
		if (!StringUtil.isNullOrEmpty(schema)) {
			this.schemas.add(schema);
		}
	}
	
	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public ArrayList<String> getSchemas() {
		return schemas;
	}

	public void setSchemas(ArrayList<String> schemas) {
		this.schemas = schemas;
	}
	
}
