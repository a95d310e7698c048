/*
 * Runs a periodic diagnostics writer and reports pool and CPU usage figures. openMonitor starts a
 * named Timer that, on each tick, writes a thread dump, a connection stack map and a business-view
 * pool task listing to timestamped text files, then prunes files older than three days. That timer
 * cancels itself once heart() has not been called for two minutes. A separate one-shot timer
 * writes a heap dump and keeps only the newest one. getMonitorInfo parses the pool summary from
 * ManagementService, divides active counts by configured maximums, and adds CPU and GC figures
 * from getCpuUsage, which either reads remote real-time data or keeps a local two-second sampling
 * timer; all state is static and most methods synchronize on the class.
 */
package quararix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.config.BIConfigService;
import quararix.config.ConfigDataBean;
import quararix.config.ISystemConfig;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.config.ConfigService;
import quararix.freequery.migrate.ExportLog;
import quararix.freequery.repository.DataSource;
import quararix.management.LocalManagementHandler;
import quararix.management.ManagementService;
import quararix.management.RealTimeDataHandler;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.pool.BusinessViewBOPool;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

/**
 * Every piece of monitor state is static; instances are created only to call the export methods,
 * which write to a caller-supplied stream.
 */
public class SystemMonitorManager {
    private static final Logger log = Logger.getLogger(SystemMonitorManager.class);
    /**
     * Set to the tick period in seconds by openMonitor and put back to -1 by stopThreadMonitor.
     */
    private static int monitorInterval = -1;
    /**
     * Non-null exactly while the periodic dump timer exists; isThreadMonitor reads it to decide
     * whether openMonitor starts a new one.
     */
    private static Timer timerThread = null;
    /**
     * Lazily computed folder paths, each ending in the platform file separator; once set, they are
     * reused for the life of the class.
     */
    private static String heapDumpBaseLogPath = null;
    private static String threadDumpBaseLogPath = null;
    private static String poolStackBaseLogPath = null;
    private static String connStackBaseLogPath = null;
    /**
     * Cached directory objects built from the paths above; each directory is created on first
     * access, and the writers call mkdirs again before every write.
     */
    private static File heapDumpDir = null;
    private static File threadDumpDir = null;
    private static File connStackDir = null;
    private static File poolStackDir = null;
    /**
     * All four folder names are the same, so heap, thread, connection and pool files share one
     * directory and the cleanup methods tell them apart only by file-name prefix.
     */
    private static final String HEAP_DUMP_FOLDER_NAME = "threaddump";
    private static final String THREAD_DUMP_FOLDER_NAME = "threaddump";
    private static final String POOLSTACKMAP_FOLDER_NAME = "threaddump";
    private static final String CONNSTACKMAP_FOLDER_NAME = "threaddump";
    /**
     * Milliseconds of the latest heart() call; 0 means no heartbeat has been recorded, which
     * isHeart treats as alive.
     */
    public static long lastHeartTimes = 0L;

    public synchronized static boolean isHeart() {
        if (lastHeartTimes > 0) {
            long now = System.currentTimeMillis();
            // Last beat at T and now at T+130000 gives false, while T+60000 gives true; requiring
            // now > lastHeartTimes keeps a clock that stepped backwards from ending the monitor.
            if (now > lastHeartTimes && (now - lastHeartTimes > 1000 * 60 * 2))
                return false; // 距离上次心跳2分钟

        }
        return true;
    }

    /**
     * Callers must keep invoking this at least every two minutes, or the next tick of the dump
     * timer cancels it.
     */
    public synchronized static void heart() {
        SystemMonitorManager.lastHeartTimes = System.currentTimeMillis();
    }

