package quararix.chart.define;

/**
 * The chart types of a chart definition ("chartType" of its JSON, also a field's own "chartType" in
 * a combination). The definition holds the lower-case name, e.g. "column", "dualycombination".
 */
public enum ChartTypeEnum {
	COLUMN, BAR, LINE, AREA, PIE, DONUT, SCATTER, BUBBLE, WATERFALL, GAUGE, RADAR, MAP, COMBINATION, DUALYCOMBINATION;

	/**
	 * The name a chart definition holds.
	 */
	public String toString() {
		return name().toLowerCase();
	}

	/**
	 * The type of that name, in any case; null for null or an unknown name.
	 */
	public static ChartTypeEnum parseValue(String value) {
		if (value == null)
			return null;
		for (ChartTypeEnum type : values()) {
			// Trimmed and matched ignoring case, so " Pie " gives PIE. Callers must handle null
			// for unknown names.
			if (type.name().equalsIgnoreCase(value.trim()))
				return type;
		}
		return null;
	}
}
