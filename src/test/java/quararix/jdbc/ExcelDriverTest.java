/*
 * Builds small .xlsx workbooks with the POI classes under bof.poi, writes them to a temporary
 * folder and reads them back through ExcelDriver with plain JDBC. Each test connects with the
 * jdbc:quararix:excel: prefix plus the file's canonical path, queries a sheet by its name, then
 * checks column types and values.
 */
package quararix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bof.poi.org.apache.poi.ss.usermodel.Row;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.util.CellRangeAddress;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Excel driver: a workbook's sheets are tables (first row the column names), typed by their
 * values, and queried with SQL.
 */
public class ExcelDriverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sheetsAreTablesTypedByTheirValues() throws Exception {
		File file = folder.newFile("sales.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("Sales");
			String[][] rows = { { "region", "units", "price" }, { "North", "3", "1.5" }, { "South", "4", "2.25" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < 3; c++) {
					// Data cells in columns 1 and 2 are stored as numbers, and the header and
					// column 0 as text. units holds only whole numbers (3, 4) and price holds
					// fractions (1.5, 2.25), which gives the INTEGER and DOUBLE types asserted
					// below.
					if (r > 0 && c > 0)
						row.createCell(c).setCellValue(Double.parseDouble(rows[r][c]));
					else
						row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			// Written inside the try, so the file is complete before the driver opens it.
			book.write(out);
		}
		try (Connection conn = new ExcelDriver().connect("jdbc:quararix:excel:" + file.getCanonicalPath(), new Properties());
				Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("select region, units, price from Sales order by region")) {
			ResultSetMetaData meta = rs.getMetaData();
			assertEquals(Types.VARCHAR, meta.getColumnType(1));
			assertEquals(Types.INTEGER, meta.getColumnType(2));
			assertEquals(Types.DOUBLE, meta.getColumnType(3));
			assertTrue(rs.next());
			assertEquals("North", rs.getString(1));
			assertEquals(3, rs.getInt(2));
			assertTrue(rs.next());
			// The cursor is now on South, whose price 2.25 is exact in binary, so a delta of 0
			// holds.
			assertEquals(2.25, rs.getDouble(3), 0);
			assertFalse(rs.next());
		}
	}

	@Test
	public void aRowUnderCellsMergedSideBySideKeepsItsOwnValues() throws Exception {
		File file = folder.newFile("notes.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("Notes");
			String[][] rows = { { "name", "note" }, { "a", null }, { "b", "c" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < 2; c++) {
					// No cell is created for a null entry, so the note of row a is simply absent.
					if (rows[r][c] != null)
						row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			// the first data row's two cells merged into one
			sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
			book.write(out);
		}
		try (Connection conn = new ExcelDriver().connect("jdbc:quararix:excel:" + file.getCanonicalPath(), new Properties());
				Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("select name, note from Notes order by name")) {
			assertTrue(rs.next());
			assertEquals("a", rs.getString(1));
			assertTrue(rs.next());
			// Row b sits under the merged row 1 (columns 0 to 1) and must still read its own b and
			// c, with nothing taken from the merged cell above.
			assertEquals("b", rs.getString(1));
			assertEquals("c", rs.getString(2));
			assertFalse(rs.next());
		}
	}
}
