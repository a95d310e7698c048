/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * The number format of a cell: getNumber is the built-in format number (0 General, 49 text) and
 * getCustom the format text of a format that is not built in (null for a built-in one).
 */
package com.aspose.cells;

import bof.poi.org.apache.poi.ss.usermodel.BuiltinFormats;
import bof.poi.org.apache.poi.ss.usermodel.CellStyle;

public class Style {
	private final CellStyle style;

	Style(CellStyle style) {
		this.style = style;
	}

	CellStyle getCellStyle() {
		return style;
	}

	public int getNumber() {
		if (style == null)
			return 0;
		int index = style.getDataFormat();
		return BuiltinFormats.getBuiltinFormat(index) != null ? index : 0;
	}

	public String getCustom() {
		if (style == null || BuiltinFormats.getBuiltinFormat(style.getDataFormat()) != null)
			return null;
		return style.getDataFormatString();
	}
}
