/*
 * Read-only parameter view with nine String getters covering identity, value, default, display
 * value, value type and component type.
 */
package quararix.managereport;

public interface IParam {
    public String getId();
    public String getName();
    public String getValue();
    public String getAlias();
    public String getDesc();
    public String getValueType();
    public String getComponentType();
    public String getDefaultValue();
    public String getDisplayValue();
}
