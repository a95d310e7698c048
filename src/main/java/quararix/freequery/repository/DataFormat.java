/*
 * Maps a named display format onto t_dataformat, with the value type and view type stored through
 * Hibernate's EnumType. The three named queries look formats up by value type ordered by name, by
 * exact name, or all ordered by type then name. Equality and hash go by the name alone, which
 * matches the key, so two instances with the same name count as equal whatever their other
 * settings.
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.DataFormatViewType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * A display format of values (t_dataformat); its name is the key. The scale multiplies a number
 * before it is shown with the given count of decimals, between prefix and suffix; date and time
 * hold the patterns of date and time values.
 */
@Entity
@Table(name = "t_dataformat")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Each "?" is a positional parameter: getByType takes a ValueType, getByName takes the name,
	// and getAll takes none.
	@NamedQuery(name = "DataFormat.getByType", query = "from DataFormat f where f.type = ? order by f.name"),
	@NamedQuery(name = "DataFormat.getByName", query = "from DataFormat f where f.name = ?"),
	@NamedQuery(name = "DataFormat.getAll", query = "from DataFormat f order by f.type, f.name")
})
@JSONFields(fields = { "name", "type", "prefix", "suffix", "viewType", "decimal", "scale", "date", "time" })
public class DataFormat implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ValueType type;
	private String prefix;
	private String suffix;
	private DataFormatViewType viewType;
	// A primitive int, so a format that never sets it reads 0, not null.
	private int decimal;
	// Defaults to 1 so a format whose scale is never set shows numbers at their own size; a scale
	// of 100 would show 0.25 as 25.
	private double scale = 1;
	private String date;
	private String time;

	@Id
	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.ValueType"), @Parameter(name = "type", value = "12") })
	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	@Column(name = "c_prefix")
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Column(name = "c_suffix")
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Column(name = "c_viewtype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.freequery.util.DataFormatViewType"), @Parameter(name = "type", value = "12") })
	public DataFormatViewType getViewType() {
		return viewType;
	}

	public void setViewType(DataFormatViewType viewType) {
		this.viewType = viewType;
	}

	@Column(name = "c_decimal")
	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	@Column(name = "c_scale")
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	@Column(name = "c_date")
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Column(name = "c_time")
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the name is compared: two DataFormat objects both named "money" are equal even if
		// one has 2 decimals and the other 0. A subclass instance also passes the instanceof test.
		return obj instanceof DataFormat && StringUtil.equals(name, ((DataFormat) obj).getName());
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0 instead of throwing; otherwise the name's own hash, so formats
		// with equal names give equal hashes as equals requires.
		return name == null ? 0 : name.hashCode();
	}
}
