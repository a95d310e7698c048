/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A date and time value of a cell.
 */
package com.aspose.cells;

import java.util.Date;

public class DateTime {
	private final Date date;

	public DateTime(Date date) {
		this.date = date == null ? null : new Date(date.getTime());
	}

	public Date toDate() {
		return date == null ? null : new Date(date.getTime());
	}

	@Override
	public String toString() {
		return String.valueOf(date);
	}
}
