package quararix.chart.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data a chart draws: its columns (fields), its rows of values in the order of the fields, and
 * the report's parameter values (name and value pairs).
 */
public class BaseChartData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These lists start empty, but the setters accept any list, including null.
	 */
	private List<ChartDataField> fields = new ArrayList<ChartDataField>();
	/**
	 * Each row holds its cells in field order, so getFieldIndex gives a field's cell in every row.
	 */
	private List<List<ChartCellData>> data = new ArrayList<List<ChartCellData>>();
	private List<KeyValuePair> paramsData = new ArrayList<KeyValuePair>();

	public List<ChartDataField> getFields() {
		return fields;
	}

	public void setFields(List<ChartDataField> fields) {
		this.fields = fields;
	}

	public List<List<ChartCellData>> getData() {
		return data;
	}

	public void setData(List<List<ChartCellData>> data) {
		this.data = data;
	}

	public List<KeyValuePair> getParamsData() {
		return paramsData;
	}

	public void setParamsData(List<KeyValuePair> paramsData) {
		this.paramsData = paramsData;
	}

	/**
	 * The index of the field of that id in the fields; -1 when there is none.
	 */
	public int getFieldIndex(String fieldId) {
		// The first match wins for duplicate ids. Fields without an id never match, and a null
		// fieldId matches nothing.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getId() != null && fields.get(i).getId().equals(fieldId))
				return i;
		}
		return -1;
	}

	/**
	 * A parameter's name and value.
	 */
	public class KeyValuePair implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}
}
