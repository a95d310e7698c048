/*
 * Picker function returning the year, the first part of the date.
 */
package quararix.freequery.expression.function;

public class GetFDPickerYear extends GetFDPickerValue {

    @Override
    public byte getValueType() {
        return ValueTypeID.VALUE_TYPE_YEAR;
    }

}
