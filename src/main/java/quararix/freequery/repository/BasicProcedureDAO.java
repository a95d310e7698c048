/*
 * Extends the generic AbstractDAO for BasicProcedure with deletes that first remove dependent
 * rows, and with a schema rename. Both run through named queries declared on the entity.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BasicProcedureDAO extends AbstractDAO<BasicProcedure, String> {
	BasicProcedureDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	@Override
	public void delete(BasicProcedure proc) {
		// Params, fields and result sets are bulk-deleted first, because their rows reference this
		// procedure's id. Fields go before result sets, since each field row also points at its
		// result set.
		this.executeNamedQuery("BasicProcedure.deleteParams", new Object[]{proc.getId()});
		this.executeNamedQuery("BasicProcedure.deleteFields", new Object[]{proc.getId()});
		this.executeNamedQuery("BasicProcedure.deleteResultSets", new Object[]{proc.getId()});
		super.delete(proc);
	}
	
	@Override
	public void deleteById(String procId) {
		this.executeNamedQuery("BasicProcedure.deleteParams", new Object[]{procId});
		this.executeNamedQuery("BasicProcedure.deleteFields", new Object[]{procId});
		this.executeNamedQuery("BasicProcedure.deleteResultSets", new Object[]{procId});
		super.deleteById(procId);
	}
	
	public void updateSchemaName(String name, String oldName, String dataSourceId)
	{
		// Renames oldName to name, but only for procedures belonging to the given data source.
		this.executeNamedQuery("BasicProcedure.updateSchemaName", new Object[]{name, oldName, dataSourceId});
	}
}
