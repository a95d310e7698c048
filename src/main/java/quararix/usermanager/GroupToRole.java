/*
 * Maps one t_group_role row linking a role to a group through the c_roleid and c_groupid foreign
 * keys, with a flag column stored as 1 or 0. Rows are cached READ_WRITE in the "POJO" region, and
 * both links load lazily.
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
 * A role assigned to a group, one row of t_group_role; isDescend (c_isdescend 1) hands the role on to
 * the group's subgroups too.
 */
@Entity
@Table(name = "t_group_role")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class GroupToRole implements Serializable {

	private static final long serialVersionUID = 6312708218931476720L;

	private String id;
	private Role role;
	private Group group;
	private boolean isDescend;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy, so the role is fetched only when first read, and reading it needs an open Hibernate
	 * session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_roleid")
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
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
	 * numeric_boolean stores true as 1 and false as 0 in c_isdescend.
	 */
	@Column(name = "c_isdescend")
	@Type(type = "numeric_boolean")
	public boolean isDescend() {
		return isDescend;
	}

	/**
	 * The getter isDescend and the setter setDescend form the property "descend", which is how
	 * this mapping is read and written.
	 */
	public void setDescend(boolean isDescend) {
		this.isDescend = isDescend;
	}
}
