package quararix.chart.define;

/**
 * The axis a field of a chart definition is on ("axisType" in chartDatas.fieldList): the categories,
 * the (left) y axis, the second (right) y axis, or the z values (bubble sizes).
 */
public enum AxisTypeEnum {
	/**
	 * The text a definition holds differs from the constant name, so match on toString(), not
	 * name().
	 */
	CATEGORIES("categories"), YAXIS("yAxis"), SYAXIS("syAxis"), ZAXIS("zAxis");

	private final String value;

	private AxisTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * The name a chart definition holds.
	 */
	public String toString() {
		return value;
	}
}
