/*
 * Generic AbstractDAO for BasicProcedureParam bound to the module's DAO module, which adds no
 * queries.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BasicProcedureParamDAO extends AbstractDAO<BasicProcedureParam, String> {
	BasicProcedureParamDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
