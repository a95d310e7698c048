/*
 * Stand-in for the outside spreadsheet library com.aspose.cells, which is not to be had: the members
 * that jdbc.ExcelDriver uses, handing on to Apache POI (the relocated POI under bof.poi.org.apache.poi).
 * How a workbook is opened: the password of an encrypted file.
 */
package com.aspose.cells;

public class LoadOptions {
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
