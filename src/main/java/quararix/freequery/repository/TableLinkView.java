/*
 * Persistent record of a view that links tables of one data source, keeping a layout and a table
 * list as large text columns and read through the named queries below. Lookups by name or alias
 * are scoped to a data source id, while the table-list query matches the stored text with a LIKE
 * pattern. Entries sit in the read-write second-level cache region "POJO", so edits made through
 * Hibernate keep the cached copies in step.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.LazyToOne;
import org.hibernate.annotations.LazyToOneOption;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.util.JSONFields;

@Entity
@Table(name = "t_tablelinkview")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region ="POJO")
@NamedQueries({ @NamedQuery(name = "TableLinkView.getByName", query = "from TableLinkView v where v.dataSource.id = ? and v.name = ?"), 
				@NamedQuery(name = "TableLinkView.getByAlias", query = "from TableLinkView v where v.dataSource.id = ? and v.alias = ?"),
				@NamedQuery(name = "TableLinkView.getByDsId", query = "from TableLinkView v where v.dataSource.id = ?"),
				@NamedQuery(name = "TableLinkView.findRefrenceTablesByTabID", query = "from TableLinkView v where v.tableList like ?")})
@JSONFields(fields={"id","name","alias","desc","layout","dataSource","tableList"})
public class TableLinkView implements IEditableResource, Serializable, IObjectPoolNotifier {
	private static final long serialVersionUID = 2425516055283019130L;
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String layout; // 视图的布局
	private DataSource dataSource; // 视图对应的数据集
	private String tableList; // 视图关联的表的列表

	@Override
	@Id
	@Column(name = "c_viewid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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
		// Falls back to the name only when alias is null; an empty alias is returned as an empty
		// string, not replaced by the name.
		if (alias == null) {
			return getName();
		} else {
			return alias;
		}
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

	@Column(name = "c_viewdefine")
	@Type(type="quararix.repository.StringClobType")
	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	// Loaded as a lazy proxy, so the data source row is fetched on first access to its fields
	// rather than together with the view.
	@ManyToOne
	@JoinColumn(name = "c_datasrcid")
	@LazyToOne(LazyToOneOption.PROXY)
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	// Stored through StringClobType, as is layout, so the list is not bound to a short column
	// length and can be searched with LIKE by the named query.
	@Column(name = "c_tablelist")
	@Type(type="quararix.repository.StringClobType")
	public String getTableList() {
		return tableList;
	}

	public void setTableList(String tableList) {
		this.tableList = tableList;
	}
}
