/*
 * Maps a business view, which holds an analysis query definition, to t_bizview. It stores a name,
 * an alias, a description and a large-text definition, plus a lazily loaded data source and the
 * output fields that point back to it. Named queries find views by definition text pattern, data
 * source id or exact name. Two views compare equal by id alone.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

/**
 * 业务视图，用来存放分析查询定义信息
 *
 */
@Entity
@Table(name = "t_bizview")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries(
{
	// The like clause binds its parameter as given, so callers put any wildcards into the pattern.
	@NamedQuery(name = "BusinessView.findBusinessViewsByDefineXmlKey", query = "from BusinessView b where b.defineXml like ?"),
	@NamedQuery(name = "BusinessView.findBusinessViewsByDsID", query = "from BusinessView b where b.dataSource.id=?"),
	@NamedQuery(name = "BusinessView.findBusinessViewsByName", query = "from BusinessView b where b.name=?")
})
public class BusinessView implements IEditableResource,ITable,Serializable{

    private static final long serialVersionUID = -5174357964526067818L;
    
    // The id is set by callers, since no generator is declared on getId.
    private String id;
	private String name;
	private String alias;
	private String desc;
	private String defineXml;
	private DataSource dataSource;
    private List<BusinessViewOutputField> fields;

	@Override
	@Id
	@Column(name = "c_viewid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_viewname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_viewalias")
	public String getAlias() {
		// An unset alias falls back to the name. Because the mapping annotations sit on the
		// getters, the persistence layer reads values through them, so an unset alias is written
		// out as the name.
		if (alias == null)
			return getName();
		else
			return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_viewdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Both getter and setter trim, so the value read back never carries surrounding whitespace; a
	// null value stays null.
	@Column(name = "c_viewdefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefineXml() {
		return defineXml == null ? null : defineXml.trim();
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml == null ? null : defineXml.trim();
	}

	// The output fields own this link through their view property. The list is filled from their
	// rows, and changing the list alone does not move that link.
	@Override
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "view")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<BusinessViewOutputField> getFields() {
		return fields;
	}

	public void setFields(List<BusinessViewOutputField> outputFields) {
		this.fields = outputFields;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="c_datasrcid")
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public boolean equals(Object obj) {
		// Only another BusinessView can be equal, and only when StringUtil.equals accepts both
		// ids; null fails the instanceof test.
		if (obj instanceof BusinessView)
			return StringUtil.equals(getId(), ((BusinessView) obj).getId());
		return false;
	}
}
