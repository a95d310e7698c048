/*
 * Looks up ViewBindParam rows by view id. The package-private constructor binds to FreeQuery's DAO
 * module, while the public one accepts any IDAOModule.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;

public class ViewBindParamDAO extends AbstractDAO<ViewBindParam, String> {

	ViewBindParamDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public ViewBindParamDAO(IDAOModule dao) {
		super(dao);
	}
	
	@SuppressWarnings("unchecked")
	public List<ViewBindParam> findByViewId(String viewId) {
		return this.findByNamedQuery("ViewBindParam.findByViewId", new Object[] { viewId });
	}
}
