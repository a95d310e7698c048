/*
 * Maps t_groupexp rows to GroupExp through the getters' annotations, with each column read and
 * written as a string. Rows are cached READ_WRITE in the "POJO" region. Two named queries address
 * rows by user and type, one to delete them and one to fetch them for a single group.
 */
package quararix.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.user.IGroupExp;

/**
 * One row of t_groupexp: an entry of the given type (DATALIMIT: a user's data limit in a group) with
 * its operation.
 */
@Entity
@Table(name = "t_groupexp")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
		// Positional parameters: deleteByUserid binds userid then type, and removes that user's
		// entries of that type in every group. getInfoByUserid binds userid, groupid, type and
		// narrows to one group.
		@NamedQuery(name = "GroupExp.deleteByUserid", query = "delete from GroupExp g where g.userid = ? and g.type = ?"),
		@NamedQuery(name = "GroupExp.getInfoByUserid", query = "from GroupExp g where g.userid = ? and g.groupid = ? and g.type = ?") })
public class GroupExp implements IGroupExp, Serializable {

	private static final long serialVersionUID = -5203948110872396453L;

	private String id;
	private String userid;
	private String groupid;
	// Compared against the type parameter of both named queries, so a row with another type is
	// never matched by them.
	private String type;
	private String operate;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_userid")
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	@Column(name = "c_groupid")
	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_operate")
	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}
}
