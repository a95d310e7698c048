/*
 * Maps a row of t_realextract_table to an entity holding a string id, a table name and an extract
 * status, all plain string columns, with read-write caching in the POJO region. Annotations sit on
 * the getters, so Hibernate reads and writes through these accessors.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 实际抽取表：数据集抽取到缓存库中的表名及其抽取状态
 */
@Entity
@Table(name = "t_realextract_table")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class RealExtractTable implements Serializable {
	private static final long serialVersionUID = 5213337950061427721L;

	private String id;
	private String tableName;
	/**
	 * Kept as free text; no set of allowed status values is enforced here.
	 */
	private String extractStatus;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_tableName")
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Column(name = "c_extractStatus")
	public String getExtractStatus() {
		return extractStatus;
	}

	public void setExtractStatus(String extractStatus) {
		this.extractStatus = extractStatus;
	}
}
