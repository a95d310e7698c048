/*
 * Maps one per-user setting row of t_userconfig. The row is identified by the user id together
 * with a SysParams key through the UserConfigKey id class. It carries a short value and a long
 * value that is stored as a clob. Rows are cached read-write, and the named query returns every
 * setting of one user.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.util.SysParams;

@Entity
@Table(name="t_userconfig")   
@IdClass(UserConfigKey.class)
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
@NamedQuery(name="UserConfig.getByUser",query="from UserConfig c where c.userId = ?")
public class UserConfig implements Serializable {
	private static final long serialVersionUID = 6049603061774258865L;

	private String userId;
	private SysParams key;
	private String value;
	private String longValue;
	
	@Id
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Id
	public SysParams getKey() {
		return key;
	}

	public void setKey(SysParams key) {
		this.key = key;
	}

	@Column(name = "c_value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Kept in c_long through StringClobType, so text too long for c_value goes here.
	 */
	@Column(name = "c_long")
	@Type(type="quararix.repository.StringClobType") 
	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}

	/**
	 * Both userId and key must be set before this is called, because userId is dereferenced. The
	 * key is compared by identity, which holds for enum constants.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UserConfig) {
			return ((UserConfig) obj).getUserId().equals(getUserId())
					&& ((UserConfig) obj).getKey()==(getKey());
		}
		return false;
	}
		
	@Override
	public int hashCode(){
		// XOR of the two hashes uses the same fields as equals, so equal configs hash alike.
		return getUserId().hashCode() ^ getKey().hashCode();
	}
}
