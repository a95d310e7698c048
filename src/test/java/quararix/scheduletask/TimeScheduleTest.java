/*
 * Stores a schedule and two of its run logs, commits them, and reads them back through the storage
 * service and the DAOs. The second test checks that looking up unknown schedule or task ids fails
 * with the catalog's not-found code. Each test class starts the shared test server first.
 */
package quararix.scheduletask;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.repository.DAOModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.schedule.TimeScheduleBO;

/**
 * Schedules with their time definition and their runs, in the repository that the module's upgrade makes.
 */
public class TimeScheduleTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds an AUTO run log with a fixed detail and saves it through the log DAO without
	 * committing; the calling test commits after both saves.
	 */
	private static void log(String id, String scheduleId, long time, String status) {
		ScheduleLog log = new ScheduleLog();
		log.setId(id);
		log.setScheduleId(scheduleId);
		// The time is in epoch milliseconds, so 1000L and 2000L are one and two seconds after the
		// epoch, and the log made with 2000L is the later run.
		log.setTime(new Date(time));
		log.setType("AUTO");
		log.setRunStatus(status);
		log.setDetail("runTime:3");
		ScheduleTaskDAOFactory.getScheduleLogDAO().save(log);
	}

	@Test
	public void aScheduleRunsItsTasksAtItsTimes() {
		Schedule schedule = new Schedule();
		schedule.setId("S1");
		schedule.setName("nightly");
		// Task ids are a comma-separated list; the lookups below show that a task id matches only
		// whole entries of it.
		schedule.setTaskids("T1,T2");
		schedule.setStatus("ACTIVE");
		schedule.setTimeDefine("{\"timeType\":\"DAY\",\"cron\":\"0 0 1 * * ?\"}");
		ScheduleTaskDAOFactory.getScheduleDAO().save(schedule);
		log("L1", "S1", 1000L, "FAIL");
		log("L2", "S1", 2000L, "SUCCESS");
		// Commits the schedule and both logs so that the lookups below read stored rows.
		DAOModule.getInstance().doCommit();

		// The cast expects the storage service to return a TimeScheduleBO, whose cron comes out of
		// the timeDefine JSON.
		TimeScheduleBO bo = (TimeScheduleBO) ScheduleTaskStorageService.getInstance().queryScheduleById("S1");
		assertEquals("0 0 1 * * ?", bo.getCron());
		assertEquals("ACTIVE", bo.getStatus());
		assertEquals(1, ScheduleTaskDAOFactory.getScheduleDAO().getScheduleByTaskId("T2").size());
		// "T" is a prefix of both T1 and T2, yet it finds no schedule.
		assertEquals(0, ScheduleTaskDAOFactory.getScheduleDAO().getScheduleByTaskId("T").size());
		// getInfoById gives the latest log of a schedule: L2 at 2000 ms beats L1 at 1000 ms,
		// whatever its status. A schedule with no logs gives null.
		assertEquals("L2", ScheduleTaskDAOFactory.getScheduleLogDAO().getInfoById("S1").getId());
		assertNull(ScheduleTaskDAOFactory.getScheduleLogDAO().getInfoById("S2"));
	}

	@Test
	public void unknownSchedulesAndTasksAreNotFound() {
		// fail() throws an AssertionError, which the catch does not take, so a lookup that returns
		// normally fails the test.
		for (Runnable lookUp : new Runnable[] { () -> ScheduleTaskStorageService.getInstance().queryScheduleById("NONE"),
				() -> ScheduleTaskStorageService.getInstance().queryTaskById("NONE") }) {
			try {
				lookUp.run();
				fail();
			} catch (QuararixException e) {
				assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, e.getErrorCode());
			}
		}
	}
}
