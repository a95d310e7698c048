package quararix.log;

import java.sql.Statement;

/**
 * One entry of the SQL monitor: a statement that runs, finished or failed, or a count entry.
 */
public interface ISQLLog {

	String getId();

	String getUserName();

	String getUserAlias();

	String getUserIp();

	String getDataSource();

	String getResId();

	String getSql();

	/**
	 * "run", "finish" or "faild"
	 */
	String getStatus();

	/**
	 * Start time as SQLLogUtil.getDateFormat() writes it.
	 */
	String getStartTime();

	/**
	 * Milliseconds the statement ran.
	 */
	Integer getInterval();

	/**
	 * The only setter here; code that holds an ISQLLog can change the duration and nothing else.
	 */
	void setInterval(Integer interval);

	/**
	 * The running statement, so that it can be cancelled; null once read back from the log.
	 */
	Statement getPs();
}
