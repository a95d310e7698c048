/*
 * Lets a client edit, save, open and close business views through this web service and SDK module,
 * with each open view held in the user's session under a generated client id. A create or open
 * call builds a BusinessViewBO, stores it as a session attribute under a fresh UUID and returns
 * that id. The editing methods turn the id back into the BO through getBusinessViewBOByClientId,
 * which also registers the BO with MetaDataRuntimeContext for the current request, and then
 * delegate to the BO, its queries or its workspace. saveAs and overwrite persist the view and
 * write an operation-log entry chosen by query type, and closeBusinessView removes the session
 * attribute and returns the BO to BusinessViewBOPool. Other helpers build catalog-tree node lists
 * for the editor, find a tree node's data source, search query references for a given query or
 * view, and page report data through ClientReportService for the SDK.
 */
package quararix.freequery.client.businessview;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceStatus;
import quararix.config.SystemConfigService;
import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.client.filter.FilterService;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.client.permission.RowPermissionBO;
import quararix.freequery.client.permission.RowPermissionService;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.ResAuditBO;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ExpressionBuilder;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.RAWSQLQueryItem;
import quararix.freequery.expression.SubQueryItem;
import quararix.freequery.format.sql.SqlText;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewCustomParameter;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.ISQLDatasetProvider;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.QuararixXDatasetQuery;
import quararix.freequery.metadata.TextQuery;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.uniondata.SQLHelper;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.FilterApplyType;
import quararix.freequery.util.FunctionType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.ResAuditStatus;
import quararix.freequery.util.ResAuditType;
import quararix.freequery.util.SQLPartUtil;
import quararix.freequery.util.SysParams;
import quararix.jdbc.ScriptDriver;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.sdk.service.businessview.ViewMetaData;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

import java.util.Base64;

/// <summary>
/// 提供可视化查询的服务
/// </summary>
@WebService(serviceName = "BusinessViewService", targetNamespace = "http://quararix/BusinessViewService")
public class BusinessViewService implements IBusinessViewWebService, ISDKBusinessViewService, IModule {

	/**
	 * Used where a failure is logged and a fallback value is returned instead of an exception: SQL
	 * with parameter values in getSqlString and the formatted SQL in getFormatedSqlString.
	 */
	private static final Logger LOG = Logger
			.getLogger(BusinessViewService.class);

	/**
	 * The shared instance, created lazily by getInstance; the class keeps no other per-call state,
	 * because open views live in the session and not in fields here.
	 */
	private static BusinessViewService instance;
	/**
	 * IModule hook; there is nothing to set up, since the only fields are the singleton reference
	 * and the logger.
	 */
	public void activate() {
	}

	protected BusinessViewService() {
	}

	/**
	 * Returns the shared instance, creating it on the first call; the constructor is protected, so
	 * other instances can come only from this package or from subclasses.
	 */
	public static BusinessViewService getInstance() {
		if (instance == null) {
			instance = new BusinessViewService();
		}
		return instance;
	}
	
	/**
	 * Starts a new, unsaved view on data source dsId, and every later call for this view must pass
	 * the returned client id. The result is {clientId, query, status name}: for a text query the
	 * middle slot is an empty string and no query is created yet; otherwise it is a new SQLQuery
	 * tagged MAIN.
	 */
	public Object[] createBusinessView(String dsId, boolean isTextQuery) {
		BusinessViewBO bo = new BusinessViewBO();
		bo.setDataSourceID(dsId);

		String businessViewClientId = UUIDGenerator.generate();

		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
				businessViewClientId, bo);

		// Resource auditing turns on only when the config value is exactly the string "true";
		// null, "TRUE" or any other value leaves the status NULL, else it is BLANK.
		ResourceStatus resStatus = ResourceStatus.NULL;
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if ("true".equals(value))
			resStatus = ResourceStatus.BLANK;
		
		// 文本SQL查询处理
		if (isTextQuery) {			
			// Returns before createSQLQuery, so a text or raw-SQL view starts with no queries
			// until its SQL is supplied, as createRawSqlQueryBusinessViewAndSave does through
			// setRawSqlQueryValue.
			return new Object[] { businessViewClientId, "", resStatus.name() };
		}
		
		// createSQLQuery finds the BO again by client id, so the session attribute must already be
		// set above or the lookup would throw BUSINESSVIEW_CLIENT_ERROR.
		AbstractQuery query = createSQLQuery(
				businessViewClientId, QueryRelationType.MAIN);
		
