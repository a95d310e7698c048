/*
 * Queries Filter entities through the named queries declared on Filter: by theme, by theme and
 * apply type, hidden ones by theme, and by data source. Each method passes its arguments as
 * positional parameters in the order the query expects them.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.freequery.util.FilterApplyType;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class FilterDAO extends AbstractDAO<Filter, String>
{

    FilterDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }
    
    public List<Filter> getByTheme(String themeId)
    {
        return this.findByNamedQuery("Filter.getByThemeId",themeId);
    }
    
    public List<Filter> getByThemeAndApplyType(String themeId, FilterApplyType applyType)
    {
        // A null apply type means no restriction, so every filter of the theme is returned instead
        // of binding null, which an equality test would never match.
        if(applyType == null)
        		return getByTheme(themeId);
        return this.findByNamedQuery("Filter.getByThemeAndApplyType",themeId, applyType);
    }
    
    public List<Filter> getHiddenByTheme(String themeId)
    {
        // A filter counts as hidden when its apply type is HIDDEN or EFFECT_HIDDEN. These two
        // values fill the query's second and third parameters.
        return this.findByNamedQuery("Filter.getHiddenByTheme",themeId, FilterApplyType.HIDDEN, FilterApplyType.EFFECT_HIDDEN);
    }
    
    public List<Filter> getByDS(String dsId)
    {
        return this.findByNamedQuery("Filter.getByDSId",dsId);
    }
    
}
