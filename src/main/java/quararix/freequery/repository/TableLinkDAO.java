/*
 * Adds TableLink lookups and deletes to the generic DAO. Every save and update calls getExpression
 * first, so a missing expression is generated and stored before writing.
 */
package quararix.freequery.repository;

import java.util.Collection;
import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.CatalogElementType;

/**
 * 已建表之间关系的数据访问。
 */
public class TableLinkDAO extends AbstractDAO<TableLink, String> {

	TableLinkDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	@Override
	public void update(TableLink object) {
		// The getter is called only for its side effect of filling an empty expression before the
		// update.
		object.getExpression();
		super.update(object);
	}
	
	@Override
	public String save(TableLink object) {
		object.getExpression();
		return (String) super.save(object);
	}
	
	@Override
	public void update(Collection<TableLink> objList) {
		for (TableLink link:objList) link.getExpression();
		super.update(objList);
	}

	public List<TableLink> getByTable(String tableId) {
		return (List) findByNamedQuery("TableLink.getByTable", new Object[]{tableId, tableId});
	}
	
	public TableLink getExistLink(String srcTableId, String destTableId) {
		// Parameters go in the order src, dest, dest, src, so a link stored in either direction
		// matches.
		return findByNamedQueryUnique("TableLink.getExistLink", new Object[]{srcTableId, destTableId, destTableId, srcTableId});
	}
	
	@SuppressWarnings("unchecked")
	public List<TableLink> getByDataSource(String dsId) 
	{
		return (List) findByNamedQuery("TableLink.getByDataSource", new Object[]
				{dsId, dsId, dsId, dsId});
	}
	
	public List<TableLink> getByDataSourceByPresto(String dsId) {
		// Eight parameters in query order: the id four times, then the id and the DATASOURCE enum
		// name twice for the resource-tree subqueries.
		return findByNamedQuery("TableLink.getByDataSourceByPresto", new Object[] { dsId, dsId, dsId, dsId, 
						dsId, CatalogElementType.DATASOURCE.name(),dsId, CatalogElementType.DATASOURCE.name() });
	}

	/**
	 * 删除与某表相关的连接关系
	 */
	public void deleteByTable(String tableId) {
		executeNamedQuery("BasicTable.deleteLinksById", new Object[]{tableId, tableId});
	}
	
	/**
	 * 根据数据源删除
	 */
	public void deleteByDataSource(String dsId) {
		// Deletes only the links getByDataSource returns, not the wider set from
		// getByDataSourceByPresto.
		deleteAll(this.getByDataSource(dsId));
	}
}
