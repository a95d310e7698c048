/*
 * Extends the generic AbstractDAO for BasicTable with lookups through the entity's named queries,
 * a schema rename and a prefix-based bulk delete. Its delete methods first clear dependent
 * records, unless the current request is deleting a whole data source.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

@SuppressWarnings("unchecked")
public class BasicTableDAO extends AbstractDAO<BasicTable, String> {
	BasicTableDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public BasicTable getByAlias(String dataSourceId, String alias) {
		return findByNamedQueryUnique("BasicTable.getByAlias",
				new Object[]{dataSourceId, alias});
	}
	
	public BasicTable getByDsNameSchemaTable(String dataSourceName, String schema, String table) {
		return findByNamedQueryUnique("BasicTable.getByDsNameSchemaTable",
				new Object[]{dataSourceName, schema, table});
	}

	public List<BasicTable> getByDsId(String dataSourceId) {
		return findByNamedQuery("BasicTable.getByDsId",
				new Object[]{dataSourceId});
	}
	
	@Override
	public void delete(BasicTable table) {
		// The request flag is compared by reference, so it must hold the Boolean.TRUE instance,
		// which autoboxed true does. When set, link and row-permission cleanup is skipped and only
		// the table row is removed.
		if (FreeQueryModule.getInstance().getStateModule().getRequestAttribute("DELETING_DATASOURCE_NODE") != Boolean.TRUE) {
			this.executeNamedQuery("BasicTable.deleteLinks", new Object[]{table, table});
			FreeQueryDAOFactory.getRowPermissionDAO().deleteById(table.getId());
		}
		super.delete(table);
	}
	
	@Override
	public void deleteById(String id) {
		if (FreeQueryModule.getInstance().getStateModule().getRequestAttribute("DELETING_DATASOURCE_NODE") != Boolean.TRUE) {
			// Links matching the id on either side are removed, along with row-permission and
			// temp-table records keyed by the same table id.
			this.executeNamedQuery("BasicTable.deleteLinksById", new Object[]{id, id});
			FreeQueryDAOFactory.getRowPermissionDAO().deleteById(id);
			FreeQueryDAOFactory.getTempTableDAO().deleteById(id);
		}
		super.deleteById(id);
	}
	
	public void updateSchemaName(String name, String oldName, String dataSourceId)
	{
		this.executeNamedQuery("BasicTable.updateSchemaName", new Object[]{name, oldName, dataSourceId});
	}
	
	//删除表MPP记录
	public void deletePrestoMpp()
	{
		// Takes no parameters and removes every table whose id starts with the prefix fixed in the
		// named query, without running the per-table cleanup done in delete.
		this.executeNamedQuery("BasicTable.deletePrestoMpp", new Object[0]);
	}
}
