/*
 * Holds the metadata of one report column as parsed from the openQuery reply in
 * _ClientReportService, which sets all seven members for each entry of the reply's fields array.
 * Setters are package-private, so callers outside this package only read it.
 */
package quararix.freequery.sdk.simplereport;

public class Field {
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


    @Override
    public String toString() {
        // Members are printed as semicolon-separated key=value pairs starting with id and alias,
        // e.g. "id=f1;alias=Amount;dataType=...", and a null member prints as "null".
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
