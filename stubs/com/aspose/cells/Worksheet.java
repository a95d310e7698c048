/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A sheet: its name and its cells.
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;

public class Worksheet {
	private final Sheet sheet;

	Worksheet(Sheet sheet) {
		this.sheet = sheet;
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public Cells getCells() {
		return new Cells(sheet);
	}
}
