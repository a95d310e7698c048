/*
 * Finds what a resource depends on: business view, page contents, interactions and referenced ids.
 */
package quararix.catalogtree;

import java.util.List;

public interface IGetRelyResource {
	public String getBusinessViewId(String type);
	public List<String> getAllResIdInPage(String nodeId);
	public List<String> getAllInteractByPageId(String nodeId);
	public List<String> getReferencedIdsById(String id, String type);
}
