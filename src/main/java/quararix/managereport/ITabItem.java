/*
 * Read-only tab item that exposes key, alias and value as Strings.
 */
package quararix.managereport;

public interface ITabItem {
    public String getKey();
    public String getAlias();
    public String getValue();
}
