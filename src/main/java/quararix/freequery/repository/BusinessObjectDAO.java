/*
 * Runs BusinessObject's named queries on the FreeQueryModule DAO module. Each result list is
 * sorted by alias and then name.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BusinessObjectDAO extends AbstractDAO<BusinessObject, String> {
	BusinessObjectDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Returns only objects without a parent; the children are reached lazily through
	 * getChildObjects.
	 */
	public List<BusinessObject> getRoot(String themeId) {
	    	return this.findByNamedQuery("BusinessObject.getRoot", new Object[]{themeId});
	}
    
    public List<BusinessObject> getByTheme(String themeId) {
        return this.findByNamedQuery("BusinessObject.getByTheme", new Object[]{themeId});
    }
    
    /**
     * Returns the roots by data source, across every theme that uses it.
     */
    public List<BusinessObject> getAllRootByDsId(String dsId) {
        return this.findByNamedQuery("BusinessObject.getAllRootByDsId", new Object[]{dsId});
    }
}
