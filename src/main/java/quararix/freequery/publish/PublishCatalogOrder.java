/*
 * Hibernate entity for table t_publish_catalog_order, recording the position a user gives one
 * catalog entry. Its identity is the three-part key of catalog id, user id and type, declared
 * through PublishCatalogOrderKey by @IdClass. It is kept in the read-write second-level cache
 * region "POJO".
 */
package quararix.freequery.publish;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

@Entity
@Table(name = "t_publish_catalog_order")
@IdClass(value = PublishCatalogOrderKey.class)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// The positional parameter is the user id, bound by PublishCatalogOrderDAO.getByUserId.
	@NamedQuery(name = "PublishCatalogOrder.getByUser", query = "from PublishCatalogOrder p where p.userId=?")	
})
public class PublishCatalogOrder {
	private String catId;
	private String userId;
	private String type;
	private int order;
	
	@Id
	public String getCatId() {
		return catId;
	}
	
	public void setCatId(String catId) {
		this.catId = catId;
	}

	@Id
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Id
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Only this non-key property is stored; its column is c_order.
	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
