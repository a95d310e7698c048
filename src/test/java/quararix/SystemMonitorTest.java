/*
 * Starts the test server once in this JVM and opens one admin connection for all tests. Most
 * checks go through call() to ManagementService, or through export(), which unpacks a zip from
 * ExportLogServlet into name-to-text pairs. The SystemMonitorManager test calls that class's
 * static methods directly. Several tests poll in 100 ms steps because dumps and samples appear on
 * background schedules, and each test that starts a dump, sampling or the monitor switches it off
 * again by its end.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.framework.Framework;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.repository.SystemConfig;
import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

/**
 * The server monitor through the remote service ManagementService (which hands each call to this
 * server's LocalManagementHandler): real-time data with the memory use, thread dumps, CPU sampling,
 * GC figures, logger levels, caches, and their exports through ExportLogServlet; SystemMonitorManager's
 * figures and periodic logs. (In the package quararix: CPU sampling leaves the management's own
 * stacks out.)
 */
public class SystemMonitorTest {
	private static ClientConnector conn;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
	}

	@AfterClass
	public static void stop() {
		conn.close();
	}

	private static Object call(String method, Object... args) {
		return conn.remoteInvoke("ManagementService", method, args).getResult();
	}

	private static Map<String, String> export(String type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The servlet's type parameter picks what goes into the zip, and the download must
		// succeed.
		assertTrue(conn.download("/vision/ExportLogServlet", "type=" + type, out));
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			// Reads each entry to its end as UTF-8 text under its name; if a name is seen twice,
			// the later text is kept.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
		}
		return entries;
	}

	@Test
	public void realTimeDataWithTheMemoryUseAndItsDump() throws Exception {
		// the start of the server dumps them every 2 seconds
		assertEquals(false, call("stopRealTimeDataDump"));
		// Cleared first so that the later export holds only this run's dump file.
		call("clearAllRealTimeDumpInfos");
		assertEquals(true, call("startRealTimeDataDump", 1));
		String data = null;
		// Polls up to 50 times, 100 ms apart (about 5 s), until a sample is available.
		for (int i = 0; i < 50 && data == null; i++, Thread.sleep(100))
			data = (String) call("getRealTimeData");
		JSONObject sample = JSONObject.fromString(data);
		JSONObject heap = sample.getJSONArray("memUsages").getJSONObject(0);
		assertEquals("Heap", heap.getString("name"));
		// The used heap must be positive and no more than the committed heap.
		assertTrue(heap.getLong("used") > 0 && heap.getLong("used") <= heap.getLong("committed"));
		assertTrue(sample.getLong("upTime") > 0);
		// the dump: one file of samples, one JSON line each
		Map<String, String> files = export("realtime");
		// The dump file may not exist yet, so the export is retried for about 5 s.
		for (int i = 0; i < 50 && files.isEmpty(); i++, Thread.sleep(100))
			files = export("realtime");
		assertEquals(1, files.size());
		String first = files.values().iterator().next().split("\n")[0].trim();
		assertTrue(JSONObject.fromString(first).has("cpuUsage"));

		assertEquals(false, call("stopRealTimeDataDump"));
		// Once stopped, no sample is available.
		assertNull(call("getRealTimeData"));
	}

	@Test
	public void threadDumpsNowAndEverySecond() throws Exception {
		// the start of the server turned them on (every 10 minutes): off, then on every second
		if (!(Boolean) call("toogleThreadDump", 1))
			assertEquals(true, call("toogleThreadDump", 1));
		// Read by position: 0 is whether dumps are on, 1 is the value given to the toggle, 2 is
		// the dump directory, and 3 is the current dump's text, which must include the main
		// thread.
		JSONArray info = JSONArray.fromString((String) call("getThreadDumpViewInitInfo"));
		assertEquals(true, info.get(0));
		assertEquals(1, info.get(1));
		assertTrue(info.getString(3).contains("\"main\""));
		// Gives the dumps time to write at least one file.
		Thread.sleep(200);
		assertTrue(new File(info.getString(2)).list().length > 0);
		assertEquals(false, call("toogleThreadDump", 1));
		// The export's current dump is taken at export time, so it holds this test's own stack.
		assertTrue(export("threaddump").get("CurrentThreadDump.txt").contains("SystemMonitorTest"));
		call("clearAllThreadDumpInfos");
		assertEquals(0, new File(info.getString(2)).list().length);
	}

	@Test
	public void cpuSamplingOfTheServersThreads() throws Exception {
		// A one-element array lets the anonymous thread read the flag that finally sets.
		final boolean[] done = new boolean[1];
		// Keeps a thread of this test busy in StringUtil so the sampler finds this class's frames.
		Thread busy = new Thread() {
			@Override
			public void run() {
				while (!done[0])
					StringUtil.isNullOrEmpty(StringUtil.replaceLanguage("${Days}", null));
			}
		};
		busy.start();
		try {
			assertEquals("Already started", JSONObject.fromString((String) call("execCPUSamplingAction", "START")).getString("status"));
			// Collects 300 ms of samples before asking for the status.
			Thread.sleep(300);
			JSONObject status = JSONObject.fromString((String) call("execCPUSamplingAction", "STATUS"));
			assertEquals("Already started", status.getString("status"));
			// The busy thread's anonymous class, named SystemMonitorTest$ plus a number, must
			// appear among the sampled classes.
			assertTrue(status.getJSONArray("clz").toString().contains("quararix.SystemMonitorTest$"));
			assertTrue(status.getJSONArray("result").getJSONObject(0).getLong("t") > 0);
			assertEquals("Pause", JSONObject.fromString((String) call("execCPUSamplingAction", "PAUSE")).getString("status"));
			assertEquals("Pause", JSONObject.fromString((String) call("execCPUSamplingAction", "STATUS")).getString("status"));
		} finally {
			// Set in finally, so the busy thread ends and sampling stops even when an assertion
			// fails.
			done[0] = true;
			assertEquals("Already stopped", JSONObject.fromString((String) call("execCPUSamplingAction", "STOP")).getString("status"));
		}
		assertEquals("Already stopped", JSONObject.fromString((String) call("execCPUSamplingAction", "STATUS")).getString("status"));
	}

	@Test
	public void summaryGcLoggersAndCaches() {
		JSONArray summary = JSONArray.fromString((String) call("getSystemMonitorSummary"));
		// The PID must be this JVM's, because the test server runs in the same process.
		assertEquals(String.valueOf(ProcessHandle.current().pid()), summary.getJSONObject(0).getString("PID"));

		// resetGCInfo(false) leaves a reset entry in the GC info, and resetGCInfo(true) removes it
		// again.
		call("resetGCInfo", false);
		JSONObject gc = JSONObject.fromString((String) call("getGCInfo"));
		assertTrue(gc.has("reset"));
		assertTrue(gc.getJSONArray("collectors").length() > 0);
		call("resetGCInfo", true);
		assertFalse(JSONObject.fromString((String) call("getGCInfo")).has("reset"));

		// levels of the named loggers; an unknown level is not taken
		call("setLoggerLevel", "[{\"name\":\"quararix.debugged\",\"level\":\"DEBUG\"},{\"name\":\"quararix.loud\",\"level\":\"LOUD\"}]");
		String levels = (String) call("getAllLoggerLevel");
		assertTrue(levels, levels.contains("{\"name\":\"quararix.debugged\",\"level\":\"DEBUG\"}"));
		// The made-up level LOUD leaves no entry at all for its logger.
		assertFalse(levels.contains("quararix.loud"));

		// the caches' counts: one of the server's caches (quararix.cache) that holds three entries, one empty,
		// Hibernate's second-level cache (POJO) with the entities of admin's login
		Cache<String, String> filled = CacheBuilderFactory.createCacheBuilder().getCache("filled");
		filled.put("a", "1");
		filled.put("b", "2");
		filled.put("c", "3");
		CacheBuilderFactory.createCacheBuilder().getCache("empty");
		Map<String, JSONObject> caches = new HashMap<String, JSONObject>();
		// Stays -1 until a manager holding a POJO cache is found.
		int pojoManager = -1;
		JSONArray managers = JSONArray.fromString((String) call("getCachesInfo"));
		// Flattens every manager's caches into one map by name. A name found in two managers keeps
		// the last one, and pojoManager keeps the index of the last manager with POJO.
		for (int i = 0; i < managers.length(); i++)
			for (int j = 0; j < managers.getJSONObject(i).getJSONArray("caches").length(); j++) {
				JSONObject cache = managers.getJSONObject(i).getJSONArray("caches").getJSONObject(j);
				caches.put(cache.getString("name"), cache);
				if (cache.getString("name").equals("POJO"))
					pojoManager = managers.getJSONObject(i).getInt("index");
			}
		assertEquals(3, caches.get("filled").getInt("count"));
		assertEquals(0, caches.get("empty").getInt("count"));
		JSONArray pojo = JSONArray.fromString((String) call("getCacheInfo", pojoManager, "POJO"));
		// The POJO cache's detail lists as many entries as its count, one of them the admin user
		// loaded at login.
		assertEquals(pojo.length(), caches.get("POJO").getInt("count"));
		assertTrue(pojo.toString(), pojo.toString().contains("\"key\":\"quararix.usermanager.User#ADMIN\""));

		// where a class was loaded from (debug Tools), or that it is not found
		JSONArray where = JSONArray.fromString((String) call("getClassUrl", "quararix.debug.Tools", ""));
		// Element 4 tells where the class was loaded from; for an unknown class the answer stops
		// at four elements.
		assertTrue(where.getString(4), where.getString(4).endsWith("quararix/debug/Tools.class"));
		assertEquals(4, JSONArray.fromString((String) call("getClassUrl", "quararix.missing.NoSuchClass", "")).length());
	}

	@Test
	public void theSystemMonitorsFiguresAndPeriodicLogs() throws Exception {
		// the pool sizes it measures against: the settings the configuration's automatic optimization gives
		JSONArray settings = (JSONArray) conn.remoteInvoke("ConfigClientService", "getAutomaticOptimization", new Object[0]).getResult();
		List<ISystemConfig> configs = new ArrayList<ISystemConfig>();
		for (int i = 0; i < settings.length(); i++) {
			SystemConfig config = new SystemConfig();
			config.setKey(settings.getJSONObject(i).getString("key"));
			config.setValue(settings.getJSONObject(i).getString("value"));
			configs.add(config);
		}
		((ISystemConfigService) Framework.getInstance().getModule("systemconfig")).updateSystemConfigs(configs);
		// Committed so the saved settings are in place before the figures are read.
		DAOModule.getInstance().doCommit();

		JSONObject info = SystemMonitorManager.getMonitorInfo();
		// the repository's pool: its connections in use against the configured maximum
		assertTrue(info.getDouble("resUsage") >= 0 && info.getDouble("resUsage") < 100);
		assertEquals(0.0, info.getDouble("BusinessViewBOPoolUsage"), 0);
		assertTrue(info.has("cpuUsage"));
		SystemMonitorManager.removeHeapDumpOldFile();
		// Starts the periodic monitor with the arguments 60 and 1, and each prefix below names a
		// kind of file it writes to the thread dump directory.
		SystemMonitorManager.openMonitor(60, 1);
		try {
			File dir = SystemMonitorManager.getThreamDumpDir();
			String[] prefixes = { "ThreadDump_", "ConStack_", "PoolStack_", "HeapDump_" };
			for (String prefix : prefixes) {
				boolean found = false;
				// Waits up to about 5 s for a file with each prefix to appear.
				for (int i = 0; i < 50 && !found; i++, Thread.sleep(100))
					for (String name : dir.list())
						found |= name.startsWith(prefix);
				assertTrue(prefix, found);
			}
			assertTrue(SystemMonitorManager.isThreadMonitor());
		} finally {
			// Stopped in finally, so the monitor does not keep writing after a failure.
			SystemMonitorManager.stopMonitor();
		}
		assertFalse(SystemMonitorManager.isThreadMonitor());
	}

	@Test
	public void theWholeMonitorInOneExport() throws Exception {
		// A single export holding the whole monitor: the summary, CPU sampling, caches and fonts
		// as JSON files.
		Map<String, String> files = export("systemmonitordump");
		assertTrue(files.get("summary.json").contains("\"PID\""));
		assertTrue(files.get("cpusampling.json").contains("status"));
		assertTrue(files.containsKey("caches.json"));
		assertTrue(files.containsKey("fonts.json"));
	}
}
