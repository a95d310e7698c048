/*
 * Maps one t_group_user row linking a user to a group through the c_userid and c_groupid foreign
 * keys, plus a default-group flag stored as 1 or 0. Rows are cached READ_WRITE in the "POJO"
 * region, and both links load lazily.
 */
package quararix.usermanager;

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
import org.hibernate.annotations.Type;

/**
 * A user's membership of a group, one row of t_group_user; isDefault marks the user's default group
 * (c_isdefault 1).
 */
@Entity
@Table(name = "t_group_user")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class GroupToUser implements Serializable {

	private static final long serialVersionUID = -3145823409527216531L;

	private String id;
	private User user;
	private Group group;
	private boolean isDefault;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy, so the user is fetched only when first read, and reading it needs an open Hibernate
	 * session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_userid")
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_groupid")
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * numeric_boolean stores true as 1 and false as 0 in c_isdefault.
	 */
	@Column(name = "c_isdefault")
	@Type(type = "numeric_boolean")
	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * The getter isDefault and the setter setDefault form the property "default" that this mapping
	 * uses.
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
