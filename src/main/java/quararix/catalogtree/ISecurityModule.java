/*
 * Security service covering two areas. Function access is checked per FunctionType and granted or
 * listed for a string of assigned users. Resource access is checked, filtered by purview type,
 * granted a permission set, given an owner, and read back as assigned or full permission sets.
 */
package quararix.catalogtree;

import java.util.List;

import quararix.framework.IModule;

public interface ISecurityModule extends IModule {
	public void assertFunctionAccessible(FunctionType functionType);
	public List<FunctionType> getAccessibleFunctions(String assignedPermissionUsers);
	public void grantFunctionAccessible(String assignedPermissionUsers, List<FunctionType> functionList);
	
	public <T extends ISecurityResource> List<T> filterResource(List<T> resources, PurviewType purviewType);
	
	public boolean isResourceAccessible(ISecurityResource resource, PurviewType purviewType);
	public void assertResourceAccessible(ISecurityResource resource, PurviewType purviewType);

	public void grantPermission(ISecurityResource resource, IResourcePermission permission);
	public void updateOwner(ISecurityResource resource, IAssignee owner);
	public IResourcePermission getAssignedPermission(ISecurityResource resource);
	public IResourcePermission getAllPermission(ISecurityResource resource);
}
