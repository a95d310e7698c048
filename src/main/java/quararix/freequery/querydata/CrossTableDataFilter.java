/*
 * Grid data filter that, for one fixed report name, pivots a three-column result of dimension A,
 * dimension B and a number into one row per distinct A value. Each new row has an empty second
 * cell and a third cell listing every B value with the matching number as "b:value;" text. Only
 * integer and double value cells are recorded, so other cells leave their slot blank. A and B come
 * from HashSets, so their order is not fixed. The other filter hooks do nothing or return 0.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.freequery.extension.ISDKGridData;
import quararix.freequery.extension.ISDKGridDataFilter;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.ValueType;

public class CrossTableDataFilter implements ISDKGridDataFilter {

	@Override
	public boolean accept(String dataSourceId, String bizViewId, String reportId, String reportName) {
		// Accepts only when the report name equals one fixed name, ignoring case; the ids are not
		// consulted.
		if("月度余额分析报表1".equalsIgnoreCase(reportName)){
			return true;
		}
		return false;
	}

	@Override
	public void doFilter(ISDKGridData gridData) {
		// A grid without exactly three columns is left unchanged.
		if(gridData.getColumnsCount() != 3)
			return;
		Set<String> dimA = new HashSet<String>();
		Set<String> dimB = new HashSet<String>();
		@SuppressWarnings("unused")
		class GridCell{
			String dimAValue;
			String dimBValue;
			Number value;
			ValueType valueType;
			
			String getKey(){
				return dimAValue + dimBValue;
			}
			
			GridCell(String dimA,String dimB,ValueType type,Number value){
				this.dimAValue = dimA;
				this.dimBValue = dimB;
				this.value = value;
				this.valueType = type;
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
		for(int i =0;i < gridData.getRowsCount();i ++){
			String dimAValue = gridData.get(i, 0).getDisplayValue();
			String dimBValue = gridData.get(i, 1).getDisplayValue();
			dimA.add(dimAValue);
			dimB.add(dimBValue);
			CellData cell = gridData.get(i, 2);
			if(cell.getType() == ValueType.INTEGER){
				values.add(new GridCell(dimAValue,dimBValue,ValueType.INTEGER,cell.getIntValue()));
			}
			else if(cell.getType() == ValueType.DOUBLE){
				values.add(new GridCell(dimAValue,dimBValue,ValueType.DOUBLE,cell.getDoubleValue()));
			}
		}
		// The original rows are cleared only after every value has been read out of them.
		gridData.getData().clear();
		listValues.addAll(values);
		String[] sDimA = dimA.toArray(new String[0]);
		String[] sDimB = dimB.toArray(new String[0]);
		for(int i =0;i < sDimA.length;i ++){
			List<CellData> row = new ArrayList<CellData>();
			gridData.getData().add(row);
			CellData valueA = new CellData();
			valueA.setStringValue(sDimA[i]);
			CellData valueB = new CellData();
			valueB.setStringValue("");
			CellData valueC = new CellData();
			StringBuffer valueText = new StringBuffer();
			for(int j=0;j < sDimB.length;j ++){
				// Example: with A {x}, B {p,q} and 5 recorded for (x,p), the third cell reads
				// "p:5;q:;", with p and q in set iteration order.
				valueText.append(sDimB[j]).append(":");
				GridCell tmpCell = new GridCell(sDimA[i],sDimB[j],null,null);
				// indexOf uses GridCell.equals, so this probe with a null type and value finds a
				// recorded cell with the same key.
				int index = listValues.indexOf(tmpCell);
				if(index >= 0){
					valueText.append(listValues.get(index).value).append(";");
				}
				else{
					valueText.append(";");
				}
			}
			valueC.setStringValue(valueText.toString());
			row.add(valueA);
			row.add(valueB);
			row.add(valueC);
		}
	}

	@Override
	public int doFilterGetAllRows(int rows) {
		// Returns 0 whatever row count is passed.
		return 0;
	}

	@Override
	public int doFilterSetPageRows(int rows) {
		return 0;
	}

	@Override
	public void doFilterClientId(String clientId) {

	}

	@Override
	public void doFilterSetBo(SimpleReportBO bo) {
		
	}

}
