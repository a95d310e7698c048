/*
 * Immutable named, typed parameter value. The two-argument constructor makes one with no value,
 * where hasValue is false and both values are null. The four-argument constructor always sets
 * hasValue true, even when the values passed are null.
 */
package quararix.freequery.client.simplereport;

public class PublicParameter {
    public final String name;
    public final String type;
    public final String realValue;
    public final String displayValue;
    public final boolean hasValue;

    public PublicParameter(String name, String type, String realValue, String displayValue) {
        this.name = name;
        this.type = type;
        this.realValue = realValue;
        this.displayValue = displayValue;
        this.hasValue = true;
    }

    public PublicParameter(String name, String type) {
        this.name = name;
        this.type = type;
        this.realValue = null;
        this.displayValue = null;
        this.hasValue = false;
    }

    /**
     * Leaves this instance unchanged and returns a new one with the same name and type, with
     * hasValue true.
     */
    public PublicParameter setParamValue(String realValue, String displayValue) {
        return new PublicParameter(this.name, this.type, realValue, displayValue);
    }
}
