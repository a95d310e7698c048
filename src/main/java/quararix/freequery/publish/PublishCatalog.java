/*
 * Maps one row of t_publish_catalog, tying a catalog node id (catId) to the PublishTheme that owns
 * it through the c_themeid column. Hibernate reads and writes the columns through the annotated
 * getters and setters. Rows are kept read-write in the "POJO" cache region, and the two named
 * queries fetch them by theme id, or by theme id and catId.
 */
package quararix.freequery.publish;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

/**
 * A catalog node (catId) that a publish theme publishes, with the page it relates to and its order
 * in the theme.
 */
@Entity
@Table(name = "t_publish_catalog")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// The parameters are positional: the first ? is the theme id and, in the second query, the
	// second ? is the catId.
	@NamedQuery(name = "PublishCatalog.getByThemeId", query = "from PublishCatalog p where p.theme.id=?"),
	@NamedQuery(name = "PublishCatalog.getByThemeIdAndCatId", query = "from PublishCatalog p where p.theme.id=? and p.catId=?")
})
public class PublishCatalog implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private PublishTheme theme;
	private String catId;
	private String relatePage;
	// An Integer, so it may be null; PublishTheme.getSortedCatalogs puts such catalogs after the
	// ordered ones.
	private Integer order;

	// There is no generator, so the id must be set before the row is saved.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// This side owns the c_themeid column because PublishTheme.catalogs is mappedBy "theme".
	// Adding a catalog to a theme's list alone does not fill the column, so setTheme must also be
	// called, and nullable = false requires a theme on every row.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_themeid", nullable = false)
	public PublishTheme getTheme() {
		return theme;
	}

	public void setTheme(PublishTheme theme) {
		this.theme = theme;
	}

	@Column(name = "c_catid")
	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	@Column(name = "c_relatepage")
	public String getRelatePage() {
		return relatePage;
	}

	public void setRelatePage(String relatePage) {
		this.relatePage = relatePage;
	}

	@Column(name = "c_order")
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
