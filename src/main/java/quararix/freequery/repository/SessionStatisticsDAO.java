/*
 * Data access for SessionStatistics, adding one bulk delete by start-time range.
 */
package quararix.freequery.repository;

import java.util.Date;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class SessionStatisticsDAO extends
        AbstractDAO<SessionStatistics, String> {

    public SessionStatisticsDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

    /**
     * Both bounds are inclusive and compare startuptime, not currenttime. The named query's result
     * is cast to Integer.
     */
    public int delete(Date start, Date end) {
        return (Integer)executeNamedQuery("Session.delete", new Object[] { start, end });
    }


}
