/*
 * Holds one report cell as a type tag plus separate slots for string, int, double and date values,
 * a display text and an extra string; getters are public, but every setter except setExtendValue
 * is package-private, so only code in this package fills a cell.
 */
package quararix.freequery.sdk.simplereport;

import java.util.Date;

@Deprecated
public class CellData {
    private String type;
    private String displayValue;
    private String stringValue;
    private int intValue;
    private double doubleValue;
    private Date dateValue;
    private String extendValue;

    public String getExtendValue() {
        return extendValue;
    }
    public void setExtendValue(String extendValue) {
        this.extendValue = extendValue;
    }
    public Date getDateValue() {
        return dateValue;
    }
    /**
     * Any Date subclass, such as java.sql.Timestamp, is replaced by a plain Date with the same
     * millisecond time, so getDateValue hands out a java.util.Date; a plain Date is kept as the
     * same reference.
     */
    void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
        if (this.dateValue != null && this.dateValue.getClass() != Date.class) {
            this.dateValue = new Date(this.dateValue.getTime());
        }
    }
    public String getDisplayValue() {
        return displayValue;
    }
    void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
    public double getDoubleValue() {
        return doubleValue;
    }
    void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }
    public int getIntValue() {
        return intValue;
    }
    void setIntValue(int intValue) {
        this.intValue = intValue;
    }
    public String getStringValue() {
        return stringValue;
    }
    void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
    public String getType() {
        return type;
    }
    void setType(String type) {
        this.type = type;
    }
}
