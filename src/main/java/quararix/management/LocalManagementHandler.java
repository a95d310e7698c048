/*
 * Serves a monitoring console from inside the running JVM, collecting runtime, CPU, memory, GC,
 * cache, logger, font, session and HSQLDB file data through the MXBean proxy client, the platform
 * ManagementFactory and other modules, and returning most of it as JSON strings. getInstance
 * lazily creates a shared instance whose fields carry state between calls: the previous CPU and GC
 * readings used for delta percentages, the last realtime snapshot, and the GC counter baselines
 * set by resetGCInfo. CPU sampling is driven through servlet context attributes that a
 * CPUSamplingDataThread sets and clears. Registered extension handlers are merged into the cache,
 * logger and cache-detail results, and the export methods assemble several of these views into zip
 * archives.
 */
package quararix.management;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.store.Store;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import quararix.debug.Tools;
import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.freequery.migrate.ExportLog;
import quararix.log.SQLLogCount;
import quararix.log.SQLLogGroup;
import quararix.log.SQLLogHandler;
import quararix.logs.SessionLogService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.hsqlcache.BusinessViewInfo;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.pool.hsqlcache.HSQLDatabase;
import quararix.session.SessionManager;
import quararix.session.SessionService;
import quararix.state.SessionMsg;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class LocalManagementHandler implements IManagementHandler, IModule {
    private static final Logger LOG = Logger.getLogger(LocalManagementHandler.class);

    /**
     * Shared instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static LocalManagementHandler instance = null;
    /**
     * JSON text of the most recent getRealtime snapshot; getRealTimeData hands it out unchanged
     * and it stays null until getRealtime has run once.
     */
    private String lastRealtimeData = null;
    /**
     * Readings from the previous getCpuUsage call, all in nanoseconds and, for CPU and GC time,
     * divided by the processor count; a prevUpTime of 0 means no earlier reading exists.
     */
    private long prevUpTime;
    private long prevProcessCpuTime;
    private long prevCollectionTime;
    /**
     * Per-collector collection counts and times captured by resetGCInfo(false) and subtracted in
     * getGCInfo; the empty defaults mean raw totals are shown.
     */
    private Map<String, Long> resetCounts = Collections.emptyMap();
    private Map<String, Long> resetTimes = Collections.emptyMap();
    /**
     * Wall-clock millis of the last baseline capture, or 0 when no baseline is active, which hides
     * the reset line in getGCInfo.
     */
    private long resetTime;

    public static LocalManagementHandler getInstance() {
        if (instance == null) {
            instance = new LocalManagementHandler();
        }
        return instance;
    }

    /**
     * Because this is a set, a handler equal to one already registered is not added again, and
     * merged results follow HashSet iteration order rather than registration order.
     */
    private Set<IManagementHandler> extensions = new HashSet<IManagementHandler>();

    public void addExtension(IManagementHandler handler) {
        extensions.add(handler);
    }

    /**
     * All MXBean reads in the CPU, memory, summary and realtime methods go through this client;
     * being protected, a subclass can supply a different one.
     */
    protected MXBeanProxyClient getProxyClient() {
        return MXBeanProxyClient.getInstance();
    }

    public void activate() {
    }

    @Override
    public String getSystemMonitorSummary() {
        // summary
        Map<String, String> sumMap = new LinkedHashMap<String, String>();
        RuntimeMXBean rmb = null;
        try {
            rmb = getProxyClient().getRuntimeMXBean();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        if (rmb != null) {
            String name = rmb.getName(); // pid@hostname
            if (name != null && name.contains("@")) {
                // For a runtime name such as "1234@host" this yields "1234"; a name without "@"
                // adds no PID entry at all.
                String pid = name.split("@")[0];
                sumMap.put("PID", pid);
            }
        }
        try {
            // Any failure resolving the local host name is swallowed, so the Host key is simply
            // missing from the summary.
            InetAddress addr = InetAddress.getLocalHost();
            String host = addr.getHostName();
            sumMap.put("Host", host);
        } catch (Exception e) {
        }

        try {
            StringBuilder buf = new StringBuilder();
            JSONArray items = CommonUtil.getInstance().getIPAndMacInfos();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String ip = item.getString("ip");
                String mac = item.getString("mac");
                if (i > 0) {
                    buf.append("; ");
                }
                buf.append(mac);
                buf.append("[");
                buf.append(ip);
                buf.append("]");
            }
            sumMap.put("Mac_IP", buf.toString());
        } catch (IOException e) {
        }
        String mainClass = System.getProperty("sun.java.command");
        // Added only when the property is present and non-empty, so the key may be absent on some
        // JVMs.
        if (!StringUtil.isNullOrEmpty(mainClass)) {
            sumMap.put("Main Class", mainClass);
        }
        // Produces text of the form "name (version, info)" from the three VM properties.
        sumMap.put("JVM", System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ", "
                + System.getProperty("java.vm.info") + ")");
        sumMap.put("Java", "version " + System.getProperty("java.version") + ", vendor " + System.getProperty("java.vendor"));
        sumMap.put("Java Home", System.getProperty("java.home"));
        if (rmb != null) {
            long startTime = rmb.getStartTime();
            java.util.Date date = new Date(startTime);
            // Formatted in the server's default time zone, as are the other timestamps in this
            // class.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String jvmStartTime = sdf.format(date);
            sumMap.put("JVM StartTime", jvmStartTime);
        }

        // jvm input args
        List<String> argList = new ArrayList<String>();
        if (rmb != null) {
            List<String> args = rmb.getInputArguments();
            if (args != null) {
                argList.addAll(args);
            }
        }

        // jvm properties
        Map<String, String> propMap = new LinkedHashMap<String, String>();
        if (rmb != null) {
            Map<String, String> props = rmb.getSystemProperties();
            // Keys are sorted and copied into a LinkedHashMap, so the JSON lists properties
            // alphabetically.
            List<String> keys = new ArrayList<String>(props.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                propMap.put(key, props.get(key));
            }
        }

        // The TreeMap copy sorts environment variables by name; the order of the four elements is
        // the layout the summary JSON uses.
        Object[] objs = new Object[] {sumMap, argList, propMap, new TreeMap<String, String>(System.getenv()), };
        JSONArray result = JSONArray.fromArray(objs);
        return result.toString();
    }

    /**
     * Returns CPU and GC usage percentages over the interval since the previous call, as a
     * two-element array {cpu, gc}. Uptime and GC time arrive in milliseconds and are scaled by
     * 1,000,000 to nanoseconds, and CPU and GC time are divided by the processor count to get a
     * per-CPU share. Example: 4 CPUs, 2 s between calls (2,000,000,000 ns) and 4,000,000,000 ns of
     * process CPU time gives 1,000,000,000 / 2,000,000,000 * 100 = 50. Synchronized because the
     * prev* fields are read and written together.
     */
    public synchronized float[] getCpuUsage() {
        RuntimeMXBean rmBean = null;
        try {
            rmBean = getProxyClient().getRuntimeMXBean();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        OperatingSystemMXBean osMBean = null;
        try {
            osMBean = getProxyClient().getOperatingSystemMXBean();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        // If either MXBean is missing, the baseline is left untouched and {0, 0} is returned.
        if (rmBean != null && osMBean != null) {
            int nCPUs = osMBean.getAvailableProcessors();
            long currUpTime = rmBean.getUptime() * 1000000L;
            // Process CPU time is divided by nCPUs only, so it is treated as already being in
            // nanoseconds to match the scaled uptime.
            long currProcessCpuTime = getProxyClient().getProcessCPUTime() / nCPUs;
            long currCollectionTime = getProxyClient().getCollectionTime() * 1000000L / nCPUs;
            // A delta is computed only when a baseline exists and uptime has advanced; otherwise
            // the else branch stores the readings and the call falls through to {0, 0}.
            if (prevUpTime > 0L && currUpTime > prevUpTime) {
                long processTimeDiff = currProcessCpuTime - prevProcessCpuTime;
                long gcTimeDiff = currCollectionTime - prevCollectionTime;
                long upTimeDiff = currUpTime - prevUpTime;
                // The baseline is advanced before the percentages are computed, so each call
                // measures only the time since the immediately preceding call.
                prevUpTime = currUpTime;
                prevProcessCpuTime = currProcessCpuTime;
                prevCollectionTime = currCollectionTime;
                float cpuUsage = (float)processTimeDiff / (float)upTimeDiff * 100;
                // Both values are capped at 99, so a busy interval shows 99 rather than a number
                // above 100 when CPU time outpaces uptime.
                cpuUsage = Math.min(99F, cpuUsage);
                float gcUsage = (float)gcTimeDiff / (float)upTimeDiff * 100;
                gcUsage = Math.min(99F, gcUsage);
                return new float[] {cpuUsage, gcUsage };
            } else {
                // first time through, just remember the current values and return 0.0
                prevUpTime = currUpTime;
                prevProcessCpuTime = currProcessCpuTime;
                prevCollectionTime = currCollectionTime;
            }
        }
        return new float[] {0, 0 };
    }

    // Returns the heap usage and the usage of the PermGen or Metaspace pool.
    protected synchronized List<MemUsage> getMemoryUsage() {
        // Heap usage comes from the memory MXBean; the second entry is found by scanning the
        // java.lang MBeans for the first MemoryPool named like "Perm Gen" or exactly "Metaspace".
        // The list holds zero, one or two entries, heap first, depending on which reads succeed.
        List<MemUsage> result = new ArrayList<MemUsage>();

        MemoryUsage memUsageHeap = null;
        MemoryUsage memUsagePermGen = null;
        try {
            memUsageHeap = getProxyClient().getMemoryMXBean().getHeapMemoryUsage();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        Set<ObjectName> keys = null;
        String metaName = null;
        try {
            keys = getProxyClient().getMBeans("java.lang").keySet();
            Iterator<ObjectName> iter = keys.iterator();
            while (iter.hasNext()) {
                ObjectName on = iter.next();
                String name = on.getKeyProperty("name");
                String type = on.getKeyProperty("type");
                if ("MemoryPool".equals(type) && (name.contains("Perm Gen") || name.equals("Metaspace"))) {
                    // The label is "Metaspace" for a metaspace pool and normalized to "PermGen"
                    // for any pool whose name contains "Perm Gen".
                    if (name.equals("Metaspace")) {
                        metaName = name;
                    } else {
                        metaName = "PermGen";
                    }
                    AttributeList al = null;
                    try {
                        al = getProxyClient().getAttributes(on, new String[] {"Usage", "UsageThreshold" });
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                    // The first attribute in the returned list is taken as Usage and converted
                    // from its CompositeData form into a MemoryUsage.
                    if (al != null && al.size() > 0) {
                        CompositeData cd = (CompositeData)((Attribute)al.get(0)).getValue();
                        memUsagePermGen = MemoryUsage.from(cd);
                    }
                    // Stops at the first matching pool, even if its attributes could not be read,
                    // so at most one non-heap entry is reported.
                    break;
                }
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }

        if (memUsageHeap != null) {
            String name = "Heap";
            long used = memUsageHeap.getUsed();
            long committed = memUsageHeap.getCommitted();
            long max = memUsageHeap.getMax();
            MemUsage mu = new MemUsage(name, used, committed, max);
            result.add(mu);
        }

        if (memUsagePermGen != null) {
            String name = metaName;
            long used = memUsagePermGen.getUsed();
            long committed = memUsagePermGen.getCommitted();
            long max = memUsagePermGen.getMax();
            MemUsage mu = new MemUsage(name, used, committed, max);
            result.add(mu);
        }
        return result;
    }

    /**
     * Builds a RealTimeData snapshot and caches its JSON in lastRealtimeData. Calling it also
     * advances the getCpuUsage baseline, so the CPU figures of any other caller are measured from
     * this call onward.
     */
    public synchronized String getRealtime() {
        RealTimeData data = new RealTimeData();
        data.setTrackTime(new java.util.Date().getTime()); // Equivalent to System.currentTimeMillis().
        float[] usages = getCpuUsage();
        data.setCpuUsage(usages[0]);
        data.setGcUsage(usages[1]);
        data.setMemUsages(getMemoryUsage());
        // The session count here comes from SessionManager, while getAllSessionMsg reads from
        // SessionService.
        data.setSessionCount(SessionManager.getInstance().getAllSessionMsg().size());
        try {
            RuntimeMXBean rmBean = getProxyClient().getRuntimeMXBean();
            data.setStartTime(rmBean.getStartTime());
            data.setUpTime(rmBean.getUptime());
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        JSONObject obj = JSONObject.fromBean(data);
        lastRealtimeData = obj.toString();
        return lastRealtimeData;
    }

    @Override
    public String getRealTimeData() {
        // Returns the cached snapshot only while the realtime dump is active; it never computes a
        // fresh one, and returns null when dumping is off.
        if (isRealTimeDataDumping()) {
            return lastRealtimeData;
        }
        return null;
    }

    @Override
    public void runGC() {
        // The collection runs on its own named thread so the caller returns at once; failures are
        // only logged.
        new Thread("ManagementService.gc") {
            @Override
            public void run() {
                try {
                    getProxyClient().getMemoryMXBean().gc();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }.start();
    }

    protected String getThreadDumpDir() {
        // Prefers the canonical path and falls back to the absolute path if resolving it throws.
        File file = ExportLog.getThreamDumpDir();
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    @Override
    public String getCurrentThreadDumpInfo() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Writes a fresh thread dump into memory and decodes it as UTF-8; null is returned if
            // writing fails.
            new ExportLog().exportThreadDumpInfo(baos);
            return baos.toString("UTF-8");
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void clearAllThreadDumpInfos() {
        File dir = ExportLog.getThreamDumpDir();
        if (dir != null) {
            // Only the direct entries of the dump directory are deleted, one delete call per
            // entry, and nothing is done when the directory or its listing is null.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public String getThreadDumpViewInitInfo() {
        boolean isDumping = ExportLog.isThreadDumping();
        int interval = ExportLog.getThreadDumpInterval();
        String dir = getThreadDumpDir();
        String currInfo = getCurrentThreadDumpInfo();
        // Array positions are fixed: 0 is whether dumping is on, 1 the interval, 2 the dump
        // directory path and 3 the current dump text.
        Object[] objs = new Object[] {isDumping, interval, dir, currInfo };
        JSONArray result = JSONArray.fromArray(objs);
        return result.toString();
    }

    @Override
    public boolean toogleThreadDump(int seconds) {
        // Flips the periodic thread dump on or off and reports the resulting state; seconds is
        // used only when starting.
        if (ExportLog.isThreadDumping()) {
            ExportLog.stopThreadDump();
        } else {
            ExportLog.startThreadDump(seconds);
        }
        return ExportLog.isThreadDumping();
    }

    @Override
    public synchronized String execCPUSamplingAction(String action) {
        synchronized (CPUSamplingDataThread.LOCK) {
            JSONObject result = new JSONObject();
            ServletContext servletContext = (ServletContext)Framework.getInstance().getServletContext();
            if ("START".equals(action) || (action != null && action.startsWith("START_SESSION/"))) {
                // Thread.enumerate covers the current thread's group and its subgroups, up to the
                // array length; every thread named CPUSamplingDataThread is interrupted so a new
                // run starts only after the old sampler stops.
                int c = java.lang.Thread.activeCount();
                java.lang.Thread[] ts = new java.lang.Thread[c];
                c = java.lang.Thread.enumerate(ts);
                for (int i = 0; i < c; i++) {
                    if (ts[i].getName().equals("CPUSamplingDataThread")) {
                        ts[i].interrupt();
                    }
                }
                c = 0;
                // Polls for up to about 10 seconds (100 tries of 100 ms). An interrupt sets c to
                // 101, which is treated as a failure.
                while ((c++ < 100) && servletContext.getAttribute("CPU Sampling") != null) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e) {
                        c = 101;
                        break;
                    }
                }
                // c ends at 100 when the attribute clears on the last try, so only an interrupt or
                // a timeout goes above 100.
                if (c > 100) {
                    result.put("status", StringUtil.getLanguageValue("Failed"));
                    return result.toString();
                }
                String sessionId = null;
                if (!"START".equals(action)) {
                    // For "START_SESSION/abc" the id is "abc"; it is stored in the context so
                    // STATUS can report it, while a plain START removes any id left from an
                    // earlier run.
                    sessionId = action.substring("START_SESSION/".length());
                    servletContext.setAttribute("CPU Sampling Session Id", sessionId);
                } else {
                    servletContext.removeAttribute("CPU Sampling Session Id");
                }
                // The sampler receives a null session id for a plain START.
                CPUSamplingDataThread thread = new CPUSamplingDataThread(sessionId);
                thread.start();
                c = 0;
                // waits until the sampler has started ("CPU Sampling" set)
                while ((c++ < 100) && servletContext.getAttribute("CPU Sampling") == null) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e) {
                        c = 101;
                        break;
                    }
                }
                // A timeout here reports Failed even though the new sampler thread has already
                // been started.
                if (c > 100) {
                    result.put("status", StringUtil.getLanguageValue("Failed"));
                    return result.toString();
                }
                // Clearing the pause flag ensures a restarted run does not inherit a pause from
                // the previous one.
                servletContext.removeAttribute("CPU Sampling Pause");
                result.put("status", StringUtil.getLanguageValue("Alreadystarted"));

            } else if ("STOP".equals(action)) {
                // STOP interrupts the samplers and answers at once without waiting for "CPU
                // Sampling" to disappear; a following STATUS call does that waiting.
                int c = java.lang.Thread.activeCount();
                java.lang.Thread[] ts = new java.lang.Thread[c];
                c = java.lang.Thread.enumerate(ts);
                for (int i = 0; i < c; i++) {
                    if (ts[i].getName().equals("CPUSamplingDataThread")) {
                        ts[i].interrupt();
                    }
                }
                servletContext.removeAttribute("CPU Sampling Pause");
                result.put("status", StringUtil.getLanguageValue("Alreadystopped"));
            } else if ("PAUSE".equals(action)) {
                // The pause is recorded only while a run is active; the reply is Pause either way.
                Long v = (Long)servletContext.getAttribute("CPU Sampling Time Start");
                if (v != null) {
                    servletContext.setAttribute("CPU Sampling Pause", true);
                    //超过15分钟不做心跳服务时，暂停CPU性能监控
                    Long time = System.currentTimeMillis() + (1000 * 60 * 15);
                    servletContext.setAttribute("CPU Sampling Time", time.longValue());
                }
                result.put("status", StringUtil.getLanguageValue("Pause"));
            } else if ("RESUME".equals(action)) {
                // RESUME clears the pause flag and stamps the current time whether or not a run is
                // active.
                servletContext.removeAttribute("CPU Sampling Pause");
                servletContext.setAttribute("CPU Sampling Time", System.currentTimeMillis());
                result.put("status", StringUtil.getLanguageValue("Resume"));
            } else if ("STATUS".equals(action)) {
                // While a run is active, every STATUS call stamps "CPU Sampling Time" with the
                // current time before building the report of status, optional session id, start
                // time and the sampled data.
                Long v = (Long)servletContext.getAttribute("CPU Sampling Time Start");
                if (v != null) {
                    servletContext.setAttribute("CPU Sampling Time", System.currentTimeMillis());
                    Map sampling = (Map)servletContext.getAttribute("CPU Sampling");
                    Map clzMap = (Map)servletContext.getAttribute("CPU Sampling Class");
                    Map methodMap = (Map)servletContext.getAttribute("CPU Sampling Method");
                    if (servletContext.getAttribute("CPU Sampling Pause") == Boolean.TRUE) {
                        result.put("status", StringUtil.getLanguageValue("Pause"));
                    } else {
                        result.put("status", StringUtil.getLanguageValue("Alreadystarted"));
                    }
                    Object sessionId = servletContext.getAttribute("CPU Sampling Session Id");
                    if (sessionId != null) {
                        result.put("sessionId", sessionId);
                    }
                    result.put("start", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(v)));
                    // All three maps are converted while holding the sampling map's monitor; the
                    // result holds the sampling map's values and the key sets of the class and
                    // method maps.
                    synchronized (sampling) {
                        JSONArray array = JSONArray.fromCollection(sampling.values());
                        JSONArray arrayClz = JSONArray.fromCollection(clzMap.keySet());
                        JSONArray arrayMethod = JSONArray.fromCollection(methodMap.keySet());
                        result.put("result", array);
                        result.put("clz", arrayClz);
                        result.put("method", arrayMethod);
                        return result.toString();
                    }
                }
                // With no active run, STATUS waits up to about 10 seconds for the sampler
                // attribute to clear, as after a STOP, and reports stopped, or Failed if the wait
                // times out or is interrupted.
                int c = 0;
                while ((c++ < 100) && servletContext.getAttribute("CPU Sampling") != null) {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e) {
                        c = 101;
                        break;
                    }
                }
                if (c > 100) {
                    result.put("status", StringUtil.getLanguageValue("Failed"));
                    return result.toString();
                }
                result.put("status", StringUtil.getLanguageValue("Alreadystopped"));
            } else {
                // An unrecognized action is logged and the reply is an empty JSON object.
                LOG.warn("Unknown action: " + action);
            }
            return result.toString();
        }
    }

    @Override
    public String getCachesInfo() {
        JSONArray result = new JSONArray();
        List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
        for (int i = 0; i < managers.size(); i++) {
            JSONObject group = new JSONObject();
            CacheManager manager = managers.get(i);
            JSONArray caches = new JSONArray();
            CacheManagerPeerProvider provider = manager.getCacheManagerPeerProvider("RMI");
            String[] names = manager.getCacheNames();
            for (int j = 0; j < names.length; j++) {
                JSONObject item = new JSONObject();
                Cache cache = manager.getCache(names[j]);
                Store memoryStore = null;
                try {
                    // The element count is read from Cache's private memoryStore field by
                    // reflection; if the field can't be read, a warning is logged and the count is
                    // reported as 0.
                    Field field = Cache.class.getDeclaredField("memoryStore");
                    field.setAccessible(true);
                    memoryStore = (Store)field.get(cache);
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }

                // Without an RMI peer provider, or when it lists no peers, the JSON carries the
                // literal string "null".
                Object peers = (provider == null) ? null : provider.listRemoteCachePeers(cache);
                item.put("name", cache.getName());
                item.put("count", memoryStore == null ? 0 : memoryStore.getSize());
                item.put("max", cache.getCacheConfiguration().getMaxElementsInMemory());
                item.put("peers", peers == null ? "null" : peers.toString());
                caches.put(item);
            }
            group.put("index", i);
            group.put("name", manager.getName());
            group.put("caches", caches);
            result.put(group);
        }
        for (IManagementHandler handler : extensions) {
            // Each extension's output is parsed as a JSON array and its elements are appended one
            // by one, keeping whatever index values the extension put in them.
            JSONArray list = JSONArray.fromString(handler.getCachesInfo());
            for (int i = 0; i < list.length(); i++) {
                result.put(list.get(i));
            }
        }
        return result.toString();
    }

    @Override
    public String getCacheInfo(int managerIndex, String cacheName) {
        if (managerIndex >= 0 && CacheManager.ALL_CACHE_MANAGERS.size() > managerIndex) {
            JSONArray result = new JSONArray();
            CacheManager manager = CacheManager.ALL_CACHE_MANAGERS.get(managerIndex);
            Cache cache = manager.getCache(cacheName);
            List keys = cache.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.get(i);
                // getQuiet reads the element without updating its access statistics, so browsing
                // the cache does not change its eviction bookkeeping.
                Element elem = cache.getQuiet(key);
                String value = null;
                try {
                    // Failures in an element's toString are swallowed, so one bad element gets a
                    // null value instead of aborting the listing.
                    value = (elem == null) ? null : elem.toString();
                } catch (Exception e) {
                }
                JSONObject item = new JSONObject();
                // A null key is shown as an empty string.
                item.put("key", key == null ? "" : key.toString());
                item.put("value", value);
                result.put(item);
            }
            return result.toString();
        } else {
            for (IManagementHandler handler : extensions) {
                String r = handler.getCacheInfo(managerIndex, cacheName);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Override
    public String getGCInfo() {
        JSONObject json = new JSONObject();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        DecimalFormat df = new DecimalFormat("#,##0.000");
        JSONArray collectors = new JSONArray();
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");
        json.put("startTime", fullFormat.format(new Date(runtime.getStartTime())));

        long uptime = runtime.getUptime();
        String uptimeStr = "";
        Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
        // Whole days are split off first; for example 90,061,000 ms gives "1" plus the Days and
        // Comma texts, leaving 3,661,000 ms for the clock part.
        if (uptime >= 86400000L) {
            uptimeStr = uptime / 86400000L + StringUtil.replaceLanguage("${Days}", locale)
                    + StringUtil.replaceLanguage("${Comma}", locale);
            uptime %= 86400000L;
        }
        // A Date is formatted in the default time zone, so the zone's offset at the epoch is
        // subtracted first to make HH:mm:ss show the raw duration; in a UTC+8 zone 3,661,000 -
        // 28,800,000 formats as "01:01:01".
        uptime -= TimeZone.getDefault().getOffset(0);
        uptimeStr += new SimpleDateFormat("HH:mm:ss").format(new Date(uptime));
        json.put("upTime", uptimeStr);
        json.put("fetchTime", fullFormat.format(new Date()));
        json.put("collectors", collectors);
        // When a baseline is active, shows its capture time followed by the time elapsed since
        // then; the elapsed value gets the same offset adjustment before the day split and
        // HH:mm:ss formatting.
        if (resetTime > 0) {
            String reset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(resetTime)) + "  "
                    + StringUtil.replaceLanguage("${Hasbeenclearedafter}", locale)
                    + StringUtil.replaceLanguage("${Colon}", locale);
            long pass = System.currentTimeMillis() - resetTime;
            pass -= TimeZone.getDefault().getOffset(0);
            if (pass >= 86400000L) {
                reset += pass / 86400000L + StringUtil.replaceLanguage("${Days}", locale)
                        + StringUtil.replaceLanguage("${Comma}", locale);
                pass %= 86400000L;
            }
            reset += format.format(new Date(pass));
            json.put("reset", reset);
        }
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            JSONObject beanJson = new JSONObject();
            String startStr = "--";
            String endStr = "--";
            String durationStr = "--";
            try {
                // getLastGcInfo and the GcInfo getters are found and called by reflection; any
                // failure, or a collector that hasn't run yet, leaves start, end and duration as
                // "--".
                Method m = bean.getClass().getMethod("getLastGcInfo");
                m.setAccessible(true);
                Object gcInfo = m.invoke(bean);
                if (gcInfo != null) {
                    m = gcInfo.getClass().getDeclaredMethod("getStartTime");
                    m.setAccessible(true);
                    // GcInfo times count from JVM start, so adding the JVM start time turns them
                    // into wall-clock times.
                    long start = ((Long)m.invoke(gcInfo)).longValue() + runtime.getStartTime();
                    startStr = format.format(new Date(start));
                    m = gcInfo.getClass().getDeclaredMethod("getEndTime");
                    m.setAccessible(true);
                    long end = ((Long)m.invoke(gcInfo)).longValue() + runtime.getStartTime();
                    endStr = format.format(new Date(end));
                    m = gcInfo.getClass().getDeclaredMethod("getDuration");
                    m.setAccessible(true);
                    long duration = ((Long)m.invoke(gcInfo)).longValue();
                    // The duration in milliseconds is shown as seconds with three decimals, so
                    // 1234 becomes "1.234".
                    durationStr = "" + df.format(duration / 1000.0);
                }
            } catch (Exception e) {
                // ignore
            }
            beanJson.put("name", bean.getName());
            // Counts and times are shown relative to the resetGCInfo baseline; collectors absent
            // from the baseline show their full totals.
            Long prevCount = resetCounts.get(bean.getName());
            long collectionCount = bean.getCollectionCount();
            if (prevCount != null) {
                collectionCount = collectionCount - prevCount;
            }
            Long prevTime = resetTimes.get(bean.getName());
            long collectionTime = bean.getCollectionTime();
            if (prevTime != null) {
                collectionTime = collectionTime - prevTime;
            }
            beanJson.put("count", collectionCount);
            // Collection time in milliseconds is shown as seconds, so 12345 becomes "12.345".
            beanJson.put("time", df.format(collectionTime / 1000.0));
            beanJson.put("lastStart", startStr);
            beanJson.put("lastEnd", endStr);
            beanJson.put("lastDur", durationStr);
            beanJson.put("memoryPoolNames", Arrays.toString(bean.getMemoryPoolNames()));
            collectors.put(beanJson);
        }
        JSONArray pools = new JSONArray();
        json.put("pools", pools);
        for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
            JSONObject beanJson = new JSONObject();
            MemoryUsage usage = bean.getUsage();
            // getCollectionUsage returns null for pools that don't support it, which is why each
            // field checks for null separately.
            MemoryUsage collectionUsage = bean.getCollectionUsage();
            beanJson.put("name", bean.getName());
            JSONObject usageJson = new JSONObject();
            // Sizes are divided by 1,000,000 with integer division, so 5,500,000 bytes shows as
            // "5" and an undefined max of -1 shows as "0"; a null usage shows "--".
            usageJson.put("used", (usage == null) ? "--" : "" + usage.getUsed() / 1000000L);
            usageJson.put("committed", (usage == null) ? "--" : "" + usage.getCommitted() / 1000000L);
            usageJson.put("max", (usage == null) ? "--" : "" + usage.getMax() / 1000000L);
            beanJson.put("usage", usageJson);

            JSONObject collectionJson = new JSONObject();
            collectionJson.put("used",
                    (collectionUsage == null) ? "--" : "" + collectionUsage.getUsed() / 1000000L);
            collectionJson.put("committed",
                    (collectionUsage == null) ? "--" : "" + collectionUsage.getCommitted() / 1000000L);
            collectionJson.put("max",
                    (collectionUsage == null) ? "--" : "" + collectionUsage.getMax() / 1000000L);
            beanJson.put("collection", collectionJson);

            pools.put(beanJson);
        }
        return json.toString();
    }

    @Override
    public void resetGCInfo(boolean clear) {
        if (clear) {
            resetCounts = Collections.emptyMap();
            resetTimes = Collections.emptyMap();
            resetTime = 0L;
        } else {
            resetCounts = new HashMap<String, Long>();
            resetTimes = new HashMap<String, Long>();
            resetTime = System.currentTimeMillis();
            ManagementFactory.getRuntimeMXBean();
            List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean bean : list) {
                resetCounts.put(bean.getName(), bean.getCollectionCount());
                resetTimes.put(bean.getName(), bean.getCollectionTime());
            }
        }
    }

    @Override
    public String getHsqlFilesInfo() {
        JSONObject items = new JSONObject();
        HSQLDBFileManager hsqldbFileManager = HSQLDBFileManager.getInstance();
        Map<String, Map<String, HSQLDatabase>> map = hsqldbFileManager.getMap();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            Map<String, HSQLDatabase> databases = map.get(key);
            if (databases == null || databases.size() == 0) {
                continue;
            }
            BusinessViewInfo viewInfo = hsqldbFileManager.getBusinessViewInfo(key);
            if (viewInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("businessViewId", viewInfo.getBusinessViewId());
            item.put("businessViewName", viewInfo.getBusinessViewName());
            item.put("keyIdentity", key);
            item.put("count", databases.size());
            item.put("databases", databases);
            items.put(key, item);
        }
        JSONObject result = new JSONObject();
        result.put("path", hsqldbFileManager.getPath());
        result.put("items", items);
        return result.toString();
    }

    @Override
    public String getAllSessionMsg() {
        // Serializes every session message from SessionService into a JSON array.
        List<SessionMsg> sms = SessionService.getInstance().getAllSessionMsg();
        JSONArray result = JSONArray.fromCollection(sms);
        return result.toString();
    }

    @Override
    public boolean startSystemMonitor() {
        return SessionLogService.getInstance().startSystemMonitor();
    }

    @Override
    public boolean stopSystemMonitor() {
        return SessionLogService.getInstance().stopSystemMonitor();
    }

    @Override
    public void setSystemMonitorRMISessionId(String rmiSessionId) {
        SessionLogService.getInstance().setSystemMonitorRMISessionId(rmiSessionId);
    }

    @Override
    public void clearSystemMonitorLogs(String logType) {
        SessionLogService.getInstance().clearSystemMonitorLogs(logType);
    }

    @Override
    public String flushSystemMonitorLogs() {
        // The service's array is converted element by element, keeping its order.
        Object[] objs = SessionLogService.getInstance().flushSystemMonitorLogs();
        JSONArray result = JSONArray.fromArray(objs);
        return result.toString();
    }

    @Override
    public void doCleanupSystemMonitorLogs() {
        SessionLogService.getInstance().doCleanupSystemMonitorLogs();
    }

    @Override
    public String getPoolsInfo() {
        return FreeQueryModule.getInstance().getCompositeModule().getPoolsInfo();
    }

    @Override
    public void clearCache() {
        FreeQueryModule.getInstance().clearCache();
    }

    @Override
    public String getExtensionsInfo() {
        return FreeQueryModule.getInstance().getCompositeModule().getExtensionsInfo();
    }

    @Override
    public String getCurrentHeapDumpInfo() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ExportLog elog = new ExportLog();
            if (elog.canHeapDump()) {
                String errorMsg = elog.heapDump(baos, true, false);
                if (errorMsg != null) {
                    return errorMsg;
                }
                return baos.toString("UTF-8");
            }
            return String.format("%s%s%s", StringUtil.getLanguageValue("ToolDebugHeapdumpprint"),
                    StringUtil.getLanguageValue("Comma"), StringUtil.getLanguageValue("ToolDebugCpuMonitorJDKVersion"));
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String getClassUrl(String clzName, String type) {
        // Wraps the lookup results from Tools as a JSON array of strings.
        List<String> infos = Tools.getClassUrl(clzName, type);
        return JSONArray.fromCollection(infos).toString();
    }

    @Override
    public String getAllFonts() {
        JSONObject result = new JSONObject();
        ServletContext servletContext = (ServletContext)Framework.getInstance().getServletContext();
        String configFile = ConfigHelper.getInstance().getConfigPropFileName();
        File file = new File(configFile);
        String extFontDir = null;
        try {
            String fontDir = null;
            if (file.exists() && file.isFile()) {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                Properties prop = new Properties();
                prop.load(fis);
                fis.close();
                // The property key is derived from the servlet context through getConfigKeyName,
                // so each context can name its own font directory.
                String indexDirKey = CommonUtil.getInstance().getConfigKeyName(servletContext, "fontDir");
                fontDir = prop.getProperty(indexDirKey);
            }
            if (fontDir == null) {
                // getCanonicalPath below resolves the "./" segment, so a config dir of "/conf/"
                // gives "/conf/Font-" followed by the key name.
                fontDir = ServerUtil.getConfigFileDir() + "./Font-" + CommonUtil.getInstance().getConfigKeyName(servletContext, null);
            }
            extFontDir = new File(fontDir).getCanonicalPath();
        } catch (IOException e) {
        }
        result.put("extFontDir", extFontDir);
        JSONArray items = new JSONArray();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font[] fonts = ge.getAllFonts();
        for (Font font : fonts) {
            JSONObject item = new JSONObject();
            item.put("name", font.getName());
            item.put("family", font.getFamily());
            items.put(item);
        }
        result.put("fonts", items);
        return result.toString();
    }

    @Override
    public String getAllLoggerLevel() {
        JSONArray result = new JSONArray();
        Level rootLevel = Logger.getRootLogger().getLevel();
        JSONObject root = new JSONObject();
        root.put("name", "ROOT");
        root.put("level", rootLevel.toString());
        result.put(root);
        Enumeration e = LogManager.getCurrentLoggers();
        // The name comparator sorts the loggers and drops any duplicate names.
        Set set = new TreeSet(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Logger l1 = (Logger)o1;
                Logger l2 = (Logger)o2;
                return l1.getName().compareTo(l2.getName());
            }
        });
        while (e.hasMoreElements()) {
            Logger log = (Logger)e.nextElement();
            set.add(log);
        }
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Logger log = (Logger)it.next();
            Level level = log.getLevel();
            if (level == Level.OFF || level == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("name", log.getName());
            item.put("level", level.toString());
            result.put(item);
        }
        for (IManagementHandler extension : extensions) {
            String part = extension.getAllLoggerLevel();
            if (!StringUtil.isNullOrEmpty(part)) {
                JSONArray partArray = JSONArray.fromString(part);
                for (int i = 0; i < partArray.length(); i++) {
                    result.put(partArray.get(i));
                }
            }
        }
        return result.toString();
    }

    @Override
    public void setLoggerLevel(String jsonArr) {
        if (StringUtil.isNullOrEmpty(jsonArr)) {
            return;
        }
        JSONArray logs = JSONArray.fromString(jsonArr);
        int len = logs.length();
        for (int i = 0; i < len; i++) {
            JSONObject log = logs.getJSONObject(i);
            String loggerName = log.optString("name");
            String module = log.optString("module", "");
            if (module.length() > 0) {
                continue;
            }
            String level = log.optString("level");
            if (StringUtil.isNullOrEmpty(loggerName) || StringUtil.isNullOrEmpty(level)) {
                continue;
            }
            // Level.toLevel is case-insensitive and falls back to DEBUG, so only exact upper-case
            // names pass this check: "INFO" is applied, while "info" (which becomes INFO) and
            // "foo" (which becomes DEBUG) are ignored.
            if (Level.toLevel(level).toString().equals(level)) {
                if (loggerName.equals("ROOT")) {
                    Logger.getRootLogger().setLevel(Level.toLevel(level));
                } else {
                    Logger.getLogger(loggerName).setLevel(Level.toLevel(level));
                }
            }
        }
        for (IManagementHandler extension : extensions) {
            extension.setLoggerLevel(jsonArr);
        }
    }

    @Override
    public boolean startRealTimeDataDump(int seconds) {
        if (!RealTimeDataHandler.isRealTimeDataDumping()) {
            RealTimeDataHandler.startRealTimeDataDump(seconds);
        }
        return isRealTimeDataDumping();
    }

    @Override
    public boolean stopRealTimeDataDump() {
        // Returns the state after stopping, so false confirms the dump has ended.
        RealTimeDataHandler.stopRealTimeDataDump();
        return isRealTimeDataDumping();
    }

    @Override
    public boolean isRealTimeDataDumping() {
        return RealTimeDataHandler.isRealTimeDataDumping();
    }

    @Override
    public void clearAllRealTimeDumpInfos() {
        RealTimeDataHandler.clearAllDumpFiles();
    }

    /////////////////////// Exports /////////////////////////

    public void exportSessionDump(OutputStream os) throws Exception {
        // Writes the session manager's dump straight to the caller's stream with no zip wrapping.
        SessionManager.getInstance().dumpSessionInfo(os);
    }

    public void exportRealTimeData(OutputStream os) throws IOException {
        // Writes nothing at all when the realtime dump directory is missing or empty.
        exportRealTime(os);
    }

    public void exportThreadDump(OutputStream os) throws IOException {
        new ExportLog().exportThreadDumps(os);
    }

    /**
     * Streams a heap dump into a zip with a single HeapDump.bin entry, and the zip is closed in
     * finally even if the dump throws. Without heap dump support, an InternalError carrying the
     * localized notice is thrown instead.
     */
    public void exportHeapDump(OutputStream os) throws IOException {
        ExportLog log = new ExportLog();
        if (log.canHeapDump()) {
            ZipOutputStream zip = new ZipOutputStream(os);
            try {
                ZipEntry entry = new ZipEntry("HeapDump.bin");
                zip.putNextEntry(entry);
                log.heapDump(zip, false, false);
                zip.closeEntry();
                zip.flush();
            } finally {
                zip.close();
            }
        } else {
            final String msg = StringUtil.getLanguageValue("ToolDebugHeapdumpprint")
                    .concat(StringUtil.getLanguageValue("Comma")).concat(StringUtil.getLanguageValue("ToolDebugCpuMonitorJDKVersion"));
            throw new InternalError(msg);
        }
    }

    public void exportCPUSampling(OutputStream os) throws IOException {
        // The zip holds a single cpusampling.json entry built from the STATUS action, which may
        // wait up to about 10 seconds when no run is active.
        ZipOutputStream zip = new ZipOutputStream(os);
        exportCPUSamplingInfo(zip);
        zip.flush();
        zip.close();
    }

    public void exportNetworkDump(HttpServletRequest request, OutputStream os) throws Exception {
        // Response data is included only when the request parameter is exactly "true".
        exportNetwork(os, "true".equals(request.getParameter("withResponseData")));
    }

    public void exportSystemMonitorDump(HttpServletRequest request, OutputStream os) throws Exception {
        // Writes, in order, summary.json, the realtime files, cpusampling.json, the trace logs,
        // the server log file, caches.json and fonts.json, and finally the ExportLog archive. That
        // archive is first written to a temp file, added with ExportLog.writeFully and then
        // deleted, with deleteOnExit as a fallback.
        ZipOutputStream zip = new ZipOutputStream(os);
        exportSummaryInfo(zip);
        exportRealTimeInfo(zip);
        exportCPUSamplingInfo(zip);
        exportNetworkInfo(zip, "true".equals(request.getParameter("withResponseData")));
        exportServerLogFile(zip);
        exportCacheInfo(zip);
        exportFontInfo(zip);
        File tmp = File.createTempFile("quararix-log", ".zip");
        tmp.deleteOnExit();
        new ExportLog().export(new FileOutputStream(tmp));
        ExportLog.writeFully(zip, tmp);
        tmp.delete();
        zip.flush();
        zip.close();
    }

    private void exportSummaryInfo(ZipOutputStream zip) throws IOException {
        // Stores the summary JSON as a UTF-8 summary.json entry.
        String jsonStr = getSystemMonitorSummary();
        ZipEntry entry = new ZipEntry("summary.json");
        zip.putNextEntry(entry);
        zip.write(jsonStr.getBytes("UTF-8"));
        zip.closeEntry();
    }

    private void exportRealTimeInfo(ZipOutputStream zip) throws IOException {
        // The realtime files are zipped into a temp file that is then added to the outer zip; with
        // no realtime files the temp file stays empty but is still passed to writeFully.
        File tmp = File.createTempFile("realtime", ".zip");
        tmp.deleteOnExit();
        exportRealTime(new FileOutputStream(tmp));
        ExportLog.writeFully(zip, tmp);
        tmp.delete();
    }

    private void exportRealTime(OutputStream os) throws IOException {
        // Copies each file of the realtime dump directory into a new zip over os, and writes no
        // zip at all when there are none.
        File dir = RealTimeDataHandler.getRealTimeDataDumpDir();
        if (dir != null) {
            File[] fs = dir.listFiles();
            if (fs != null && fs.length != 0) {
                ZipOutputStream zos = new ZipOutputStream(os);
                for (File f : fs) {
                    ExportLog.writeFully(zos, f);
                }
                zos.close();
            }
        }
    }

    private void exportNetwork(OutputStream os, boolean withResponseData) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(os);
        // Entry names are encoded as GBK in this archive.
        zos.setEncoding("GBK");
        try {
            Map<String, File> map = SessionLogService.getInstance().getTraceLogFiles(withResponseData);
            // Only the map's files are used; the session ids just drive the loop. With no trace
            // files, an empty "no-trace-data" entry keeps the archive from being empty, and the
            // finally block closes the zip on both paths.
            if (map.size() > 0) {
                File logFile = null;
                for (String sessionId : map.keySet()) {
                    logFile = map.get(sessionId);
                    ExportLog.writeFully(zos, logFile);
                }
            } else {
                ZipEntry entry = new ZipEntry("no-trace-data");
                zos.putNextEntry(entry);
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
    }

    private void exportServerLogFile(ZipOutputStream zip) throws IOException {
        // The server log is added only when it exists and is readable; otherwise it is silently
        // left out.
        File file = SessionLogService.getInstance().getServerLogFile();
        if (file != null && file.exists() && file.canRead()) {
            ExportLog.writeFully(zip, file);
        }
    }

    private void exportCPUSamplingInfo(ZipOutputStream zip) throws IOException {
        // Uses the shared instance's STATUS action, so it refreshes the sampling timestamp of an
        // active run as a side effect.
        String jsonStr = LocalManagementHandler.getInstance().execCPUSamplingAction("STATUS");
        ZipEntry entry = new ZipEntry("cpusampling.json");
        zip.putNextEntry(entry);
        zip.write(jsonStr.getBytes("UTF-8"));
        zip.closeEntry();
    }

    private void exportNetworkInfo(ZipOutputStream zip, boolean withResponseData) throws IOException {
        // Trace logs are zipped into a temp file first, and that file is then added to the outer
        // zip as a single entry.
        File tmp = File.createTempFile("network", ".zip");
        exportNetwork(new FileOutputStream(tmp), withResponseData);
        ExportLog.writeFully(zip, tmp);
        tmp.delete();
    }

    private void exportCacheInfo(ZipOutputStream zip) throws IOException {
        // Adds a "values" array to every cache of every group, fetched with the group's position
        // in the combined list; positions past the local managers are resolved by the extensions
        // in getCacheInfo.
        JSONArray groups = JSONArray.fromString(getCachesInfo());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray caches = group.getJSONArray("caches");
            for (int j = 0; j < caches.length(); j++) {
                JSONObject cache = caches.getJSONObject(j);
                String infos = getCacheInfo(i, cache.getString("name"));
                JSONArray values = JSONArray.fromString(infos);
                cache.put("values", values);
            }
        }
        String jsonStr = groups.toString();
        ZipEntry entry = new ZipEntry("caches.json");
        zip.putNextEntry(entry);
        zip.write(jsonStr.getBytes("UTF-8"));
        zip.closeEntry();
    }

    private void exportFontInfo(ZipOutputStream zip) throws IOException {
        // Stores the font listing as a UTF-8 fonts.json entry.
        String jsonStr = getAllFonts();
        ZipEntry entry = new ZipEntry("fonts.json");
        zip.putNextEntry(entry);
        zip.write(jsonStr.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Override
    public void loadSQLLogData(int maxMonitorValue, boolean isRestart) {
        SQLLogHandler sqlLogHandler = SQLLogHandler.getInstance();
        if (!sqlLogHandler.isMonitoring()) {
            sqlLogHandler.startMonitor(maxMonitorValue < 0 ? 3000 : maxMonitorValue);
        } else if (isRestart) {
            sqlLogHandler.stopMonitor();
            sqlLogHandler.startMonitor(maxMonitorValue < 0 ? 3000 : maxMonitorValue);
        }
    }

    @Override
    public SQLLogGroup getSqlLogs(int page, int pageRows, boolean finish, boolean run, boolean faild, String sortValue,
            boolean isPositive) {
        SQLLogGroup group = SQLLogHandler.getInstance().getSqlLogs(page, pageRows, finish, run, faild, sortValue, isPositive);
        if (group == null) {
            return null;
        }
        SQLLogCount sqlLogCount = null;
        if (group != null && group.getSqlLogCount() != null) {
            group.getSqlLogCount().setPage(page < 2 ? 1 : page);
            group.getSqlLogCount().setPageRows(pageRows);
        } else {
            sqlLogCount = new SQLLogCount();
            sqlLogCount.setPage(page < 2 ? 1 : page);
            sqlLogCount.setPageRows(pageRows);
            group.setSqlLogCount(sqlLogCount);
        }
        group.setMaxMonitorValue(SQLLogHandler.getMaxMonitorValue());
        return group;
    }

    @Override
    public boolean stopPreparedStatement(String id) {
        // Delegates to the SQL handler and returns its answer for the statement with this id.
        return SQLLogHandler.getInstance().stopStatement(id);
    }

    @Override
    public void exportSqlLogs(HttpServletRequest request, OutputStream os) throws Exception {
        SQLLogHandler.getInstance().exportSqlLogs(os);
    }

    @Override
    public void setMonitorHsql(boolean isMonitor) {
        SQLLogHandler.getInstance().setMonitorHsql(isMonitor);
    }

    @Override
    public int hashCode() {
        return this.getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object == null ? false : this.getClass().getName().equals(object.getClass().getName());
    }
}
