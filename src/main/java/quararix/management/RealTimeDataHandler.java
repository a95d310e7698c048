/*
 * Appends the local handler's real-time snapshot to text files in a "realtime" folder under the
 * monitor logs directory, on a Timer. Starting always cancels any earlier timer. The timer task
 * and clearAllDumpFiles share the rows counter and serialize on LOCK. Files roll over after a
 * fixed number of rows, and each rollover deletes files whose names date from more than three days
 * back.
 */
package quararix.management;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.logs.FileUtil;
import quararix.util.ServerUtil;

public class RealTimeDataHandler {
	private static final Logger LOG = Logger.getLogger(RealTimeDataHandler.class);
	private static final String FOLDER_NAME = "realtime";
	private static String baseLogPath = null;
	private static File realDataDumpDir = null;
	private static Timer realDataDumpTimer = null;
	/**
	 * -1 while not dumping; otherwise the interval in seconds.
	 */
	private static int dumpInterval = -1;
	private static final Object LOCK = new Object();
	/**
	 * 7200 rows per file, which at a 1-second interval is two hours.
	 */
	private static final int TOTAL_ROWS_PER_FILE = 3600 * 2;
	/**
	 * Appends made to the current file; -1 forces the next run to start a new file.
	 */
	private static int rows = -1;

	private RealTimeDataHandler() {
	}

	/**
	 * Intervals below 1 become 2 seconds; the first run is immediate, so an interval of 5 dumps at
	 * 0, 5000, 10000 ms and so on.
	 */
	public static synchronized void startRealTimeDataDump(int interval_seconds) {
		stopRealTimeDataDump();

		realDataDumpTimer = new Timer("RealTime Data Dump Timer");
		if (interval_seconds < 1)
			interval_seconds = 2;
		final File dumpDir = getRealTimeDataDumpDir();
		dumpInterval = interval_seconds;
		realDataDumpTimer.schedule(new TimerTask() {
			File file = null; 
			@Override
			public void run() {
				try{
					String logStr = LocalManagementHandler.getInstance().getRealtime();
					dumpDir.mkdirs();
					synchronized (LOCK) {
						// Start a new file on first run, after clearing, or when the current one is full
						if (file == null || rows==-1 || ++rows==TOTAL_ROWS_PER_FILE){
							rows = 0;
							file = new File(dumpDir, getFormatDate(new Date()));
							removeOldFile();
						}
						FileUtil.appendFile(file, logStr);
					}
				}catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
			
			// Zero-padded year-first names sort lexicographically in time order, which
			// removeOldFile relies on.
			private String getFormatDate(Date date) {
				return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(date) + ".txt";
			}

			// The cutoff is three days before now; Calendar is lenient by default, so a day of
			// month below 1 rolls into the previous month. Files named before the cutoff are
			// deleted.
			private void removeOldFile() {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				int days = 3;
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - days);
				String dateStr = getFormatDate(c.getTime());
				File[] files = dumpDir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.getName().compareTo(dateStr) < 0)
							file.delete();
					}
				}
			}
		}, 0, 1000L * interval_seconds);
	}

	public static synchronized void stopRealTimeDataDump() {
		dumpInterval = -1;
		if (realDataDumpTimer != null) {
			realDataDumpTimer.cancel();
			realDataDumpTimer = null;
		}
	}
	
	public static synchronized int getRealTimeDataDumpInterval() {
		return dumpInterval;
	}
	
	public static synchronized File getRealTimeDataDumpDir() {
		if (realDataDumpDir == null){
			realDataDumpDir = new File(getBaseLogPath());
			realDataDumpDir.mkdirs();
		}
		return realDataDumpDir;
	}

	public static synchronized boolean isRealTimeDataDumping() {
		return realDataDumpTimer != null;
	}

	/**
	 * Uses LOCK, not the class monitor, so it cannot run between the timer task's rollover check
	 * and its append; rows=-1 makes the next run start a fresh file.
	 */
	public static void clearAllDumpFiles() {
		synchronized (LOCK) {
			File dir = realDataDumpDir;
			if (dir != null){
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files)
						file.delete();
				}
			}
			rows = -1;
		}
	}

	/**
	 * Falls back to the absolute path when canonicalizing fails, and always ends with a separator.
	 */
	private static synchronized String getBaseLogPath(){
		if (baseLogPath == null){
			String dir = ServerUtil.getMonitorLogsDir();
			File file = new File(dir, FOLDER_NAME);
			try {
				baseLogPath = file.getCanonicalPath();
			} catch (IOException e) {
				baseLogPath = file.getAbsolutePath();
			}
			baseLogPath += System.getProperty("file.separator");
		}
		return baseLogPath;
	}
}
