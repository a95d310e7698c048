/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * The cells of a sheet: the bounds of the cells that hold data (-1 when none does), a cell by row
 * and column (0-based, also where nothing is written yet), the rows, and deleting rows (the rows
 * below move up).
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.CellType;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;

public class Cells {
	private final Sheet sheet;
	private int minRow = -1, maxRow = -1, minColumn = -1, maxColumn = -1;

	Cells(Sheet sheet) {
		this.sheet = sheet;
		for (bof.poi.org.apache.poi.ss.usermodel.Row row : sheet) {
			for (bof.poi.org.apache.poi.ss.usermodel.Cell cell : row) {
				if (cell.getCellTypeEnum() == CellType.BLANK)
					continue;
				int r = cell.getRowIndex(), c = cell.getColumnIndex();
				if (minRow < 0 || r < minRow)
					minRow = r;
				if (r > maxRow)
					maxRow = r;
				if (minColumn < 0 || c < minColumn)
					minColumn = c;
				if (c > maxColumn)
					maxColumn = c;
			}
		}
	}

	public int getMinDataRow() {
		return minRow;
	}

	public int getMaxDataRow() {
		return maxRow;
	}

	public int getMinDataColumn() {
		return minColumn;
	}

	public int getMaxDataColumn() {
		return maxColumn;
	}

	public RowCollection getRows() {
		return new RowCollection(sheet);
	}

	public Cell get(int row, int column) {
		return new Cell(sheet, row, column);
	}

	/**
	 * Deletes totalRows rows from row on; the rows below move up.
	 */
	public void deleteRows(int row, int totalRows) {
		for (int r = row; r < row + totalRows; r++) {
			bof.poi.org.apache.poi.ss.usermodel.Row old = sheet.getRow(r);
			if (old != null)
				sheet.removeRow(old);
		}
		int last = sheet.getLastRowNum();
		if (last >= row + totalRows)
			sheet.shiftRows(row + totalRows, last, -totalRows);
		if (maxRow >= row)
			maxRow = Math.max(row - 1, maxRow - totalRows);
	}
}
