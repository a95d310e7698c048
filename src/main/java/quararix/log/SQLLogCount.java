/*
 * Log record that carries only paging totals: rowCount, page and pageRows. Every other ISQLLog
 * getter returns null and setInterval ignores its argument, so it stores nothing about a
 * statement.
 */
package quararix.log;

import java.sql.PreparedStatement;

import quararix.util.JSONFields;

/**
 * Lists the same three properties that hold state in this class.
 */
@JSONFields(fields = { "rowCount", "page", "pageRows" })
public class SQLLogCount implements ISQLLog {

	private int rowCount;
	private int page;
	private int pageRows;

	public String getUserName() {
		return null;
	}

	public String getUserIp() {
		return null;
	}

	public String getDataSource() {
		return null;
	}

	public String getId() {
		return null;
	}

	public String getResId() {
		return null;
	}

	public String getSql() {
		return null;
	}

	public String getStatus() {
		return null;
	}

	public String getStartTime() {
		return null;
	}

	public Integer getInterval() {
		return null;
	}

	public PreparedStatement getPs() {
		return null;
	}

	// Accepts the value and drops it, so getInterval still returns null.
	public void setInterval(Integer interval) {
	}

	public String getUserAlias() {
		return null;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	@Override
	public String toString() {
		return "SQLLogCount [rowCount=" + rowCount + ", page=" + page + ", pageRows=" + pageRows + "]";
	}
	
	
}
