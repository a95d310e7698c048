/*
 * Maps t_biztheme rows to business themes, each tied lazily to a DataSource and a TableLinkView.
 * Each theme also carries an XML definition stored as a CLOB. The XML is trimmed on both read and
 * write, and null is replaced by "". Three transient lists never touch the database: the root
 * objects and the objects and attributes marked for deletion. Two named queries find themes by
 * data source id or view id.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

@Entity
@Table(name="t_biztheme")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@JSONFields(fields={"id", "name", "alias", "desc", "dataSource", "tableLinkView"})
@NamedQueries({
        @NamedQuery(name="BusinessTheme.findObjectsByDsID",query="from BusinessTheme t where t.dataSource.id = ?"),
        @NamedQuery(name="BusinessTheme.findObjectsByViewID",query="from BusinessTheme t where t.tableLinkView.id = ?")
})
public class BusinessTheme implements IEditableResource, Serializable {

	private static final long serialVersionUID = -8433135060600930114L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String defineXml;
	private DataSource dataSource;
    private TableLinkView tableLinkView;

    // Transient and never filled by Hibernate; it stays null until setRootObjects is called.
    private List<BusinessObject> rootObjects;

    // These start as fresh empty lists for every instance, including ones Hibernate creates. They
    // have no setters, so callers add to the list that the getter returns.
    private List<BusinessObject> deletedObjects = new ArrayList<BusinessObject>();
    private List<BusinessAttribute> deletedAttrs = new ArrayList<BusinessAttribute>();

    @Override
    @Id
    @Column(name = "c_themeid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_themename", nullable=false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_themealias")
	public String getAlias() {
		if (alias == null)
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_themedesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_themedefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefineXml() {
		// Never returns null. For example, a stored " <x/> " comes back as "<x/>", and a missing
		// value comes back as "". Hibernate also reads the column through this getter.
		if (this.defineXml != null)
			return defineXml.trim();
		else
			return "";
	}

	public void setDefineXml(String defineXml) {
		// Loading or setting null stores "", so after any call to this setter the field is
		// non-null and has no surrounding whitespace.
		if (defineXml != null)
			this.defineXml = defineXml.trim();
		else
			this.defineXml = "";
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="c_datasrcid")
	public DataSource getDataSource() {
		return this.dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="c_viewid")
	public TableLinkView getTableLinkView() {
		return tableLinkView;
	}

	public void setTableLinkView(TableLinkView tableLinkView) {
		this.tableLinkView = tableLinkView;
	}

	@Transient
	public List<BusinessObject> getRootObjects() {
		return this.rootObjects;
	}

	public void setRootObjects(List<BusinessObject> rootObjects) {
		this.rootObjects = rootObjects;
	}

	@Transient
	public List<BusinessAttribute> getDeletedAttrs() {
		return deletedAttrs;
	}

	@Transient
	public List<BusinessObject> getDeletedObjects() {
		return deletedObjects;
	}
}
