/*
 * Picker function returning the date part, such as 1111-22-33.
 */
package quararix.freequery.expression.function;

public class GetFDPickerDate extends GetFDPickerValue {

    @Override
    public byte getValueType() {
        return ValueTypeID.VALUE_TYPE_DATE;
    }

}
