/*
 * Persists DBFunction entities by String key using only the inherited AbstractDAO operations.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class DBFunctionDAO extends AbstractDAO<DBFunction, String>
{

    DBFunctionDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }
}
