/*
 * Base for type-specific importers: subclasses decide through accept which ImportResourceItem they
 * handle and through importResource how to place it under a parent. beginImport and endImport are
 * hooks that do nothing here. mkdirs builds an item's folder chain in the catalog tree module
 * given at construction.
 */
package quararix.catalogtree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Importer {

	protected ICatalogTreeModule catalogTreeModule;
	protected Importer(ICatalogTreeModule catalogTreeModule)
	{
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * Returns a new empty map on each call unless overridden.
	 */
	public Map<String,String> getExtendTypeMap()
	{
		return new HashMap<String, String>();
	}
	public abstract boolean accept(ImportResourceItem item);
	public abstract void importResource(ImportResourceItem item,ICatalogElement parent);
	public abstract void importByType(String type,Object[] datas);
	public void beginImport()
	{
		
	}
	public void endImport()
	{
		
	}
	
	/**
	 * Walks the path segments from the roots, matching names exactly, and creates each missing
	 * folder with its path2 segment. Example: with root A and no child B, "A/B" finds A, then
	 * creates B under A's id. Returns the last folder, or null for an empty path.
	 */
	protected ICatalogElement mkdirs(ImportResourceItem item){
		if (item.getPath().isEmpty()) {
			return null;
		}
		String[] paths = item.getPath().split("/");
		String[] paths2 = item.getPath2().split("/");
		if(paths2.length != paths.length){ //层级数不一致时以 paths 为准
			paths2 = paths;
		}
		
		List<? extends ICatalogElement> list = catalogTreeModule.getRootElements();
		ICatalogElement parent = null;
		for (int i = 0; i < paths.length; i++) {
			boolean find =false;
			String path = paths[i];
			for (ICatalogElement element : list) {
				if (element.getName().equals(path)) {
					find = true;

					list = catalogTreeModule.getAllChildren(element.getId() );
					parent = element;
					break;
				}
			}
			if (!find) {
				String pid = null;
				if (parent == null) {
					pid = null;
				} else {
					pid = parent.getId();
				}
				parent = catalogTreeModule.createFolder(pid,path,paths2[i],"",null,false);

				list = catalogTreeModule.getAllChildren(parent == null ? pid : parent.getId());
			}
		}
		return parent;
		}

	
}
