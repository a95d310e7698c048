/*
 * Exposes a tabular query result as row and column counts, rows of CellData, headers as strings or
 * ReportField objects, and single-cell lookup.
 */
package quararix.freequery.extension;

import java.util.List;

import quararix.freequery.querydata.CellData;
import quararix.freequery.report.ReportField;

public interface ISDKGridData {

	public int getRowsCount();
	public int getColumnsCount();
	public List<List<CellData>> getData();
	public List<String> getStringHeaders();
	public List<ReportField> getHeaders();
	public CellData get(int row,int levelIndex);
}
