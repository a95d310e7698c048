/*
 * Runs GenerateCode2Word4CopyRight.main on a temporary folder holding src/Foo.java and src/a.js,
 * then reads the three documents it writes into the folder root. The documents may appear only
 * after main returns. The test therefore polls up to 50 times at 100 ms until the records and
 * front-end files are non-empty, then waits another 200 ms before reading.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The copyright documents of the sources in a folder given as the argument: the class and function
 * bodies, and the count of their lines.
 */
public class GenerateCode2Word4CopyRightTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void documentsOfTheFolderGiven() throws Exception {
		File src = folder.newFolder("src");
		Files.write(new File(src, "Foo.java").toPath(), "package a;\npublic class Foo {\n\tint a;\n}\n".getBytes());
		Files.write(new File(src, "a.js").toPath(), "function f() {\n}\n".getBytes());
		// The argument is the folder root, not src; the documents land in that root.
		GenerateCode2Word4CopyRight.main(new String[] { folder.getRoot().getPath() });
		File records = new File(folder.getRoot(), "QuararixRecords.doc");
		File front = new File(folder.getRoot(), "QuararixFrontEnd.doc");
		for (int i = 0; i < 50 && (records.length() == 0 || front.length() == 0); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		// The records document holds the line count, 6: the four lines of Foo.java plus the two of
		// a.js.
		assertEquals("6", new String(Files.readAllBytes(records.toPath())).trim());
		// The back-end document starts with the file name and a colon, and its lines are joined
		// with CRLF, whatever the source used.
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "QuararixBackEnd.doc").toPath()))
				.startsWith("Foo.java:\r\npublic class Foo {\r\n\tint a;\r\n}"));
		assertTrue(new String(Files.readAllBytes(front.toPath())).contains("function f() {"));
	}
}
