/*
 * Generic AbstractDAO for BasicProcedureField bound to the module's DAO module, which adds no
 * queries.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BasicProcedureFieldDAO extends AbstractDAO<BasicProcedureField, String> {
	BasicProcedureFieldDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
