/*
 * Plain holder for one report field's description: id, alias, data type and format, temporary id,
 * aggregate method and format. Only code in this package can set the values, and callers read them
 * through the public getters. toString writes the seven values in a fixed order, id first,
 * separated by ';', and any unset value prints as "null".
 */
package quararix.sdk.simplereport;

@Deprecated
public class Field
{
	private String dataType;
	private String dataFormat;
	private String tempId;
	private String aggregateMethod;
	private String id;
	private String format;
	private String alias;

	public String getAggregateMethod() {
		return aggregateMethod;
	}

	void setAggregateMethod(String aggregateMethod) {
		this.aggregateMethod = aggregateMethod;
	}

	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataType() {
		return dataType;
	}

	void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormat() {
		return format;
	}

	void setFormat(String format) {
		this.format = format;
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getTempId() {
		return tempId;
	}

	void setTempId(String tempId) {
		this.tempId = tempId;
	}

	/**
	 * Example: id "f1" with every other value unset gives
	 * "id=f1;alias=null;dataType=null;dataFormat=null;tempId=null;aggregateMethod=null;format=null".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("id="+ id);
		sb.append(";alias="+ alias);
		sb.append(";dataType="+ dataType);
		sb.append(";dataFormat="+ dataFormat);
		sb.append(";tempId="+ tempId);
		sb.append(";aggregateMethod="+ aggregateMethod);
		sb.append(";format="+ format);
		return sb.toString();
	}

}
