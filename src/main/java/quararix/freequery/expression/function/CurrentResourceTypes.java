/*
 * Parameter function that supplies a fixed list of resource type codes, each paired with a label
 * looked up by language key, as grid data for a parameter. Each of the 21 rows has two cells,
 * matching the value and displayvalue headers, and both cells carry the same code and label.
 */
package quararix.freequery.expression.function;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

public class CurrentResourceTypes extends ParamFunction {
    @Override
    public GridData getGridData(IParameter param, IParameterPanel panel) {
        GridData gridData = new GridData();
        // The header order fixes what each column means: the first column is read as the value and
        // the second as the display value.
        List<String> stringHeaders = new ArrayList<String>();
        stringHeaders.add("value");
        stringHeaders.add("displayvalue");
        gridData.setStringHeaders(stringHeaders);
        List<List<CellData>> data = new ArrayList<List<CellData>>();
        // Each entry is a code and its label. Labels are looked up on every call, so they follow
        // whatever language getLanguageValue resolves at that time. The JAVA_DATASOURCE label is
        // the word Java placed before the datasource label.
        String[][] dataList = new String[][] {
            { "COMBINED_QUERY", StringUtil.getLanguageValue("Combinedquery") },
            { "SPREADSHEET_REPORT",
                StringUtil.getLanguageValue("SpreadsheetReport") },
            { "SELF_DASHBOARD",
                StringUtil.getLanguageValue("Smartbixdashboard") },
            { "INSIGHT", StringUtil.getLanguageValue("Insight") },
            { "SIMPLE_REPORT",
                StringUtil.getLanguageValue("Flexibleanalysis") },
            { "BUSINESS_VIEW", StringUtil.getLanguageValue("Visualquery") },
            { "RAWSQL_BUSINESS_VIEW",
                StringUtil.getLanguageValue("RawSQLQuery") },
            { "SELF_DASET", StringUtil.getLanguageValue("Smartbixdataset") },
            { "TEXT_BUSINESS_VIEW", StringUtil.getLanguageValue("SQLQuery") },
            { "PROC_BUSINESS_VIEW",
                StringUtil.getLanguageValue("StoredProcedureQuery") },
            { "BASEPROCEDURE", StringUtil.getLanguageValue("Storedprocedure") },
            { "BUSINESS_THEME", StringUtil.getLanguageValue("Businesstheme") },
            { "DATASOURCES", StringUtil.getLanguageValue("Datasource") },
            { "JAVA_DATASOURCE",
                "Java" + StringUtil.getLanguageValue("Datasource") },
            { "UNIONDATASOURCE",
                StringUtil.getLanguageValue("Federateddatasource") },
            { "OLAP_DATASOURCE",
                StringUtil.getLanguageValue("Amultidimensionaldatasource") },
            { "CUBE", StringUtil.getLanguageValue("Cube") },
            { "BASETABLE", StringUtil.getLanguageValue("Basetable") },
            { "BASEVIEW", StringUtil.getLanguageValue("Views") },
            { "PARAM", StringUtil.getLanguageValue("Parameters") },
            { "OLAP_PARAM", StringUtil.getLanguageValue("OLAPParameter") } };

        for (int i = 0; i < dataList.length; i++) {
            List<CellData> rowdata = new ArrayList<CellData>();
            String[] row = dataList[i];
            // A separate CellData is created for each column, so the two cells of a row are
            // distinct objects and changing one does not change the other.
            CellData tmpCell = new CellData();
            tmpCell.setStringValue(row[0]);
            tmpCell.setDisplayValue(row[1]);
            rowdata.add(tmpCell);
            tmpCell = new CellData();
            tmpCell.setStringValue(row[0]);
            tmpCell.setDisplayValue(row[1]);
            rowdata.add(tmpCell);
            data.add(rowdata);
        }

        // Rows keep the array order, so reordering dataList reorders the choices.
        gridData.setData(data);

        return gridData;
    }
}
