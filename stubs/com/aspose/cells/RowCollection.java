/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * The rows of a sheet by index.
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;

public class RowCollection {
	private final Sheet sheet;

	RowCollection(Sheet sheet) {
		this.sheet = sheet;
	}

	public Row get(int row) {
		return new Row(sheet, row);
	}
}
