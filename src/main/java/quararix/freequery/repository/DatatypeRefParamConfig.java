/*
 * Maps t_datatype_para, which pairs a data type with a parameter id and an operator. Rows are
 * keyed by c_name rather than by the type, cached in the POJO region, and read by type through the
 * one named query.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 数据类型引用参数配置：某数据类型的字段默认引用的参数及比较运算符
 */
@Entity
@Table(name = "t_datatype_para")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// DatatypeRefParamConfigDAO.getOne runs this through a unique lookup, so it expects at most
	// one row for a given type, even though the type column is not the key.
	@NamedQuery(name = "DatatypeRefParamConfig.getByType", query = "from DatatypeRefParamConfig d where d.type = ?")
})
public class DatatypeRefParamConfig implements Serializable {
	private static final long serialVersionUID = -3125507418826401517L;

	private String name;
	private String type;
	private String paramid;
	private String operation;

	@Id
	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_paramid")
	public String getParamid() {
		return paramid;
	}

	public void setParamid(String paramid) {
		this.paramid = paramid;
	}

	@Column(name = "c_operation")
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
