/*
 * Serves a report's rows from a stored result instead of running a query. execute builds an empty
 * grid that carries the view state's output fields and sort order, fills it through
 * ReportDumpHelper.doUnserial using the initiating report id, and returns the row count.
 * getGridDataInternal cuts that grid into pages of the view's rowsPerPage rows, and loads it on
 * demand if execute has not run. The methods that describe SQL return null, -1, false or an empty
 * list.
 */
package quararix.freequery.querydata.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.util.ReportDumpHelper;
import quararix.util.ValueType;

public class ScheduledResultStore extends SQLResultStore {
	private static final Logger logger = Logger.getLogger(ScheduledResultStore.class);
	private String bizViewId;
	/**
	 * Grid holding the loaded rows, shared by execute and getGridDataInternal so pages are cut
	 * from one load.
	 */
	private GridData gd;
	/**
	 * Report id handed to doUnserial to locate the stored rows.
	 */
	private String initiatingReportId;

	public ScheduledResultStore(String bizViewId, BusinessViewState viewState,
			String reportId) {
		super(bizViewId, viewState);
		this.initiatingReportId = reportId;
	}

	private static void log(String msg) {
		logger.debug(msg);
	}

	public void close() {
		log("close ScheduledResultStore");
	}

	public int execute() {
		log("execute ScheduledResultStore");
		// Each call replaces the grid with a fresh one and loads again, so later page reads use
		// this load.
		gd = createGridData();
		ReportDumpHelper.doUnserial(gd, initiatingReportId);
		return gd.getRowsCount();
	}

	public GridData explain() {
		log("explain ScheduledResultStore");
		// Gives only the result's shape: the headers and order-bys from the view state with an
		// empty row list. No stored data is read.
		GridData gd = new GridData();
		gd.setData(new ArrayList<List<CellData>>());
		gd.setHeaders(viewState.getOutputFields());
		gd.setOrderBys(viewState.getOrderBys());
		return gd;
	}

	@Override
	public Set<String> getFieldNamesBySql() {
		return null;
	}
	
	@Override
	public Map<String,ValueType> getFieldsBySql() {
		return null;
	}

	@Override
	public List<ValueType> getFieldTypesBySql() {
		return null;
	}

	public List<CellData> getDistinctValue(String reportFieldId, int maxLength) {
		log("getDistinctValue ScheduledResultStore");
		return new ArrayList<CellData>();
	}

	public String getExecuteSql() {
		return null;
	}

	public GridData getGridDataFromDatabase() {
		return null;
	}

	protected GridData getGridDataInternal(int pageNum) {
		return getGridDataInternal(pageNum, true);
	}

	protected GridData getGridDataInternal(int pageNum, boolean useFormat) {
		log("getGridDataInternal ScheduledResultStore");
		// The returned grid carries the full headers and order-bys but only this page's rows.
		GridData result = createGridData();
		if (gd == null) {
			gd = createGridData();
		}
		// doUnserial is called only while the grid has no data set, so later page requests reuse
		// the rows already loaded.
		if (gd.getData() == null)
			ReportDumpHelper.doUnserial(gd, initiatingReportId);
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		int rowsPerPage = viewState.getRowsPerPage();
		// pageNum is zero-based. Example: rowsPerPage 20 and pageNum 2 give rows 40 to 59. A last
		// short page stops at the data size, and a page past the end gives an empty list.
		int startRow = pageNum * rowsPerPage;
		int endRow = startRow + rowsPerPage;
		for (int i = startRow; i < endRow && i < gd.getData().size(); i++) {
			List<CellData> row = gd.getData().get(i);
			data.add(row);
		}
		result.setData(data);
		return result;
	}

	public List<CellData> getTotalAllCellData(boolean recalculate) {
		return null;
	}

	public List<GridData> getProcdureGridData(int pageNum) {
		return null;
	}

	/**
	 * Makes a grid with headers and order-bys from the view state and no data set, which
	 * getGridDataInternal takes as not yet loaded.
	 */
	private GridData createGridData() {
		GridData ret = new GridData();
		ret.setHeaders(viewState.getOutputFields());
		ret.setOrderBys(viewState.getOrderBys());
		return ret;
	}

	public int getAllDataRowCount() {
		return -1;
	}

	public boolean isTooMuchRows() {
		return false;
	}

	public void setSimpleReportBO(SimpleReportBO simpleReportBO) {
	}
}
