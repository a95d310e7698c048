/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * A workbook (xls or xlsx) read from a file, optionally with a password, and saved back.
 */
package com.aspose.cells;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bof.poi.org.apache.poi.ss.usermodel.WorkbookFactory;

public class Workbook {
	private final bof.poi.org.apache.poi.ss.usermodel.Workbook book;

	public Workbook(String fileName) throws Exception {
		this(fileName, null);
	}

	public Workbook(String fileName, LoadOptions options) throws Exception {
		String password = options == null ? null : options.getPassword();
		try (InputStream in = new FileInputStream(fileName)) {
			book = WorkbookFactory.create(in, password);
		}
	}

	public WorksheetCollection getWorksheets() {
		return new WorksheetCollection(book);
	}

	/**
	 * Writes the workbook to the file (the file it was read from may be given: it was read whole).
	 */
	public void save(String fileName) throws IOException {
		// Keeps the format read; Aspose.Cells chooses one from the extension.
		try (OutputStream out = new FileOutputStream(fileName)) {
			book.write(out);
		}
	}
}
