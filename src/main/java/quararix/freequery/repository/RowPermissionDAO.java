/*
 * Looks up RowPermission rules by data source, schema, table, theme or expression text, choosing
 * between table-level and theme-level named queries by whether a theme id is given.
 */
package quararix.freequery.repository;

import java.util.Collections;
import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.StringUtil;

/**
 * 行级权限的数据访问。
 */
public class RowPermissionDAO extends AbstractDAO<RowPermission, String> {
	/**
	 * Package-private, so only classes in this package can create the DAO.
	 */
	RowPermissionDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public List<RowPermission> getByDataSourceId(String dsId, String schema, String themeId) 
	{
		// A null or empty themeId selects table-level rules. Any other value selects theme rules
		// and ignores dsId entirely. A null schema skips the schema filter, but an empty schema is
		// still matched literally.
		if (StringUtil.isNullOrEmpty(themeId))
		{
			if (schema != null)
				return (List) findByNamedQuery("RowPermission.getByDS_Schema", new Object[]{dsId, schema});
			return (List) findByNamedQuery("RowPermission.getByDS", new Object[]{dsId});
		}
		else
		{
			if (schema != null)
				return (List) findByNamedQuery("RowPermission.getByTheme_Schema", new Object[]{themeId, schema});
			return (List) findByNamedQuery("RowPermission.getByTheme", new Object[]{themeId});
		}
	}
	
	public RowPermission getByTableId(String tableId, String themeId) 
	{
		if (StringUtil.isNullOrEmpty(themeId))
			return findByNamedQueryUnique("RowPermission.getByTableId", new Object[]{tableId});
		else
			return findByNamedQueryUnique("RowPermission.getByTableAndTheme", new Object[]{tableId, themeId});
	}
	
	public List<RowPermission> findObjectsByExpressionKey(String key){
		// The key goes to LIKE unchanged, so callers add their own wildcards; for example, "%abc%"
		// matches any expression containing abc. The query is marked cacheable.
		Query q = (Query)daoModule.createQuery("from RowPermission r where r.expression like ?");
		q.setString(0, key);
		q.setCacheable(true);
		return q.list();
	}

	public List<RowPermission> findObjectsByTableID(String tableId) {
	    // tableId must not be null. Ids without one of the three prefixes return an immutable
	    // empty list without running a query.
	    if (!tableId.startsWith("TAB.") && !tableId.startsWith("TABREF.") && !tableId.startsWith("THEME."))
	        return Collections.emptyList();

	    return (List)findByNamedQuery("RowPermission.findObjectsByTableID", new Object[]{tableId});
	}
	
	public List<RowPermission> findObjectsByDsID(String dsId) {
	    return (List)findByNamedQuery("RowPermission.findObjectsByDsID", new Object[]{dsId});
    }
}
