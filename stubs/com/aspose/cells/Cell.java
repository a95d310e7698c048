/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A cell of a sheet, also where nothing is written yet. Its value: null when empty, a whole number
 * as Integer (when it fits), another number as Double, a date-formatted number as DateTime, text as
 * String, a truth value as Boolean; a formula gives the value it last computed.
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.CellType;
import bof.poi.org.apache.poi.ss.usermodel.DataFormatter;
import bof.poi.org.apache.poi.ss.usermodel.DateUtil;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.util.CellRangeAddress;
import bof.poi.org.apache.poi.ss.util.CellReference;

public class Cell {
	private final Sheet sheet;
	private final int row;
	private final int column;

	Cell(Sheet sheet, int row, int column) {
		this.sheet = sheet;
		this.row = row;
		this.column = column;
	}

	private bof.poi.org.apache.poi.ss.usermodel.Cell cell(boolean create) {
		bof.poi.org.apache.poi.ss.usermodel.Row r = sheet.getRow(row);
		if (r == null) {
			if (!create)
				return null;
			r = sheet.createRow(row);
		}
		bof.poi.org.apache.poi.ss.usermodel.Cell c = r.getCell(column);
		if (c == null && create)
			c = r.createCell(column);
		return c;
	}

	public int getRow() {
		return row;
	}

	public String getName() {
		return new CellReference(row, column).formatAsString();
	}

	public Object getValue() {
		bof.poi.org.apache.poi.ss.usermodel.Cell c = cell(false);
		if (c == null)
			return null;
		CellType type = c.getCellTypeEnum();
		if (type == CellType.FORMULA)
			type = c.getCachedFormulaResultTypeEnum();
		switch (type) {
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(c))
				return new DateTime(c.getDateCellValue());
			double d = c.getNumericCellValue();
			if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
				return (int) d;
			return d;
		case STRING:
			return c.getStringCellValue();
		case BOOLEAN:
			return c.getBooleanCellValue();
		default:
			return null;
		}
	}

	/**
	 * Writes a value: null empties the cell; a number, a truth value, a DateTime or text.
	 */
	public void setValue(Object value) {
		bof.poi.org.apache.poi.ss.usermodel.Cell c = cell(true);
		if (value == null)
			c.setCellType(CellType.BLANK);
		else if (value instanceof Number)
			c.setCellValue(((Number) value).doubleValue());
		else if (value instanceof Boolean)
			c.setCellValue((Boolean) value);
		else if (value instanceof DateTime)
			c.setCellValue(((DateTime) value).toDate());
		else
			c.setCellValue(value.toString());
	}

	public Style getStyle() {
		bof.poi.org.apache.poi.ss.usermodel.Cell c = cell(false);
		return new Style(c == null ? null : c.getCellStyle());
	}

	public void setStyle(Style style) {
		if (style.getCellStyle() != null)
			cell(true).setCellStyle(style.getCellStyle());
	}

	/**
	 * The merged area the cell is in, or null.
	 */
	public Range getMergedRange() {
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress address = sheet.getMergedRegion(i);
			if (address.isInRange(row, column))
				return new Range(address);
		}
		return null;
	}

	/**
	 * The value as the sheet shows it (its number format applied).
	 */
	public String getDisplayStringValue() {
		bof.poi.org.apache.poi.ss.usermodel.Cell c = cell(false);
		return c == null ? "" : new DataFormatter().formatCellValue(c);
	}
}
