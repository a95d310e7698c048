package quararix.scheduletask.repository;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

/**
 * Only ScheduleTaskDAOFactory creates it, through the package-private constructor.
 */
public class TaskDAO extends AbstractDAO<Task, String> {

	TaskDAO() {
		// the DAO module itself: modules take these DAOs while the framework still creates them
		super(DAOModule.getInstance());
	}
}
