package quararix.chart.data;

import java.io.Serializable;

/**
 * A column of the data a chart draws: its id (the id a chart definition's field list names), its
 * name, the alias shown, and the format of its values.
 */
public class ChartDataField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	/**
	 * Fixed at construction; only id, name and alias change afterwards.
	 */
	private final DataFormat dataFormat;

	public ChartDataField(DataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name shown for the field.
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataFormat getDataFormat() {
		return dataFormat;
	}
}
