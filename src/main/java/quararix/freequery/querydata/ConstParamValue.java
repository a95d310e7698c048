/*
 * Builds a parameter value grid from JSON text that holds an array of arrays, with fixed headers
 * "value" and "displayvalue". Each inner array becomes a row, and each element becomes a cell
 * whose string and display values are the same text. For example, [["1","A"]] yields one row of
 * two cells.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;

public class ConstParamValue extends GridData{
	public ConstParamValue(String jsonConst){
		headers = null;
		stringHeaders = new ArrayList<String>();
		stringHeaders.add("value");
		stringHeaders.add("displayvalue");
		data = new ArrayList<List<CellData>>();
		JSONArray json = new JSONArray(jsonConst);
		for (int i = 0; i < json.length(); i++) {
			JSONArray row = json.getJSONArray(i);
			List<CellData> rowdata = new ArrayList<CellData>();
			data.add(rowdata);
			for (int j = 0; j < row.length(); j++) {
				CellData tmpCell = new CellData();
				tmpCell.setStringValue(row.getString(j));
				tmpCell.setDisplayValue(row.getString(j));
				rowdata.add(tmpCell);
			}
		}
	}
	

}
