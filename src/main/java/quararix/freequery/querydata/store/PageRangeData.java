/*
 * Describes a page range, from a start page to an end page, along with a flag for too many rows, a
 * total row count and the report's output fields. The constructor sets only the range and the
 * flag, and the row count and fields are filled in later through their setters.
 */
package quararix.freequery.querydata.store;

import java.util.List;

import quararix.freequery.report.ReportField;

public class PageRangeData {
    /** 开始页数 **/
    private int startPage;
    /** 结束页数 **/
    private int endPage;
    /** 数据是否过多 **/
    private boolean tooMuchRows;
    /** 总行数 **/
    private int rowsCount;
	 /** 字段列表 **/
    private List<ReportField> outputFields;
    
    /**
     * rowsCount stays 0 and outputFields stays null until their setters are called.
     */
    public PageRangeData(int startPage,int endPage,boolean tooMuchRows){
    	this.startPage=startPage;
    	this.endPage=endPage;
    	this.tooMuchRows=tooMuchRows;
    }

	public List<ReportField> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(List<ReportField> outputFields) {
		this.outputFields = outputFields;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	public void setEndPage(int endPage) {
		this.endPage = endPage;
	}

	public boolean isTooMuchRows() {
		return tooMuchRows;
	}

	public void setTooMuchRows(boolean tooMuchRows) {
		this.tooMuchRows = tooMuchRows;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}
}
