/*
 * Maps a pairing of a master field with a slave field in t_cachefieldsetting, tied lazily to a
 * BasicTable through c_basictableid.
 */
package quararix.freequery.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_cachefieldsetting")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class CacheFieldSetting {
	private String masterField;
	private String slaveField;
	
	private BasicTable table;
	/**
	 * The master field alone is the primary key, so a given master field can appear in only one
	 * setting row, whatever its table.
	 */
	@Id
	@Column(name = "c_masterfield")
	public String getMasterField() {
		return masterField;
	}

	public void setMasterField(String masterField) {
		this.masterField = masterField;
	}

	@Column(name = "c_slavefield")
	public String getSlaveField() {
		return slaveField;
	}

	public void setSlaveField(String slaveField) {
		this.slaveField = slaveField;
	}

	/**
	 * Loaded lazily, so the table is fetched only when it is first used.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="c_basictableid")
	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}
}
