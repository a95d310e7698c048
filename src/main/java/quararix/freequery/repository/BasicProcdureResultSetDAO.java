/*
 * A generic DAO for BasicProcedureResultSet entities keyed by String, bound to the FreeQueryModule
 * DAO module, with no queries of its own.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BasicProcdureResultSetDAO extends AbstractDAO<BasicProcedureResultSet, String> {

    BasicProcdureResultSetDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
    }
}
