package quararix.freequery.export;

/**
 * A cell of an Excel template: its row and column.
 */
public class Position {
	private int row;
	/**
	 * col is a short, so column indexes above 32767 do not fit.
	 */
	private short col;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public short getCol() {
		return col;
	}

	public void setCol(short col) {
		this.col = col;
	}
}
