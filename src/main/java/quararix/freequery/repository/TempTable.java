/*
 * Persistent record of a temporary database table, keyed by its table id and listed by data source
 * id plus schema. Besides name, alias and description it keeps the owning resource id and type,
 * the SQL used to build the table, and an extended JSON text. isClearBeforeFill derives a flag
 * from that JSON each time it is called, and it is not stored as a column of its own.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.net.sf.json.JSONObject;
import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_temptable")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region ="POJO")
@NamedQueries(
{
	@NamedQuery(name = "TempTable.getTempTablesByDsAndSchema", query = "from TempTable t where t.dsId = ? and t.schema = ?")
})
public class TempTable implements IEditableResource, Serializable {
	private static final long serialVersionUID = 1L;
	private String tableName;
	private String tableAlias;
	private String dsId;
	private String schema;
	private String tableId;
	private String resId;
	private String resType;
	private String sql;
	private String tableDesc;
	private String extended;
	
	// The id property is backed by the tableId field, and name, alias and description by
	// tableName, tableAlias and tableDesc, so the mapped property names differ from the field
	// names.
	@Override
	@Id
	@Column(name = "c_tableid")
	public String getId() {
		return tableId;
	}

	public void setId(String tableId) {
		this.tableId = tableId;
	}
	
	@Column(name = "c_dsid")
	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	@Column(name = "c_schema")
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
	
	@Column(name = "c_restype")
	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}
	
	@Column(name = "c_sql")
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	@Column(name = "c_tablename")
	public String getName() {
		return tableName;
	}

	public void setName(String tableName) {
		this.tableName = tableName;
	}
	
	@Override
	@Column(name = "c_tablealias")
	public String getAlias() {
		return tableAlias;
	}

	public void setAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}
	
	@Override
	@Column(name = "c_tabledesc")
	public String getDesc() {
		return tableDesc;
	}

	public void setDesc(String tableDesc) {
		this.tableDesc = tableDesc;
	}
	
	// Held as a CLOB through StringClobType and parsed as a JSON object by isClearBeforeFill.
	@Column(name = "c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}
	
	// Marked transient so Hibernate neither stores nor loads it.
	@Transient
	public boolean isClearBeforeFill() {
		// Null or empty extended gives true; otherwise clearFirst is read with true as its
		// default, so "{}" gives true and {"clearFirst":false} gives false.
		if (!StringUtil.isNullOrEmpty(extended)) {
			JSONObject obj = JSONObject.fromString(extended);
			String key = "clearFirst";
			return obj.optBoolean(key, true);
		}
		return true;
	}
}
