/*
 * Runs BasicField's named queries through the generic AbstractDAO, bound to the DAO module of the
 * FreeQueryModule singleton.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BasicFieldDAO extends AbstractDAO<BasicField, String> {

    /**
     * Package-private, so only this package can create instances.
     */
    BasicFieldDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

    public BasicField getByAlias(String tableId, String alias) {
        return findByNamedQueryUnique("BasicField.getByAlias", new Object[] { tableId, alias });
    }

    public List<BasicField> getByDataSourceId(String dsId) {
        return findByNamedQuery("BasicField.getByDataSourceId", new Object[] { dsId });
    }

    public List<BasicField> getByDataSourceIdAndSchema(String dsId, String schema) {
        return findByNamedQuery("BasicField.getByDataSourceIdAndSchema", new Object[] { dsId, schema });
    }

    public List<BasicField> getByDataSourceIdAndNullSchema(String dsId) {
        return findByNamedQuery("BasicField.getByDataSourceIdAndNullSchema", new Object[] { dsId });
    }

    @Override
    public void deleteById(String id) {
        // TableLink rows that point at the field are removed first, unless the current request
        // carries Boolean.TRUE under DELETING_DATASOURCE_NODE; the check is by reference, so only
        // the Boolean.TRUE instance skips it.
        if (FreeQueryModule.getInstance().getStateModule().getRequestAttribute("DELETING_DATASOURCE_NODE") != Boolean.TRUE) {
            executeNamedQuery("BasicField.deleteLinksById", new Object[] { id, id });
        }
        super.deleteById(id);
    }
    
    public void deleteByTableId(String id) {
    	// Removes every field of the given table in one bulk statement.
    	executeNamedQuery("BasicField.deleteByTableId", new Object[] { id });
    	super.deleteById(id);
    }

	public void doCommit() {
		super.daoModule.doCommit();
	}
	
	/**
	 * Bulk-deletes the fields whose id begins with the fixed cache prefix in the named query; the
	 * query takes no parameters.
	 */
	public void deletePrestoMpp() {
		executeNamedQuery("BasicField.deletePrestoMpp", new Object[0]);
	}
}
