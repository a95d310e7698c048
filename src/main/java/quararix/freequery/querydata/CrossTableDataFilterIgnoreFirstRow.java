/*
 * Pivots a three-column result for one fixed report name, treating the first row as a header that
 * is set aside and put back as the first row of the output. Dimension A values keep their
 * first-seen order, while dimension B values are sorted. The third cell of each output row gets
 * two texts built side by side: a raw one from the numbers and a display one from the cells'
 * display values. The row count hooks pass their argument through unchanged.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.freequery.extension.ISDKGridData;
import quararix.freequery.extension.ISDKGridDataFilter;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.ValueType;

public class CrossTableDataFilterIgnoreFirstRow implements ISDKGridDataFilter {

	@Override
	public boolean accept(String dataSourceId, String bizViewId, String reportId, String reportName) {
		// Name check guarded against null, ignoring case; the ids are not consulted.
		if( reportName!=null && reportName.equalsIgnoreCase("月度余额分析报表"))
			return true;
		else
			return false;
	}

	@Override
	public void doFilter(ISDKGridData gridData) {
		// Grids without exactly three columns are untouched; otherwise at least one row is needed,
		// because the header is read with get(0).
		if(gridData.getColumnsCount()!=3)
			return;
		// cache the header row and remove it from the data
		List<CellData> headerRow = gridData.getData().get(0);
		gridData.getData().remove(0);
		
		// Lists with a contains check drop duplicates while keeping first-seen order.
		List<String> dimA = new ArrayList<String>();
		List<String> dimB = new ArrayList<String>();
		
		@SuppressWarnings("unused")
		class GridCell{
			String dimAValue;
			String dimBValue;
			Number value;
			String displayValue;
			ValueType valueType;
			
			String getKey(){
				return dimAValue + dimBValue;
			}
			
			GridCell(String dimA,String dimB,ValueType type,Number value,String displayValue){
				this.dimAValue = dimA;
				this.dimBValue = dimB;
				this.value = value;
				this.displayValue = displayValue;
				this.valueType = type;
			}
			
			@Override
			public String toString(){
				return getKey() + ":" + value;
			}
			
			@Override
			public boolean equals(Object obj) {
				if(obj instanceof GridCell)
				{
					return ((GridCell)obj).getKey().equals(getKey());
				}
				else{
					return false;
				}
			}
		}
		Set<GridCell> values = new HashSet<GridCell>();
		List<GridCell> listValues = new ArrayList<GridCell>();
		
		for(int i =0;i < gridData.getRowsCount();i++){
			String dimAValue = gridData.get(i, 0).getDisplayValue();
			String dimBValue = gridData.get(i, 1).getDisplayValue();
			if(!dimA.contains(dimAValue))
				dimA.add(dimAValue);
			if(!dimB.contains(dimBValue))
				dimB.add(dimBValue);
			CellData cell = gridData.get(i, 2);
			if(cell.getType() == ValueType.INTEGER){
				values.add(new GridCell(dimAValue,dimBValue,ValueType.INTEGER,cell.getIntValue(),cell.getDisplayValue()));
			}
			else if(cell.getType() == ValueType.DOUBLE){
				values.add(new GridCell(dimAValue,dimBValue,ValueType.DOUBLE,cell.getDoubleValue(),cell.getDisplayValue()));
			}
			
		}
		
		listValues.addAll(values);		
		// Clearing happens after the recorded values are copied out; the header then goes back in
		// first.
		gridData.getData().clear();
		gridData.getData().add(headerRow);
		
		// B values are sorted in natural string order, so the third cell's segments follow that
		// order; A values stay in first-seen order.
		Collections.sort(dimB);
		for(int i =0;i < dimA.size();i ++){
			List<CellData> row = new ArrayList<CellData>();
			gridData.getData().add(row);
			CellData valueA = new CellData();
			valueA.setStringValue(dimA.get(i));
			valueA.setDisplayValue(dimA.get(i));
			CellData valueB = new CellData();
			valueB.setStringValue("");
			valueB.setDisplayValue("");
			CellData valueC = new CellData();
			// Example: with B {"01","02"} and (x,"01") holding 1200.5 shown as "1,200.50", display
			// reads "01:1,200.50;02:;" and value reads "01:1200.5;02:;".
			StringBuffer cDisplayValue = new StringBuffer();
			StringBuffer cValue = new StringBuffer();
			for(int j=0;j < dimB.size();j ++){
				cDisplayValue.append(dimB.get(j)).append(":");
				cValue.append(dimB.get(j)).append(":");
				GridCell tmpCell = new GridCell(dimA.get(i),dimB.get(j),null,null,null);
				int index = listValues.indexOf(tmpCell);
				if(index >= 0){
					cDisplayValue.append(listValues.get(index).displayValue).append(";");
					cValue.append(listValues.get(index).value).append(";");
				}
				else{
					cDisplayValue.append(";");
					cValue.append(";");
				}
			}
			valueC.setStringValue(cValue.toString());
			valueC.setDisplayValue(cDisplayValue.toString());
			row.add(valueA);
			row.add(valueB);
			row.add(valueC);
		}	
	}
	
    private String[] set2Array(Set set){
    	String[] ret = new String[set.size()];
    	set.toArray(ret);
    	return ret;
    }

	@Override
	public int doFilterGetAllRows(int rows) {
		// Returns the given row count unchanged.
		return rows;
	}

	@Override
	public int doFilterSetPageRows(int rows) {
		return rows;
	}

	@Override
	public void doFilterClientId(String clientId) {

	}

	@Override
	public void doFilterSetBo(SimpleReportBO bo) {
		
	}

}
