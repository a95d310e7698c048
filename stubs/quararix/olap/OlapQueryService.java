package quararix.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.IAxis;
import quararix.olap.query.ICell;
import quararix.olap.query.IResult;
import quararix.param.IParameter;
import quararix.state.IStateModule;
import quararix.util.UUIDGenerator;

/**
 * Stand-in for the OLAP engine (its query service, remote service name OlapQueryService), which
 * can't be had: with only the members that the SDK's AnalysisReportService calls. An opened query
 * is kept in the session under its query id (until closeQuery) with the parameters set on it; there
 * is no cube, so a query has no parameter definitions, default or standby values, and its result
 * has no cells.
 */
public class OlapQueryService implements IModule {
	private static final OlapQueryService instance = new OlapQueryService();

	private IStateModule stateModule;

	protected OlapQueryService() {
	}

	public static OlapQueryService getInstance() {
		return instance;
	}

	public void activate() {
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * One opened query: its report and the parameters set on it, by id.
	 */
	static class OlapQueryState {
		final String reportId;
		final Map<String, OutputOlapParameter> parameters = new LinkedHashMap<String, OutputOlapParameter>();

		OlapQueryState(String reportId) {
			this.reportId = reportId;
		}
	}

	public String openOlapReport(String reportId) {
		return openOlapReportWithoutInit(reportId);
	}

	public String openOlapReportWithoutInit(String reportId) {
		String queryId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(queryId, new OlapQueryState(reportId));
		return queryId;
	}

	OlapQueryState getQuery(String queryId) {
		Object query = queryId == null ? null : stateModule.getSessionAttribute(queryId);
		if (!(query instanceof OlapQueryState))
			throw new QuararixException(FreeQueryErrorCode.REPORT_CLIENT_ERROR).setDetail(queryId);
		return (OlapQueryState) query;
	}

	public void closeQuery(String queryId) {
		getQuery(queryId);
		stateModule.removeSessionAttribute(queryId);
	}

	public void setParamValueByParameterPanel(String queryId, String paramId, String value, String displayValue) {
		OlapQueryState query = getQuery(queryId);
		OutputOlapParameter param = query.parameters.get(paramId);
		if (param == null) {
			param = new OutputOlapParameter(query);
			param.setId(paramId);
			param.setName(paramId);
			param.setType("Member");
			query.parameters.put(paramId, param);
		}
		param.setValue(value, displayValue);
		param.setUseDefaultValue(false);
	}

	public void setParameterValueAsDefault(String queryId, String paramId) {
		OutputOlapParameter param = getQuery(queryId).parameters.get(paramId);
		if (param != null) {
			param.setCurrentValue(param.getDefaultValue());
			param.setCurrentDisplayValue(param.getDefaultValue());
			param.setUseDefaultValue(true);
		}
	}

	public IParameter getParameterByParameterPanel(String queryId, String paramId) {
		return getQuery(queryId).parameters.get(paramId);
	}

	public String getParameterDisplayValue(String queryId, String paramId) {
		IParameter param = getParameterByParameterPanel(queryId, paramId);
		return param == null ? null : param.getDisplayValue();
	}

	public List<String> getParameterDefaultValue(String queryId, String paramId) {
		OutputOlapParameter param = getQuery(queryId).parameters.get(paramId);
		List<String> values = new ArrayList<String>();
		if (param != null && param.getDefaultValue() != null)
			values.add(param.getDefaultValue());
		return values;
	}

	public List<IParameter> getParameters(String queryId) {
		return new ArrayList<IParameter>(getQuery(queryId).parameters.values());
	}

	/**
	 * The standby values come from the cube's members: none.
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(String queryId, String paramId) {
		getQuery(queryId);
		return new ArrayList<ArrayList<String>>();
	}

	public IResult executeQuery(String queryId) {
		getQuery(queryId);
		return new Result();
	}

	/**
	 * The result of a query without a cube: no axes, no cells.
	 */
	static class Result implements IResult {
		private IAxis[] axes = new IAxis[0];

		public List<ICell> getCells() {
			return Collections.emptyList();
		}

		public IAxis[] getAxes() {
			return axes;
		}

		public void setAxes(IAxis[] axes) {
			this.axes = axes;
		}

		public List<ICell> insertData(int startRow, int endRow) {
			return Collections.emptyList();
		}

		public int getRowSize() {
			return 0;
		}

		public int getColumnSize() {
			return 0;
		}

		public int getRowCount() {
			return 0;
		}
	}
}
