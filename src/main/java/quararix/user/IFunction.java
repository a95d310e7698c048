/*
 * Read-only view of a function in a parent/child tree, with an order number, its sub-functions and
 * the roles linked to it.
 */
package quararix.user;

import java.util.List;

public interface IFunction {
	public String getId();

	public String getName();

	public String getAlias();

	public String getDesc();

	public String getSystemId();
	
	public String isBuiltIn();
	
	public int getOrder();

	public IFunction getParentIFunction();

	public List<? extends IFunction> getSubFunctions();

	public List<? extends IRole> getRolesToFunction();
}
