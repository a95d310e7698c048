package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.extension.ISDKGridData;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;

/**
 * 二维表格数据：查询结果的行（先行后列）、列头和预警。
 */
public class GridData implements ISDKGridData {
	/**
	 * 报表字段列头，每列一个
	 */
	protected List<ReportField> headers;

	/**
	 * 已格式化列头部分标签名字，每列一个
	 */
	protected List<String> stringHeaders;

	/**
	 * 数据集字段名字
	 */
	protected List<String> columnNames;

	/**
	 * 原始列头部分标签名字
	 */
	protected List<String> columnLabels;

	/**
	 * 二维表格数据，先行后列
	 */
	protected List<List<CellData>> data;

	protected List<OrderBy> orderBys;

	/**
	 * 行号到预警ID的映射，一行有多个预警时ID以逗号分隔
	 */
	protected Map<Integer, String> warnings = new HashMap<Integer, String>();

	/**
	 * 数据的总行数
	 */
	protected int totalRowsCount;

	/**
	 * Cell of row, column: get(i, j) reads row i, column j.
	 */
	public CellData get(int row, int column) {
		// Throws NullPointerException when there is no data, and IndexOutOfBoundsException outside
		// the rows or that row's cells.
		return getData().get(row).get(column);
	}

	public int getRowsCount() {
		List<List<CellData>> rows = getData();
		return rows == null ? 0 : rows.size();
	}

	/**
	 * The report headers give the count; without them the string headers, and without either the
	 * first row.
	 */
	public int getColumnsCount() {
		// Headers win even when rows hold a different number of cells.
		if (getHeaders() != null)
			return getHeaders().size();
		if (getStringHeaders() != null)
			return getStringHeaders().size();
		List<List<CellData>> rows = getData();
		return rows == null || rows.isEmpty() ? 0 : rows.get(0).size();
	}

	public List<List<CellData>> getData() {
		return data;
	}

	public void setData(List<List<CellData>> data) {
		this.data = data;
	}

	public List<ReportField> getHeaders() {
		return headers;
	}

	public void setHeaders(List<ReportField> headers) {
		this.headers = headers;
	}

	public List<String> getStringHeaders() {
		return stringHeaders;
	}

	public void setStringHeaders(List<String> stringHeaders) {
		this.stringHeaders = stringHeaders;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public List<String> getColumnLabels() {
		return columnLabels;
	}

	public void setColumnLabels(List<String> columnLabels) {
		this.columnLabels = columnLabels;
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
	}

	/**
	 * Adds a warning to a row; a second warning on the same row is joined with a comma.
	 */
	public void setWarning(int rowIndex, String warnId) {
		// Ids are not checked for duplicates: setWarning(3, "w1") twice gives "w1,w1".
		String old = warnings.get(rowIndex);
		warnings.put(rowIndex, old == null ? warnId : old + "," + warnId);
	}

	public Map<Integer, String> getWarnings() {
		return warnings;
	}

	/**
	 * Kept apart from the rows held; getSubGridData leaves it at 0 in the sub grid.
	 */
	public int getTotalRowsCount() {
		return totalRowsCount;
	}

	public void setTotalRowsCount(int totalRowsCount) {
		this.totalRowsCount = totalRowsCount;
	}

	/**
	 * Rows startRow to startRow + rowCount - 1, all columns.
	 */
	public GridData getSubGridData(int startRow, int rowCount) {
		return getSubGridData(startRow, rowCount, 0, getColumnsCount());
	}

	/**
	 * Rows and columns out of this grid. A row count past the end is cut to the rows left; a start
	 * or a column range outside the grid throws IndexOutOfBoundsException. The sub grid shares the
	 * cells with this grid and takes the matching part of each header list.
	 */
	public GridData getSubGridData(int startRow, int rowCount, int startColumn, int columnCount) {
		int totalRows = getRowsCount();
		int totalCols = getColumnsCount();
		// For example 10 rows, startRow 8, rowCount 5: rowCount becomes 2. A start past the end
		// makes it negative and the check below throws.
		if (startRow + rowCount > totalRows) {
			rowCount = totalRows - startRow;
		}
		// An empty grid allows start 0 with count 0; a grid of 10 rows rejects start 10 even with
		// count 0.
		if (startRow < 0 || startRow > totalRows || (totalRows > 0 && startRow == totalRows) || rowCount < 0
				|| startRow + rowCount > totalRows) {
			throw new IndexOutOfBoundsException("Row error:" + startRow + " " + rowCount + " " + totalRows);
		}
		if (startColumn < 0 || startColumn > totalCols || (totalCols > 0 && startColumn == totalCols)
				|| columnCount < 0 || startColumn + columnCount > totalCols) {
			throw new IndexOutOfBoundsException("Column error:" + startColumn + " " + columnCount + " " + totalCols);
		}

		GridData sub = new GridData();
		sub.setHeaders(subList(getHeaders(), startColumn, columnCount));
		sub.setStringHeaders(subList(getStringHeaders(), startColumn, columnCount));
		sub.setColumnNames(subList(getColumnNames(), startColumn, columnCount));
		sub.setColumnLabels(subList(getColumnLabels(), startColumn, columnCount));
		// The orderBys list is shared, and totalRowsCount is not carried over.
		sub.setOrderBys(getOrderBys());
		List<List<CellData>> subData = new ArrayList<List<CellData>>(rowCount);
		for (int i = 0; i < rowCount; ++i) {
			List<CellData> row = getData().get(startRow + i);
			// New row lists, but the cells are the same objects as in this grid.
			subData.add(new ArrayList<CellData>(row.subList(startColumn, startColumn + columnCount)));
			// Warnings are rekeyed to the sub grid's rows: with startRow 20, row 23's warning goes
			// on row 3.
			String warn = getWarnings().get(startRow + i);
			if (warn != null)
				sub.warnings.put(i, warn);
		}
		sub.setData(subData);
		return sub;
	}

	/**
	 * A list too short for the range gives null, not a partial list.
	 */
	private static <T> List<T> subList(List<T> list, int start, int count) {
		if (list == null || list.size() < start + count)
			return null;
		return new ArrayList<T>(list.subList(start, start + count));
	}

	/**
	 * A plain copy of this grid for a caller that changes it: new row lists and new cells, so
	 * changes never reach this grid, a cached grid or a wrapped one. The copy is read through the
	 * getters, so a decorated grid gives its decorated cells.
	 */
	public GridData toClean() {
		GridData ret = new GridData();
		ret.setHeaders(copy(getHeaders()));
		ret.setStringHeaders(copy(getStringHeaders()));
		ret.setColumnNames(copy(getColumnNames()));
		ret.setColumnLabels(copy(getColumnLabels()));
		// New lists, but the ReportField and OrderBy objects in them are shared.
		ret.setOrderBys(copy(getOrderBys()));
		ret.setTotalRowsCount(getTotalRowsCount());
		if (getWarnings() != null)
			ret.warnings.putAll(getWarnings());
		List<List<CellData>> rows = getData();
		if (rows != null) {
			List<List<CellData>> newRows = new ArrayList<List<CellData>>(rows.size());
			for (List<CellData> row : rows) {
				List<CellData> newRow = new ArrayList<CellData>(row.size());
				// Cell clones are shallow, so a Date or byte[] value is still shared with the
				// original cell.
				for (CellData cell : row)
					newRow.add(cell == null ? null : cell.clone());
				newRows.add(newRow);
			}
			ret.setData(newRows);
		}
		return ret;
	}

	private static <T> List<T> copy(List<T> list) {
		return list == null ? null : new ArrayList<T>(list);
	}
}
