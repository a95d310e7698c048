/*
 * Data access for TableLinkView that maps each lookup onto one of the entity's named queries,
 * passing arguments positionally in the order the query text expects.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class TableLinkViewDAO extends AbstractDAO<TableLinkView, String> {
	/**
	 * Takes its DAO module from the FreeQueryModule singleton, so that module must be available
	 * when an instance is built.
	 */
	TableLinkViewDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Expects at most one match per data source id and name; getByAlias follows the same rule for
	 * alias.
	 */
	public TableLinkView getByName(String dsId,String name) {
		return findByNamedQueryUnique("TableLinkView.getByName", new Object[] { dsId,name });
	}

	public TableLinkView getByAlias(String dsId,String alias) {
		return findByNamedQueryUnique("TableLinkView.getByAlias",new Object[] { dsId,alias });
	}
	
	public List<TableLinkView> getByDsId(String dsId) {
		return findByNamedQuery("TableLinkView.getByDsId", new Object[] {dsId });
	}
	
	public List<TableLinkView> findRefrenceTablesByTabID(String tabId) {
		return findByNamedQuery("TableLinkView.findRefrenceTablesByTabID", new Object[] { tabId });
	}
	
}
