package quararix.virtual.database.restore;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import quararix.jdbc.ScriptResultSet;
import quararix.jdbc.ScriptStatement;
import quararix.virtual.database.ColumnInfo;

/**
 * A recorded result set played back: the recorded columns and rows, each row holding the values by
 * their 1-based column index. The same instance answers every run of its query, so closing it
 * keeps its rows and VirtualPool moves it back before the first row.
 */
public class VirtualResultSet extends ScriptResultSet {
	private List<ColumnInfo> columnInfos;
	private List<Map<Object, Object>> datasList;
	/**
	 * -1 is before the first row and datasList.size() is after the last. In between, it is the
	 * 0-based index into datasList.
	 */
	private int currentRow = -1;

	public VirtualResultSet(List<ColumnInfo> columnInfos, List<Map<Object, Object>> datasList) {
		// No owning statement.
		super((ScriptStatement) null);
		setColumnInfos(columnInfos);
		this.datasList = datasList;
	}

	public List<Map<Object, Object>> getDatasList() {
		return datasList;
	}

	public void setDatasList(List<Map<Object, Object>> datasList) {
		this.datasList = datasList;
	}

	public void setColumnInfos(List<ColumnInfo> columnInfos) {
		this.columnInfos = columnInfos;
		// Also fills the parent's name and type arrays, which must stay the same length and order
		// as columnInfos.
		columnNames = new String[columnInfos.size()];
		columnTypes = new int[columnInfos.size()];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnInfos.get(i).getName();
			columnTypes[i] = columnInfos.get(i).getType();
		}
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}

	@Override
	public boolean next() throws SQLException {
		// Past the end, the cursor stays at size. Later calls keep returning false, and getRow
		// answers 0.
		if (currentRow + 1 < datasList.size()) {
			currentRow++;
			return true;
		}
		currentRow = datasList.size();
		return false;
	}

	@Override
	public int getRow() throws SQLException {
		// A 1-based row number, or 0 off the rows. For example, with 3 rows, currentRow 2 gives 3.
		return currentRow >= 0 && currentRow < datasList.size() ? currentRow + 1 : 0;
	}

	@Override
	protected Object getValue(int column) throws SQLException {
		if (currentRow < 0 || currentRow >= datasList.size())
			throw new SQLException("No current row");
		Map<Object, Object> row = datasList.get(currentRow);
		// Rows are keyed by the Integer column number. A column missing from a row, or a null row,
		// reads as null.
		return row == null ? null : row.get(column);
	}

	@Override
	protected int getColumnPrecision(int column) {
		// column is 1-based and columnInfos is 0-based: column 1 reads entry 0.
		return columnInfos.get(column - 1).getPrecision();
	}

	@Override
	protected int getColumnScale(int column) {
		return columnInfos.get(column - 1).getScale();
	}

	/**
	 * Kept open and its rows kept: the same instance answers later runs of its query.
	 */
	@Override
	public void close() throws SQLException {
	}

	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}
}
