package quararix.freequery.migrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.attach.VirtualMachine;

import quararix.SystemMonitorManager;
import quararix.util.ServerUtil;

import sun.tools.attach.HotSpotVirtualMachine;

/**
 * The server's diagnostic exports: thread dumps (now, or every few seconds into the thread dump folder
 * under the monitor logs), heap dumps and class histograms, and the log files in one zip.
 */
public class ExportLog {
	private static final Logger LOG = Logger.getLogger(ExportLog.class);

	private static final String THREAD_DUMP_FOLDER_NAME = "threaddump";

	/**
	 * Thread dump files older than this are removed when a new one is written.
	 */
	private static final int KEEP_DAYS = 3;

	private static File threadDumpDir;

	private static Timer threadDumpTimer;

	/**
	 * -1 while no periodic dumps run.
	 */
	private static int threadDumpInterval = -1;

	/**
	 * Attaches to this JVM, as the code enhancer needs to load its agent. The JVM allows it only when
	 * started with -Djdk.attach.allowAttachSelf=true (and the attach classes exported to the server).
	 * 
	 * @return the attached JVM, or null when it can't be attached
	 */
	public static HotSpotVirtualMachine attachVirtualMachine() {
		try {
			// The pid of this process. LinkageError is caught too, for when the attach classes
			// can't be loaded.
			return (HotSpotVirtualMachine) VirtualMachine.attach(String.valueOf(ProcessHandle.current().pid()));
		} catch (Exception | LinkageError e) {
			LOG.warn("Can't attach to this JVM: " + e);
			return null;
		}
	}

	/**
	 * The folder of the periodic thread dumps, made when missing.
	 */
	public static synchronized File getThreamDumpDir() {
		// The path is worked out once. mkdirs runs on every call, so a folder removed while dumps
		// run is made again.
		if (threadDumpDir == null) {
			File file = new File(ServerUtil.getMonitorLogsDir(), THREAD_DUMP_FOLDER_NAME);
			try {
				threadDumpDir = file.getCanonicalFile();
			} catch (IOException e) {
				threadDumpDir = file.getAbsoluteFile();
			}
		}
		threadDumpDir.mkdirs();
		return threadDumpDir;
	}

	public static synchronized boolean isThreadDumping() {
		return threadDumpTimer != null;
	}

	/**
	 * Seconds between two periodic thread dumps; -1 when they are off.
	 */
	public static synchronized int getThreadDumpInterval() {
		return threadDumpInterval;
	}

