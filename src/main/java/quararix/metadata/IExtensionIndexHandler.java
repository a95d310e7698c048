/*
 * Index extension hook that supplies an action table and deny types, processes category resources,
 * and decides for each document whether it is accessible.
 */
package quararix.metadata;

import java.util.List;

import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;

public interface IExtensionIndexHandler {

	public String[][] getActions();

	public void processActionList(List<CategoryResource> catRes);

	public List<String> getIndexDenyTypes();

	public String getActionFuncId(String actionId);

	public boolean isDocumentAccessible(IDocument document);
}
