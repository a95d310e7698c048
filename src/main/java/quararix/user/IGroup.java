/*
 * Read-only view of a group in a parent/child hierarchy, with a department code and flag plus
 * keyed attributes.
 */
package quararix.user;

import java.util.List;

public interface IGroup {
	public String getId();

	public String getName();
	
	public String getAlias();

	public String getDesc();

	public IGroup getParentGroup();
	
	public List<? extends IGroup> getSubGroups();
	
	public String getDepartmentCode();

	public boolean isDepartment();
	
	public Object getAttribute(String key);
}
