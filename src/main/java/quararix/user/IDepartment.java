/*
 * Read-only view of a department record: identity, names, department code, organization id and
 * keyed attributes.
 */
package quararix.user;

public interface IDepartment {
	public String getId();

	public String getName();

	public String getAlias();

	public String getDesc();

	public String getDepartmentCode();

	public boolean isDepartment();

	public Object getAttribute(String key);

	public String getOrgId();
}
