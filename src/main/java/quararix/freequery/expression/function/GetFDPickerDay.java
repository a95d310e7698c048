/*
 * Picker function returning the day, the third part of the date.
 */
package quararix.freequery.expression.function;

public class GetFDPickerDay extends GetFDPickerValue {

    @Override
    public byte getValueType() {
        return ValueTypeID.VALUE_TYPE_DAY;
    }

}
