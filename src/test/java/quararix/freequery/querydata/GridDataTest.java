/*
 * Builds small three-column grids whose cells hold "row,column" text, then checks page cutting
 * with getSubGridData and the independent copy from toClean.
 */
package quararix.freequery.querydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Pages of a result (sub grids) and the clean copy a caller may change.
 */
public class GridDataTest {
	/**
	 * Each cell's text names its row and column, so a cell read from a page shows where it came
	 * from.
	 */
	private static GridData grid(int rows) {
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		for (int r = 0; r < rows; r++) {
			List<CellData> row = new ArrayList<CellData>();
			for (int c = 0; c < 3; c++) {
				CellData cell = new CellData();
				cell.setStringValue(r + "," + c);
				row.add(cell);
			}
			data.add(row);
		}
		GridData grid = new GridData();
		grid.setStringHeaders(Arrays.asList("a", "b", "c"));
		grid.setData(data);
		return grid;
	}

	@Test
	public void aPageIsCutToTheRowsLeft() {
		// Asking for 10 rows from row 3 of 5 leaves only rows 3 and 4; two columns from column 1
		// give b and c. The page's cell (1,1) is therefore row 4, column 2, "4,2".
		GridData page = grid(5).getSubGridData(3, 10, 1, 2);
		assertEquals(2, page.getRowsCount());
		assertEquals(Arrays.asList("b", "c"), page.getStringHeaders());
		assertEquals("4,2", page.get(1, 1).getStringValue());
		try {
			// A start row past the last row throws IndexOutOfBoundsException.
			grid(5).getSubGridData(6, 1);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void aCleanCopyIsChangedAlone() {
		GridData grid = grid(2);
		GridData copy = grid.toClean();
		// Changing a cell in the copy leaves the original grid's cell as it was.
		copy.get(0, 0).setStringValue("changed");
		assertEquals("0,0", grid.get(0, 0).getStringValue());
		assertEquals(grid.getStringHeaders(), copy.getStringHeaders());
	}
}
