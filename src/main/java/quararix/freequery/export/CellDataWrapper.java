package quararix.freequery.export;

import quararix.freequery.querydata.CellData;

/**
 * A cell of a document export with its place (row and column number) and its merge: the rows and
 * columns it spans (1 each at first; 0 marks a header cell another one covers) and whether it is
 * drawn (a cell covered by a merged neighbour is not).
 */
public class CellDataWrapper {
	private final CellData cellData;
	/**
	 * Row and column number stay 0 until set.
	 */
	private int rowNum;
	private int colNum;
	/**
	 * Spans start at 1, a plain single cell. A span of 0 marks a header cell that another cell
	 * covers. Such a cell is also not drawn.
	 */
	private int rowSpan = 1;
	private int colSpan = 1;
	private boolean visible = true;

	public CellDataWrapper(CellData cellData) {
		this.cellData = cellData;
	}

	public CellData getCellData() {
		return cellData;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
