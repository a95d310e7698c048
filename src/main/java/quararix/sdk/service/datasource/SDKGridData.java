/*
 * A serializable two-dimensional grid of SDKCellData that holds its rows row by row, along with
 * formatted headers, field names, raw labels and a separate total row count. The column count is
 * taken from stringHeaders, not from the rows, so the headers must be set before getColumnsCount
 * or getSubGridData is called. getSubGridData checks and clamps row ranges, checks column ranges
 * strictly, and builds a new grid that holds only the selected headers and cells.
 */
package quararix.sdk.service.datasource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 二维表格数据
 */
public class SDKGridData implements Serializable {
	private static final long serialVersionUID = -855224139074697826L;
	
	/**
     * 已格式化列头部分标签名字，每列一个单元格
     */
    protected List<String> stringHeaders;

    /**
     * 数据集字段名字
     */
    protected List<String> columnNames;

    /**
     * 原始列头部分标签名字，每列一个单元格
     */
    protected List<String> columnLabels;

    /*
     * 二维表格数据，先行后列
     */
    protected List<List<SDKCellData>> data;

    
	/**
	 * @param row
	 *            行
	 * @param column
	 *            列
	 * @return 比如，sgd.get(i, j)返回二维表格中第i行第j列的单元格。
	 */
	public SDKCellData get(int row, int column) {
		// Row index comes first; an index out of range throws from the list itself.
		return data.get(row).get(column);
	}
	
    /**
     * 返回行数。
     * 
     * @return 数据的行数
     */
    public int getRowsCount() {
        return data.size();
    }

    /**
     * 返回列数。
     * 
     * @return 数据的列数
     */
    public int getColumnsCount() {
        // The count is the size of stringHeaders, so a null header list throws
        // NullPointerException here even when data is set.
        return getStringHeaders().size();
    }
    
    /**
     * 单元格数据。
     * @return
     * 		单元格数据
     */
    public List<List<SDKCellData>> getData() {
        return data;
    }

    /**
     * 设置单元格数据。
     * 
     * @param data
     * 			单元格数据
     */
    public void setData(List<List<SDKCellData>> data) {
        this.data = data;
    }

    /**
     * 经过格式化后的表头。
     * 
     * @return 表头的StringList列表
     */
    public List<String> getStringHeaders() {
        return stringHeaders;
    }

    /**
     * 设置表头
     * 
     * @param stringHeaders
     * 			表头的StringList列表
     */
    public void setStringHeaders(List<String> stringHeaders) {
        this.stringHeaders = stringHeaders;
    }
    
    
    /**
     * 获取从startRow行开始rowCount行数据。
     * 
     * @param startRow
     *            开始行
     * @param rowCount
     *            行数
     * @return SDKGridData
     */
    public SDKGridData getSubGridData(int startRow, int rowCount) {
        // Takes every column, from 0 up to the header count.
        return getSubGridData(startRow, rowCount, 0, getColumnsCount());
    }

    /**
     * 获取从startRow行开始rowCount行数据，startColumn列开始columnCount列数据。
     * 
     * @param startRow
     *            开始行
     * @param rowCount
     *            行数
     * @param startColumn
     *            开始列
     * @param columnCount
     *            列数
     * @return SDKGridData
     */
    public SDKGridData getSubGridData(int startRow, int rowCount, int startColumn, int columnCount) {
        int totalRows = getRowsCount();
        int totalCols = getColumnsCount();
        // An overlong row range is clamped to the end of the grid: with 10 rows, startRow 8 and
        // rowCount 5, rowCount becomes 2.
        if (startRow + rowCount > totalRows) {
            rowCount = totalRows - startRow;
        }
        // A start row equal to the row count fails unless the grid is empty, so 0 rows from row 0
        // of an empty grid still works; a start past the end makes the clamped rowCount negative,
        // which also fails here.
        if (startRow < 0 || startRow > totalRows || (totalRows > 0 && startRow == totalRows) || rowCount < 0 || startRow + rowCount > totalRows) {
            throw new IndexOutOfBoundsException("Row error:" + startRow + " " + rowCount + " " + totalRows);
        }
        // Columns are never clamped: with 4 columns, startColumn 2 and columnCount 3, the sum 5
        // exceeds 4 and throws.
        if (startColumn < 0 || startColumn > totalCols || (totalCols > 0 && startColumn == totalCols) || columnCount < 0 || startColumn + columnCount > totalCols) {
            throw new IndexOutOfBoundsException("Column error:" + startColumn + " " + columnCount + " " + totalCols);
        }

        SDKGridData subGridData = new SDKGridData();
        // Only the headers and cells are carried over; column names, column labels and the total
        // row count stay unset in the new grid.
        if (getStringHeaders() != null) {
            List<String> subStringHeaders = new ArrayList<String>();
            for (int i = 0; i < columnCount; ++i) {
                subStringHeaders.add(getStringHeaders().get(startColumn + i));
            }

            subGridData.setStringHeaders(subStringHeaders);
        }
        // The new grid gets new row lists but the same SDKCellData objects, so changes made to a
        // cell are seen by both grids.
        List<List<SDKCellData>> subData = new ArrayList<List<SDKCellData>>();
        for (int i = 0; i < rowCount; ++i) {
            List<SDKCellData> subRow = new ArrayList<SDKCellData>();
            for (int j = 0; j < columnCount; ++j) {
                subRow.add(get(startRow + i, startColumn + j));
            }
            subData.add(subRow);
        }
        subGridData.setData(subData);
        return subGridData;
    }

	public int getTotalRowsCount() {
		return totalRowsCount;
	}

	public void setTotalRowsCount(int totalRowsCount) {
		this.totalRowsCount = totalRowsCount;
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
	
    /**
     * 数据的总行数
     */
    private int totalRowsCount;
}
