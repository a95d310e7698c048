/*
 * Wraps one CellData with the extra state needed to lay out merged cells. Row and column spans
 * start at 1 and grow by one per incRowSpan/incColSpan call. A show flag starts true. Header and
 * warning style strings stay null until set, and the grid-row flag starts false.
 */
package quararix.freequery.client.simplereport;

import quararix.freequery.querydata.CellData;

/**
 * 对CellData的一个封装 以便于处理合并单元格
 * 
 */
class CellWrapper {
	/**
	 * A span counts the cells this one covers, so 1 means unmerged; after two incRowSpan calls
	 * rowSpan is 3.
	 */
	private int rowSpan = 1;
	private int colSpan = 1;
	/**
	 * Starts true for every new wrapper; only setShow changes it.
	 */
	private boolean show = true;
	/**
	 * The style strings are stored and returned as given, with no parsing; null means no style was
	 * assigned.
	 */
	private String headerBackColor = null;
	private String warningFontColor = null;
	private String warningBackColor = null;
	private String warningFontStyle = null;
	private String warningFontSize = null;
	private String warningFontFamily = null;
	
	private boolean isGridRowHerder = false;
	
	public boolean isGridRowHerder() {
		return isGridRowHerder;
	}

	public void setGridRowHerder(boolean isGridRowHerder) {
		this.isGridRowHerder = isGridRowHerder;
	}

	public String getWarningFontFamily() {
		return warningFontFamily;
	}

	public void setWarningFontFamily(String warningFontFamily) {
		this.warningFontFamily = warningFontFamily;
	}

	/**
	 * 表格单元的实际数据
	 */
	private CellData cellData;

	public CellWrapper(CellData cellData) {
		this.cellData = cellData;
	}

	public CellData getCellData() {
		return cellData;
	}

	public void setCellData(CellData cellData) {
		this.cellData = cellData;
	}

	/**
	 * Each call adds exactly one with no upper bound; setRowSpan replaces the value outright
	 * instead of adding to it.
	 */
	public void incRowSpan() {
		this.rowSpan += 1;
	}

	public void incColSpan() {
		this.colSpan += 1;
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

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public String getHeaderBackColor() {
		return headerBackColor;
	}

	public void setHeaderBackColor(String headerBackColor) {
		this.headerBackColor = headerBackColor;
	}

	public String getWarningFontColor() {
		return warningFontColor;
	}

	public void setWarningFontColor(String warningFontColor) {
		this.warningFontColor = warningFontColor;
	}

	public String getWarningBackColor() {
		return warningBackColor;
	}

	public void setWarningBackColor(String warningBackColor) {
		this.warningBackColor = warningBackColor;
	}

	public String getWarningFontStyle() {
		return warningFontStyle;
	}

	public void setWarningFontStyle(String warningFontStyle) {
		this.warningFontStyle = warningFontStyle;
	}

	public String getWarningFontSize() {
		return warningFontSize;
	}

	public void setWarningFontSize(String warningFontSize) {
		this.warningFontSize = warningFontSize;
	}

	
}
