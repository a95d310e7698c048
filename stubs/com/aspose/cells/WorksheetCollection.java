/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * The sheets of a workbook, in order.
 */
package com.aspose.cells;

public class WorksheetCollection {
	private final bof.poi.org.apache.poi.ss.usermodel.Workbook book;

	WorksheetCollection(bof.poi.org.apache.poi.ss.usermodel.Workbook book) {
		this.book = book;
	}

	public int getCount() {
		return book.getNumberOfSheets();
	}

	public Worksheet get(int index) {
		return new Worksheet(book.getSheetAt(index));
	}
}
