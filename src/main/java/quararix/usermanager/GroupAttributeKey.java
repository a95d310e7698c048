/*
 * Composite key class for GroupAttribute: a group id together with an attribute key, mapped to
 * c_groupid and c_key. Equality and hashing need both parts set. toString joins the two parts with
 * a dot.
 */
package quararix.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GroupAttributeKey implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String groupId; 
	private String key;
	
	/**
	 * The no-argument constructor is needed so that JPA can create the key by reflection.
	 */
	public GroupAttributeKey() {}

	public GroupAttributeKey(String groupId, String key) {
		this.groupId = groupId;
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GroupAttributeKey) {
			GroupAttributeKey another = ((GroupAttributeKey) obj);
			return this.getGroupId().equals(another.getGroupId()) && this.getKey().equals(another.getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR of both parts, consistent with equals.
		return getGroupId().hashCode() ^ getKey().hashCode();
	}
	
	public String toString() {
		// For example, group "g1" and key "title" give "g1.title".
		return getGroupId() + '.' + getKey() ;
	}

	@Column(name = "c_groupid")
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Column(name = "c_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
