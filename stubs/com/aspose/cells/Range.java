/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A merged area of a sheet.
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.util.CellRangeAddress;

public class Range {
	private final CellRangeAddress address;

	Range(CellRangeAddress address) {
		this.address = address;
	}

	public int getRowCount() {
		return address.getLastRow() - address.getFirstRow() + 1;
	}
}
