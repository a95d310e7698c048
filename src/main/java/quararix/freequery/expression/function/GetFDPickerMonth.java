/*
 * Picker function returning the month, the second part of the date.
 */
package quararix.freequery.expression.function;

public class GetFDPickerMonth extends GetFDPickerValue {

    @Override
    public byte getValueType() {
        return ValueTypeID.VALUE_TYPE_MONTH;
    }

}
