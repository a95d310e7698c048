/*
 * Writes query results as delimited plain text. Most of the export flow comes from the CSV
 * exporter; this subclass changes number formatting, reads the quoting switch from system
 * configuration and replaces per-row output. For each row, writeRow prints one value per column:
 * either the cell's display text, or its raw typed value formatted by cell type. A column the user
 * may not access prints a placeholder instead.
 */
package quararix.freequery.export;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import quararix.config.ISystemConfigService;
import quararix.freequery.querydata.CellData;
import quararix.oltp.FreeQueryModule;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class TextExport extends CSVExport{
	@Override
	public ExportType getExportType() {
		return ExportType.TXT;
	}
	/**
	 * The "#0" pattern has no grouping or decimals, so 1234567 prints as "1234567" and 0 prints as
	 * "0".
	 */
	@Override
	public String getIntegerData(int value) {
		return new DecimalFormat("#0").format(value);
	}
	@Override
	public String getDoubleData(double doubleValue) {
		return StringUtil.formatDoubleValue(doubleValue);
	}
	@Override
	public String getStringData(String stringValue) {
		return stringValue;
	}
	/**
	 * The setting is read on every call. Quoting stays on unless the stored value matches "false",
	 * so "FALSE" still quotes.
	 */
	@Override
	protected boolean isUseQuotationMarks() {
		ISystemConfigService configService = FreeQueryModule.getInstance().getSystemConfigService();
		String configValue = configService.getValue("TXT_EXPORT_USE_QUOTATION_MARKS");
		return !StringUtil.equals("false", configValue);  //区分大小写
	}
	@Override
	protected void writeRow(List<CellData> rowData,boolean[] accessibleList,
			PrintWriter pw,boolean displayValue,String delimiter,boolean useQuotationMarks){

		// Cells past the end of the access flags are dropped. For example, 5 cells with 3 flags
		// give 3 columns.
		int len = Math.min(rowData.size(), accessibleList.length);
		for (int j = 0; j < len; j++) {
			CellData cell = rowData.get(j);
			if (accessibleList[j]) {
				if (displayValue) {
					if (cell.getDisplayValue() == null)
						pw.print("");
					else
					{
						String value = getStringData(cell.getDisplayValue());
						// On the display path, empty text is never quoted, while the typed default
						// branch below quotes even an empty string.
						if(!StringUtil.isNullOrEmpty(value) && useQuotationMarks)
							value = "\""+value+"\"";
						pw.print(value);
					}
				} else {
					String value = "";
					switch (cell.getType()) {
					case INTEGER:
						pw.print(getIntegerData(cell.getIntValue()));
						break;
					case DOUBLE:
						pw.print(getDoubleData(cell.getDoubleValue()));
						break;
					case DATE:
					{
						// A new formatter is built for each cell, so no formatter state is shared
						// between rows or threads.
						SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
						Date date = cell.getDateValue();
						if (date != null)
							value = dateFormat.format(date);
						pw.print(value);
						break;
					}
					case TIME:{
						SimpleDateFormat timeFormat = new SimpleDateFormat(
						"HH:mm:ss");
						Date time = cell.getDateValue();
						if (time != null)
							value = timeFormat.format(time);
						pw.print(value);
						break;
					}
					case DATETIME:
					{
						SimpleDateFormat datetimeFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
						Date dateTime = cell.getDateValue();
						if (dateTime != null)
							value = datetimeFormat.format(dateTime);
						pw.print(value);
						break;
					}
					default:
						// Any type not listed above, such as plain strings, goes here; a null
						// value becomes "" before it is quoted.
						value = cell.getStringValue();
						if (value == null)
							value = "";
						if(useQuotationMarks)
							value = "\""+value+"\"";
							pw.print(value);
						break;
					}
				}
			} else {
				pw.print("--"); // 如果不可访问，则输出“--”
			}
			// The delimiter goes only between columns, so 3 columns give "a,b,c" with no trailing
			// delimiter, and println ends the row.
			if (j != len - 1) {// 如果不是最后一个元素，则补充列分割符号
				pw.print(delimiter);
			}
		}
		pw.println();
	}
}
