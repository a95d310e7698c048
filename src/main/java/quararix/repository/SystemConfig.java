/*
 * Maps one setting of t_systemconfig keyed by c_key. The short value goes to c_value, and
 * longValue goes to c_long through StringClobType.
 */
package quararix.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import quararix.config.ISystemConfig;

/**
 * One system setting (t_systemconfig): a key with a short value and a long value.
 */
@Entity
@Table(name = "t_systemconfig")
public class SystemConfig implements ISystemConfig, Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	private String longValue;

	/**
	 * The key has no generator, so the caller sets it before save, and it is also what load and
	 * delete by id look up.
	 */
	@Id
	@Column(name = "c_key")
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
}
