/*
 * Extends the index document contract with a list of CategoryResource entries.
 */
package quararix.metadata.document;

import java.util.List;

import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;

public interface ICatalogDocument extends IDocument{
	public List<CategoryResource> getExtResList();
}
