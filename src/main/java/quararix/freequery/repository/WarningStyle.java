/*
 * Maps an alert display style row of t_ap_warning_style to an entity with a style number, a type,
 * and colour, image and font settings, and declares three queries over the number column. The
 * alias falls back to the name when empty. It overrides neither equals nor hashCode, so instances
 * compare by reference.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

/**
 * 告警样式：编号、类型、字体与背景颜色、图片等，供告警规则引用
 */
@Entity
@Table(name = "t_ap_warning_style")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Binds a single int; nothing here keeps style numbers unique, so several rows with the same
	// number would all be returned.
	@NamedQuery(name = "WarningStyle.getByStyleNo", query = "from WarningStyle w where w.number = ?"),
	@NamedQuery(name = "WarningStyle.getStyleNo", query = "from WarningStyle w where w.number = (select max(s.number) from WarningStyle s)"),
	@NamedQuery(name = "WarningStyle.getAllOrderByNumber", query = "from WarningStyle w order by w.number")
})
public class WarningStyle implements IEditableResource, Serializable {
	private static final long serialVersionUID = -571939418829514236L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	// A primitive int, so a new style holds 0 until set; both the ordering query and the max
	// lookup read this value.
	private int number;
	private String type;
	private String fontColor;
	private String backgroundColor;
	private String imageURL;
	private String fontFamily;
	private String fontSize;
	private String fontWeight;

	@Override
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		// Example: alias null or empty with name "red" returns "red". Since Hibernate reads this
		// getter for c_alias, an empty stored alias can be written back as the name when the
		// entity is flushed.
		if (StringUtil.isNullOrEmpty(alias))
			return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_number")
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_fontcolor")
	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	@Column(name = "c_backgroundcolor")
	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Column(name = "c_imageurl")
	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	@Column(name = "c_fontfamily")
	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	// Free text like font weight; no unit or number format is checked here.
	@Column(name = "c_fontsize")
	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	@Column(name = "c_fontweight")
	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}
}
