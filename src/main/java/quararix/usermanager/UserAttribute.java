/*
 * Maps one extension attribute of a user: a row of t_userattr identified by the pair of user id
 * and key defined in UserAttributeKey, which also maps the c_userid and c_key columns. Each row
 * holds a short value in c_value and a long one in c_long, stored through a custom CLOB string
 * type. The named queries read or bulk-delete rows by user and find rows by key and value.
 */
package quararix.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.user.IExtensionAttribute;

@Entity
@Table(name = "t_userattr")
@IdClass(UserAttributeKey.class)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({ @NamedQuery(name = "UserAttribute.getByUser", query = "from UserAttribute c where c.userId = ?"),
		@NamedQuery(name = "UserAttribute.deleteByUserId", query = "delete from UserAttribute c where c.userId = ?"),
		@NamedQuery(name = "UserAttribute.getByExtendedValue", query = "from UserAttribute c where c.key = ? and c.value = ?") })
public class UserAttribute implements Serializable, IExtensionAttribute {

	private static final long serialVersionUID = 1440016140243615419L;
	private String userId;
	private String key;
	private String value;
	private String longValue;

	@Id
	public String getUserId() {
		return userId;
	}
	
	@Transient
	public String getId() {
		return getUserId();
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	@Id
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	@Column(name = "c_value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	@Column(name = "c_long")
	@Type(type = "quararix.repository.StringClobType")
	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UserAttribute) {
			return ((UserAttribute) obj).getUserId().equals(this.getUserId())
					&& ((UserAttribute) obj).getKey().equals(this.getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same XOR of user id and key hashes as UserAttributeKey; both parts must be
		// non-null, and equals likewise compares both.
		return this.getUserId().hashCode() ^ this.getKey().hashCode();
	}

}
