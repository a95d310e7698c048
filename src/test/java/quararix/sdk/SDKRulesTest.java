/*
 * Exercises SDK classes without a server. It covers how SDKGridData cuts a sub-grid, how
 * ReportData reads plain entries of its matrix, the call order Report demands, and how
 * ClientConnectorFactory picks the connector class from a properties file on the context class
 * loader.
 */
package quararix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.debug.Tools;
import quararix.sdk.service.datasource.SDKCellData;
import quararix.sdk.service.datasource.SDKGridData;
import quararix.sdk.service.simplereport.CellData;
import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.simplereport.ReportData;

/**
 * The client-side rules of the SDK that need no server.
 */
public class SDKRulesTest {

	/**
	 * Builds a rows-by-cols grid with headers h0, h1 and so on, where each cell holds r * 10 + c.
	 * A cell's value thus names its place: row 9, column 2 holds 92.
	 */
	private static SDKGridData grid(int rows, int cols) {
		SDKGridData grid = new SDKGridData();
		List<String> headers = new ArrayList<String>();
		List<List<SDKCellData>> data = new ArrayList<List<SDKCellData>>();
		for (int c = 0; c < cols; c++)
			headers.add("h" + c);
		for (int r = 0; r < rows; r++) {
			List<SDKCellData> row = new ArrayList<SDKCellData>();
			for (int c = 0; c < cols; c++) {
				SDKCellData cell = new SDKCellData();
				cell.setIntValue(r * 10 + c);
				row.add(cell);
			}
			data.add(row);
		}
		grid.setStringHeaders(headers);
		grid.setData(data);
		return grid;
	}

	@Test
	public void subGridClipsRowsButNotColumns() {
		// The arguments are start row 8, 5 rows, start column 1 and 2 columns. Only rows 8 and 9
		// exist, so 2 rows come back with headers h1 and h2. Sub-cell (1, 1) is row 9, column 2,
		// which is 92.
		SDKGridData sub = grid(10, 3).getSubGridData(8, 5, 1, 2);
		assertEquals(2, sub.getRowsCount());
		assertEquals(Arrays.asList("h1", "h2"), sub.getStringHeaders());
		assertEquals(92, sub.get(1, 1).getIntValue());
		// Starting at row 0 of an empty grid gives an empty result rather than an exception.
		assertEquals(0, grid(0, 3).getSubGridData(0, 5).getRowsCount());
		try {
			// Columns 2 and 3 are asked for but only 0 to 2 exist. A column overrun throws, where
			// a row overrun is clipped.
			grid(10, 3).getSubGridData(0, 1, 2, 2);
			fail("columns past the last one");
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// A start equal to the row count (10) throws, even though rows past the end are
			// otherwise clipped.
			grid(10, 3).getSubGridData(10, 1);
			fail("start at the row count");
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void textCellsReadAsStringCells() {
		CellData cell = new CellData();
		cell.setDisplayValue("x");
		ReportData data = new ReportData();
		// One row holds a CellData, a plain String and a null. The CellData comes back as the same
		// object, the String is wrapped as a STRING cell showing its text, and the null stays
		// null.
		data.setMatrix(Arrays.asList(Arrays.asList(cell, "text", null)));
		assertSame(cell, data.getCellData(0, 0));
		assertEquals("STRING", data.getCellData(0, 1).getType());
		assertEquals("text", data.getCellData(0, 1).getDisplayValue());
		assertEquals(null, data.getCellData(0, 2));
	}

	@Test
	public void reportCallsFollowItsStates() {
		// The connector is never opened; both calls must fail on the report's state.
		Report report = new Report(new ClientConnector("http://localhost:1/quararix"));
		try {
			report.execute(10);
			fail("execute before open");
		} catch (IllegalStateException e) {
		}
		try {
			report.getPage(0);
			fail("page before execute");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void factoryTakesTheConnectorClassFromItsProperties() throws Exception {
		// With no properties file on the context loader, the factory gives a plain
		// ClientConnector.
		assertSame(ClientConnector.class, ClientConnectorFactory.getClientConnector("http://localhost:8080/quararix").getClass());
		File dir = new File("target/connector-properties");
		dir.mkdirs();
		try (FileWriter writer = new FileWriter(new File(dir, "clientconnector.properties"))) {
			writer.write("ClientConnector=quararix.sdk.CASClientConnector\n");
		}
		// The loader makes the directory with clientconnector.properties visible. The factory then
		// builds the class the file names for the same address.
		Tools.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader()));
		try {
			ClientConnector conn = ClientConnectorFactory.getClientConnector("http://localhost:8080/quararix");
			assertTrue(conn instanceof CASClientConnector);
		} finally {
			// Runs in finally so later tests get the factory's usual lookup, even when the
			// assertion above fails.
			Tools.setContextClassLoader(null);
		}
	}
}
