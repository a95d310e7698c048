/*
 * Maps one row of t_dataset_extract_mark, which records for a data set the destination data
 * source, catalog, schema and table it was extracted to, plus a time, a state and a status text.
 * Mapping annotations sit on the getters, so Hibernate reads and writes every property through
 * them. Instances are cached in the POJO region with read-write concurrency. The only named query
 * deletes by data set id, and DatasetExtractMarkDAO.delByDatasetId runs it.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * 数据集抽取标记：数据集抽取到的目标数据源与表，以及抽取状态
 */
@Entity
@Table(name = "t_dataset_extract_mark")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// A bulk HQL delete. Its one positional parameter is bound from the first element of the DAO's
	// argument array. Every row of that data set is removed without being loaded, and the count of
	// affected rows goes back to the caller.
	@NamedQuery(name = "DatasetExtractMark.deleteByDatasetId", query = "delete from DatasetExtractMark m where m.datasetId = ?")
})
public class DatasetExtractMark implements Serializable {
	private static final long serialVersionUID = 8409146771620913617L;

	private String id;
	private String datasetId;
	private String destDSId;
	private String catalog;
	private String schema;
	private String table;
	private Date time;
	private String state;
	private String status;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_dataset_id")
	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	@Column(name = "c_dest_ds_id")
	public String getDestDSId() {
		return destDSId;
	}

	public void setDestDSId(String destDSId) {
		this.destDSId = destDSId;
	}

	@Column(name = "c_catalog")
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Column(name = "c_table")
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	@Column(name = "c_time")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Column(name = "c_state")
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Column(name = "c_status")
	@Type(type = "quararix.repository.StringClobType")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
