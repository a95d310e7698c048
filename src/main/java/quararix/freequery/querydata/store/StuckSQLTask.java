/*
 * Warns about a SQL statement that may be stuck. Building the task records the start time and
 * schedules it once, five minutes ahead, on the shared stuck timer. When it fires, it logs the
 * elapsed milliseconds and the SQL text.
 */
package quararix.freequery.querydata.store;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.util.CommonUtil;

public class StuckSQLTask extends TimerTask {

	private final long current;
	private final String sql;

	public StuckSQLTask(String sql) {
		this.sql = sql;
		this.current = System.currentTimeMillis();
		Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
		if (stuckTimer != null) {
			try {
				// 5 * 60 * 1000 ms is five minutes. If scheduling throws, for example on a
				// cancelled Timer, the timer is rebuilt with initStuckTimer and scheduling is
				// tried once more.
				stuckTimer.schedule(this, 5 * 60 * 1000);
			} catch (Exception e) {
				CommonUtil.getInstance().initStuckTimer();
				stuckTimer = CommonUtil.getInstance().stuckTimer;
				stuckTimer.schedule(this, 5 * 60 * 1000);
			}
		}
	}

	@Override
	public void run() {
		try {
			Logger logger = Logger.getLogger(this.getClass());
			StringBuilder buff = new StringBuilder("SQL Executed ");
			buff.append(System.currentTimeMillis() - this.current)
					.append("ms\r\n");
			buff.append("SQL:").append(this.sql).append("\r\n");
			logger.warn(buff);
		} catch (Throwable t) {
			Logger.getLogger(this.getClass()).error(t.getMessage(), t);
		}
	}

}
