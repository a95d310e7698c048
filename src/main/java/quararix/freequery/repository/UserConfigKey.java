/*
 * Composite key of user id and SysParams key that identifies UserConfig rows. Its equals and
 * hashCode use the same pair and the same formulas as UserConfig.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.sql.Types;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.SysParams;

@Embeddable
public class UserConfigKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private SysParams key;

	/**
	 * Hibernate needs the no-argument constructor to instantiate keys.
	 */
	public UserConfigKey() {
	}

	public UserConfigKey(String userId, SysParams key) {
		this.userId = userId;
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UserConfigKey) {
			UserConfigKey another = (UserConfigKey) obj;
			return getUserId().equals(another.getUserId())
					&& getKey() == another.getKey();
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		return getUserId().hashCode() ^ getKey().hashCode();
	}
	
	/**
	 * Renders the key as user id, dot, key; for example, user admin with key K gives "admin.K".
	 */
	@Override
	public String toString(){
		return getUserId()+"."+getKey();
	}

	@Column(name = "c_userid")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Hibernate's EnumType with SQL type VARCHAR stores the constant's name in c_key, not its
	 * ordinal.
	 */
	@Column(name = "c_key")
	@Type(type = "org.hibernate.type.EnumType", parameters = {@Parameter(name ="enumClass", value ="quararix.freequery.util.SysParams"),@Parameter(name="type",value="" + Types.VARCHAR)})
	public SysParams getKey() {
		return key;
	}

	public void setKey(SysParams key) {
		this.key = key;
	}
}