    /**
     * If a dump timer already runs, seconds is ignored and only the heap-dump step below can
     * apply.
     */
    public synchronized static void openMonitor(int seconds, int eventType) {
        if (!isThreadMonitor()) //线程&连接池监视器
        {
            // Clears the interval and heartbeat before a fresh start; timerThread is null here, so
            // nothing is cancelled.
            stopThreadMonitor();

            // Without this stamp lastHeartTimes would stay 0 after the reset, isHeart would keep
            // returning true, and the monitor would never stop on its own; this starts the
            // two-minute countdown now.
            heart();
            timerThread = new Timer("ThreadLog  Timer");
            monitorInterval = seconds;
            // The first run is immediate, then it repeats every seconds*1000 ms, so 30 gives a
            // 30000 ms period; Timer rejects a period of zero or less with
            // IllegalArgumentException, so seconds must be positive.
            timerThread.schedule(new TimerTask() {
                public void run() {
                    // When heartbeats lapse, the task cancels its own timer, ending monitoring
                    // until openMonitor is called again.
                    if (!isHeart()) {
                        stopThreadMonitor();
                    } else {
                        // The three writes run in this order; an exception in one skips the later
                        // ones for that tick, is logged, and the timer keeps running because
                        // nothing escapes run().
                        try {
                            writeThreadLog();
                            writeConnStackLog();
                            writePoolStackLog();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }, 0, 1000 * seconds);
        }
        if (eventType != 1) return; // 只有在内存快照 dump的才触发生成内存快照文件
        // 内存快照日志
        Timer timerHeap = new Timer("HeapLog  Timer");
        // Delay 0 runs the heap dump once on its own thread, so openMonitor returns without
        // waiting; this happens even when the dump timer was already active.
        timerHeap.schedule(new TimerTask() {
            public void run() {
                try {
                    writeHeapLog();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }, 0);
    }

    public synchronized static boolean isThreadMonitor() {
        return timerThread != null;
    }

    /**
     * Has the same effect as stopThreadMonitor; the local CPU sampling timer is stopped separately
     * by stopRealTimer.
     */
    public synchronized static void stopMonitor() {
        stopThreadMonitor();
    }

    /**
     * Can be called when no timer exists, and it still clears the interval and heartbeat; the dump
     * task also calls it from its own thread.
     */
    public synchronized static void stopThreadMonitor() {
        log.info("========exit stopMonitor=============");
        monitorInterval = -1;
        lastHeartTimes = 0L;
        if (timerThread != null) {
            timerThread.cancel();
            timerThread = null;
        }
    }

    /**
     * Writes the connection-pool stack map to a ConStack_ file, then prunes old ConStack_ files;
     * being synchronized on the class, it never overlaps the other writers or cleanup methods.
     */
    public synchronized static void writeConnStackLog() throws Exception {
        log.info("========start writeConStackLog =============");
        int lastDate = -1;
        Calendar cal = Calendar.getInstance();

        File conStackDir = getConnStackDir();

        conStackDir.mkdirs();
        // Names have one-second resolution, so two writes within the same second target the same
        // file and the second overwrites the first.
        File file_thream = new File(conStackDir, "ConStack_" + getFormatDate(new Date()));
        FileOutputStream fos_thream = new FileOutputStream(file_thream);
        new SystemMonitorManager().exportConnStackInfo(fos_thream);
        fos_thream.close();

        cal.setTime(new Date());
        // lastDate is a fresh local set to -1 on each call, so this test always passes and pruning
        // runs after every write.
        if (cal.get(Calendar.DATE) != lastDate) {
            lastDate = cal.get(Calendar.DATE);
            removeConStackOldFile();
        }
    }

    /**
     * Follows the same sequence as writeConnStackLog, for the business-view pool task listing
     * written to PoolStack_ files.
     */
    public synchronized static void writePoolStackLog() throws Exception {
        log.info("========start writePoolStackLog =============");
        int lastDate = -1;
        Calendar cal = Calendar.getInstance();

        File conStackDir = getPoolStackDir();

        conStackDir.mkdirs();
        File file_thream = new File(conStackDir, "PoolStack_" + getFormatDate(new Date()));
        FileOutputStream fos_thream = new FileOutputStream(file_thream);
        new SystemMonitorManager().exportPoolStackInfo(fos_thream);
        fos_thream.close();

        cal.setTime(new Date());
        if (cal.get(Calendar.DATE) != lastDate) {
            lastDate = cal.get(Calendar.DATE);
            removePoolStackOldFile();
        }
    }

    /**
     * The thread dump text comes from ExportLog and goes to ThreadDump_ files; pruning follows
     * each write, as in writeConnStackLog.
     */
    public synchronized static void writeThreadLog() throws Exception {
        log.info("========start writeThreadLog log =============");
        int lastDate = -1;
        Calendar cal = Calendar.getInstance();

        File threamdumpDir = getThreamDumpDir();

        threamdumpDir.mkdirs();
        File file_thream = new File(threamdumpDir, "ThreadDump_" + getFormatDate(new Date()));
        FileOutputStream fos_thream = new FileOutputStream(file_thream);
        new ExportLog().exportThreadDumpInfo(fos_thream);
        fos_thream.close();

        cal.setTime(new Date());
        if (cal.get(Calendar.DATE) != lastDate) {
            lastDate = cal.get(Calendar.DATE);
            removeThreamDumpOldFile();
        }
    }

    /**
     * Deletes every existing HeapDump_ file before writing, so the folder holds at most one heap
     * dump after each call.
     */
    public synchronized static void writeHeapLog() throws Exception {
        log.info("========start writeHeapLog log =============");
        removeHeapDumpOldFile();

        int lastDate = -1;
        Calendar cal = Calendar.getInstance();

        File heapDumpDir = getHeapDumpDir();
        heapDumpDir.mkdirs();
        File file = new File(heapDumpDir, "HeapDump_" + getFormatDate(new Date()));
        FileOutputStream fos = new FileOutputStream(file);
        new SystemMonitorManager().exportHeapDumpInfo(fos);
        fos.close();
    }


    /**
     * Returns percentages for the res pool, three object pools and each matching business data
     * source, plus the CPU and GC figures as read; each ratio is rounded to seven decimals before
     * it is scaled by 100.
     */
    public static JSONObject getMonitorInfo() {
        JSONObject result = new JSONObject();
        String poolsInfoStr = ManagementService.getInstance().getPoolsInfo();
        JSONObject poolsInfo = JSONObject.fromObject(poolsInfoStr);
        // 获取连接池情况
        JSONArray connectionPool = poolsInfo.getJSONArray("ConnectionPool");
        int resActive = 0;
        // 存储连接池的名称和已经占用的连接数为key-value处理
        JSONObject connectionPoolObj = new JSONObject();

        // Each ConnectionPool entry contributes a name-to-active pair, and a repeated name keeps
        // the last entry's count; an entry named res also supplies resActive.
        for (int i =0; i< connectionPool.length(); i++){
            JSONObject obj = connectionPool.getJSONObject(i);
            if ("res".equals(obj.getString("name")))
                resActive = obj.getInt("active");
            connectionPoolObj.put(obj.getString("name"), obj.getInt("active"));
        }

        // This may start the local sampling timer as a side effect.
        float[] usages = getCpuUsage();

        double cpuUsage = usages[0];

        double gcUsage = usages[1];

        ConfigDataBean configDataBean = BIConfigService.getInstance().loadConfig(null);
        int maxCount = Integer.parseInt(configDataBean.getMaxCount());

        // A configured maximum of 0 is taken as 100, so 5 active res connections give 5/100 =
        // 0.05, reported as 5.0.
        maxCount = maxCount == 0 ? 100 : maxCount;
        // Locale.ROOT fixes '.' as the decimal mark so Double.parseDouble can read the formatted
        // text back; the pattern rounds to seven places, so 1/3 becomes 0.3333333.
        DecimalFormat df = new DecimalFormat("0.0000000", new DecimalFormatSymbols(Locale.ROOT));

        double resUsage =  Double.parseDouble(df.format((double)resActive/maxCount));

        ISystemConfig systemConfig_db = ConfigService.getInstance().getSystemConfig("DBSQLRESULTSTOREPOOL_MAXTOTAL");
        JSONObject DBSQLResultStorePool = null;
        // A pool missing from the summary counts as 0 active and gives 0% usage; the denominator
        // still comes from the system config value.
        if(poolsInfo.has("DBSQLResultStorePool"))
            DBSQLResultStorePool = poolsInfo.getJSONObject("DBSQLResultStorePool");
        int systemConfig_db_active = 0;
        if(DBSQLResultStorePool!=null)
            systemConfig_db_active = DBSQLResultStorePool.getInt("active");
        double DBSQLResultStorePoolUsage = Double.parseDouble(df.format((double)systemConfig_db_active/(Integer.parseInt(systemConfig_db.getValue()))));


        ISystemConfig systemConfig_bu = ConfigService.getInstance().getSystemConfig("BUSINESSVIEWBOPOOL_MAXTOTAL");
        JSONObject BusinessViewBOPool = null;
        if(poolsInfo.has("BusinessViewBOPool"))
            BusinessViewBOPool = poolsInfo.getJSONObject("BusinessViewBOPool");
        int systemConfig_bu_active = 0;
        if(BusinessViewBOPool!=null)
            systemConfig_bu_active = BusinessViewBOPool.getInt("active");
        double BusinessViewBOPoolUsage = Double.parseDouble(df.format((double)systemConfig_bu_active/(Integer.parseInt(systemConfig_bu.getValue()))));

        ISystemConfig systemConfig_ssr_er = ConfigService.getInstance().getSystemConfig("SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL");
        JSONObject ExecutedReportPool = null;
        // This entry may hold something other than an object, so it is read only when it is a
        // JSONObject; otherwise it counts as 0 active.
        if(poolsInfo.has("ExecutedReportPool")){
            Object tempObj = poolsInfo.get("ExecutedReportPool");
            if(tempObj instanceof JSONObject){
                ExecutedReportPool = poolsInfo.getJSONObject("ExecutedReportPool");
            }

        }
        int systemConfig_ssr_er_active = 0;
        if(ExecutedReportPool!=null)
            systemConfig_ssr_er_active = ExecutedReportPool.getInt("active");

        double ExecutedReportPoolUsage = Double.parseDouble(df.format((double)systemConfig_ssr_er_active/(Integer.parseInt(systemConfig_ssr_er.getValue()))));

        List<DataSource> dataSourceList = MetaDataServiceImpl.getInstance().getAllDataSource();
        JSONObject businessDataBasesUsage = new JSONObject();

        // Only data sources whose id matches a connection pool name get an entry; 3 active out of
        // maxConnection 20 gives 0.15, stored as 15.0.
        for(DataSource dataSource:dataSourceList){
            String dataSourceName = dataSource.getId();
            int maxConn = dataSource.getMaxConnection();
            if(connectionPoolObj.has(dataSourceName)){
                double usage = Double.parseDouble(df.format((double)connectionPoolObj.getInt(dataSourceName)/ maxConn));
                businessDataBasesUsage.put(dataSourceName, usage*100);
            }

        }
        // Pool usages are scaled to percent here, while cpuUsage and gcUsage are stored unscaled,
        // exactly as getCpuUsage returned them.
        result.put("resUsage", resUsage*100);
        result.put("DBSQLResultStorePoolUsage", DBSQLResultStorePoolUsage*100);
        result.put("BusinessViewBOPoolUsage", BusinessViewBOPoolUsage*100);
        result.put("ExecutedReportPoolUsage", ExecutedReportPoolUsage*100);
        result.put("businessDataBasesUsage", businessDataBasesUsage);
        result.put("cpuUsage", cpuUsage);
        result.put("gcUsage", gcUsage);
        return result;
    }

    /**
     * Deletes any file whose name contains HeapDump_, whatever its age; files with the other
     * prefixes in the shared folder are left alone.
     */
    public synchronized static void removeHeapDumpOldFile() {
        File[] files = getHeapDumpDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.indexOf("HeapDump_") != -1) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Builds a cutoff name from now minus three days at the same time of day; Calendar rolls a day
     * below 1 back into the previous month. The timestamp fields run from year down to second at
     * fixed width, so string order matches time order: a file written four days ago sorts before
     * the cutoff and is deleted, while one written two days ago sorts after it and stays.
     */
    public synchronized static void removeThreamDumpOldFile() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int days = 3;
        c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
        String dateStr = getFormatDate(c.getTime());
        File[] files = getThreamDumpDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.indexOf("ThreadDump_") != -1) {
                    // Stripping the prefix leaves the timestamp plus .txt, the same shape as
                    // dateStr, so compareTo lines up field by field.
                    name = file.getName().substring("ThreadDump_".length());
                    if (name.compareTo(dateStr) < 0) {
                        file.delete();
                    }
                }
            }
        }
    }
    /**
     * Applies the same three-day rule as removeThreamDumpOldFile to ConStack_ files.
     */
    public synchronized static void removeConStackOldFile() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int days = 3;
        c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
        String dateStr = getFormatDate(c.getTime());
        File[] files = getConnStackDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.indexOf("ConStack_") != -1) {
                    name = file.getName().substring("ConStack_".length());
                    if (name.compareTo(dateStr) < 0) {
                        file.delete();
                    }
                }
            }
        }
    }
    /**
     * Applies the same three-day rule to PoolStack_ files.
     */
    public synchronized static void removePoolStackOldFile() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int days = 3;
        c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
        String dateStr = getFormatDate(c.getTime());
        File[] files = getPoolStackDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.indexOf("PoolStack_") != -1) {
                    name = file.getName().substring("PoolStack_".length());
                    if (name.compareTo(dateStr) < 0) {
                        file.delete();
                    }
                }
            }
        }
    }


    /**
     * The File is created once and cached; later calls do not check that the directory still
     * exists, which is why the writers call mkdirs again.
     */
    public static File getHeapDumpDir() {
        if (heapDumpDir == null) {
            heapDumpDir = new File(getHeapDumpBaseLogPath());
            heapDumpDir.mkdirs();
        }
        return heapDumpDir;
    }

    public synchronized static File getThreamDumpDir() {
        if (threadDumpDir == null) {
            threadDumpDir = new File(getThreadDumpBaseLogPath());
            threadDumpDir.mkdirs();
        }
        return threadDumpDir;
    }

    /**
     * Resolves the threaddump folder under the monitor logs directory once, preferring the
     * canonical path and falling back to the absolute path when canonicalization throws
     * IOException.
     */
    private synchronized static String getHeapDumpBaseLogPath() {
        if (heapDumpBaseLogPath == null) {

            String dir = ServerUtil.getMonitorLogsDir();

            File file = new File(dir, HEAP_DUMP_FOLDER_NAME);
            try {
                heapDumpBaseLogPath = file.getCanonicalPath();
            } catch (IOException e) {
                heapDumpBaseLogPath = file.getAbsolutePath();
            }
            heapDumpBaseLogPath = heapDumpBaseLogPath + System.getProperty("file.separator");
        }
        return heapDumpBaseLogPath;
    }

    public static File getPoolStackDir() {
        if (poolStackDir == null) {
            poolStackDir = new File(getPoolStackBaseLogPath());
            poolStackDir.mkdirs();
        }
        return poolStackDir;
    }

    /**
     * Resolves the path the same way as getHeapDumpBaseLogPath; the folder name is identical, so
     * the result is the same path.
     */
    private synchronized static String getPoolStackBaseLogPath() {
        if (poolStackBaseLogPath == null) {

            String dir = ServerUtil.getMonitorLogsDir();

            File file = new File(dir, POOLSTACKMAP_FOLDER_NAME);
            try {
                poolStackBaseLogPath = file.getCanonicalPath();
            } catch (IOException e) {
                poolStackBaseLogPath = file.getAbsolutePath();
            }
            poolStackBaseLogPath = poolStackBaseLogPath + System.getProperty("file.separator");
        }
        return poolStackBaseLogPath;
    }

    public static File getConnStackDir() {
        if (connStackDir == null) {
            connStackDir = new File(getConnStackBaseLogPath());
            connStackDir.mkdirs();
        }
        return connStackDir;
    }

    /**
     * Resolves the path the same way as getHeapDumpBaseLogPath and yields the same shared folder.
     */
    private synchronized static String getConnStackBaseLogPath() {
        if (connStackBaseLogPath == null) {

            String dir = ServerUtil.getMonitorLogsDir();

            File file = new File(dir, CONNSTACKMAP_FOLDER_NAME);
            try {
                connStackBaseLogPath = file.getCanonicalPath();
            } catch (IOException e) {
                connStackBaseLogPath = file.getAbsolutePath();
            }
            connStackBaseLogPath = connStackBaseLogPath + System.getProperty("file.separator");
        }
        return connStackBaseLogPath;
    }


    /**
     * Resolves the path the same way as getHeapDumpBaseLogPath and yields the same shared folder.
     */
    private synchronized static String getThreadDumpBaseLogPath() {
        if (threadDumpBaseLogPath == null) {

            String dir = ServerUtil.getMonitorLogsDir();

            File file = new File(dir, THREAD_DUMP_FOLDER_NAME);
            try {
                threadDumpBaseLogPath = file.getCanonicalPath();
            } catch (IOException e) {
                threadDumpBaseLogPath = file.getAbsolutePath();
            }
            threadDumpBaseLogPath = threadDumpBaseLogPath + System.getProperty("file.separator");
        }
        return threadDumpBaseLogPath;
    }

    /**
     * Writes the heap dump text, the error text returned by heapDump, or a localized message when
     * heap dumps are unavailable. An IOException from the dump is only logged; a SecurityException
     * or other runtime error writes a localized error line directly to out, bypassing the
     * PrintWriter.
     */
    public void exportHeapDumpInfo(OutputStream out) throws IOException {
        try {

            PrintWriter pw = new PrintWriter(out);
            // heapDump fills this buffer, and its content is printed, decoded as UTF-8, only when
            // no error text comes back.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ExportLog elog = new ExportLog();
                if (elog.canHeapDump()) {
                    String errorMsg = elog.heapDump(baos, true, false);
                    if (errorMsg != null) {
                        pw.println(errorMsg);
                    } else {
                        pw.println(baos.toString("UTF-8"));
                    }
                } else {
                    String msg = String.format("%s%s%s", StringUtil.getLanguageValue("ToolDebugHeapdumpprint"),
                            StringUtil.getLanguageValue("Comma"), StringUtil.getLanguageValue("ToolDebugCpuMonitorJDKVersion")
                    );
                    pw.println(msg);
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

            pw.flush();
        } catch (SecurityException e) {
            out.write((StringUtil.getLanguageValue("JVMbannedtheThreadDump") + ": " + e).getBytes("UTF-8"));
        } catch (RuntimeException e) {
            out.write((StringUtil.getLanguageValue("ErrorgeneratingThreadDump") + ": " + e).getBytes("UTF-8"));
        }
    }

    /**
     * The inner catch logs any Exception from building the stack map, and then the output gets no
     * stack text; the outer handlers cover failures outside it, such as creating or flushing the
     * writer.
     */
    public void exportConnStackInfo(OutputStream out) throws IOException {
        try {

            PrintWriter pw = new PrintWriter(out);
            try {
                String msg = ConnectionPool.getInstance().printConnStackMap();
                pw.println(msg);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            pw.flush();
        } catch (SecurityException e) {
            out.write((StringUtil.getLanguageValue("JVMbannedtheThreadDump") + ": " + e).getBytes("UTF-8"));
        } catch (RuntimeException e) {
            out.write((StringUtil.getLanguageValue("ErrorgeneratingThreadDump") + ": " + e).getBytes("UTF-8"));
        }
    }

    /**
     * Has the same shape as exportConnStackInfo but prints the business-view pool's task listing.
     */
    public void exportPoolStackInfo(OutputStream out) throws IOException {
        try {

            PrintWriter pw = new PrintWriter(out);
            try {
                String msg = BusinessViewBOPool.getInstance().printPoolTask();
                pw.println(msg);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            pw.flush();
        } catch (SecurityException e) {
            out.write((StringUtil.getLanguageValue("JVMbannedtheThreadDump") + ": " + e).getBytes("UTF-8"));
        } catch (RuntimeException e) {
            out.write((StringUtil.getLanguageValue("ErrorgeneratingThreadDump") + ": " + e).getBytes("UTF-8"));
        }
    }


    /**
     * Sampler used by the local timer while no remote real-time data is being collected.
     */
    private static LocalManagementHandler localManagementHandler = new LocalManagementHandler();
    /**
     * Non-null while the local two-second sampler is scheduled.
     */
    private static Timer realTimeDataTimer = null;
    /**
     * Latest local sample as {cpu, gc}; each update replaces the whole array, so a reader always
     * gets a matched pair.
     */
    private static float[] cpuUsage = new float[]{0f, 0f};

    // 停止定时器并重置CPU和GC使用率
    public synchronized static void stopRealTimer() {
        if (realTimeDataTimer != null) {
            realTimeDataTimer.cancel();
            realTimeDataTimer = null;
        }
        // After this reset, a restarted local sampler reports zeros until its first sample lands.
        cpuUsage = new float[]{0f, 0f};
    }

    /**
     * Returns {cpu, gc}. While remote real-time dumping is active, it stops the local sampler and
     * parses both figures from ManagementService, returning zeros for empty data; otherwise it
     * starts the local sampler on the first call and returns the cached pair.
     */
    protected synchronized static float[] getCpuUsage() {
        if (RealTimeDataHandler.isRealTimeDataDumping()) {
            stopRealTimer();
            String realTimeData = ManagementService.getInstance().getRealTimeData();
            if (!StringUtil.isNullOrEmpty(realTimeData)) {
                JSONObject realTimeDataObj = JSONObject.fromObject(realTimeData);
                // These locals shadow the static array, which stays at the zeros set by
                // stopRealTimer.
                float cpuUsage = Float.parseFloat(realTimeDataObj.getString("cpuUsage"));
                float gcUsage = Float.parseFloat(realTimeDataObj.getString("gcUsage"));
                return new float[]{cpuUsage, gcUsage};
            } else {
                return new float[]{0f, 0f};
            }

        } else { // 未在采集实时数据时, 由本地定时器每2秒更新一次
            if (realTimeDataTimer == null) {
                realTimeDataTimer = new Timer("monitor realTimeData timer");
                // The first sample runs at delay 0 on the timer thread, so the pair returned right
                // after scheduling may still be the zeros.
                realTimeDataTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        String realTimeData = localManagementHandler.getRealtime();
                        // An empty reading leaves the previous pair in place.
                        if (!StringUtil.isNullOrEmpty(realTimeData)) {
                            JSONObject realTimeDataObj = JSONObject.fromObject(realTimeData);
                            float cpuUsageTemp = Float.parseFloat(realTimeDataObj.getString("cpuUsage"));
                            float gcUsage = Float.parseFloat(realTimeDataObj.getString("gcUsage"));
                            cpuUsage = new float[]{cpuUsageTemp, gcUsage};
                        }
                    }
                }, 0, 2000);
                return cpuUsage;

            } else {
                return cpuUsage;
            }
        }
    }

    /**
     * A new SimpleDateFormat on every call means no formatter is shared between timer threads;
     * names follow yyyy-MM-dd HH_mm_ss.txt with underscores in the time, and the fixed widths let
     * the cleanup methods compare them as strings.
     */
    private static String getFormatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(date) + ".txt";
    }

}
