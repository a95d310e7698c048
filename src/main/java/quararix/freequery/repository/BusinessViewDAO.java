/*
 * Deletes business views together with the data keyed by their id. Both delete paths first remove
 * the Excel templates and the table links, then the view row, then its scheduled task. Last, they
 * have the business-view object pool drop entries for that id. Lookups by definition pattern, data
 * source id and name follow.
 */
package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.repository.AbstractDAO;

/**
 * 业务视图IDAO
 *
 */
public class BusinessViewDAO extends AbstractDAO<BusinessView,String>{

	BusinessViewDAO(){
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	@Override
	public void delete(BusinessView view)
	{
		// view must be non-null; its id keys every step below.
		FreeQueryDAOFactory.getExcelTemplateDAO().deleteById(view.getId());
		FreeQueryDAOFactory.getTableLinkDAO().deleteByTable(view.getId());
		super.delete(view);
		deleteScheduleTask(view.getId());
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(view.getId());
	}
	
	@Override
	public void deleteById(String id)
	{
		FreeQueryDAOFactory.getExcelTemplateDAO().deleteById(id);
		FreeQueryDAOFactory.getTableLinkDAO().deleteByTable(id);
		super.deleteById(id);
		deleteScheduleTask(id);
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(id);
	}

	private void deleteScheduleTask(String id) {
		// The schedule service gets a new object carrying only the id. This step needs no load of
		// the view, whose row is already deleted by then.
		BusinessView v = new BusinessView();
		v.setId(id);
		BusinessViewScheduleService.getInstance().delete(v);
	}
	
	public List<BusinessView> findBusinessViewsByDefineXmlKey(String key){
		// The key is bound unchanged into the like clause, so callers add any wildcards; the query
		// is marked cacheable.
		Query q = (Query)daoModule.createQuery("from BusinessView b where b.defineXml like ?");
		q.setParameter(0, key);
		q.setCacheable(true);
		return q.list();
	}
	
	
	public List<BusinessView> findBusinessViewsByDsID(String dsid){
		return findByNamedQuery("BusinessView.findBusinessViewsByDsID", new Object[] {dsid});
	}
	
	public List<BusinessView> findBusinessViewsByName(String name){
		return findByNamedQuery("BusinessView.findBusinessViewsByName", new Object[] {name});
	}
}