	/**
	 * Writes a thread dump into the thread dump folder now and every seconds (at least 1) after.
	 */
	public static synchronized void startThreadDump(int seconds) {
		// Starting again replaces the timer that ran before.
		stopThreadDump();
		// For example, 0 seconds becomes a 1000 ms period.
		final int interval = Math.max(1, seconds);
		threadDumpInterval = interval;
		// A daemon thread, so the timer doesn't keep the JVM from exiting.
		threadDumpTimer = new Timer("Thread Dump Timer", true);
		threadDumpTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Caught, as an exception escaping a TimerTask ends the Timer's thread and
					// every later dump with it.
					writeThreadDumpFile();
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}, 0, 1000L * interval);
	}

	public static synchronized void stopThreadDump() {
		threadDumpInterval = -1;
		if (threadDumpTimer != null) {
			threadDumpTimer.cancel();
			threadDumpTimer = null;
		}
	}

	private static void writeThreadDumpFile() throws IOException {
		File dir = getThreamDumpDir();
		// Two dumps in the same second write to the same file.
		File file = new File(dir, "ThreadDump_" + getFormatDate(new Date()));
		OutputStream os = new java.io.FileOutputStream(file);
		try {
			new ExportLog().exportThreadDumpInfo(os);
		} finally {
			os.close();
		}
		Calendar c = Calendar.getInstance();
		// The names are zero-padded from year down to second, so comparing names compares times.
		// Files named before the moment three days back are deleted.
		c.add(Calendar.DATE, -KEEP_DAYS);
		String oldest = "ThreadDump_" + getFormatDate(c.getTime());
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith("ThreadDump_") && f.getName().compareTo(oldest) < 0)
					f.delete();
			}
		}
	}

	/**
	 * Names that sort as their times do.
	 */
	private static String getFormatDate(Date date) {
		// A new format on each call, as SimpleDateFormat can't be shared between threads.
		// Underscores stand in for colons, which some file systems don't allow in names.
		return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(date) + ".txt";
	}

	/**
	 * Writes a dump of every thread of this JVM (its state, stack, held and awaited locks) as UTF-8 text.
	 */
	public void exportThreadDumpInfo(OutputStream out) throws IOException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		pw.println("Full thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ") "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		pw.println();
		// Both flags true, so the locked monitors and synchronizers below are filled in.
		ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
		for (ThreadInfo info : infos) {
			pw.print("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState());
			if (info.getLockName() != null)
				pw.print(" on " + info.getLockName());
			if (info.getLockOwnerName() != null)
				pw.print(" owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId());
			pw.println();
			StackTraceElement[] stack = info.getStackTrace();
			MonitorInfo[] monitors = info.getLockedMonitors();
			for (int i = 0; i < stack.length; i++) {
				pw.println("\tat " + stack[i]);
				for (MonitorInfo mi : monitors) {
					// Each monitor is printed under the frame that locked it.
					if (mi.getLockedStackDepth() == i)
						pw.println("\t-  locked " + mi);
				}
			}
			LockInfo[] synchronizers = info.getLockedSynchronizers();
			if (synchronizers.length > 0) {
				pw.println("\tLocked synchronizers:");
				for (LockInfo li : synchronizers)
					pw.println("\t- " + li);
			}
			pw.println();
		}
		// Flushed but not closed, so the caller's stream, such as an open zip entry, stays usable.
		pw.flush();
	}

	/**
	 * A zip of the periodic thread dumps and a dump of now (CurrentThreadDump.txt). Closes os.
	 */
	public void exportThreadDumps(OutputStream os) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(os);
		try {
			zip.putNextEntry(new ZipEntry("CurrentThreadDump.txt"));
			exportThreadDumpInfo(zip);
			zip.closeEntry();
			File[] files = getThreamDumpDir().listFiles();
			if (files != null) {
				// Every file in the folder, not only the thread dumps.
				for (File file : files)
					writeFully(zip, file);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * A zip of the server's log files (those of the log4j file appenders), the periodic thread dumps and
	 * a dump of now. Closes os.
	 */
	public void export(OutputStream os) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(os);
		try {
			zip.putNextEntry(new ZipEntry("CurrentThreadDump.txt"));
			exportThreadDumpInfo(zip);
			zip.closeEntry();
			// A set of absolute paths, so a file shared by several loggers goes in once.
			for (File file : getLogFiles()) {
				writeFully(zip, file);
			}
			File[] files = getThreamDumpDir().listFiles();
			if (files != null) {
				for (File file : files)
					writeFully(zip, file);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * The files that the file appenders of every logger write.
	 */
	private static Set<File> getLogFiles() {
		Set<File> files = new LinkedHashSet<File>();
		addLogFiles(Logger.getRootLogger(), files);
		for (Enumeration<?> e = LogManager.getCurrentLoggers(); e.hasMoreElements();)
			addLogFiles((Logger) e.nextElement(), files);
		return files;
	}

	private static void addLogFiles(Logger logger, Set<File> files) {
		for (Enumeration<?> e = logger.getAllAppenders(); e.hasMoreElements();) {
			Appender appender = (Appender) e.nextElement();
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				File file = new File(((FileAppender) appender).getFile());
				if (file.isFile())
					files.add(file.getAbsoluteFile());
			}
		}
	}

	/**
	 * Adds the file to the zip under its name. A missing file adds nothing.
	 */
	public static void writeFully(ZipOutputStream zip, File file) throws IOException {
		// A null zip or file, or a path that is not a regular file, adds nothing.
		if (zip == null || file == null || !file.isFile())
			return;
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		InputStream is = new FileInputStream(file);
		try {
			copy(is, zip);
		} finally {
			is.close();
			// The entry is closed even when copying fails.
			zip.closeEntry();
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buff = new byte[4096];
		int read;
		while ((read = is.read(buff)) > 0)
			os.write(buff, 0, read);
	}

	/**
	 * Writes the heap's class histogram into the heap dump folder of the monitor logs (after an
	 * OutOfMemoryError); a failure is logged.
	 */
	public void heapDumpToLog() {
		try {
			SystemMonitorManager.writeHeapLog();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Whether this JVM can write heap dumps.
	 */
	public boolean canHeapDump() {
		return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class) != null;
	}

	/**
	 * Writes the heap: with histogram, the count and size of the objects of each class as UTF-8 text;
	 * else a binary heap dump (HPROF).
	 * 
	 * @param live
	 *            only the objects still reachable (a full collection runs first)
	 * @return null, or the message of what went wrong
	 */
	public String heapDump(OutputStream out, boolean histogram, boolean live) throws IOException {
		if (histogram) {
			try {
				// Without "-all" only live objects are counted, after a full collection; with it
				// unreachable objects count too.
				Object text = ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
						"gcClassHistogram", new Object[] { live ? new String[0] : new String[] { "-all" } },
						new String[] { String[].class.getName() });
				out.write(String.valueOf(text).getBytes("UTF-8"));
				return null;
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				return e.toString();
			}
		}
		// Made only to get a unique name, then deleted.
		File tmp = File.createTempFile("heapdump", ".hprof");
		// dumpHeap refuses a file that exists
		tmp.delete();
		try {
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(tmp.getAbsolutePath(), live);
			InputStream is = new FileInputStream(tmp);
			try {
				copy(is, out);
			} finally {
				is.close();
			}
			return null;
		} catch (RuntimeException e) {
			LOG.error(e.getMessage(), e);
			return e.toString();
		} finally {
			// The temporary file is removed on success and on failure. An IOException from
			// dumpHeap reaches the caller.
			tmp.delete();
		}
	}
}
