/*
 * Maps one row of t_view_bindparams, which links a named parameter of a view to a bind parameter
 * id. Rows are cached read-write, and the named query returns all rows of one view.
 */
package quararix.freequery.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_view_bindparams")
@NamedQueries({
	@NamedQuery(name = "ViewBindParam.findByViewId", query = "from ViewBindParam p where p.viewId = ?")
})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
public class ViewBindParam {

	private String id;
	private String viewId;
	private String viewParamName;
	private String bindParamId;

	// Placing @Id on the getter gives the mapping property access, so the column annotations on
	// the getters take effect rather than any on the fields.
	@Column(name = "c_id")
	@Id
	public String getId() {
		return id;
	}

	@Column(name = "c_view_id")
	public String getViewId() {
		return viewId;
	}

	@Column(name = "c_view_param_name")
	public String getViewParamName() {
		return viewParamName;
	}

	@Column(name = "c_bind_param_id")
	public String getBindParamId() {
		return bindParamId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public void setViewParamName(String viewParamName) {
		this.viewParamName = viewParamName;
	}
	
	public void setBindParamId(String bindParamId) {
		this.bindParamId = bindParamId;
	}
}
