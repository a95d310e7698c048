/*
 * Maps one row of t_cachefieldmapping: a string key with its value, and a query SQL text and an
 * extract-field list stored as large text. The ids of a data source and a data set are held as
 * plain strings, not associations. The named query lists rows by data set id.
 */
package quararix.freequery.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "t_cachefieldmapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	@NamedQuery(name = "CacheFieldMapping.getByDataSet", query = "from CacheFieldMapping mapping where mapping.dataSetId = ?"),
})
public class CacheFieldMapping {
	// The key is the primary key and is set by callers, since no generator is declared.
	private String key;
	private String value;
	private String querySql;
	private String datasourceId;
	private String extractFields;
	private String dataSetId;
	
	@Id
	@Column(name = "c_key")
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	@Column(name = "c_value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Column(name = "c_querysql")
	@Type(type = "quararix.repository.StringClobType")
	public String getQuerySql() {
		return querySql;
	}
	public void setQuerySql(String querySql) {
		this.querySql = querySql;
	}
	
	// The property is named dataSourceId while the field is datasourceId. The mapping follows the
	// getter name, because the annotations sit on the getters.
	@Column(name = "c_datasourceid")
	public String getDataSourceId() {
		return datasourceId;
	}
	public void setDataSourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	@Column(name = "c_extractfields")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtractFields() {
		return extractFields;
	}
	public void setExtractFields(String extractFields) {
		this.extractFields = extractFields;
	}
	
	@Column(name = "c_datasetid")
	public String getDataSetId() {
		return dataSetId;
	}
	public void setDataSetId(String dataSetId) {
		this.dataSetId = dataSetId;
	}
}
