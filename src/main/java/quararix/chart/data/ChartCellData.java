package quararix.chart.data;

import java.io.Serializable;

/**
 * One value of the data a chart draws: the value (null when the cell is null) and its formatted text.
 */
public class ChartCellData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null for a null cell; displayValue holds the text shown for it.
	 */
	private Object value;
	private String displayValue;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
