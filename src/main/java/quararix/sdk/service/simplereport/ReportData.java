/*
 * One page of report data as a list of row lists, with cells read through getCellData.
 */
package quararix.sdk.service.simplereport;

import java.util.List;

public class ReportData {
	private List matrix;

	public List getMatrix() {
		return this.matrix;
	}

	public void setMatrix(List matrix) {
		this.matrix = matrix;
	}

	/**
	 * A CellData cell is returned as is, and any other non-null object is wrapped as a STRING cell
	 * whose string and display values are its toString, e.g. 42 becomes "42". A null cell stays
	 * null.
	 */
	public CellData getCellData(int rowIndex, int colIndex) {
		List row = (List) matrix.get(rowIndex);
		Object obj = row.get(colIndex);
		if (null == obj) {
			return null;
		}
		if (obj instanceof CellData) {
			return (CellData) obj;
		}
		CellData ret = new CellData();
		ret.setType("STRING");
		ret.setStringValue(obj.toString());
		ret.setDisplayValue(ret.getStringValue());
		return ret;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < matrix.size(); i++) {
			List row = (List) matrix.get(i);
			for (int j = 0; j < row.size(); j++) {
				CellData cell = getCellData(i, j);
				String cellValue = null == cell ? null : cell.getDisplayValue();
				sb.append(cellValue + ":");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
