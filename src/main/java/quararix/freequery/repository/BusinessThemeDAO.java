/*
 * Stores business themes and, on either delete path, removes the theme's linked TableLinkView
 * through its own DAO before the theme itself. Two lookups list themes by data source id or by
 * view id through named queries.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BusinessThemeDAO extends AbstractDAO<BusinessTheme,String>{

	BusinessThemeDAO(){
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	@Override
	public void delete(BusinessTheme lib)
	{
		// lib must be non-null, since its link is read first.
		TableLinkView view = lib.getTableLinkView();
		if(view != null)
			FreeQueryDAOFactory.getTableLinkViewDAO().delete(view);
		super.delete(lib);
	}
	
	@Override
	public void deleteById(String id)
	{
		// An id that loads nothing makes the call a no-op.
		BusinessTheme theme = this.load(id);
		if(theme != null)
		{
			TableLinkView view = theme.getTableLinkView();
			if(view != null)
				FreeQueryDAOFactory.getTableLinkViewDAO().delete(view);
			super.delete(theme);
		}
	}

	public List<BusinessTheme> findObjectsByDsID(String dsid){
		return findByNamedQuery("BusinessTheme.findObjectsByDsID", new Object[] {dsid});
	}
	
	public List<BusinessTheme> findObjectsByViewID(String viewid){
		return findByNamedQuery("BusinessTheme.findObjectsByViewID", new Object[] {viewid});
	}
}
