/*
 * Data access for ScheduleTask entities, built on the free-query module's DAO module with no added
 * queries.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class ScheduleTaskDAO extends AbstractDAO<ScheduleTask, String> {
	ScheduleTaskDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
	}
}
