/*
 * Data access for calculated fields. It adds unique lookups by name or by alias within one data
 * source, and list lookups by expression pattern, data format and data source id.
 */
package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * 计算字段IDAO
 *
 */
public class CalcFieldDAO extends AbstractDAO<CalcField, String>{

	CalcFieldDAO(){
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public CalcField getByName(String dsId, String name) {
		// The argument order matches the named query: data source id first, then the name.
		return findByNamedQueryUnique("CalcField.getByName", new Object[] {dsId, name});
	}
	
	public CalcField getByAlias(String dsId, String alias) {
		return findByNamedQueryUnique("CalcField.getByAlias", new Object[] {dsId, alias});
	}
	
	public List<CalcField> findObjectsByExpressionKey(String key){
		// The key is bound unchanged into the like clause, so callers supply any wildcards; the
		// query is marked cacheable.
		Query q = (Query)daoModule.createQuery("from CalcField f where f.expression like ?");
		q.setParameter(0, key);
		q.setCacheable(true);
		return q.list();
	}

	public List<CalcField> findObjectsByDataformat(String dataformat){
		return findByNamedQuery("CalcField.findObjectsByDataformat", 
				new Object[] {dataformat});
	}
	
	public List<CalcField> findObjectsByDsID(String dsid){
		return findByNamedQuery("CalcField.findObjectsByDsID", 
				new Object[] {dsid});
	}
}
