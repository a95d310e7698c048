/*
 * Maps t_extract_table, which records the table name used for an extraction and a timestamp under
 * the key c_id; rows are cached in the POJO region.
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

/**
 * 抽取表：数据集(ID)抽取到缓存库时使用的表名
 */
@Entity
@Table(name = "t_extract_table")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// ExtractTableDAO.getOneByTableName runs this with a unique lookup, so a table name is
	// expected on at most one row, though the mapping itself does not enforce that.
	@NamedQuery(name = "ExtractTable.getByTableName", query = "from ExtractTable t where t.tableName = ?")
})
public class ExtractTable implements Serializable {
	private static final long serialVersionUID = -6803120530519457263L;

	private String id;
	private String tableName;
	private Date time;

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

	// Mapped as TIMESTAMP, so the time of day is kept, not only the date.
	@Column(name = "c_time")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
