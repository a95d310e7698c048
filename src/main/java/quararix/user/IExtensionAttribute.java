/*
 * Read-only view of a key and value attribute record with an id.
 */
package quararix.user;

public interface IExtensionAttribute {
	public String getId();

	public String getKey();

	public String getValue();

	public String getLongValue();
}
