/*
 * Stores one extension attribute per group id and key in t_groupattr, using the two properties
 * together as a composite identity declared through GroupAttributeKey. A short value goes in
 * c_value, while longer text goes in c_long through a custom string-to-CLOB type. Equality and
 * hashing use the same two identity parts.
 */
package quararix.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.user.IExtensionAttribute;

@Entity
@Table(name = "t_groupattr")
@IdClass(GroupAttributeKey.class)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQuery(name = "GroupConfig.getByGroup", query = "from GroupAttribute c where c.groupId = ?")
public class GroupAttribute implements Serializable, IExtensionAttribute {

	private static final long serialVersionUID = 6049603061774258865L;

	private String groupId;
	
    private String key;
    
    private String value;
    
    private String longValue;

    /**
     * With IdClass, this property and key must have the same names as the properties of
     * GroupAttributeKey.
     */
    @Id
	public String getGroupId() {
		return groupId;
	}

    @Transient
    public String getId(){
    	return this.getGroupId();
    }
    
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}    
	
    @Id
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	@Column(name = "c_value")
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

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
		if (obj instanceof GroupAttribute)
			return ((GroupAttribute) obj).getGroupId().equals((this.getGroupId())) && ((GroupAttribute) obj).getKey().equals(this.getKey());
		return false;
	}

	@Override
	public int hashCode() {
		// Combines both identity parts with XOR, which matches equals.
		return this.getGroupId().hashCode() ^ this.getKey().hashCode();
	}
}
