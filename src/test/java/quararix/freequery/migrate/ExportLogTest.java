/*
 * Exercises ExportLog's diagnostic outputs. These are a thread dump of the running JVM written to
 * a stream, periodic dumps written as files while started, and a zip of the current dump with the
 * stored ones. It also covers a text histogram or binary heap dump, and Tools.getClassUrl's report
 * of where a class was loaded from. The periodic test empties the dump directory first, so any
 * file it then finds comes from its own run.
 */
package quararix.freequery.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import quararix.debug.Tools;

/**
 * The server monitor's diagnostic exports: thread dumps (now and periodic), the heap, and where a class
 * was loaded from.
 */
public class ExportLogTest {
	/**
	 * Reads only the entry names, in zip order.
	 */
	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return names;
	}

	@Test
	public void threadDumpsNowAndPeriodic() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExportLog().exportThreadDumpInfo(out);
		String dump = out.toString("UTF-8");
		// The dump names each thread in quotes and shows this test method's frame.
		assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\""));
		assertTrue(dump.contains(ExportLogTest.class.getName() + ".threadDumpsNowAndPeriodic("));

		File dir = ExportLog.getThreamDumpDir();
		for (File f : dir.listFiles())
			f.delete();
		// A requested interval of 0 reads back as 1.
		ExportLog.startThreadDump(0);
		assertTrue(ExportLog.isThreadDumping());
		assertEquals(1, ExportLog.getThreadDumpInterval());
		// Polls up to 50 times at 100 ms, about five seconds, for the first dump file.
		for (int i = 0; i < 50 && dir.listFiles().length == 0; i++)
			Thread.sleep(100);
		ExportLog.stopThreadDump();
		assertFalse(ExportLog.isThreadDumping());
		// Once stopped, the interval reads -1.
		assertEquals(-1, ExportLog.getThreadDumpInterval());
		assertTrue(dir.listFiles()[0].getName().startsWith("ThreadDump_"));

		out = new ByteArrayOutputStream();
		new ExportLog().exportThreadDumps(out);
		List<String> names = entries(out.toByteArray());
		// The zip holds the current dump first, then the stored dump files.
		assertEquals("CurrentThreadDump.txt", names.get(0));
		assertTrue(names.get(1).startsWith("ThreadDump_"));
	}

	@Test
	public void heapHistogramAndDump() throws Exception {
		ExportLog log = new ExportLog();
		assertTrue(log.canHeapDump());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null result means no error. With the first flag true, the output is a text histogram
		// naming classes such as java.lang.String.
		assertNull(log.heapDump(out, true, true));
		assertTrue(out.toString("UTF-8").contains("java.lang.String"));
		out = new ByteArrayOutputStream();
		assertNull(log.heapDump(out, false, true));
		// Only the first 12 bytes are decoded, enough for the binary dump's "JAVA PROFILE" header.
		assertTrue(new String(out.toByteArray(), 0, 12, "US-ASCII").startsWith("JAVA PROFILE"));
	}

	@Test
	public void whereAClassComesFrom() {
		// Entry 1 of the report holds the class name and entry 4 the location, ending in the class
		// file's path.
		List<String> lines = Tools.getClassUrl(ExportLog.class.getName(), null);
		assertEquals(ExportLog.class.getName(), lines.get(1));
		assertTrue(lines.get(4).endsWith("quararix/freequery/migrate/ExportLog.class"));
		lines = Tools.getClassUrl("quararix.NoSuchClass");
		// An unknown class still gives a report of four entries.
		assertEquals(4, lines.size());
	}
}
