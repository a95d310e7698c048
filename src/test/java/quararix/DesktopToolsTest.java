/*
 * Starts one Xvfb server for the class, then runs each tool in a child JVM whose DISPLAY points at
 * it. The child runs Driver.main, which starts the tool, waits for its components, operates them,
 * and then prints or writes what the test checks. The parent sees only the child's log and exit
 * status, so a tool that hangs shows up as a timeout.
 */
package quararix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.crypto.CipherOutputStream;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.oltp.ShowJSON;
import quararix.util.EncryptUtil;

/**
 * The desktop tools run as programs (their main) in a JVM of their own on an X server of this machine
 * (Xvfb); a driver in that JVM uses their windows as a user would.
 */
public class DesktopToolsTest {
	private static Process xvfb;

	private static String display;

	@BeforeClass
	public static void startXServer() throws Exception {
		// The display number is 90 plus the pid mod 100, so it lies between :90 and :189. For
		// example, pid 12345 gives :135.
		display = ":" + (90 + ProcessHandle.current().pid() % 100);
		xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp").redirectErrorStream(true).redirectOutput(new File("target/xvfb.log")).start();
		File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
		// Waits at most 100 times 100 ms, about 10 s, for the server's socket file. If the file
		// never appears, the loop simply ends and the tests run anyway.
		for (int i = 0; i < 100 && !socket.exists(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopXServer() {
		xvfb.destroy();
	}

	/** Runs the driver for a tool in a JVM on the X server; its output. */
	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Driver.class.getName());
		for (String arg : args)
			command.add(arg);
		// Output goes to a file rather than a pipe, so a chatty child cannot block on a full pipe
		// buffer while the parent waits.
		File log = File.createTempFile("tool", ".log");
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		builder.environment().put("DISPLAY", display);
		Process process = builder.start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		// Ends a child still running after 60 s, and does nothing to one that has already exited.
		process.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The child's log is the message of both asserts, so a failure shows what the tool
		// printed.
		assertTrue(out, ended);
		assertEquals(out, 0, process.exitValue());
		return out;
	}

	@Test
	public void showJsonShowsTheTextAsATree() throws Exception {
		String out = run("ShowJSON", "{\"a\":1,\"list\":[2,{\"c\":\"x\"}]}");
		assertTrue(out, out.contains("row a----------1:1"));
		assertTrue(out, out.contains("row list----------13"));
		// the lists are built when they are expanded
		assertTrue(out, out.contains("row [0]----------1:2"));
		assertTrue(out, out.contains("row [1]----------9"));
	}

	@Test
	public void encryptUtilTurnsADmpFileIntoItsZip() throws Exception {
		File dmp = new File(Files.createTempDirectory("dmp").toFile(), "backup.dmp");
		byte[] zip = "PK zip of a backup".getBytes("UTF-8");
		// Encrypts the bytes into a .dmp file with the tool's own cipher. The tool must write them
		// back, decrypted, to the same path with .zip appended.
		try (OutputStream out = new CipherOutputStream(new FileOutputStream(dmp), EncryptUtil.getEncryptCipher())) {
			out.write(zip);
		}
		run("EncryptUtil", dmp.getPath());
		assertArrayEquals(zip, Files.readAllBytes(new File(dmp.getPath() + ".zip").toPath()));
	}

	public static class Driver {
		/**
		 * Searches the component tree depth-first and returns the first component of the type that
		 * passes the test, or null if none does.
		 */
		private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
			for (Component c : container.getComponents()) {
				if (type.isInstance(c) && test.test(type.cast(c)))
					return type.cast(c);
				T found = c instanceof Container ? find((Container) c, type, test) : null;
				if (found != null)
					return found;
			}
			return null;
		}

		private static <T extends Component> T waitFor(Class<T> type, Predicate<T> test) throws Exception {
			// Polls every showing window up to 200 times, 100 ms apart (about 20 s), then fails
			// with IllegalStateException.
			for (int i = 0; i < 200; i++, Thread.sleep(100))
				for (Window window : Window.getWindows())
					if (window.isShowing() && find(window, type, test) != null)
						return find(window, type, test);
			throw new IllegalStateException("no " + type.getSimpleName() + " is shown");
		}

		public static void main(String[] args) throws Exception {
			if ("ShowJSON".equals(args[0])) {
				ShowJSON.main(new String[0]);
				waitFor(JTextArea.class, c -> true).setText(args[1]);
				JButton ok = waitFor(JButton.class, b -> b.getAction() instanceof ShowJSON.OKAction);
				SwingUtilities.invokeAndWait(ok::doClick);
				JTree tree = waitFor(JTree.class, c -> true);
				SwingUtilities.invokeAndWait(() -> {
					// The row count grows as rows expand, so a single pass also reaches rows that
					// appear under rows expanded earlier in the same pass.
					for (int row = 0; row < tree.getRowCount(); row++)
						tree.expandRow(row);
					for (int row = 0; row < tree.getRowCount(); row++)
						System.out.println("row " + tree.getPathForRow(row).getLastPathComponent());
				});
			} else {
				File dmp = new File(args[1]);
				EncryptUtil.main(new String[0]);
				JButton convert = waitFor(JButton.class, b -> SwingUtilities.getWindowAncestor(b) instanceof EncryptUtil);
				// Uses invokeLater rather than invokeAndWait because the click brings up the file
				// chooser. Waiting for the click could hold the driver until that chooser closes,
				// and only the driver closes it.
				SwingUtilities.invokeLater(convert::doClick);
				JFileChooser chooser = waitFor(JFileChooser.class, c -> true);
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(dmp);
					chooser.approveSelection();
				});
				File zip = new File(dmp.getPath() + ".zip");
				for (int i = 0; i < 100 && zip.length() == 0; i++)
					Thread.sleep(100);
				// An empty task on the event thread returns only after every event queued before
				// it has run, so pending work finishes before exit.
				SwingUtilities.invokeAndWait(() -> { });
			}
			// Needed because the tool's windows keep the AWT threads, and so the JVM, alive.
			System.exit(0);
		}
	}
}
