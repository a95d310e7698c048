/*
 * One shared instance, reached through getInstance, ties the schedule-task entities and DAOs into
 * the framework. The DAO module and the catalog tree module come in through the setters. Both must
 * be set before activate, which calls each without a null check. ScheduleTaskStorageService reads
 * the catalog tree module back through getInstance and skips its catalog step while that module is
 * null.
 */
package quararix.scheduletask;

import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.IModule;
import quararix.repository.IDAOModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;

/**
 * The schedule-task module: it registers the task and schedule entities with the DAO module and their
 * DAOs with the catalog tree (node types TASK and SCHEDULE).
 */
public class ScheduleTaskModule implements IModule {
	private static ScheduleTaskModule instance = new ScheduleTaskModule();

	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;

	protected ScheduleTaskModule() {
	}

	public static ScheduleTaskModule getInstance() {
		return instance;
	}

	public void activate() {
		daoModule.addPOJOClass(Task.class);
		daoModule.addPOJOClass(Schedule.class);
		daoModule.addPOJOClass(ScheduleLog.class);
		// These are the same type names that the importer accepts and that the storage service
		// creates catalog nodes with.
		catalogTreeModule.registerDAO("TASK", ScheduleTaskDAOFactory.getTaskDAO());
		catalogTreeModule.registerDAO("SCHEDULE", ScheduleTaskDAOFactory.getScheduleDAO());
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}
}
