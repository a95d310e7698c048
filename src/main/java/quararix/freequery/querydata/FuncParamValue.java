/*
 * Builds a parameter value grid from rows of objects, under headers "value" and "displayvalue".
 * Only IDepartment entries become cells, with the department code as value and the name as display
 * text.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.List;

import quararix.user.IDepartment;

public class FuncParamValue extends GridData{
	
	public FuncParamValue(ArrayList<List<Object>> dataList){
		headers = null;
		stringHeaders = new ArrayList<String>();
		stringHeaders.add("value");
		stringHeaders.add("displayvalue");
		data = new ArrayList<List<CellData>>();
		for (int i = 0; i < dataList.size(); i++) {
			List<CellData> rowdata = new ArrayList<CellData>();
			List<Object> row = dataList.get(i);
			data.add(rowdata);
			for (int j = 0; j < row.size(); j++) {
				Object o = row.get(j);
				// Objects that are not departments add no cell, so a row with none of them stays
				// empty.
				if (o instanceof IDepartment) {
					CellData tmpCell = new CellData();
					IDepartment department = (IDepartment) o;
					// a department fills two cells, each with the code as value and the name as display value
					tmpCell.setStringValue(department.getDepartmentCode());
					tmpCell.setDisplayValue(department.getName());
					rowdata.add(tmpCell);
					tmpCell = new CellData();
					tmpCell.setStringValue(department.getDepartmentCode());
					tmpCell.setDisplayValue(department.getName());
					rowdata.add(tmpCell);
				}
			}
		}
	}
}
