/*
 * Maps the t_bizattrpara table, where each row links one attribute id to one parameter id together
 * with an operator string. Rows are cached read-write in the "POJO" second-level cache region. The
 * named queries find rows by exact attrid, by exact paramid, or by an attrid pattern.
 * BusinessAttrRefParamDAO runs these queries.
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
 * 表示参数与指标的关系
 */
@Entity
@Table(name = "t_bizattrpara")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
	// getAllByThemeid uses like on attrid, so the caller must supply the wildcards;
	// BusinessAttrRefParamDAO.getByThemeid wraps the theme id in % on both sides.
	@NamedQuery(name = "BusinessAttrRefParam.getOneByAttrid", query = "from BusinessAttrRefParam barp where barp.attrid = ?  ") ,
	@NamedQuery(name = "BusinessAttrRefParam.getAllByParamid", query = "from BusinessAttrRefParam barp where barp." +
			"paramid = ?  ") ,
	@NamedQuery(name = "BusinessAttrRefParam.getAllByThemeid", query = "from BusinessAttrRefParam barp where barp.attrid like ? ") ,
    })
public class BusinessAttrRefParam implements Serializable {
	private static final long serialVersionUID = 2564704069947896339L;
	private String relationid; // 关系ID
	private String attrid; // 指标ID
	private String paramid; // 参数ID
	private String operation; // 运算符

	// The @Id sits on the getter, so Hibernate uses property access for this entity and reads and
	// writes every column through these getters and setters.
	@Id
	@Column(name = "c_relationid")
	public String getRelationid() {
		return relationid;
	}

	public void setRelationid(String relationid) {
		this.relationid = relationid;
	}
	
	@Column(name = "c_attrid")
	public String getAttrid() {
		return attrid;
	}

	public void setAttrid(String attrid) {
		this.attrid = attrid;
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
