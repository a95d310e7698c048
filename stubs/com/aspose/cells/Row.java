/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A row of a sheet: its cells by column.
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;

public class Row {
	private final Sheet sheet;
	private final int row;

	Row(Sheet sheet, int row) {
		this.sheet = sheet;
		this.row = row;
	}

	public Cell get(int column) {
		return new Cell(sheet, row, column);
	}
}
