/*
 * Read-only view of a role under a system id, listing the functions assigned to it.
 */
package quararix.user;

import java.util.List;

public interface IRole {
	public String getId();

	public String getName();
	
	public String getAlias();

	public String getDesc();

	public String getSystemId();

	public String getComponentDefine();

	public List<? extends IFunction> getAssignedFunctions();
}
