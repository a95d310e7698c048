/*
 * Holds one page of report cells as a list of row lists, filled by getReportData with strings or
 * by getRawReportData with cell objects; getCellData gives a uniform cell view over both.
 */
package quararix.freequery.sdk.simplereport;

import java.util.List;

@Deprecated
public class ReportData {
    private List matrix;

    public List getMatrix() {
        return matrix;
    }

    void setMatrix(List matrix) {
        this.matrix = matrix;
    }

    public quararix.sdk.service.simplereport.CellData getCellData(int rowIndex, int colIndex) {
        List row = (List) matrix.get(rowIndex);
        Object obj = row.get(colIndex);
        if (obj == null)
            return null;

        // Cells from getRawReportData are returned as they are; anything else, such as the strings
        // from getReportData, is wrapped in a new STRING cell whose string and display values are
        // its toString text.
        if (obj instanceof quararix.sdk.service.simplereport.CellData)
            return (quararix.sdk.service.simplereport.CellData) obj;

        quararix.sdk.service.simplereport.CellData ret = new quararix.sdk.service.simplereport.CellData();
        ret.setType("STRING");
        ret.setStringValue(obj.toString());
        ret.setDisplayValue(ret.getStringValue());
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Each cell is followed by a colon and each row by a newline, so a 2x2 page gives
        // "a:b:\nc:d:\n".
        for (int i = 0; i < matrix.size(); i++) {
            List row = (List) matrix.get(i);
            for (int j = 0; j < row.size(); j++) {
                // Each cell is read through getCellData, so cells of other types are shown by
                // their toString text.
                String cellValue = getCellData(i, j).getDisplayValue();
                sb.append(cellValue + ":");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
