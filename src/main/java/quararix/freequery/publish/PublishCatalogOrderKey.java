/*
 * Composite identity of a catalog order entry: catalog id, user id and type text, mapped to
 * columns c_catid, c_userid and c_type. equals and hashCode use all three parts, so the key can
 * serve as a map or set key and as a Hibernate identifier. toString joins the parts with dots.
 */
package quararix.freequery.publish;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import quararix.freequery.util.PublishThemeDeviceType;
import quararix.util.StringUtil;

@Embeddable
public class PublishCatalogOrderKey implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Hibernate needs this no-argument constructor to create the key before filling it through the
	 * setters.
	 */
	public PublishCatalogOrderKey(){
		
	}
	
	public PublishCatalogOrderKey(String catId, String userId, PublishThemeDeviceType type) {
		this.catId = catId;
		this.userId = userId;
		// The device type enum is stored by its constant name, and a null type throws
		// NullPointerException here.
		this.type = type.name();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PublishCatalogOrderKey) {
			PublishCatalogOrderKey another = (PublishCatalogOrderKey) obj;
			// catId and userId are compared with equals, so both must be non-null on this key;
			// type goes through StringUtil.equals.
			return this.getCatId().equals(another.getCatId()) && this.getUserId().equals(another.getUserId())
							&& StringUtil.equals(this.getType(), another.getType());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// The three string hashes are combined with XOR, and all three parts must be non-null.
		return this.getCatId().hashCode() ^ this.getUserId().hashCode() ^ this.getType().hashCode();
	}

	@Override
	public String toString() {
		return this.getCatId() + "." + this.getUserId() + "." + this.getType();
	}

	private String catId;
	private String userId;
	private String type;

	@Column(name = "c_catid")
	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	@Column(name = "c_userid")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