		return new Object[] { businessViewClientId, query, resStatus.name() };
	}

	/**
	 * Same steps and return shape as createBusinessView, except that the BO gets the caller's view
	 * id bizViewBoId through its constructor; the session client id is still a fresh UUID,
	 * separate from that view id.
	 */
	public Object[] createBusinessViewWithId(String bizViewBoId, String dsId, boolean isTextQuery) {
		BusinessViewBO bo = new BusinessViewBO(bizViewBoId);
		bo.setDataSourceID(dsId);

		String businessViewClientId = UUIDGenerator.generate();

		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
				businessViewClientId, bo);

		ResourceStatus resStatus = ResourceStatus.NULL;
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if ("true".equals(value))
			resStatus = ResourceStatus.BLANK;

		// 文本SQL查询处理
		if (isTextQuery) {
			return new Object[] { businessViewClientId, "", resStatus.name() };
		}

		AbstractQuery query = createSQLQuery(
				businessViewClientId, QueryRelationType.MAIN);

		return new Object[] { businessViewClientId, query, resStatus.name() };
	}

	/**
	 * Variant whose main SQL query is built from business theme bizThemeId and whose where part is
	 * filled in with that theme's EFFECT filters. The result has a fourth slot with the ids of
	 * those filters; a text query still returns the three-slot array, because it returns before
	 * the filters are read.
	 */
	public Object[] createBusinessViewByBizThemeId(String dsId, boolean isTextQuery, String bizThemeId) {
		BusinessViewBO bo = new BusinessViewBO();
		bo.setDataSourceID(dsId);

		String businessViewClientId = UUIDGenerator.generate();

		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
				businessViewClientId, bo);

		ResourceStatus resStatus = ResourceStatus.NULL;
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if ("true".equals(value))
			resStatus = ResourceStatus.BLANK;

		List<String> filterIds = new ArrayList<String>();

		// 文本SQL查询处理
		if (isTextQuery) {
			return new Object[] { businessViewClientId, "", resStatus.name() };
		}
		AbstractQuery query = createSQLQueryByBizThemeId(
				businessViewClientId, QueryRelationType.MAIN, bizThemeId);
		
		List<Filter> filters = FilterService.getInstance().getThemeFiltersByApplyType(bizThemeId, FilterApplyType.EFFECT);
		StringBuilder buff = new StringBuilder();
		// Each filter is referenced as ^I_<id>^ and joined with " and " from the second filter on,
		// so filters f1 and f2 give "^I_f1^ and ^I_f2^".
		for (int i = 0, size = filters.size(); i < size; i++) {
			Filter filter = filters.get(i);
			String filterId = filter.getId();
			filterIds.add(filterId);
			if (i > 0) {
				buff.append(" and ");
			}
			buff.append("^I_" + filterId + "^");
		}
		// With no EFFECT filters, the where text set by createSQLQuery(bizThemeId) is left as it
		// is.
		if (filters.size()>0) {
			((SQLQuery)query).setWherePartExpressionText(buff.toString());
		}
		return new Object[] { businessViewClientId, query, resStatus.name(), filterIds };
	}

	/**
	 * Wraps an external dataset in a view with the given view id; the BO is passed to the
	 * QuararixXDatasetQuery constructor and the new object is not kept here. The result is
	 * {clientId, "", status name}, and the status follows the same audit rule as the other create
	 * methods.
	 */
	public Object[] createBusinessViewWithQuararixXDataSetId(String datasetId, String businessViewId) {
		BusinessViewBO bo = new BusinessViewBO(businessViewId);
		new QuararixXDatasetQuery(datasetId, bo);
		
		String businessViewClientId = UUIDGenerator.generate();

		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
				businessViewClientId, bo);

		ResourceStatus resStatus = ResourceStatus.NULL;
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if ("true".equals(value))
			resStatus = ResourceStatus.BLANK;

		return new Object[] { businessViewClientId, "", resStatus.name() };
	}

	@SuppressWarnings("rawtypes")
    public List<? extends IField> getOutputFieldListByQuararixXDatasetId(String datasetId) {
		// Reads the field list straight from the dataset provider, so no session view, client id
		// or close call is involved.
		ISQLDatasetProvider.ISQLDataSet smartbixDataset = QuararixXDatasetQuery.getSQLDataset(datasetId);

		return smartbixDataset.getFields();
	}

	public AbstractQuery createSQLQuery(String businessViewClientId,
			QueryRelationType relation) {		
		// Adds a new SQL query to the session view and tags it with relation; an unknown client id
		// fails in the lookup with BUSINESSVIEW_CLIENT_ERROR.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		
		SQLQuery query = bo.createSQLQuery();
		query.setQueryRelation(relation);
		return query;
	}

	public AbstractQuery createSQLQueryByBizThemeId(String businessViewClientId,
			QueryRelationType relation, String bizThemeId) {
		// Same as createSQLQuery, but the BO builds the query from the business theme bizThemeId.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);

		SQLQuery query = bo.createSQLQuery(bizThemeId);
		query.setQueryRelation(relation);
		return query;
	}

	public String createTextQuery(String businessViewClientId, String sql) {
		// Only the new query's id is returned; the SQL text is held by the query that the BO
		// creates.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		TextQuery query = bo.createTextQuery(sql);
		return query.getId();
	}
	
	public String createRawSqlQuery(String businessViewClientId, String sql) {
		// Raw-SQL counterpart of createTextQuery, again returning only the id of the new query.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		RawSqlQuery query = bo.createRawSqlQuery(sql);
		return query.getId();
	}
	
	public ProcedureQuery createProcedureQuery(String businessViewClientId, String procId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// The procedure query is returned whole, unlike text and raw-SQL queries, which return
		// only their id.
		return bo.createProcedureQuery(procId);
	}
	
	public JavaQuery createJavaQuery(String businessViewClientId, String javaQueryDefineId) {
		// The Java query is built from the definition id, and the whole query is returned.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.createJavaQuery(javaQueryDefineId);
	}

	/**
	 * 注意此不是合法的SQL语句!!! 特别是其中的表名等并不全!!!
	 * 
	 * @param businessViewClientId
	 * @return
	 */
	public String getSqlString(String businessViewClientId) {		
		// First tries to render the SQL with parameter values. A temporary simple report is set up
		// from the saved view id without audit, and each report parameter bound to an
		// OutputParameter adds its value, keyed by that parameter's first child id. Any exception
		// there is logged at info level and leaves rtn null, so the BO's plain getSqlString is
		// returned instead. The temporary report is closed in finally, and errors while closing
		// are ignored.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		String rtn = null;
		ClientReportService reportService = ClientReportService.getInstance();
		ClientReportView report = null;
		try {
			report = reportService.createSimpleReport();
			Object[] ret = reportService.initFromBizViewEx(report.getClientId(), bo.getId(), false);
			SimpleReportBO reportBO = (SimpleReportBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(report.getClientId());
			@SuppressWarnings("unchecked")
			List<ReportParameterBO> viewParams = (List<ReportParameterBO>)ret[3];
			Map<String, ParamValue> paramValue = new HashMap<String, ParamValue>();
			for (ReportParameterBO paramBO : viewParams) {
				Parameter rp = paramBO.getReferencedParameter();
				// Only output parameters add a value, and only under their first child id; one
				// with no children is skipped.
				if ((rp instanceof OutputParameter)) {
					OutputParameter outputBO = (OutputParameter)rp;
					if (outputBO.getChildren().size() > 0) {
						paramValue.put(outputBO.getChildren().get(0), paramBO.getParamValue());
					}
				}
			}
			rtn = bo.getSqlStringWithParamValue(paramValue);
		} catch (Exception e) {
			LOG.info("get sql with param value fail", e);
		} finally {
			try {
				reportService.closeQuery(report.getClientId());
			} catch(Exception e) {}
		}
		if (rtn == null) {
			rtn = bo.getSqlString();
		}
		return rtn;
	}

	public String getTextQueryValue(String businessViewClientId) {
		// Expects a text view with exactly one query and casts the first map value: an empty map
		// throws NoSuchElementException and another query type throws ClassCastException.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		TextQuery query = (TextQuery) bo.getQueries().values().iterator()
				.next();
		return query.getExpressionText();

	}
	
	public String getRawSqlQueryValue(String businessViewClientId) {
		// Same one-query assumption as getTextQueryValue, but for a raw-SQL view.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		RawSqlQuery query = (RawSqlQuery) bo.getQueries().values().iterator()
				.next();
		return query.getExpressionText();

	}

	public void setTextQueryValue(String businessViewClientId, String value) {
		String newValue = value;
		// Inside the brackets '|' is literal, so the pattern strips a trailing run of ';', '|',
		// '\n' and '\r'; "select 1;\n" becomes "select 1". A trailing space ends the run, so
		// "select 1; " is left untouched.
		Matcher matcher = Pattern.compile("([;|\n|\r]+)$").matcher(newValue);
		// 去掉末尾的";"
		if (matcher.find()) {
			newValue = newValue.substring(0, matcher.start());
		}
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.setTextQueryValue(newValue);
	}
	
	public void setTextQueryValueFromParamExp(String businessViewClientId, String value) {
		// Passes the value on unchanged to setTextQueryValue, so the same trailing trim applies.
		String newValue = value;
		setTextQueryValue(businessViewClientId,newValue);		
	}
	
	public void setRawSqlQueryValue(String businessViewClientId, String value) {
		String newValue = value;
		// Same trailing trim as setTextQueryValue, then the text is stored as the raw SQL of the
		// view.
		Matcher matcher = Pattern.compile("([;|\n|\r]+)$").matcher(newValue);
		// 去掉末尾的";"
		if (matcher.find()) {
			newValue = newValue.substring(0, matcher.start());
		}
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.setRawSqlQueryValue(newValue);
		// the request's expressions of the old query (opening the view read them) are read under the view's id
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("TABLE_EXP:T_" + bo.getId(), null);
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("EXP:" + bo.getId(), null);
	}

	public String getBOIdByClientId(String businessViewClientId) {
		// Gives the view's own id for a session client id; catalog, pool and report calls such as
		// initFromBizViewEx take that id, not the client id.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getId();
	}

	public void deleteQuery(String businessViewClientId, String queryId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.deleteQuery(queryId);
	}

	public AbstractQuery getQuery(String businessViewClientId, String queryId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getQueryById(queryId);
	}

	public void setQueryRelation(String businessViewClientId, String qid,
			QueryRelationType relation) {
		// Only SQL queries can take a relation here; getSQLQueryById throws TYPE_ERROR for any
		// other kind.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		getSQLQueryById(bo, qid).setQueryRelation(relation);
	}

	public IField createSelectField(String businessViewClientId,
			String queryID, String fieldId) {
		// Works for SQL and procedure queries. A null field from either one becomes
		// BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR, and any other kind, including null for an
		// unknown queryID, gives TYPE_ERROR.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery querytmp = bo.getQueryById(queryID);
		if (querytmp instanceof SQLQuery) {
			IField field = ((SQLQuery)querytmp).createSelectField(fieldId);
			if (field==null) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR);
			}
			return field;
		} else if (querytmp instanceof ProcedureQuery) {
			IField field = ((ProcedureQuery)querytmp).createSelectField(fieldId);
			if (field==null) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR);
			}
			return field;
		} else {
			throw new QuararixException(FreeQueryErrorCode.TYPE_ERROR);
		}
	}

	public void removeSelectField(String businessViewClientId, String queryID,
			String fieldId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		query.removeSelectField(fieldId);
	}
	
	public void updateSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
		// Replaces the select list with fieldIdList in that order and reuses the existing field
		// objects, so each kept field keeps its object and whatever settings it holds; only ids
		// not selected before are created. Old [a, b] and new [b, c] give b (reused) then c
		// (created), and a is dropped.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		//保留老的列表顺序
		List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
		// The old fields are copied before removeAllSelectField, so they can still be reused even
		// if getSelectFields returns the live list.
		oldSelectFields.addAll(query.getSelectFields());
		List<String> oldSelectFieldIdList = new ArrayList<String>();
		for (AbstractFieldBO oldField : oldSelectFields) {
			oldSelectFieldIdList.add(oldField.getId());
		}
		query.removeAllSelectField();
		for (String newFieldId : fieldIdList) {
			if (oldSelectFieldIdList.contains(newFieldId)) {
				// indexOf takes the first match, so an id repeated in fieldIdList adds the same
				// old field object twice.
				query.addSelectField(oldSelectFields.get(oldSelectFieldIdList.indexOf(newFieldId)));
			} else {
				query.createSelectField(newFieldId);
			}
		}
		
	}
	
	public void updateProcSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
		// Procedure-query version of the same reuse-in-order rebuild. The first call only checks
		// the client id; the cast throws ClassCastException when queryID does not name a procedure
		// query.
		getBusinessViewBOByClientId(businessViewClientId);
		ProcedureQuery query = (ProcedureQuery) getQuery(businessViewClientId, queryID);
		//保留老的列表顺序
		List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
		oldSelectFields.addAll(query.getSelectFields());
		List<String> oldSelectFieldIdList = new ArrayList<String>();
		for (AbstractFieldBO oldField : oldSelectFields) {
			oldSelectFieldIdList.add(oldField.getId());
		}
		query.removeAllSelectField();
		Set<String> fieldPrefixs = new HashSet<String>();
		for (String newFieldId : fieldIdList) {
			//校验字段结果集
			if (fieldPrefixs.size() > 0) {
				if (fieldPrefixs.contains(newFieldId.substring(0, newFieldId.indexOf(".")))) {
					throw new QuararixException(FreeQueryErrorCode.PROC_FIELD_DIFFERENCE_RESULTSET);
				}
			}
			if (oldSelectFieldIdList.contains(newFieldId)) {
				query.addSelectField(oldSelectFields.get(oldSelectFieldIdList.indexOf(newFieldId)));
			} else {
				query.createSelectField(newFieldId);
			}
		}
	}
	
	public void updateJavaSelectFields(String businessViewClientId, String queryID, List<String> fieldIdList) {
		// Java-query version of the rebuild. Null entries in the current select list are skipped
		// by addIgnoreNull, so they are dropped and never reach getId.
		getBusinessViewBOByClientId(businessViewClientId);
		JavaQuery query = (JavaQuery) getQuery(businessViewClientId, queryID);
		//保留老的列表顺序
		List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO> ();
		for (AbstractFieldBO filed : query.getSelectFields()) {
			CollectionUtils.addIgnoreNull(oldSelectFields, filed);
		}
		List<String> oldSelectFieldIdList = new ArrayList<String>();
		for (AbstractFieldBO oldField : oldSelectFields) {
			oldSelectFieldIdList.add(oldField.getId());
		}
		query.removeAllSelectField();
		for (String newFieldId : fieldIdList) {
			if (oldSelectFieldIdList.contains(newFieldId)) {
				query.addSelectField(oldSelectFields.get(oldSelectFieldIdList.indexOf(newFieldId)));
			} else {
				query.createSelectField(newFieldId);
			}
		}
	}
	
	/**
	 * 根据ID获取查询
	 * @param bo
	 * @param queryID
	 * @return
	 */
	private SQLQuery getSQLQueryById(BusinessViewBO bo, String queryID) {
		// Narrowing helper for the SQL-only operations: anything that is not an SQLQuery,
		// including null for an unknown id, raises TYPE_ERROR.
		AbstractQuery querytmp = bo.getQueryById(queryID);
		SQLQuery query = null;
		if (querytmp instanceof SQLQuery) {
			query = (SQLQuery)querytmp;
		} else {
			throw new QuararixException(FreeQueryErrorCode.TYPE_ERROR);
		}
		return query;
	}

	public String getExcel(String businessViewClientId)
		throws UnsupportedEncodingException {
		// Returns the template definition decoded as UTF-8, or null when the view has no template
		// or the template has no definition bytes.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		ExcelTemplate et = bo.getExcel();
		if (et == null)
			return null;
		if (et.getExcelDefine() == null)
			return null;
		return new String(et.getExcelDefine(), "UTF-8");
	}

	/**
	 * 是否有Excel模板
	 * @param businessViewClientId 可视化界面客户端Id
	 * @return true:有模板 false:无模板
	 */
	public boolean hasExcelTemplate(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getExcelTemplate() != null;
	}
	
	/**
	 * 删除Excel模板
	 * @param businessViewClientId 可视化界面客户端Id
	 * @return true:删除成功 false:删除失败
	 */
	public boolean delExcelTemplate(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.delExcelTemplate();
	}

	public BusinessViewBO getBusinessViewBOByClientId(
			String businessViewClientId) {
		// Central lookup for the editing methods. It reads the BO stored under the client id and
		// registers it with MetaDataRuntimeContext as the request's view before testing for null.
		// A missing or already closed id ends in BUSINESSVIEW_CLIENT_ERROR, so callers never get
		// null back.
		BusinessViewBO bo = (BusinessViewBO) FreeQueryModule.getInstance()
				.getStateModule().getSessionAttribute(businessViewClientId);
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(bo);
		if (bo == null) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR);
		}
		return bo;
	}

	public BusinessViewBO getBusinessViewBOById(String businessViewId) {
		// Looks a view up by its saved id rather than a client id, with no session attribute
		// involved; overwrite hands the result back to BusinessViewBOPool when it is done.
		return MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
	}

	public void setExcelDefine(String businessViewClientId, String xmlDefine)
		throws UnsupportedEncodingException {
		// Only updates an existing template; with none the call fails with
		// BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND. The XML is stored as UTF-8 bytes, the same
		// encoding getExcel decodes with.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		ExcelTemplate et = bo.getExcel();
		if (et == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND);
		bo.setExcelTemplateDefine(et.getExcelTemplate(), xmlDefine
				.getBytes("UTF-8"));
	}

	public void setClientConfig(String businessViewClientId, String clientConfig) {
		// The order matters. Validation runs first and may check a schedule user's credentials and
		// update the schedule; then the extract table is updated. The config is stored on the BO
		// only after both succeed, so a rejected config leaves the BO's client config unchanged.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		if (bo == null) throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED);
		validateClientConfig(clientConfig);
		//更新调度
		updateExtractConfig(bo.getId(), clientConfig);
		bo.setClientConfig(clientConfig);
	}
	
	public void updateExtractConfig(String id, String clientConfig) {		
		// Expects JSON like {"extractSettings": "<json text>"}, whose value is parsed again from
		// its string form. When it has a tableName, the extract table scheduled for view id is
		// updated. A null or empty config, or one with no extractSettings key, does nothing.
		if (!StringUtil.isNullOrEmpty(clientConfig)) {
			JSONObject json = JSONObject.fromString(clientConfig);
			if (json.has("extractSettings")) {
				JSONObject extractSettings = JSONObject.fromString(json.getString("extractSettings"));			
				if (!extractSettings.isNullObject()) {
					if (extractSettings.has("tableName"))
						BusinessViewScheduleService.getInstance().updateExtractTable(id, extractSettings.getString("tableName"));
				}
			}
		}
	}
	
	public void validateClientConfig(String clientConfig) {
		// A null or empty config passes; otherwise only the extractSettings entry is checked, and
		// other keys are not looked at.
		if (!StringUtil.isNullOrEmpty(clientConfig)) {
			JSONObject json = JSONObject.fromString(clientConfig);
			if (json.has("extractSettings")) {
				validateExtractSetting(json.getString("extractSettings"));
			}
		}
	}
	public void validateExtractSetting(String extractSetting) {	
		// When scheduleInfo is present and creatuserauth is the string "0", username and userpwd
		// are both required (a missing one raises USER_USERNAME_IS_NULL or USER_WRONG_PASSWORD)
		// and must pass the user manager's credential check. Whatever creatuserauth holds, a
		// present scheduleInfo is then passed as JSON text to updateSchedule, so validating also
		// updates the schedule.
		JSONObject extractSettings = JSONObject.fromString(extractSetting);
		if (!extractSettings.isNullObject() && extractSettings.has("scheduleInfo")) {
			JSONObject scheduleInfo = extractSettings.getJSONObject("scheduleInfo");
			if (scheduleInfo.has("creatuserauth") && "0".equals(scheduleInfo.getString("creatuserauth"))) {
				if (!scheduleInfo.has("username")) {
					throw new QuararixException(FreeQueryErrorCode.USER_USERNAME_IS_NULL);
				} else if (!scheduleInfo.has("userpwd")) {
					throw new QuararixException(FreeQueryErrorCode.USER_WRONG_PASSWORD);
				}
				String password = scheduleInfo.getString("userpwd");
				String userName = scheduleInfo.getString("username");
				FreeQueryModule.getInstance().getUserManagerModule().checkUserNamePassword(userName, password);
			}
			BusinessViewScheduleService.getInstance().updateSchedule(scheduleInfo.toString());
		}
	}
	
	public List<IField> getOutputFieldList(String businessViewClientId) {
		// Copies the BO's output fields into a new list typed as IField; a null list from the BO
		// gives an empty list.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		List<BusinessViewOutputFieldBO> bvOutputFieldList = bo
				.getOutputFieldList();

		List<IField> ret = new ArrayList<IField>();
		if (bvOutputFieldList != null) {
			for (BusinessViewOutputFieldBO outputField : bvOutputFieldList) {
				ret.add(outputField);
			}
		}

		return ret;
	}
	
	public List<IField> getOutputFieldListById(String viewId) {
		// Opens the saved view in a throwaway session slot, reads its fields, and closes it in
		// finally, so the BO goes back to the pool even if the read fails.
		Object[] ret = openBusinessView(viewId);
		String clientId = (String)ret[0];		
		try {
			return getOutputFieldList(clientId);
		} finally {
			closeBusinessView(clientId);
		}
	}

	/**
	 * 设置属性
	 *
	 * @param obj
	 * @param propertyName
	 * @param propertyValue
	 */
	private void invokeObjSetProperty(Object obj, String propertyName,
			String propertyValue) {

		// Sets a JavaBean property from a string through introspection. An enum-typed property
		// takes Enum.valueOf, so "COUNT" on an AggregateMethod property sets that constant. A
		// primitive boolean takes Boolean.parseBoolean, so anything but "true" in any case gives
		// false. Every other type gets the raw string, which suits String setters only.
		// Introspection, argument and invocation failures, including an unknown enum name, are
		// wrapped in BUSINESSVIEW_SET_PROP_ERROR with the property name as detail.
		try {
			PropertyDescriptor p = new PropertyDescriptor(propertyName, obj
					.getClass());

			@SuppressWarnings("unchecked")
			Class clz = p.getPropertyType();
			if (clz.isEnum()) {
				p.getWriteMethod().invoke(obj,
						Enum.valueOf(clz, propertyValue));
			} else if (clz.equals(Boolean.TYPE)) {
				p.getWriteMethod().invoke(
						obj,
						Boolean
								.parseBoolean(propertyValue));
			}else{
				p.getWriteMethod().invoke(obj, propertyValue);
			}

		} catch (IntrospectionException e) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e)
					.setDetail(propertyName);
		} catch (IllegalArgumentException e) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e)
					.setDetail(propertyName);
		} catch (IllegalAccessException e) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e)
					.setDetail(propertyName);
		} catch (InvocationTargetException e) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SET_PROP_ERROR, e)
					.setDetail(propertyName);
		}
	}

	@Override
	public void setOutputFieldInfo(String businessViewClientId,
			String fieldId, String propertyName, String propertyValue) {
		// Changes the workspace copy of the output field and then, when one exists, the BO's own
		// copy, so both hold the same value. An id missing from the workspace makes the call a
		// silent no-op. In between, the main query's select fields are flagged as changed.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		
		BusinessViewOutputFieldBO tmp = bo.getWorkspace().getOutputFieldByID(fieldId);
		if (tmp==null) return;
		
		invokeObjSetProperty(tmp, propertyName, propertyValue);
		AbstractQuery query = bo.getMainQuery();
		if (query!=null) {
			query.setSelectFieldsChanged(true);
		}
		// 同时修改临时存储的BO
		BusinessViewOutputFieldBO tmp2 = bo.getOutputFieldById(fieldId);
		if (tmp2!=null) {
			invokeObjSetProperty(tmp2, propertyName, propertyValue);
		}
	}
	
	public ArrayList<String> getOutputFieldAggregateInfo(String bvClientId)
	{
		// Encodes each workspace output field as id + "@@##" + aggregate method name, for example
		// "f1@@##COUNT"; setOutputFieldAggregateInfo reads this format back.
		ArrayList<String> result = new ArrayList<String>();
		BusinessViewBO bo = getBusinessViewBOByClientId(bvClientId);
		List<BusinessViewOutputFieldBO> bvOutputFieldList = bo.getWorkspace().getOutputFieldList();
		
		for(int i = 0;i<bvOutputFieldList.size();i++)
		{
			result.add(bvOutputFieldList.get(i).getId()+"@@##"+bvOutputFieldList.get(i).getAggregateMethod().name());
		}
		return result;
	}
	
	public void setOutputFieldAggregateInfo (String bvClientId, ArrayList<String> info)
	{
		// Reverse of getOutputFieldAggregateInfo: each entry is split on "@@##", and "f1@@##COUNT"
		// sets field f1 to COUNT. Entries with fewer than two parts and ids missing from the
		// workspace are skipped, while an unknown method name makes AggregateMethod.valueOf throw
		// IllegalArgumentException.
		BusinessViewBO bo = getBusinessViewBOByClientId(bvClientId);
		
		for(int i = 0;i<info.size();i++)
		{
			String s = info.get(i);
			String[] item = s.split("@@##");
			if(item.length >= 2)
			{
				BusinessViewOutputFieldBO bvOutputFieldBO = bo.getWorkspace().getOutputFieldByID(item[0]);
				if(bvOutputFieldBO != null)
					bvOutputFieldBO.setAggregateMethod(AggregateMethod.valueOf(item[1]));
			}
		}
	}

	public void setCalcFieldInfo(String businessViewClientId, String fieldId,
			String propertyName, String propertyValue) {
		// Uses the same reflective string setter as output fields, here on a calculated field.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		BusinessViewCalcFieldBO tmp = bo.getBusinessViewCalcField(fieldId);
		invokeObjSetProperty(tmp, propertyName, propertyValue);
	}

	public void setQueryInfo(String businessViewClientId, String queryId,
			String propertyName, String propertyValue) {
		// Uses the same reflective setter on a query, so any writable query property of an enum,
		// boolean or String type can be set by name.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery tmp = bo.getQueryById(queryId);
		invokeObjSetProperty(tmp, propertyName, propertyValue);
	}

	public BusinessViewOutputFieldBO getOutputFieldByID(
			String businessViewClientId, String fieldId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getWorkspace().getOutputFieldByID(fieldId);
	}

	public List<AbstractFieldBO> getSelectedFieldsOfQuery(
			String businessViewClientId, String queryID) {
		// SQL queries only; other kinds raise TYPE_ERROR through getSQLQueryById.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		return query.getSelectFields();
	}
	
	public SQLQueryModel getExpressions(String businessViewClientId, String queryID) {
		// Builds the model from node sequences of the select, where and having texts. Each part is
		// fetched by its own method, so the client-id lookup runs once per part.
		ExpressionService es = ExpressionService.getInstance();
		return new SQLQueryModel(es.getExprNodeSequence(getSelectExpression(businessViewClientId, queryID)),
				es.getExprNodeSequence(getWhereExpression(businessViewClientId, queryID)),
				es.getExprNodeSequence(getHavingExpression(businessViewClientId, queryID)));
	}
	
	public String getSelectExpression(String businessViewClientId, String queryID) {
		// Rebuilds the select-list text by adding each selected field as an item to an empty
		// Expression tied to the view id and reading its text back.
		List<AbstractFieldBO> fields = getSelectedFieldsOfQuery(businessViewClientId, queryID);
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		Expression expression = new Expression("", bo.getId());
		for (AbstractFieldBO field :fields) {
		    expression.addExpressionItem(field);
		}
		return expression.getExpressionText();
	}

	public String getWhereExpression(String businessViewClientId, String queryID) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		return query.getWherePartExpressionText();
	}

	public void setWhereExpression(String businessViewClientId, String queryID,
			String expText) {
		// Blank text (null or whitespace) is stored as "". Java queries keep their own where text,
		// and any other kind must be an SQLQuery or TYPE_ERROR is raised. The request attributes
		// for the view's expressions are cleared afterwards, as setRawSqlQueryValue also does
		// after changing the SQL.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		//setWhere需要特殊处理Java自定义类字段
		AbstractQuery querytmp = bo.getQueryById(queryID);
		if (StringUtils.isBlank(expText)) {
			expText = "";
		}
		if (querytmp instanceof JavaQuery) {
			((JavaQuery)querytmp).setWherePartExpressionText(expText);
		} else {
			SQLQuery query = getSQLQueryById(bo, queryID);
			query.setWherePartExpressionText(expText);
		}
		
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("TABLE_EXP:T_"+bo.getId(), null);
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("EXP:"+bo.getId(), null);
	}

	public String getHavingExpression(String businessViewClientId, String queryID) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		return query.getHavingPartExpressionText();
	}

	public void setHavingExpression(String businessViewClientId, String queryID,
			String expText) {
		// Unlike setWhereExpression, the text is stored exactly as given, blanks included, and no
		// request attributes are cleared.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		query.setHavingPartExpressionText(expText);
	}

	public String saveAs(String businessViewClientId, String parentId,
			String name, String alias, String desc) {

		// Saves the session view as a new catalog element under parentId. The parent must exist
		// (else CATALOG_ELEMENT_NOT_FOUND) and be writable by the current user before bo.saveAs
		// runs. A *_CREATE log entry matching the query type is then written, other types log
		// nothing, and the view id is read after saving.
		ICatalogElement catalog = FreeQueryModule.getInstance()
				.getCatalogTreeModule().getCatalogElementById(parentId);

		if (catalog == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(
				catalog.getId(), PurviewType.WRITE);
		
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		
		bo.saveAs(parentId, name, alias, desc);

        String logDetail = "";
		// Each log detail has the form {<label>Name:alias;<label>ID:id;Path:full catalog path},
		// with the labels read from localized resources by key.
		switch (bo.getQueryType()) {
		case BUSINESS_VIEW: {		
      logDetail = "{" + StringUtil.getLanguageValue("Visualquery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Visualquery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
      OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_CREATE,logDetail);
			break;
		}		
		case TEXT_BUSINESS_VIEW: {
      logDetail = "{" + StringUtil.getLanguageValue("SQLQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("SQLQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
      OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_CREATE,logDetail);
			break;
		}
		case RAWSQL_BUSINESS_VIEW: {
            logDetail = "{" + StringUtil.getLanguageValue("RawSQL")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("RawSQL")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_CREATE,logDetail);
                break;
        }
		case PROC_BUSINESS_VIEW: {
			logDetail = "{" + StringUtil.getLanguageValue("Storedprocedurequery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Storedprocedurequery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_CREATE,logDetail);
			break;
		}
		case JAVA_BUSINESS_VIEW: {
			logDetail = "{" + StringUtil.getLanguageValue("JavaQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("JavaQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_CREATE,logDetail);
			break;
		}
		default:
			break;
		}		
		
		return bo.getId();
	}

	public String overwrite(String businessViewClientId, String targetId,
			String desc) {
		// Writes the session view over targetId, or over its own id when targetId is null. A given
		// target is loaded first and must pass assertDeletable, and the loaded BO goes back to the
		// pool in finally whether or not the check throws. A null desc keeps the current
		// description. The catalog element then gets the alias and description, masking-rule links
		// are rebuilt and an *_UPDATE entry is logged.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		
		if (null==targetId) {
			targetId = bo.getId();
		} else {
			//覆盖目标文件前需要校验是否可以删除子节点
			BusinessViewBO targetBO = null;
			try{
				targetBO = getBusinessViewBOById(targetId);
				targetBO.assertDeletable();
			}finally{
				if(targetBO != null){
					BusinessViewBOPool.getInstance().returnObject(targetId, targetBO);
				}
			}
		}				
		
		if (null==desc) {
			desc = bo.getDesc();
		}
		bo.setDesc(desc);
		bo.overwrite(targetId);
		
		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(targetId, bo.getAlias(), desc);
		
		//更新关联表遮置信息
		getInstance().updatePublicMaskingRule(bo.getBusinessView());
		
		String logDetail = "";
        switch (bo.getQueryType()) {
		case BUSINESS_VIEW: {		
      logDetail = "{" + StringUtil.getLanguageValue("Visualquery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Visualquery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
      OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_UPDATE,logDetail);
			break;
		}		
		case TEXT_BUSINESS_VIEW: {
      logDetail = "{" + StringUtil.getLanguageValue("SQLQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("SQLQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
      OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_UPDATE,logDetail);
			break;
		}
		case RAWSQL_BUSINESS_VIEW: {
            logDetail = "{" + StringUtil.getLanguageValue("RawSQL")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("RawSQL")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_UPDATE,logDetail);
                break;
        }
		case PROC_BUSINESS_VIEW: {
			logDetail = "{" + StringUtil.getLanguageValue("Storedprocedurequery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Storedprocedurequery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_UPDATE,logDetail);
			break;
		}
		case JAVA_BUSINESS_VIEW: {
			logDetail = "{" + StringUtil.getLanguageValue("JavaQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("JavaQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
            OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_UPDATE,logDetail);
			break;
		}
		default:
			break;
		}	       
		return bo.getId();
	}

	public void delete(String businessViewClientId, String ceshi) {
		// Finds the saved view id behind the client id and deletes that saved view; the session
		// attribute is not removed here.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		delete(bo.getId());
	}

	@WebMethod(exclude=true)
	public void delete(String vid) {
		// Left out of the web service. Pooled copies of the view are invalidated before its
		// catalog element is deleted.
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(vid);
		FreeQueryModule.getInstance().getCatalogTreeModule().deleteCatalogElement(vid);
	}

	@SuppressWarnings("rawtypes")
	public List refreshRelationGraph(String businessViewClientId, String queryID) {
		// Casts straight to SQLQuery, so a non-SQL query fails with ClassCastException rather than
		// TYPE_ERROR.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = (SQLQuery) bo.getQueryById(queryID);
		return query.refreshRelationGraph();
	}
	
	/**
	 * 打开一个可视化对象
	 * @param businessViewId 可视化对象Id
	 * @return Object[]{clientId, dataSourceId, queries, resStatus, clientConfig}
	 */
	public Object[] openBusinessView(String businessViewId) {
		// Opens a saved view for editing. A "SMARTBIX_DATASET" element is wrapped in a new view
		// with a newly generated view id; anything else is loaded with new BusinessViewBO(id,
		// false), stored under a new client id and logged as a *_SEARCH operation. The result is
		// {clientId, dataSourceId, queries, status name, clientConfig}, and the status is read
		// before either branch.
		ResourceStatus resStatus = FreeQueryModule.getInstance().getCatalogTreeModule().getResourceTreeNodeStatus(businessViewId);
		ICatalogElement elem = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(businessViewId);
		if (elem != null && "SMARTBIX_DATASET".equals(elem.getType())) {
			String datasetId = businessViewId;
			Object[] objects = createBusinessViewWithQuararixXDataSetId(datasetId, UUIDGenerator.generate());
			String clientId = (String)objects[0];
			BusinessViewBO viewBO = getBusinessViewBOByClientId(clientId);
			return new Object[] { clientId, viewBO.getDataSourceID(), viewBO.getQueries(), resStatus.name(),viewBO.getClientConfig() };
		}
		BusinessViewBO bo = new BusinessViewBO(businessViewId, false);
		String businessViewClientId = UUIDGenerator.generate();

		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(
				businessViewClientId, bo);

		// The data source id is null when the BO has no data source; for Java queries it is
		// replaced in the switch below.
		String dsid = (bo.getDataSource() == null) ? null : bo
				.getDataSourceID();
		// 获取queries
		Map<String, AbstractQuery> queries = bo.getQueries();

		String logDetail ="";
        switch (bo.getQueryType()) {
                case BUSINESS_VIEW:{
                        logDetail = "{" + StringUtil.getLanguageValue("Visualquery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Visualquery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
                        OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_SEARCH,logDetail);
                        break;
                }
                case TEXT_BUSINESS_VIEW:{
                        logDetail = "{" + StringUtil.getLanguageValue("SQLQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("SQLQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
                        OperationLog.getInstance().addOperationLog(OperationType.TEXT_BUSINESS_VIEW_SEARCH,logDetail);
                        break;
                }
                case RAWSQL_BUSINESS_VIEW:{
                    logDetail = "{" + StringUtil.getLanguageValue("RawSQL")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("RawSQL")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
                    OperationLog.getInstance().addOperationLog(OperationType.RAWSQL_BUSINESS_VIEW_SEARCH,logDetail);
                        break;
                }
                case PROC_BUSINESS_VIEW:{
                        logDetail = "{" + StringUtil.getLanguageValue("Storedprocedurequery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("Storedprocedurequery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
                        OperationLog.getInstance().addOperationLog(OperationType.PROC_BUSINESS_VIEW_SEARCH,logDetail);
                        break;
                }
                case JAVA_BUSINESS_VIEW:
                {
                        logDetail = "{" + StringUtil.getLanguageValue("JavaQuery")+StringUtil.getLanguageValue("Name") + ":" + bo.getAlias() + ";" + StringUtil.getLanguageValue("JavaQuery")+"ID:"+bo.getId() + ";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(bo.getId()) + "}";
                        OperationLog.getInstance().addOperationLog(OperationType.JAVA_BUSINESS_VIEW_SEARCH,logDetail);
                        JavaQuery javaQuery = (JavaQuery) bo.getMainQuery();
                        // For a Java query, the data source slot becomes the parent catalog
                        // element of the query's definition; a definition with no parent element
                        // ends in NullPointerException.
                        dsid = FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(javaQuery.getJavaQueryDefineId()).getId();
                        break;
                }

                default:
                        break;
        }
		return new Object[] { businessViewClientId, dsid, queries, resStatus.name() ,bo.getClientConfig()};
	}

	public String getDataSourceId(String businessViewId) {
		// Despite its name, the argument is looked up as a session client id.
		return getBusinessViewBOByClientId(businessViewId).getDataSourceID();
	}
	
	// --------------------------计算字段的操作----------------
	public List<BusinessViewCalcFieldBO> getBusinessViewCalcFieldList(
			String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getBusinessViewCalcFields();
	}
	

	public BusinessViewCalcFieldBO getBusinessViewCalcFieldInfo(
			String businessViewClientId, String fieldID) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getBusinessViewCalcField(fieldID);
	}
	
	/**
	 * @param businessViewClientId
	 * @param name
	 * @param alias
	 * @param type
	 * @param format
	 * @param desc
	 * @param expr
	 * @param takePartInGroup
	 * @param buildSql
	 *            是否生成到SQL表达式
	 */
	public String createBusinessViewCalcField(String businessViewClientId,
			String name, String alias, String type, String format, String desc,
			String expr, String consition, String takePartInGroup, boolean buildSql) {
		BusinessViewBO bo = this
				.getBusinessViewBOByClientId(businessViewClientId);
		
		// The BO gets name, alias, desc, expr, format, type in that order, then takePartInGroup,
		// buildSql and an empty string as the last argument.
		return bo.createBusinessViewCalcField(name, alias, desc, expr, format,
				type, takePartInGroup, buildSql,"");
	}

	/**
	 * 更新计算字段
	 * 
	 * @param businessViewClientId
	 * @param fieldID
	 * @param name
	 * @param alias
	 * @param type
	 * @param format
	 * @param desc
	 * @param expr
	 * @param takePartInGroup
	 */
	public void updateBusinessViewCalcField(String businessViewClientId,
			String fieldID, String name, String alias, String type,
			String format, String desc, String expr,String condition, String takePartInGroup,
			boolean buildSql) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// Passes the values on to the BO in the same reordered form as creation.
		bo.updateBusinessViewCalcField(fieldID, name, alias, desc, expr, format, type,
				takePartInGroup, buildSql);

	}

	public void deleteBusinessViewCalcField(String businessViewClientId,
			String fieldID) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.removeBusinessViewCalcField(fieldID);
	}

	// -------------开放性参数--------------------------------
	public List<BusinessViewCustomParameter> getCustomParams(
			String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getWorkspace().getCustomParamList();
	}

	/**
	 * 参数重命名
	 * 
	 * @param businessViewClientId
	 * @param attrid
	 * @param paramid
	 */
	public void reNameOutputParameters(String businessViewClientId, String attrid, String paramid) {
		// Does nothing unless the attribute and parameter both exist, the view has output
		// parameters and the parameter is not a combined one. In that case only the last output
		// parameter in the list is made non-public and given the attribute's alias; the parameter
		// found by paramid is only checked, not changed.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		List<OutputParameter> ops = bo.getOutputParameters();
		BusinessAttribute ba = BusinessThemeService.getInstance().getBusinessAttributeByID(attrid);
		Parameter pa = ParamService.getInstance().getParamById(paramid);
		if (ba == null || pa == null || ops.size() == 0 || pa.checkCombinPara()) 
			return;

		OutputParameter temp = ops.get(ops.size()-1);
		temp.setPublicParam(false);
		temp.setAlias(ba.getAlias());
	}

	public List<OutputParameter> getOutputParameters(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// rebuildParamLayout runs on every call before the list is returned.
		bo.rebuildParamLayout();
		return bo.getOutputParameters();
	}
	
	/**
	 * 获取指定可视化对象的参数
	 * @param viewId 可视化对象Id
	 * @return 参数列表
	 */
	public List<OutputParameter> getOutputParametersById(String viewId) {
		// Uses the same open, read, close-in-finally pattern as getOutputFieldListById.
		Object[] ret = openBusinessView(viewId);
		String clientId = (String)ret[0];		
		try {
			return getOutputParameters(clientId);
		} finally {
			closeBusinessView(clientId);
		}
	}
	
	/**
	 * 获取指定可视化对象的参数
	 * @param viewIds 可视化对象Id列表
	 * @return 参数列表列表
	 */
	public List<List<OutputParameter>> getOutputParametersByIds(List<String> viewIds) {
		// Results follow the order of viewIds. Each view is opened and closed in turn; a failure
		// ends the loop once the failing view has been closed in its finally.
		List<List<OutputParameter>> result = new ArrayList<List<OutputParameter>>();
		for (String viewId : viewIds) {
			Object[] ret = openBusinessView(viewId);
			String clientId = (String)ret[0];
			try {
				result.add(getOutputParameters(clientId));
			} finally {
				closeBusinessView(clientId);
			}
		}
		return result;
	}

	/**
	 * 获取输出参数
	 *
	 * @param businessViewClientId
	 * @param paramId
	 * @return
	 */
	public OutputParameter getOutputParameterByID(String businessViewClientId,
			String paramId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getOutputParameterById(paramId);
	}

	public String createOutputParameter(String businessViewClientId,
			String name, String alias, String desc) {
		throw new java.lang.UnsupportedOperationException();
	}

	public void removeOutputParameter(String businessViewClientId,
			String outputParamId) {
		throw new java.lang.UnsupportedOperationException();
	}

	public void setOutputParamInfo(String businessViewClientId,
			String paramId, String propertyName, String propertyValue) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// Finds the parameter with searchParameter and sets the property through the same
		// reflective string setter.
		OutputParameter tmp = bo.searchParameter(paramId);
		invokeObjSetProperty(tmp, propertyName, propertyValue);
	}

	public void setOutputParamInfoByParam(String businessViewClientId,
			String outputParamId, String paramId) {
		throw new java.lang.UnsupportedOperationException();
	}

	public void addParamToOutputParam(String businessViewClientId,
			String paramId, String outputParameterId) {
		throw new java.lang.UnsupportedOperationException();
	}

	public void removeParamToOutputParam(String businessViewClientId,
			String paramId, String outputParameterId) {
		throw new java.lang.UnsupportedOperationException();
	}

	public List<Parameter> getAllParameters(String businessViewClientId) {
		throw new java.lang.UnsupportedOperationException();
	}

	public Map<String, AbstractQuery> getQueries(String businessViewClientId) {
		return getBusinessViewBOByClientId(businessViewClientId).getQueries();
	}

	public Parameter getCustomParam(String businessViewClientId,
			String customParamId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getWorkspace().getCustomParam(customParamId);
	}

	public void deleteCustomParam(String businessViewClientId,
			String customParamId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.getWorkspace().deleteCustomParam(customParamId);
	}

        public void updateCustomParam(String businessViewClientId,
            String customParamId, String alias, String desc, ValueType type, ParamExprType standByType,
            String standByValue, ParamExprType defaultType, String defaultValue,
            boolean display, boolean manual, ComponentType componentType,
            String componentDefine, ParamExprType rootType, String rootValue, DropDownTreeExtendType treeExtType,String checkedInStandby, boolean multSelect,String cacheable) {
        BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        bo.getWorkspace().updateCustomParam(customParamId, alias, desc, type, standByType, standByValue, defaultType, defaultValue, display, manual, componentType, componentDefine, rootType, rootValue, treeExtType,checkedInStandby, multSelect,cacheable);
    }
	
	public String createCustomParam(String businessViewClientId, String dsId,
			String name, String alias, String desc, ValueType type, ParamExprType standByType,
			String standByValue, ParamExprType defaultType, String defaultValue,
			boolean display, boolean manual, ComponentType componentType,
			String componentDefine, ParamExprType rootType, String rootValue, DropDownTreeExtendType treeExtType, String checkedInStandby, boolean multSelect,String cacheable) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getWorkspace().createCustomParam(dsId, name, alias,
				desc, type, standByType, standByValue, defaultType, defaultValue,
				display, manual, componentType, componentDefine, rootType, rootValue, treeExtType, checkedInStandby, multSelect, cacheable);
	}

	public void setSelectFieldInfo(String businessViewClientId, String queryID,
			String fieldID, String alias, AggregateMethod aggregateMethod, String format) {
		// Updates the select field and then, only when this query is the view's main query
		// (compared by reference), changes the data type of the first output field that references
		// fieldID. COUNT and DISTINCT_COUNT make it INTEGER; any other method restores the source
		// field's type, so moving from COUNT back to another method undoes the INTEGER. A null
		// aggregateMethod throws NullPointerException in the switch.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		query.setSelectFieldInfo(fieldID, alias, aggregateMethod, format);
		//修改输出字段
		if (bo.getMainQuery()==query) {
			for (BusinessViewOutputFieldBO fieldBO : bo.getOutputFieldList()) {
				if (fieldBO.getReferencedFieldId().equals(fieldID)) {
					switch (aggregateMethod) {
					case COUNT:
					case DISTINCT_COUNT:
						fieldBO.setDataType(ValueType.INTEGER);
						break;
					default:
						// The source field is found by the same id the output field references,
						// and its declared type is copied.
						AbstractFieldBO abstractField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldID);
						ValueType originalType = abstractField.getDataType();
						fieldBO.setDataType(originalType);
						break;
					}
					break;
				}
			}
		}
	}

	public AbstractFieldBO getSelectFieldInfo(String businessViewClientId,
			String queryID, String fieldID) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		SQLQuery query = getSQLQueryById(bo, queryID);
		return query.getSelectField(fieldID);
	}

	public void closeBusinessView(String businessViewClientId) {
		// Accepts an unknown or already closed id: the lookup error is ignored, the session
		// attribute is removed anyway, and only a BO that was found has its kept connection closed
		// and goes back to the pool under its view id.
		BusinessViewBO bo = null;
		try{
			bo = getBusinessViewBOByClientId(businessViewClientId);
		}catch(Exception e){
			//在getBusinessViewBOByClientId如果bo为null抛出异常,在此不处理此异常
		}
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(businessViewClientId);
		if (bo != null){
			bo.closeKeepConnection();
			BusinessViewBOPool.getInstance().returnObject(bo.getId(), bo);
		}
	}

	public List<WarningBean> getWarnings(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// Each WarningBO is wrapped in a WarningBean, in the BO's order.
		List<WarningBean> result = new ArrayList<WarningBean>();
		for(WarningBO warnBo: bo.getWarnings()) {
			result.add(new WarningBean(warnBo));
		}
		return result;
				
	}
	
	public String createWarning(String businessViewClientId, String name,
			String expr, String format) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.createWarning(name, expr, format);
	}
	
	public boolean removeWarning(String businessViewClientId, String warnId){
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.removeWarning(warnId);
	}
	
	public WarningBean getWarning(String businessViewClientId, String warnId){
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return new WarningBean(bo.getWarning(warnId));
	}
	
	public void updateWarning(String businessViewClientId, String warnId,
			String name, String expr, String format) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.updateWarning(warnId, name, expr, format);
	}

	public String getMultiHeaders(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getMultiHeaders();
	}

	public void setMultiHeaders(String businessViewClientId, String multiHeaders) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.setMultiHeaders(multiHeaders);
	}

	public String getParamLayout(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.getParamLayout();
	}

	public void setParamLayout(String businessViewClientId, String paramLayout) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		bo.setParamLayout(paramLayout);
	}
	
	private boolean isFuncTypeAccssible(FunctionType funcType){
		// Asks the user manager whether the current user may use this function type, passing the
		// enum's name.
		IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
		return userManagerModule.isCurUserFuncTypeAccessible(funcType.name());
	}

	public BizViewPermissionModel getPermission(boolean doOpen, String vid) {
		// With doOpen true, all six query-kind flags are granted, and read and write come from the
		// current user's catalog rights on vid. With doOpen false, each flag comes from the
		// matching function-type right, and read and write keep the model's defaults.
		BizViewPermissionModel permission = new BizViewPermissionModel();		
		if( doOpen ){
			permission.setTextQuery(true);
			permission.setRawSqlQuery(true);
			permission.setBizViewManager(true);
			permission.setProcQuery(true);
			permission.setJavaQuery(true);
			permission.setOlapQuery(true);
		}else{
			permission.setTextQuery(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_SQLQUERY));
			permission.setRawSqlQuery(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_RAWSQLQUERY));
			permission.setBizViewManager(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_VISUALQUERY));		
			permission.setProcQuery(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_PROCEDUREQUERY));
			permission.setJavaQuery(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_JAVAQUERY));
			permission.setOlapQuery(isFuncTypeAccssible(FunctionType.CUSTOM_DEFINEDATASET_OLAPQUERY));
		}
		
		if (doOpen) {
			ICatalogTreeModule treeModule = FreeQueryModule.getInstance()
					.getCatalogTreeModule();
			permission.setRead(treeModule.isAccessible(vid, PurviewType.READ));
			permission.setWrite(treeModule.isAccessible(vid, PurviewType.WRITE));
		}
		
		return permission;
	}

	public void bindParamToProcParam(String businessViewClientId, String queryID, String basicProcParamId, String paramId) {
		// Silently ignored when the query is not a procedure query.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if (query instanceof ProcedureQuery) {
			((ProcedureQuery) query).bindParamToProcParam(basicProcParamId, paramId);
		}
	}
	
	public void bindParamToJavaParam(String businessViewClientId, String queryID, String basicProcParamId, String paramId) {
		// Silently ignored when the query is not a Java query.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if (query instanceof JavaQuery) {
			((JavaQuery) query).bindParamToJavaParam(basicProcParamId, paramId);
		}
	}
	
	public List<BasicProcedureParam> getProcParams(String businessViewClientId, String queryID) {
		// Returns null for anything other than a procedure query, including an unknown queryID.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if (query instanceof ProcedureQuery) {
			return ((ProcedureQuery) query).getProcParams();
		}
		return null;
	}
	
	public Map<String, String> getParamMap(String businessViewClientId, String queryID) {
		// Procedure and Java queries each have a parameter map; any other query gives null.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		AbstractQuery query = bo.getQueryById(queryID);
		if (query instanceof ProcedureQuery) {
			return ((ProcedureQuery) query).getParamMap();
		} else if(query instanceof JavaQuery) {
			return ((JavaQuery) query).getParamMap();
		}
		return null;
	}
	
	public List<NameValuePair> getAllTransformRules() {
		// Pairs each rule's id with a display name, its alias or, when that is null or empty, its
		// name.
		List<TransformRule> rules = MetaDataServiceImpl.getInstance().getAllTransformRules();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		@SuppressWarnings("rawtypes")
        Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			TransformRule rule = (TransformRule)iter.next();
			String alias = rule.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias = rule.getName();
			}
			NameValuePair pair = new NameValuePair(rule.getId(), alias);
			pairs.add(pair);
		}
		return pairs;
	}
	
	public List<NameValuePair> getAllMaskingRules() {
		// Same id and display-name pairing, for masking rules.
		List<MaskingRule> rules = MetaDataServiceImpl.getInstance().getAllMaskingRules();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		@SuppressWarnings("rawtypes")
        Iterator<MaskingRule> iter = rules.iterator();
		while (iter.hasNext()) {
			MaskingRule rule = iter.next();
			String alias = rule.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias = rule.getName();
			}
			NameValuePair pair = new NameValuePair(rule.getId(), alias);
			pairs.add(pair);
		}
		return pairs;
	}
	
	public List<NameValuePair> getAllTransformRulesByDataSourceId(String dataSourceId) {
		// Same pairing as getAllTransformRules, limited to the rules of one data source.
		List<TransformRule> rules = MetaDataServiceImpl.getInstance().getAllTransformRulesByDataSourceId(dataSourceId);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		@SuppressWarnings("rawtypes")
        Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			TransformRule rule = (TransformRule)iter.next();
			String alias = rule.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias = rule.getName();
			}
			NameValuePair pair = new NameValuePair(rule.getId(), alias);
			pairs.add(pair);
		}
		return pairs;
	}
	
	public void insertAudit(String id, String auditType, String status) {
		// A null status goes on as null, while a non-null status or an auditType that is not an
		// enum constant name throws IllegalArgumentException.
		ResAuditStatus rs = status == null ? null : ResAuditStatus.valueOf(status);
		ResAuditBO.getInstance().insertAudit(id, ResAuditType.valueOf(auditType), rs);
	}
	
	public void ignorePermissionAndStatus(boolean enabled) {
		// Stored under a fixed session key, so it applies to the whole session rather than to one
		// view.
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute("IgnorePermissionAndStatus", enabled);
	}
	
	public String checkOutputFields(String businessViewClientId) {
		// Returns the BO's own check result unchanged.
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		return bo.checkOutputFields();
	}

	public String getFormatedSqlString(String businessViewClientId) {
		// 获取SQL文本表达式
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// A raw-SQL main query supplies its own text; any other view uses the text of the BO's
		// combined expression. The text is formatted and then checked twice: first split into
		// nodes and joined again, then parsed by ExpressionBuilder. Only if both pass is the
		// formatted text returned; otherwise the error is logged and the unformatted text is
		// returned.
		String ret = "";
		if (bo.getMainQuery() != null
				&& bo.getMainQuery() instanceof RawSqlQuery) {
			ret = ((RawSqlQuery) bo.getMainQuery()).getExpressionText();
		} else {
			ret = bo.getExpression().getExpressionText();
		}

		// 格式化SQL
		String formattedSQL = new SqlText(ret).format();

		// 解析是否正确
		try {
			// 先解析语法
			List<NodeData> datas = ExpressionService.getInstance()
					.getExprNodeSequence(formattedSQL);
			String newSQL = ExpressionService.getInstance()
					.getExpressText(datas);
			// 再解析再本解析器上是否可运行
			ExpressionBuilder.parseExpression(newSQL);
			ret = formattedSQL;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return ret;
	}
	
	/**
	 * 根据存储过程获取目录树
	 * 
	 * @param dsId
	 * @param procId
	 * @return
	 */
	public List getBusinessViewCatalogTreeByProcedureId(String dsId, String procId) {
		// Returns a list by position: [data source element, procedure element, list of its
		// children, PARAMS element]. The data source is found without purview filtering but must
		// then grant REF access. A missing procedure gives META_PROC_NOT_EXISTS, and the PARAMS
		// slot is added without a null check.
		List result = new ArrayList();
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		//仅根据不带权限探测获取存储
		ICatalogElement dsElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(dsId);
		if (dsElement == null) throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		catalogTreeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
		result.add(dsElement);
		ICatalogElement procElement = catalogTreeModule.getCatalogElementById(procId);
		if (procElement == null) throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS);
		result.add(procElement);
		result.add(catalogTreeModule.getChildElements(procElement.getId()));
		result.add(catalogTreeModule.getCatalogElementById("PARAMS"));
		return result;
	}
	
	/**
	 * 根据数据源ID获取目录树
	 *
	 * @param dsId
	 * @return 包括节点本身以及子节点
	 */
    public List getBusinessViewCatalogTree(String dsId) {
        // Any QuararixException while building the tree, including a failed access check, is
        // rethrown as META_DATASOURCE_NOT_EXIST with the data source id as detail.
        try{
            return getCatalogTreeWithRowPermission(dsId, new String[0]);
        } catch(QuararixException e){
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
        }
    }

    private List getCatalogTreeWithRowPermission(String resId, String[] rootIds) {
        // The list is [resource element, list of its children, then each root found among ids].
        // With null or empty rootIds the five default roots are used, and roots that do not exist
        // are skipped rather than added as null. getRowPermissionCatalogTree relies on this
        // layout.
        List result = new ArrayList();
        ICatalogTreeModule treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
        //数据源或市场对象不在内置资源目录中，仅支持根据ID获取树节点
        ICatalogElement dsElement = treeModule.getCatalogElementByIdIgnorePurview(resId);
        if (dsElement == null)
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(resId);
        treeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
        result.add(dsElement);
        result.add(treeModule.getChildElements(dsElement.getId()));

        String[] ids = (rootIds != null && rootIds.length > 0) ? rootIds :
                new String[]{"BUSINESS_THEMES", "PARAMS", "USER_PROPERTIES", "FUNCTIONS", "DEFAULT_TREENODE"};

        for (String id : ids) {
            ICatalogElement elem = treeModule.getCatalogElementById(id);
            if(elem != null)
                result.add(elem);
        }
        return result;
    }

    /**
     * 根据数据源ID和业务主题获取目录树
     *
     * @param dsId
     * @param bizThemeId
     * @return 包括节点本身以及子节点
     */
    public List getRowPermissionCatalogTree(String dsId, String bizThemeId) {
        // Inserting at that index puts the theme right after the data source and its children
        // list, before the root folders: [ds, children, theme, BUSINESS_THEMES, PARAMS, ...]. A
        // null or empty bizThemeId leaves the plain data-source tree.
        List result = getBusinessViewCatalogTree(dsId);
        if (!StringUtil.isNullOrEmpty(bizThemeId))
        {
            ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
            ICatalogElement bizElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(bizThemeId);
            if (bizElement == null)
                throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST);

            catalogTreeModule.assertAccessible(bizElement.getId(), PurviewType.REF);
            //业务主题节点插入到下标2的位置
            result.add(2, bizElement);
        }
        return result;
    }
    
    /**
     * 根据数据表的Id获取行权限目录树
     *
     * @param resId
     * @return 包括节点本身以及子节点
     */
    public List getRowPermissionMppCatalogTree(String resId) {
        // Builds the tree for the MPP table mapped from resId, with only PARAMS, USER_PROPERTIES
        // and FUNCTIONS as extra roots; a null or empty resId returns null rather than an empty
        // list.
        if (!StringUtil.isNullOrEmpty(resId)) {
            BusinessViewScheduleService view = BusinessViewScheduleService.getInstance();
            String mppResId = view.getMppTableId(resId);
            return getCatalogTreeWithRowPermission(mppResId, new String[]{"PARAMS", "USER_PROPERTIES", "FUNCTIONS"});
        }
        return null;
    }

    public boolean isTableSetRowPermission(String tableId)
    {
        // True only when a row-permission record exists for the table and its expression is not
        // null or empty; the second lookup argument is passed as null.
        if (!StringUtil.isNullOrEmpty(tableId))
        {
            RowPermissionBO bo = RowPermissionService.getInstance().getRowPermissionByTableIdForClient(tableId, null);
            if (bo != null && !StringUtil.isNullOrEmpty(bo.getExpression())){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据业务主题获取目录树
     *
     * @param bizThemeId
     * @return 包括节点本身以及子节点
     */
    public List getBusinessViewByBizThemeCatalogTree(String bizThemeId) {
        // Same layout as the data-source tree, but built around the business theme and with
        // PARAMS, USER_PROPERTIES and FUNCTIONS as extra roots.
        List result = new ArrayList();
        ICatalogTreeModule treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
        //数据源或市场对象不在内置资源目录中，仅支持根据ID获取树节点
        ICatalogElement bizElement = treeModule.getCatalogElementByIdIgnorePurview(bizThemeId);
        if (bizElement == null)
            throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST).setDetail(bizThemeId);
        treeModule.assertAccessible(bizElement.getId(), PurviewType.REF);
        result.add(bizElement);
        result.add(treeModule.getChildElements(bizElement.getId()));

        String[] ids = new String[]{"PARAMS", "USER_PROPERTIES", "FUNCTIONS"};

        for (String id : ids) {
            ICatalogElement elem = treeModule.getCatalogElementById(id);
            if(elem != null)
                result.add(elem);
        }
        return result;
    }

    /**
     * 用于权限设置界面树
     * @param dsId
     * @return
     */
    public List getSystemResourceTree(String dsId) {
        // Collects [data source, its children], then root elements whose type is BUSINESS_THEMES,
        // FUNCTIONS or DB_FUNCTIONS, then the USER_PROPERTIES, PARAMS, FUNCTIONS and
        // BUSINESS_THEMES elements fetched by id when they exist. A null data-source lookup is
        // reported as META_DATASOURCE_NO_PERMISSION.
        List result = new ArrayList();
        ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
        ICatalogElement dsElement = catalogTreeModule.getCatalogElementById(dsId);
        if (dsElement == null) throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NO_PERMISSION);
        catalogTreeModule.assertAccessible(dsElement.getId(), PurviewType.REF);
        result.add(dsElement);
        result.add(catalogTreeModule.getChildElements(dsElement.getId()));
        for (ICatalogElement element : catalogTreeModule.getRootElements()) {
            try{
            	// A root type that is not a CatalogElementType constant makes valueOf throw
            	// IllegalArgumentException, which the empty catch turns into skipping that root.
            	CatalogElementType type = CatalogElementType.valueOf(element.getType());
            	switch (type) {
					case BUSINESS_THEMES:
					case FUNCTIONS:
					case DB_FUNCTIONS:
						result.add(element);
						break;
					default:
						break;
				}
            } catch(IllegalArgumentException e){}
        }
        
	    ICatalogElement tempElement = null;
		tempElement = catalogTreeModule.getCatalogElementById("USER_PROPERTIES");
		if (tempElement!=null) {
			result.add(tempElement);
		}

        tempElement = catalogTreeModule.getCatalogElementById("PARAMS");
        if (tempElement != null) {result.add(tempElement);}

        //增加函数目录
        ICatalogElement functionFolder = null;
        functionFolder = catalogTreeModule.getCatalogElementById("FUNCTIONS");
        if (functionFolder!=null) {
        	result.add(functionFolder);
    	}
        //增加业务主题树
        ICatalogElement bizThemeFolder = null;
        bizThemeFolder = catalogTreeModule.getCatalogElementById("BUSINESS_THEMES");
        if (bizThemeFolder!=null) {
        	result.add(bizThemeFolder);
    	}
        
        return result;
    }

    /**
     * 根据业务主题、业务对象、业务属性、过滤器等的列的ID或者参数、用户属性等的ID,获取这个对象所对应的数据源Id
     * 如果没有找到数据源的Id,会返回null
     * 
     * @param nodeId
     * @return 数据源Id
     */
    public String getDataSourceIdByTreeId(String nodeId) {
        // Finds the owning data source id from the node's type. A node type that is not a
        // CatalogElementType constant throws IllegalArgumentException from valueOf, and an unknown
        // node id or an unlisted type returns null.
        ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
        ICatalogElement node = catalogTreeModule.getCatalogElementById(nodeId);
        if (node == null)
            return null;
        BusinessView view;
        switch (CatalogElementType.valueOf(node.getType())) {
	        case BUSINESS_VIEW:
	        case TEXT_BUSINESS_VIEW:
	        case RAWSQL_BUSINESS_VIEW:		
	            //可视化对象的数据源
	            view = FreeQueryDAOFactory.getBusinessViewDAO().load(node.getId());
	            return view.getDataSource().getId();
	        case DATASOURCE:
	        case METRICDATASOURCE:
	        case UNIONDATASOURCE:
	        case SCRIPTDATASOURCE:
	        case QUARARIX_CACHE:
	        case JAVA_DATASOURCE:	
	            // Data-source nodes own themselves.
	            return node.getId();
	        case SCHEMA:
	        case BASETABLE:
	        case BASETABLE_REF:
	        case BASEVIEW:
	        case BASEVIEW_REF:
	        case BASEPROCEDURE:
	        case PROC_FIELD:
	        case FIELD:
	        case LINK_VIEWS:
	        case LINK_VIEW:
	        case CALC_FIELD:
	        case CALC_FIELDS:
	        case JAVA_QUERY_DEFINE:
	        case JAVA_QUERY_DEFINE_FIELD:
	        case BUSINESSVIEWS:
	            //字段，表，视图等，向上查找其所属的数据源节点
	            while (node != null) {
	                if (node.getType().equals(CatalogElementType.DATASOURCE.name()) 
	               	 || node.getType().equals(CatalogElementType.METRICDATASOURCE.name()) 
	               	 || node.getType().equals(CatalogElementType.UNIONDATASOURCE.name()) 
	               	 || node.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())
	               	 || node.getType().equals(CatalogElementType.QUARARIX_CACHE.name()) 
	               	 || node.getType().equals(CatalogElementType.JAVA_DATASOURCE.name()) 
	               	 || node.getType().equals(CatalogElementType.QUARARIX_UNIONDB.name()))
	                    break;
	                node = catalogTreeModule.getParentCatalogElement(node.getId());
	            }
	            if (node == null)
	                return null;
	            // 针对父目录为SMARTBI_UNIONDB，获取到SMARTBI_UNIONDB的ID。
	            ICatalogElement parent = catalogTreeModule.getParentCatalogElement(node.getId());
	            if(parent != null && "QUARARIX_UNIONDB".equals(parent.getType())){
	            	node = parent;
	            }
	            return node==null ? null : node.getId();
	        case FILTER:
	        case FILTERS:
	            //过滤器，向上查找其所属的业务主题或数据源节点
	            while (node != null) {
	                if (node.getType().equals(CatalogElementType.DATASOURCE.name())
	               	 || node.getType().equals(CatalogElementType.METRICDATASOURCE.name())
	               	 || node.getType().equals(CatalogElementType.SCRIPTDATASOURCE.name())
	               	 || node.getType().equals(CatalogElementType.QUARARIX_CACHE.name())
	               	 || node.getType().equals(CatalogElementType.UNIONDATASOURCE.name())
	               	 || node.getType().equals(CatalogElementType.QUARARIX_UNIONDB.name()))
	                    break;
	                node = catalogTreeModule.getParentCatalogElement(node.getId());
	                if(node != null && node.getType().equals(CatalogElementType.BUSINESS_THEME.name())){
		                BusinessTheme bt = FreeQueryDAOFactory.getBusinessThemeDAO().load(node.getId());
		    	    	DataSource ds = bt.getDataSource();
		    	    	return ds.getId();
	                }
	            }
	            return node==null ? null : node.getId();
	        case BUSINESS_THEME:
	            BusinessTheme theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(nodeId);
	            return theme.getDataSource().getId();
	        case BUSINESS_OBJECT:
	            BusinessObject obj = FreeQueryDAOFactory.getBusinessObjectDAO().load(nodeId);
	            return obj.getDataSource().getId();
	        case BUSINESS_ATTRIBUTE:
	            BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(nodeId);
	            return attr.getDataSource().getId();
	        case BUSINESS_VIEW_FIELD:
	            //可视化对象字段，取其所属可视化对象的数据源
	            node = catalogTreeModule.getParentCatalogElement(node.getId());
	            view = FreeQueryDAOFactory.getBusinessViewDAO().load(node.getId());
	            return view.getDataSource().getId();
	       	case PARAM:
	        case USER_PROPERTY:
	        	// Parameters and user properties are not tied to one data source and get the fixed
	        	// marker "ALL_DATASOURCE".
	        	return "ALL_DATASOURCE";
	        default:
	            return null;
        }
    }

	/**
	 * 检测被引用字段的正确性
	 * @param businessViewClientId
	 * @param queryId
	 * @param subQueryId
	 * @return
	 */
	public boolean checkNotLoop(String businessViewClientId, String queryId, String subQueryId) {
		// Returns true when the sub-query, or any query reached through its nested expressions and
		// SubQueryItems, has the id queryId, and false when the search finds none.
		AbstractQuery subQuery = getQuery(businessViewClientId, subQueryId);
		return checkNotLoopByQuery(subQuery, queryId);
	}
	
	private boolean checkNotLoopByQuery(AbstractQuery subQuery, String queryId){
		// A query matches by its own id first, and only then is its expression tree searched.
		boolean isNotLoop = false;
		if (StringUtil.equals(subQuery.getId(), queryId)) {
			return true;
		}
		isNotLoop = checkNotLoopByExpression(subQuery.getExpression(), queryId);
		return isNotLoop;
	}
	private boolean checkNotLoopByExpression(Expression expression, String queryId){
		// Goes into nested Expression items and SubQueryItems, ignores other items, and stops at
		// the first true. If sub-query S holds a SubQueryItem for query Q and queryId is Q, the
		// search returns true at that item.
		boolean isNotLoop = false;
		List<IExpressionItem> expressionItems = expression.getExpressionItems();
		for (int i = 0; i < expressionItems.size(); i++) {
			IExpressionItem item = expressionItems.get(i);
			if (item instanceof Expression) {
				Expression expressionItem = (Expression) item;
				isNotLoop = checkNotLoopByExpression(expressionItem, queryId);
                if(isNotLoop)
                	return isNotLoop;
			}
			if (item instanceof SubQueryItem) {
				SubQueryItem queryItem = (SubQueryItem) item;
				isNotLoop = checkNotLoopByQuery(queryItem.getQuery(), queryId);
                if(isNotLoop)
                	return isNotLoop;
			}			
		}
		
		return isNotLoop;
	}
	

	/**
	 * 根据记录的nodeId来判断是否对应当前数据源类型
	 * @param nodeId
	 * @param checkDbType
	 * @return
	 */
	public boolean isAccessibleDBFunctionNode(String nodeId, String checkDbType) {
		// Takes the second dot-separated part of nodeId as the database type and compares it
		// ignoring case: "a.T1.b" against "t1" is true. An id with no dot gives "" and matches
		// only an empty checkDbType.
		String typeFromID = "";
		String[] ids = nodeId.split("\\.");
		if(ids.length >= 2){
			typeFromID = ids[1];
		}
		return typeFromID.equalsIgnoreCase(checkDbType);
	}
	public void checkTextQueryValid(String dsId, String sql) {
		// 文本SQL忽略脚本类型数据源的高级功能。
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		// Script-driver data sources skip the check. The driver class is loaded from the data
		// source's dynamic library catalog, or else through the repository module's class loader
		// (read from its static classLoader field) or Class.forName, and a ScriptDriver subtype
		// returns at once. Any failure while finding the driver is ignored and the SQL is checked
		// as usual, as it is when the data source is not found.
		if (ds != null) {
			try {
				String driverClass = ds.getDriver();
				ClassLoader clzLoader = (ClassLoader)Class.forName("quararix.repository.DAOModule").getDeclaredField("classLoader").get(null);
				
				Class<?> clazz = null;
				try {
					clazz = DynamicLoadLibManager.loadClass(ds.getDriverCatalog(), driverClass);
				} catch (ClassNotFoundException e) {
					clazz = (clzLoader == null) ? Class.forName(driverClass) : clzLoader.loadClass(driverClass);
				}
				if (ScriptDriver.class.isAssignableFrom(clazz)) {
					return;
				}
			} catch (Exception e) {
			}
		}
		splitExp(sql);
	}
	
	private void splitExp(String sql) {
		// Splits the text into statements with SQLSplitRegex; at least one statement must be one
		// for which isComplexQuery is false, or BUSINESSVIEW_SELECT_FIELD_NULL is thrown. Then,
		// when the DDL/DML control switch is exactly "true", the first DDL or DML statement raises
		// SQLDDLDML_NO_PERMISSION with that statement as detail; with the switch off they pass.
		String[] sqlList = sql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		int len = sqlList.length;
		boolean isPass = false;
		for (int i = 0; i < len; i++) {
			String sqlStr = sqlList[i].trim().toLowerCase();
			if (!SQLPartUtil.isComplexQuery(sqlStr)){
				isPass = true;
				break;
			}
		}
		if (!isPass){
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL);
		}
		for(String sqlPart : sqlList){
	        if(SQLPartUtil.isDDLOrDMLSql(sqlPart)){
	            //DDL、DML语句管控开关已开启，需要判断此操作权限,否则直接执行
	            if("true".equals(SystemConfigService.getInstance().getValue("SQLDDLDMLAUTHORITY_CONTROL_SWITCH"))){
	                throw new QuararixException(FreeQueryErrorCode.SQLDDLDML_NO_PERMISSION).setDetail(sqlPart);
	            }
	        }
	    }
	}
	
	
	/**
	 * 根据可视化ID获取其关联的业务主题IDs
	 * @param bizViewId
	 * @return list
	 */
	public ArrayList<String> getThemeIdsByBizViewId(String bizViewId) {
		// The view is borrowed from the pool and returned in finally, so it goes back even when
		// reading the theme ids fails.
		BusinessViewBO bizViewBO = BusinessViewBOPool.getInstance().borrowObject(bizViewId);
		try{
			return bizViewBO.getRefThemeIds();
		}finally{
			BusinessViewBOPool.getInstance().returnObject(bizViewId, bizViewBO);
		}
	}

	public String getDataSourceType(String businessViewClientId) {
		BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
		// Returns the name of the data source's driver-type enum constant.
		return bo.getDataSource().getDriverType().name();
	}
	
	/**
	 * 判断表前是否有类似循环链的错误，例如：A表-》B表-》A表
	 * @param mainBizViewClientId 父表客户端Id
	 * @param subBizViewId 子表Id
	 * @return boolean
	 */
	public boolean checkRAWSQLQueryNotLoop(String mainBizViewClientId, String subBizViewId) {
		// Returns true when the sub-view is deleted or missing, has no main query, is the main
		// view itself, or when its raw SQL, followed through nested raw-SQL references, reaches
		// the main view's id. It returns false only when that search finds no such reference.
		// Lookup errors other than BUSINESSVIEW_VIEW_DELETED are rethrown.
		BusinessViewBO mainBizViewBO = getBusinessViewBOByClientId(mainBizViewClientId);
		//主表已经被删除，直接返回true
		if(mainBizViewBO == null){
			return true;
		}
		//子查询查不到，也代表子查询已经被删除，直接返回true,不判断是否有循环链
		AbstractQuery subQuery = null;
		try{
			BusinessViewBO subBizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(subBizViewId);
			if(subBizViewBO != null){
				subQuery = subBizViewBO.getMainQuery();
			}
		}catch(QuararixException e){
			if(e.getErrorCode().equals(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)){
				return true;
			}else{
				throw e;
			}
		}
		// References are compared with the main view's saved id, not its client id. The sub-view's
		// main query is cast to RawSqlQuery, so this check is for raw-SQL views.
		String mainBizViewId = mainBizViewBO.getBusinessViewId();
		if(subQuery != null && !StringUtil.equals(subBizViewId, mainBizViewId)){
			Expression subQueryExpr = new Expression(((RawSqlQuery)subQuery).getExpressionText(), subBizViewId);
			return checkRAWSQLQueryNotLoopByExpression(subQueryExpr, mainBizViewId);
		}
		return true;
	}
	
	
	private boolean checkRAWSQLQueryNotLoopByExpression(Expression subQueryExpr, String mainBizViewId){
		
		// Example: main view M and sub-view S, whose SQL refers to view T, whose SQL refers to M.
		// The item for T does not match M, so T's text is parsed into a new Expression and
		// searched, and there the item for M sets the result to true and ends the scan.
		boolean isNotLoop = false;
		
		List<IExpressionItem> expressionItems = subQueryExpr.getExpressionItems();
		
		for (int i = 0; i < expressionItems.size(); i++) {
			IExpressionItem item = expressionItems.get(i);
			if (item instanceof Expression) {
				Expression expressionItem = (Expression) item;
				isNotLoop = checkRAWSQLQueryNotLoopByExpression(expressionItem, mainBizViewId);
                if(isNotLoop)
                	return isNotLoop;
			}
			if (item instanceof RAWSQLQueryItem) {
				RAWSQLQueryItem queryItem = (RAWSQLQueryItem) item;
				RawSqlQuery query = (RawSqlQuery)queryItem.getQuery();
				if (StringUtil.equals(query.getViewId(),mainBizViewId)) {
					isNotLoop = true;
				} else {
					Expression expr = new Expression( query.getExpressionText(), query.getViewId());
					isNotLoop = checkRAWSQLQueryNotLoopByExpression(expr, mainBizViewId);
				}
                if(isNotLoop)
                	return isNotLoop;
			}			
		}
		
		return isNotLoop;
	}
	
	public void switchToKeepConnection(String businessViewClientId, boolean keepConnection) {
		// The client id is passed to the BO along with the flag.
		getBusinessViewBOByClientId(businessViewClientId).setKeepConnection(businessViewClientId, keepConnection);				
	}
	
	@Override
	public String getSQLStringByBusinessViewId(String businessViewId) {
		// Opens the saved view in a temporary session slot, renders its SQL with getSqlString and
		// closes the slot in finally, ignoring close errors; if opening throws, clientId stays
		// null and nothing is closed.
		String clientId = null;
		try {
			Object[] objs = openBusinessView(businessViewId);
			clientId = (String) objs[0];
			return getSqlString(clientId);
		} finally {
			if (clientId != null) 
				try{closeBusinessView(clientId);}catch(Exception e){}
		}
	}
	
	@Override
	public ViewMetaData openLoadDataView(String bizViewId,
			String paramsJsonArrStr, int rowsPerPage, boolean getTotalRows) {
		// Starts a paged data read for the SDK. A simple report is created and set up from the
		// view with audit on, each {"id", "value"} entry of the JSON array sets that parameter
		// (the value is passed for both value arguments), and a positive rowsPerPage is applied.
		// The returned report client id is what loadViewData and closeLoadDataView take.
		ViewMetaData result = new ViewMetaData();
		ClientReportService reportService = ClientReportService.getInstance();
		ClientReportView reportView = reportService.createSimpleReport();
		String reportClientId = reportView.getClientId();
		List<String> fieldNames = new ArrayList<String>();
		List<String> fieldTypes = new ArrayList<String>();
		// Stays -1 unless the caller asks for the total row count.
		int totalRows = -1;
		try {
			boolean needAudit = true;
			reportService.initFromBizViewEx(reportClientId, bizViewId, needAudit );
			
			if (!StringUtil.isNullOrEmpty(paramsJsonArrStr)) {
				JSONArray params = JSONArray.fromString(paramsJsonArrStr);
				for (int i = 0; i < params.length(); i++) {
					JSONObject param = params.getJSONObject(i);
					reportService.setParamValue(reportClientId, param.getString("id"), param.getString("value"), param.getString("value"));
				}
			}
			
			if (rowsPerPage > 0) {
				reportService.setRowsPerPage(reportClientId, rowsPerPage);
			}

			if (getTotalRows) {
				totalRows = reportService.getTotalRows(reportClientId);
			}
			// Field names are aliases and types are data-type names, in report field order; a null
			// field list leaves both lists empty.
			ArrayList<ReportField> reportFields = reportService.getReportBean(reportClientId).getFields();
			if (reportFields != null) {
				for (ReportField reportField : reportFields) {
					fieldNames.add(reportField.getAlias());
					fieldTypes.add(reportField.getDataType().name());
				}
			}
		} catch (QuararixException e) {
			// On a QuararixException the report is cleaned up and closed before the exception is
			// rethrown.
			closeLoadDataView(reportClientId);
			throw e;
		}
		result.setClientId(reportClientId);
		result.setTotalRowCount(totalRows);
		result.setFieldNames(fieldNames);
		result.setFieldTypes(fieldTypes);
		return result;
	}
	
	@Override
	public List<List<String>> loadViewData(String reportClientId, int pageNum) {
		// Turns one page of report cells into strings. Numbers use their toString forms, dates,
		// datetimes and times use the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone,
		// binary is standard Base64 (bytes 1, 2, 3 give "AQID"), and other types use toString.
		// Null cells stay null entries, and a null page from the report service is returned as
		// null.
		List<List<CellData>> dataList = ClientReportService.getInstance().getReportDataWS(reportClientId, pageNum);
		if (dataList == null) {
			return null;
		}
		List<List<String>> result = new ArrayList<List<String>>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Base64.Encoder encoder = Base64.getEncoder();
		for (List<CellData> cellDataList : dataList) {
			List<String> rowData = new ArrayList<String>(); 
			for (CellData cell : cellDataList) {
				String value = null;
				if (!cell.isNull()) {
					switch (cell.getType()) {
						case INTEGER:
							value = Integer.toString(cell.getIntValue());
							break;
						case DOUBLE:
							value = Double.toString(cell.getDoubleValue());
							break;
						case LONG:
							value = Long.toString(cell.getLongValue());
							break;
						case DATE:
						case DATETIME:
						case TIME:
							value = dateFormat.format(cell.getDateValue());
							break;
						case ASCII:
						case STRING:
							value = cell.getStringValue();
							break;
						case BINARY:
							value = encoder.encodeToString(cell.getByteArrayValue());
							break;
						default:
							value = cell.getValue().toString();
					}
				}
				rowData.add(value);
			}
			result.add(rowData);
		}
		return result;
	}
	
	@Override
	public void closeLoadDataView(String reportClientId) {
		ClientReportService reportService = ClientReportService.getInstance();
		// If the report is still in the session, its SQL result store is cleared and
		// clearInvalidateByBizViewId runs for its view id. closeQuery runs even when the session
		// no longer holds the report.
		SimpleReportBO reportBO = (SimpleReportBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(reportClientId);
		if (reportBO != null) {
			reportBO.clearSQLResultStore();
			reportService.clearInvalidateByBizViewId(reportBO.getBusinessViewId());
		}
		reportService.closeQuery(reportClientId);
	}

    /**
     * 创建RawSQL业务视图并保存
     *
     * @param datasourceId
     * @param sql
     * @param name
     * @param alias
     * @param desc
     * @param folderId
     */
    @Override
    public String createRawSqlQueryBusinessViewAndSave(String datasourceId, String sql, String name, String alias, String desc, String folderId) {
        // 1.创建RawSQLQuery可视化对象
        Object[] rawSqlQueryBusinessView = createBusinessView(datasourceId, true);

        // 2.设置RawSQL语句
        String businessViewClientId = (String) rawSqlQueryBusinessView[0];

        // The view was created as a text view, so it has no query yet; this call supplies the SQL.
        setRawSqlQueryValue(businessViewClientId, sql);

        // 3.重新获取boId
        String boId = getBOIdByClientId(businessViewClientId);

        // 4.模拟初始化过程，使输出字段生效
        ClientReportService reportService = ClientReportService.getInstance();
        // A temporary report set up from the view id, with audit, detects the output fields;
        // getOutputFieldList here only reads the BO's output fields and its result is not used.
        // The temporary report is closed before the save.
        ClientReportView reportView = reportService.createSimpleReport();
        String simpleReportClientId = reportView.getClientId();

        reportService.initFromBizViewEx(simpleReportClientId, boId, true);
        reportService.autoDetectOutputFields(simpleReportClientId);
        getOutputFieldList(businessViewClientId);
        reportService.closeQuery(simpleReportClientId);

        // 5.另存为
        FreeQueryModule.getInstance().getCatalogTreeModule().checkDuplicateName(folderId, name, alias);

        // saveAs runs after the duplicate-name check on the target folder, and the session view is
        // closed after saving.
        String retVal = saveAs(businessViewClientId, folderId, name, alias, desc);

        // 6. 关闭RawSQL业务视图
        closeBusinessView(businessViewClientId);

        return retVal;
    }

    /**
     * 更新RawSQLQuery业务视图
     *
     * @param businessViewId
     * @param sql
     */
    @Override
    public String updateRawSqlQueryBusinessView(String businessViewId, String sql) {
        // 1.打开RawSQL业务视图
        Object[] rawSqlQueryBusinessView = openBusinessView(businessViewId);
        // Same steps as creation, but the existing view is opened and then overwritten onto its
        // own id; a null description keeps the current one.
        String businessViewClientId = (String) rawSqlQueryBusinessView[0];

        // 2.设置RawSQL语句
        setRawSqlQueryValue(businessViewClientId, sql);

        // 3.重新获取boId
        String boId = getBOIdByClientId(businessViewClientId);

        // 4.模拟初始化过程，使输出字段生效
        ClientReportService reportService = ClientReportService.getInstance();
        ClientReportView reportView = reportService.createSimpleReport();
        String simpleReportClientId = reportView.getClientId();

        reportService.initFromBizViewEx(simpleReportClientId, boId, true);
        reportService.autoDetectOutputFields(simpleReportClientId);
        getOutputFieldList(businessViewClientId);
        reportService.closeQuery(simpleReportClientId);

        // 5.覆盖该业务视图
        String retVal = overwrite(businessViewClientId, boId, null);

        // 6. 关闭RawSQL业务视图
        closeBusinessView(businessViewClientId);
        return retVal;
    }

    /**
     * 当前数据库是否支持explain
     *
     * @param businessViewClientId 客户业务视图ID
     * @return
     */
    public boolean isSupportExplain(String businessViewClientId) {
        // Decided only by the data source's driver type, through SQLHelper.
        BusinessViewBO businessViewBO = getBusinessViewBOByClientId(businessViewClientId);
        DBType dbType = businessViewBO.getDataSource().getDriverType();
        return SQLHelper.isSupportExplain(dbType);
    }
    
    public boolean dropMppTable(String id)
    {
        // Maps the view id to the catalog ids of its MPP table and union MPP table. When the MPP
        // table element exists, the schedule service's drop is tried with errors ignored, and the
        // element is deleted either way; the union element is deleted when present. Returns true
        // for any non-empty id, even if neither element existed.
        if(!StringUtil.isNullOrEmpty(id)){
            BusinessViewScheduleService view = BusinessViewScheduleService.getInstance();
            String mppResId = view.getMppTableId(id);
            String unionResId =view.getUnionMppTableId(id);
            CatalogElement catalogElement = CatalogTreeModule.getInstance().getCatalogElementById(mppResId);
            if (catalogElement != null)
            {
                try {
                    BusinessViewScheduleService.getInstance().dropMppTable(id);
                }catch(Exception e){}
                CatalogTreeModule.getInstance().deleteCatalogElement(mppResId);
            }
            catalogElement = CatalogTreeModule.getInstance().getCatalogElementById(unionResId);
            if(catalogElement != null){
            	CatalogTreeModule.getInstance().deleteCatalogElement(unionResId);
            }
            return true;
        }
        return false;
    }
    
    public boolean dropMppTableByName(String name)
    {
        // Passes the name straight to the schedule service's dropMppTable, the same call
        // dropMppTable makes with a view id.
        if(!StringUtil.isNullOrEmpty(name)){    
        	BusinessViewScheduleService.getInstance().dropMppTable(name);
            return true;
        }
        return false;
    }
    
    /**
	 * 更新内置数据库视图字段遮置信息
	 * 
	 * @param view
	 */
	public void updatePublicMaskingRule(BusinessView view) {
		// Does nothing unless the framework is active. The view's define XML is parsed, the
		// children of the first outputfields element are taken, all masking-rule field records
		// with this view as source are deleted, and one record is made for each (rule, field)
		// pair. With no outputfields element the old records are still deleted and none are added.
		if (view != null && Framework.getInstance().isActived()) {
			String defineXml = view.getDefineXml();
			Document doc = XmlUtility.parse(defineXml);
			Element root = (Element) doc.getFirstChild();
			NodeList outputFieldNodeList = root.getElementsByTagName("outputfields");
			if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
				outputFieldNodeList = outputFieldNodeList.item(0).getChildNodes();
			}
			// 先删除所有有更改相关的字段
			FreeQueryDAOFactory.getMaskingRuleFieldDAO().deleteFieldBySourceId(view.getId());

			if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
				for (int i = 0; i < outputFieldNodeList.getLength(); i++) {
					// Each child node is cast to Element, so outputfields must hold only element
					// children for this loop to work.
					Element item = (Element) outputFieldNodeList.item(i);
					String ruleIds = item.getAttribute("masking-rule-id");
					String id = item.getAttribute("id");
					if (!StringUtil.isNullOrEmpty(ruleIds) && !StringUtil.isNullOrEmpty(id)) {
						String path = CatalogTreeModule.getInstance().getCatalogElementFullPath(id);
						// masking-rule-id holds a comma-separated list, so "r1,r2" on field f
						// gives records "r1.f" and "r2.f"; rule ids that load as null are skipped.
						// The alias falls back to the name attribute when empty, and the content
						// JSON holds type, catalog path and data type.
						String[] split = ruleIds.split(",");
						for (String ruleId : split) {
							MaskingRule mask = FreeQueryDAOFactory.getMaskingRuleDAO().load(ruleId);
							if (mask != null) {
								MaskingRuleField field = new MaskingRuleField();
								JSONObject obj = new JSONObject();
								obj.put("type", "BUSINESS_VIEW_FIELD");
								obj.put("path", path);
								obj.put("dataType", item.getAttribute("data-type"));
								field.setId(mask.getId() + "." + id);
								field.setFieldId(id);
								field.setFieldAlias(StringUtil.isNullOrEmpty(item.getAttribute("alias")) ? item.getAttribute("name") : item.getAttribute("alias"));
								field.setContent(obj.toString());
								field.setSource(3);// 内置数据库
								field.setSourceId(view.getId());
								field.setMaskingRule(mask);
								FreeQueryDAOFactory.getMaskingRuleFieldDAO().save(field);
							}
						}
					}
				}
			}
		}
	}
	
	public BusinessViewOutputFieldBO getBusinessViewOutputFieldBOById(String businessViewId, String fieldId) {
	    // Reads from the workspace of the view found by its saved id; a null lookup gives
	    // CATALOG_ELEMENT_NOT_FOUND.
	    BusinessViewBO businessViewBO = getBusinessViewBOById(businessViewId);
	    if (businessViewBO != null){
	        return businessViewBO.getWorkspace().getOutputFieldByID(fieldId);
	    }else{
	        throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
	    }
	}
	
    /**
     * 检测视图中挂载的Field所对应的字段是否发生变更(修改字段名称或者字段数据类型,给字段Alias赋值,修改字段描述,新增字段)
     * @param businessViewClientId
     * @return boolean 返回true表示视图中的字段发生变更,返回false表示视图中的字段没生变更
     */
    public boolean checkView(String businessViewClientId){
    	BusinessViewBO bo = getBusinessViewBOByClientId(businessViewClientId);
        return bo.isViewChange();
    }
    
}
