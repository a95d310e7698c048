/*
 * Composite key value for UserAttribute, mapping the user id and attribute key to the c_userid and
 * c_key columns; equality and hashing use both fields, so neither may be null when keys are
 * compared or hashed.
 */
package quararix.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 
 * 类描述：一个用户扩展属性的唯一键， 是（用户id，属性名称）的二元组
 * 
 * 
 * 
 */
@Embeddable
public class UserAttributeKey implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userId;
	private String key;

	/**
	 * The no-argument constructor lets the persistence provider instantiate the key before filling
	 * its fields.
	 */
	public UserAttributeKey() {
		// do nothing
	}

	public UserAttributeKey(String userId, String key) {
		this.userId = userId;
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UserAttributeKey) {
			UserAttributeKey another = (UserAttributeKey) obj;
			return getUserId().equals(another.getUserId()) && getKey().equals(another.getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getUserId().hashCode() ^ getKey().hashCode();
	}

	@Override
	public String toString() {
		// For user id u1 and key email this gives u1.email.
		return getUserId() + "." + getKey();
	}

	@Column(name = "c_userid")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "c_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
