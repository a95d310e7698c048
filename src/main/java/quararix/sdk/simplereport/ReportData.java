/*
 * Wraps a matrix given as a list of row lists. getCellData reads one cell and always returns
 * either null or a CellData, and toString prints every row through it.
 */
package quararix.sdk.simplereport;

import java.util.List;

/**
 * 此类封装表格数据，该对象可以转换为List的二维数组。
 */
@Deprecated
public class ReportData
{
	private List matrix;

	public List getMatrix()
	{
		return matrix;
	}

	void setMatrix(List matrix)
	{
		this.matrix = matrix;
	}

	/**
	 * Either index out of range throws from List.get. A cell that is not a CellData is wrapped in
	 * a new CellData on each call, so changes to that object never reach the matrix; for example
	 * an Integer 5 becomes type "STRING" with string and display value "5".
	 */
	public quararix.sdk.service.simplereport.CellData getCellData(int rowIndex, int colIndex)
	{
		List row = (List) matrix.get(rowIndex);
		Object obj = row.get(colIndex); //quararix.sdk.service.simplereport.CellData
		if(obj == null){
			return null;
		}
		if(obj instanceof quararix.sdk.service.simplereport.CellData){
			return (quararix.sdk.service.simplereport.CellData)obj;
		}
		else{
			quararix.sdk.service.simplereport.CellData ret = new quararix.sdk.service.simplereport.CellData();
			ret.setType("STRING");
			ret.setStringValue(obj.toString());
			ret.setDisplayValue(ret.getStringValue());
			return ret;
		}
	}
	
	/**
	 * Cells are joined with ':' and rows end with a newline. Each cell is read through getCellData.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<matrix.size(); i++){
			List row = (List) matrix.get(i);
			for(int j=0; j<row.size(); j++){
				quararix.sdk.service.simplereport.CellData cell = getCellData(i, j);
				// A null cell prints as "null", and every cell, the last included, is followed by
				// ':'; a row holding "a" and null gives "a:null:".
				String cellValue = null == cell ? null : cell.getDisplayValue();
				sb.append(cellValue + ":");	
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
