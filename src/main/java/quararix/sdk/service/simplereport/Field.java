/*
 * Holds one report field's settings, all kept as text. These include the data type and format, a
 * temporary ID, the aggregation method and a display format. It adds a toString that joins the
 * properties into one semicolon-separated line for logging or debugging.
 */
package quararix.sdk.service.simplereport;

/**
 * 报表字段：每个属性都以服务端发来的文本保存
 */
public class Field {
	private String dataType;

	private String dataFormat;

	/**
	 * Kept separately from id, and nothing here relates the two.
	 */
	private String tempId;

	private String aggregateMethod;

	private String id;

	/**
	 * Kept apart from dataFormat, and the two are never combined here.
	 */
	private String format;

	private String alias;

	public String getAggregateMethod() {
		return aggregateMethod;
	}

	public void setAggregateMethod(String aggregateMethod) {
		this.aggregateMethod = aggregateMethod;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTempId() {
		return tempId;
	}

	public void setTempId(String tempId) {
		this.tempId = tempId;
	}

	public String toString() {
		// Null properties print as the text "null". For example, id "f1" with everything else
		// unset gives
		// "id=f1;alias=null;dataType=null;dataFormat=null;tempId=null;aggregateMethod=null;format=null",
		// in this order and not in declaration order.
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(";alias=" + alias);
		sb.append(";dataType=" + dataType);
		sb.append(";dataFormat=" + dataFormat);
		sb.append(";tempId=" + tempId);
		sb.append(";aggregateMethod=" + aggregateMethod);
		sb.append(";format=" + format);
		return sb.toString();
	}
}
