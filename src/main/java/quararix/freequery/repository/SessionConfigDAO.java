/*
 * Data access for SessionConfig entities, with a public constructor bound to the free-query
 * module's DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class SessionConfigDAO extends AbstractDAO<SessionConfig, String>
{

    public SessionConfigDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

}
