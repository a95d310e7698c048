package quararix.chart.data;

import java.io.Serializable;

import quararix.util.ValueType;

/**
 * The format of a chart field's values, taken from a data format of the repository: the value type,
 * prefix and suffix, decimals, the scale the value is multiplied by, the view type, and the date and
 * time patterns.
 */
public class DataFormat implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set at construction and changeable later through setType.
	 */
	private ValueType type;
	private String prefix;
	private String suffix;
	/**
	 * The number of decimals shown.
	 */
	private int decimal;
	/**
	 * Defaults to 1, so values are shown unscaled unless a scale is set.
	 */
	private double scale = 1;
	/**
	 * Defaults to NONE, plain numbers, when the format names no view type.
	 */
	private DataFormatViewType viewType = DataFormatViewType.NONE;
	private String dateFormat;
	private String timeFormat;

	public DataFormat(ValueType type) {
		this.type = type;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public DataFormatViewType getViewType() {
		return viewType;
	}

	public void setViewType(DataFormatViewType viewType) {
		this.viewType = viewType;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

}
