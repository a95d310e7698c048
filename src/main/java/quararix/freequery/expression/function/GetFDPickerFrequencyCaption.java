/*
 * Picker function returning the caption, the third #-separated field.
 */
package quararix.freequery.expression.function;

public class GetFDPickerFrequencyCaption extends GetFDPickerValue {

    @Override
    public byte getValueType() {
        return ValueTypeID.VALUE_TYPE_FREQUENCY_CAPTION;
    }

}
