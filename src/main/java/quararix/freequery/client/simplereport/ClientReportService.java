/*
 * Exposes per-client report sessions to the web client and to SOAP callers through one shared
 * instance. A report is opened or created as a SimpleReportBO stored in the session state module
 * under a generated client id, and almost every public method first looks that object up with
 * getReportObject, which throws when the id is unknown. Opening a report builds a ClientReportView
 * from the business object, attaches or creates a parameter panel through the injected parameter
 * panel service, and applies parameter defaults according to the paramSetting lists kept in the
 * report's client config JSON. Data calls page through GridData and render HTML, and
 * prepareDataInPage can precompute defaults, row count and the first page as background jobs whose
 * results the WithFuture methods collect by matching job ids. Grid data filters loaded from
 * configuration may rewrite the page size and total row counts.
 */
package quararix.freequery.client.simplereport;

import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.config.ISystemConfigService;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.businessview.WarningBean;
import quararix.freequery.client.common.CommonService;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.client.parameter.ParamComboBean;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.export.ExcelTemplateDefine;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.export.TemplateFunction;
import quararix.freequery.expression.Expression;
import quararix.freequery.extension.ISDKGridDataFilter;
import quararix.freequery.facade.impl.SimpleReportServiceImpl;
import quararix.freequery.format.sql.SqlText;
import quararix.freequery.jump.JumpRuleBo;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.metadata.TextQuery;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.Condition;
import quararix.freequery.report.IReportListener;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.ReportFieldList;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ConditionGroupType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SysParams;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.IParameterPanelService;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.DAOModule;
import quararix.repository.IOperationLogModule;
import quararix.repository.IResource;
import quararix.repository.OperationLogModule;
import quararix.sdk.service.simplereport.ParamBean;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * Singleton service: the protected constructor and the static instance send callers through
 * getInstance, so all state held in fields, such as the lazily built filter chain and the injected
 * panel service, is shared by every session.
 */
@WebService(serviceName = "SimpleReportService", targetNamespace = "http://quararix/SimpleReportService")
public class ClientReportService implements ISimpleReportWebService, IModule, ISDKClientReportService {

	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static ClientReportService instance = new ClientReportService();

	protected ClientReportService() {

	}

	public static ClientReportService getInstance() {
		return instance;
	}

	/**
	 * Module lifecycle hook with no work to do; state is either built lazily or injected through
	 * setters.
	 */
	public void activate() {

	}

	private static final Logger log = Logger.getLogger(ClientReportService.class);

	/**
	 * Grid data filters built on first use by setRowsPerPage or getTotalRowsCount from configured
	 * class names; null until then, and shared across all report sessions.
	 */
	private List<ISDKGridDataFilter> gridDataFilterChain;

	/**
	 * Accessor for the facade singleton that creates and deletes reports.
	 */
	private SimpleReportServiceImpl getSimpleReport() {
		return SimpleReportServiceImpl.getInstance();
	}

	/**
	 * Creates an unsaved report that gets a freshly opened parameter panel; see
	 * createSimpleReportWithPanel.
	 */
	public ClientReportView createSimpleReport() {
		return createSimpleReportWithPanel(null, true);
	}

	/**
	 * Registers a new empty report object in the session under a new client id and returns the
	 * view the client uses to address it. When withPanel is true the report gets a panel: the one
	 * it already has, the one named by panelId, or a freshly opened one, and that panel's client
	 * id is copied into the view. The view also receives the report's page size, the system
	 * defaultRow flag inside gridProp of a new client config, the system auto-refresh flag and the
	 * retrieve-count setting.
	 */
	private ClientReportView createSimpleReportWithPanel(String panelId, boolean withPanel) {
		SimpleReportBO simpleReportBO = getSimpleReport().createReport();
		String clientId = generatClientId();
		this.addQueryObject(clientId, simpleReportBO);
		ClientReportView view = new ClientReportView();
		view.setClientId(clientId);
		if (withPanel) {
			if (simpleReportBO.getParameterPanel() == null) {
				if (panelId == null) {
					IParameterPanel panel = parameterPanelService.openParameterPanel();
					simpleReportBO.setParameterPanel(panel);
					view.setParameterPanelId(panel.getClientId());
				} else {
					IParameterPanel panel = parameterPanelService.getParameterPanel(panelId);
					simpleReportBO.setParameterPanel(panel);
					view.setParameterPanelId(panel.getClientId());
				}
			} else {
				view.setParameterPanelId(simpleReportBO.getParameterPanel().getClientId());
			}
		}
		// Reads the page size back through the session lookup, so this must come after
		// addQueryObject above.
		view.setRowsPerPage(getQueryDefaultRows(clientId));
		//添加是否为默认分页条数
		JSONObject configObj = new JSONObject();
		ISystemConfigService configService = FreeQueryModule.getInstance().getSystemConfigService();
		String defRowsSettingText = configService.getValue(SysParams.QUERY_DEFAULT_ROW_SETTING
				.name());
		// An unset or empty system value leaves the flag false; any text other than true, ignoring
		// case, also parses to false.
		boolean defRowsSetting = false;
		if (!StringUtil.isNullOrEmpty(defRowsSettingText)) {
			defRowsSetting = Boolean.parseBoolean(defRowsSettingText);
		}
		JSONObject gridProp = new JSONObject();
		gridProp.put("defaultRow", defRowsSetting);
		configObj.put("gridProp", gridProp);
		// The client config is built from scratch here, so any config the report object already
		// holds is not merged in.
		view.getReportBean().setClientConfig(configObj.toString());
		// The auto-refresh text from the system config is turned into a Boolean; only true,
		// ignoring case, gives true.
		view.getReportBean().setAutoRefresh(Boolean.valueOf(getReportAutoRefresh()));
		view.setRetrieveCountSettingValue(simpleReportBO.getRetrieveCountSettingValue());
		return view;
	}

	public void setBusinessViewId(String clientId, String viewId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setBusinessViewId(viewId);
	}

	public ReportField createReportField(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.createReportField(fieldId);
	}

	/**
	 * Sets the order number the next created field takes, then creates it, so the two calls must
	 * stay in this order.
	 */
	public ReportField createReportFieldWithOrder(String clientId, String fieldId, int order) {
		getReportObject(clientId).getOutputFields().setNextFieldOrder(order);
		return createReportField(clientId, fieldId);
	}

	/**
	 * Returns the raw-SQL output fields keyed by id in list order, each wrapped with its current
	 * sort direction.
	 */
	public Object getReportFieldsBySimpleReportBO(String clientId) {

		Map<String, ReportFieldWrapper> ret = new LinkedHashMap<String, ReportFieldWrapper>();
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);

		List<ReportField> fields = simpleReportBO.getRawSqlOutputFields();
		for (ReportField field : fields) {
			String orderByType = getOrderByType(clientId, field.getId());
			ret.put(field.getId(), new ReportFieldWrapper(field, orderByType));
		}
		return ret;
	}

	/**
	 * Copies business attribute aliases onto report fields, onto the fields of each report field's
	 * table, and onto the business view output fields with the same name. Nothing happens when
	 * either id is empty, or when the view is found but has no referenced themes. With isChange
	 * equal to false every field with a known attribute is renamed; otherwise a field is renamed
	 * only while its alias still equals the attribute name and the attribute has a different
	 * non-empty alias, so aliases a user has already changed are kept.
	 */
	private void syncFieldInfo(String clientId, String viewId, String isChange) {
		if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(viewId)) {
			return;
		}
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportField> allFields = simpleReportBO.getAllFields();
		BusinessViewBO view = MetaDataRuntimeContext.getInstance().searchBusinessView(viewId);
		List<BusinessViewOutputFieldBO> outputFieldList = null;
		if (view != null) {
			outputFieldList = view.getOutputFieldList();
			ArrayList<String> refThemeIds = view.getRefThemeIds();
			if (refThemeIds == null || refThemeIds.isEmpty()) {
				return;
			}
		}
		for (ReportField reportField : allFields) {
			if (!StringUtil.isNullOrEmpty(reportField.getRefId())) {
				BusinessAttribute businessAttribute = MetaDataServiceImpl
						.getInstance().getBusinessAttribute(reportField.getRefId());
				if (businessAttribute != null) {
					// Example: attribute name amt with alias Amount; a report field aliased amt
					// becomes Amount, while one aliased Total is left alone unless isChange is
					// false.
					if ("false".equals(isChange)
							|| (reportField.getAlias().equals(businessAttribute.getName())
							&& !StringUtil.isNullOrEmpty(businessAttribute.getAlias()) && !reportField
							.getAlias().equals(businessAttribute.getAlias()))) {
						// 字段名称
						reportField.setAlias(businessAttribute.getAlias());
						// 表达式字段名称
						ITable table = reportField.getTable();
						// Table fields are renamed only when their alias still equals the
						// attribute name and differs from the new alias.
						if (table != null) {
							List<? extends IField> fields = table.getFields();
							for (IField iField : fields) {
								if (iField instanceof AbstractFieldBO) {
									AbstractFieldBO field = (AbstractFieldBO) iField;
									if (field.getAlias().equals(businessAttribute.getName())
											&& !field.getAlias().equals(businessAttribute.getAlias())) {
										field.setAlias(businessAttribute.getAlias());
									}
								}
							}
						}
						// 业务视图字段名称
						for (BusinessViewOutputFieldBO field : outputFieldList) {
							if (field.getName().equals(reportField.getName())) {
								if (StringUtil.isNullOrEmpty(businessAttribute.getAlias())) {
									field.setAlias(field.getName());
								} else {
									field.setAlias(businessAttribute.getAlias());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 根据业务属性 配置 刷新 报表字段名称 修改表达是字段名称 业务视图字段名称
	 * @param clientId
	 * @param bizViewId
	 * @param needAudit
	 * @return
	 */
	public Object[] initCombinedFromBizViewEx(String clientId, String bizViewId, boolean needAudit, String isChange) {
		// Fields, warnings and parameters come from the view first; alias syncing then runs on the
		// report fields just created, and the addition step registers parameters and applies
		// defaults last.
		Object[] rtn = initFromBizView(clientId, bizViewId, needAudit);
		syncFieldInfo(clientId, bizViewId, isChange);
		return initFromBizViewAddition(rtn, clientId, bizViewId);
	}

	//添加参数并应用参数默认值
	private Object[] initFromBizViewAddition(Object[] rtn, String clientId, String bizViewId) {
		// Registers every parameter from slot 3 with the report and its panel, stores grid header
		// HTML in slot 8, then gives each report parameter a default value. Parameters whose id
		// contains .APPARAM. are resolved through a parameter proxy and replaced in the list by
		// the panel's own parameter object; others take the panel service's default, falling back
		// to setParamValueWithDefaultValue. A missing-value error is ignored only when the
		// parameter's component define sets noNull to true; any other failure propagates.
		ArrayList<? extends IParameter> paramsList = (ArrayList<? extends IParameter>) rtn[3];
		for (IParameter param : paramsList) {
			this.addNewParam(clientId, param.getId(), param.getAlias());
		}
		rtn[8] = new SimpleReportHTMLGenerator().generateGridHeader(this.getQuery(clientId));

		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		List<ReportParameterBO> params = simpleReportBO.getAllParams();
		// pList is the same list as params, viewed raw so that panel IParameter objects can be
		// stored into it; after the loop slot 3 may hold a mix of ReportParameterBO and IParameter
		// entries.
		List pList = params;
		for (int i = params.size() - 1; i >= 0; i--) {
			ReportParameterBO p = params.get(i);
			if (p.getId().contains(".APPARAM.")) {
				// The prefix skipped is OutputParameter. plus the client id plus one separator;
				// for client id abc the id OutputParameter.abc.APPARAM.x yields APPARAM.x. This
				// relies on the middle segment having the same length as the client id.
				String pid = p.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						// The proxy class is loaded by name only when first needed; any loading or
						// instantiation failure is rethrown as a business view client error.
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					}
					simpleReportBO.setParamProxy(pp);
					// The proxy is bound to the report's current panel, so it has to be created
					// after the panel exists.
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				List<String> values = simpleReportBO.getParameterPanel()
						.getParamDefaultValue(pid);
				// values holds the value at index 0 and the display value at index 1, the pairing
				// used throughout this class.
				simpleReportBO.getParameterPanel().setParameterValue(pid, values.get(0),
						values.get(1));
				pList.set(i, simpleReportBO.getParameterPanel()
						.getParams().get(pid));
			} else {
				try {
					// The panel service finds the default by the panel's client id; the value is
					// written both to the report parameter and to the panel so the two hold the
					// same value.
					List<String> values = parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), p.getId());
					p.setValue(values.get(0), values.get(1));
					simpleReportBO.getParameterPanel().setParameterValue(p.getId(), values.get(0), values.get(1));
				} catch (QuararixException e) {
					try {
						setParamValueWithDefaultValue(simpleReportBO.getParameterPanel(), p);
					} catch (QuararixException ex) {
						if (ex.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
							throw ex;
						}
						// Reached only for a missing-value error; the component define is parsed
						// to see whether the parameter is marked noNull.
						JSONObject define = JSONObject.fromString(p.getComponentDefine());
						if (!define.has("noNull") || !define.getBoolean("noNull")) {
							throw ex;
						}
					}
				}
			}
		}
		rtn[3] = params;

		return rtn;

	}

	/**
	 * Same as initCombinedFromBizViewEx without the alias sync step.
	 */
	public Object[] initFromBizViewEx(String clientId, String bizViewId, boolean needAudit) {
		Object[] rtn = initFromBizView(clientId, bizViewId, needAudit);
		return initFromBizViewAddition(rtn, clientId, bizViewId);
	}

	/**
	 * Lighter initialisation that fills only slots 0 (fields), 3 (parameters) and 6 (cache flag),
	 * without clearing cached view objects or running an audit. Non-proxy parameters whose last id
	 * segment matches a parameter of the parent panel take that parent's value, so a child report
	 * opens with the values its parent panel holds.
	 */
	public Object[] initFromBizViewInternal(String clientId, String bizViewId) {
		MetaDataRuntimeContext mdrtContext = MetaDataRuntimeContext.getInstance();
		BusinessViewBO bizViewBO = mdrtContext.searchBusinessView(bizViewId);

		Object[] ret = new Object[10];

		ret[0] = createReportFieldByBizView(clientId, bizViewId);

		ret[3] = getParameterList(clientId);
		ret[6] = bizViewBO.isEnabledCache();
		ArrayList<? extends IParameter> paramsList = (ArrayList<? extends IParameter>) ret[3];

		for (IParameter param : paramsList) {
			this.addNewParam(clientId, param.getId(), param.getAlias());
		}

		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		List<ReportParameterBO> params = simpleReportBO.getAllParams();
		List pList = params;
		for (int i = 0; i < params.size(); i++) {
			ReportParameterBO p = params.get(i);
			if (p.getId().contains(".APPARAM.")) {
				String pid = p.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR,
								e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				List<String> values = simpleReportBO.getParameterPanel()
						.getParamDefaultValue(pid);
				simpleReportBO.getParameterPanel().setParameterValue(pid, values.get(0),
						values.get(1));
				pList.set(i, simpleReportBO.getParameterPanel()
						.getParams().get(pid));
			} else {
				try {
					List<String> values = parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), p.getId());
					// paramKey keeps the leading dot, e.g. .year from OutputParameter.BV1.year, so
					// matching compares the whole last segment.
					String paramKey = p.getId().substring(p.getId().lastIndexOf("."));
					String parentPanelClientId = simpleReportBO.getParameterPanel().getParentPanelClientId();
					if (parentPanelClientId != null) {
						IParameterPanel parameterPanel = parameterPanelService.getParameterPanel(parentPanelClientId);
						if (parameterPanel != null) {
							Map<String, IParameter> map = parameterPanel.getParams();
							// When several parent parameters share the segment, the last one
							// iterated wins; only the value is copied, and the display value stays
							// the default one.
							if (map.size() > 0) {
								Set<String> raParams = map.keySet();
								for (String param : raParams) {
									if (param.substring(param.lastIndexOf(".")).equals(paramKey)) {
										p.setValue(map.get(param).getId(), map.get(param).getValue());
										values.set(0, map.get(param).getValue());
									}
								}
							}
						}
					}
					// This call overrides the setValue made in the loop above, writing the parent
					// value, if one matched, together with the default display value.
					p.setValue(values.get(0), values.get(1));
					simpleReportBO.getParameterPanel().setParameterValue(p.getId(), values.get(0), values.get(1));
				} catch (QuararixException e) {
					try {
						setParamValueWithDefaultValue(simpleReportBO.getParameterPanel(), p);
					} catch (QuararixException ex) {
						if (ex.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
							throw ex;
						}
						JSONObject define = JSONObject.fromString(p.getComponentDefine());
						if (!define.has("noNull") || !define.getBoolean("noNull")) {
							throw ex;
						}
					}
				}
			}
		}
		ret[3] = params;

		return ret;
	}

	/**
	 * Rebuilds the report's fields from the business view and returns a ten-slot array for the
	 * client: 0 field map, 1 warnings, 2 multi-header JSON, 3 parameters, 4 catalog type name, 5
	 * parameter layout, 6 cache flag, 7 JAVA query capabilities, 8 left empty for
	 * initFromBizViewAddition, 9 custom order rule flag. When needAudit is true, assertAudit runs
	 * on the view before any report state is touched.
	 */
	public Object[] initFromBizView(String clientId, String bizViewId, boolean needAudit) {
		// 清除服务器BO缓存
		MetaDataRuntimeContext mdrtContext = MetaDataRuntimeContext.getInstance();
		// Dropping the cached object and updating the pool entry keeps the lookup below from
		// reusing the copy held in the runtime map.
		mdrtContext.removeBusinessViewBOFromMap(bizViewId);

		final String viewId = bizViewId;
		// The pool only needs the id; the anonymous resource returns null for alias, description
		// and name.
		BusinessViewBOPool.getInstance().updateResource(new IResource() {
			@Override
			public String getAlias() {
				return null;
			}

			@Override
			public String getDesc() {
				return null;
			}

			@Override
			public String getId() {
				return viewId;
			}

			public String getName() {
				return null;
			}
		});

		BusinessViewBO bizViewBO = mdrtContext.searchBusinessView(bizViewId);
		if (needAudit) {
			bizViewBO.assertAudit();
		}
		Object[] ret = new Object[10];

		ret[0] = createReportFieldByBizView(clientId, bizViewId);

		ret[1] = getWarnings(clientId);
		ret[2] = getMultiHeaders(clientId);
		ret[3] = getParameterList(clientId);
		ret[5] = getParamLayout(clientId);
		ret[6] = bizViewBO.isEnabledCache();
		ret[9] = hasValidCustomOrderRule(clientId);

		// A view with no main query puts null in slot 4; any query type not listed maps to the
		// plain business view type.
		CatalogElementType catalogType = null;
		if (bizViewBO.getMainQuery() != null)
		{
			switch (bizViewBO.getMainQuery().getQueryType()) {
				case SQL:
					catalogType = CatalogElementType.BUSINESS_VIEW;
					break;
				case TEXT:
					catalogType = CatalogElementType.TEXT_BUSINESS_VIEW;
					break;
				case RAWSQL:
					catalogType = CatalogElementType.RAWSQL_BUSINESS_VIEW;
					break;
				case PROC:
					catalogType = CatalogElementType.PROC_BUSINESS_VIEW;
					break;
				// Only JAVA queries fill slot 7, listing ORDER and/or AGGREGATE according to what
				// the query supports; other types leave it null.
				case JAVA:
					catalogType = CatalogElementType.JAVA_BUSINESS_VIEW;
					JavaQuery javaQuery = (JavaQuery)bizViewBO.getMainQuery();
					List<String> supports = new ArrayList<String> ();
					if (javaQuery.isOrderSupport()) {
						supports.add("ORDER");
					}
					if (javaQuery.isAggregateSupport()) {
						supports.add("AGGREGATE");
					}
					ret[7] = supports;
					break;
				default:
					catalogType = CatalogElementType.BUSINESS_VIEW;
					break;
			}
			ret[4] = catalogType.name();
		}
		else {
			ret[4] = null;
		}

		return ret;
	}

	/**
	 * Replaces the report's output fields with one field per business view output field and
	 * returns them keyed by id with their sort direction, in display order. When the view defines
	 * multi-level headers, the order follows the header columns; output fields not named there are
	 * appended in their own order.
	 */
	private Map<String, ReportFieldWrapper> createReportFieldByBizView(String clientId, String bizViewId) {
		Map<String, ReportFieldWrapper> ret = new LinkedHashMap<String, ReportFieldWrapper>();
		BusinessViewBO bizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		List<BusinessViewOutputFieldBO> fields = null;
		String multiHeaders = bizViewBO.getMultiHeaders();
		if (!StringUtil.isNullOrEmpty(multiHeaders)) {
			fields = new ArrayList<BusinessViewOutputFieldBO>();
			JSONArray ja = JSONArray.fromString(multiHeaders);
			// multiHeaders is an array of columns, each an array of header rows, and the field id
			// is read from the last row; the row count comes from the first column, so every
			// column is expected to have the same depth. Example: columns naming F2 then F1, with
			// outputs F1, F2, F3, give the order F2, F1, F3.
			int lastRowIndex = ja.getJSONArray(0).length() - 1;
			List<BusinessViewOutputFieldBO> outputs = bizViewBO.getOutputFieldList();
			for (int i = 0; i < ja.length(); i++) {
				String fid = ja.getJSONArray(i).getJSONObject(lastRowIndex).getString("fieldid");
				for (BusinessViewOutputFieldBO field : outputs) {
					if (field.getId().equals(fid)) {
						fields.add(field);
						break;
					}
				}
			}
			for (BusinessViewOutputFieldBO field : outputs) {
				if (!fields.contains(field)) {
					fields.add(field);
				}
			}
		} else {
			fields = bizViewBO.getOutputFieldList();
		}
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.setBusinessViewId(bizViewId);
		// Erase last fields setting
		simpleReportBO.getOutputFields().removeAllFields();
		for (BusinessViewOutputFieldBO fieldElem : fields) {
			ReportField field = simpleReportBO.createReportFieldWithNoCheck(fieldElem.getId());
			String orderByType = getOrderByType(clientId, field.getId());
			ret.put(field.getId(), new ReportFieldWrapper(field, orderByType));
		}

		return ret;
	}

	/**
	 * RAWSQL views offer the fields detected from their SQL; other query types offer the business
	 * view output fields. The session report's view decides the type, while bizViewId selects
	 * which view to read.
	 */
	public List<IField> getAvailableFieldList(String clientId, String bizViewId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		QueryType type = simpleReportBO.getBusinessView().getMainQuery().getQueryType();
		if (QueryType.RAWSQL.equals(type)) {
			return getRawSqlAvailableFieldList(clientId, bizViewId);
		} else {
			return _getAvailableFieldList(clientId, bizViewId);
		}
	}

	private List<IField> _getAvailableFieldList(String clientId, String bizViewId) {
		BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		List<BusinessViewOutputFieldBO> bvOutputFieldList = bo.getOutputFieldList();

		List<IField> ret = new ArrayList<IField>();
		if (bvOutputFieldList != null) {
			for (BusinessViewOutputFieldBO outputField : bvOutputFieldList) {
				ret.add(outputField);
			}
		}
		return ret;
	}

	/**
	 * Falls back to the view's output fields while no raw SQL fields have been detected yet.
	 */
	private List<IField> getRawSqlAvailableFieldList(String clientId, String bizViewId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<IField> fields = (List) simpleReportBO.getRawSqlOutputFields();
		if (fields.size() == 0) {
			return _getAvailableFieldList(clientId, bizViewId);
		}
		return fields;
	}

	/**
	 * Returns whatever the report object stores for the field; used for every field wrapper and
	 * for the orderbys JSON.
	 */
	public String getOrderByType(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		return simpleReportBO.getOrderBy(fieldId);
	}

	@Override
	public int getTotalRows(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		return simpleReportBO.getTotalRows();
	}

	/**
	 * Copies the stored report's saved content into a new report record under a new id, records
	 * the source report id in the new record's description, and adds it to the catalog under
	 * parentNodeId. The copy is typed STORED_REPORT, which later makes
	 * getClientReportViewInPageInner disable its parameter panel; because the content is reloaded
	 * from storage, changes made only in the session are not carried over.
	 */
	public String cloneQuery(String clientId, String parentNodeId, String name, String alias,
							 String desc) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		Report report = FreeQueryDAOFactory.getReportDAO()
				.load(simpleReportBO.getId());
		Report report2 = new Report();
		report2.setId(UUIDGenerator.generate());
		report2.setAlias(alias);
		report2.setContent(report.getContent());
		report2.setDesc(simpleReportBO.getId());
		report2.setName(name);
		report2.setType("STORED_REPORT");
		FreeQueryDAOFactory.getReportDAO().save(report2);
		FreeQueryCatalogTreeHelper.getInstance().createSimpleReport(parentNodeId, report2);
		return report2.getId();
	}

	/**
	 * Runs the report object's explain and records an operation log entry naming the view's alias,
	 * id and catalog path.
	 */
	public GridData explainQuery(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		GridData gridData = simpleReportBO.explain();
		String logDetail = "{" + StringUtil.getLanguageValue("Viewname") + ":"
				+ simpleReportBO.getBusinessView().getAlias() + ";" + StringUtil.getLanguageValue("Views") + "ID:"
				+ simpleReportBO.getBusinessView().getId() + ";" + StringUtil.getLanguageValue("Path") + ":"
				+ FreeQueryModule.getInstance().getCatalogTreeModule()
				.getCatalogElementFullPath(simpleReportBO.getBusinessView().getId()) + "}";
		OperationLog.getInstance().addOperationLog(OperationType.BUSINESS_VIEW_EXPLAIN, logDetail);

		return gridData;
	}

	public boolean autoDetectOutputFields(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		return simpleReportBO.autoDetectOutputFields();
	}

	public void autoDetectOutputFieldsType(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.autoDetectOutputFieldsType();
	}

	@Override
	public List getReportData(String clientId, int pageNum) {
		return getReportDataInPage(clientId, pageNum, null);
	}

	/**
	 * Fetches one page of grid data and returns a nine-entry list: 0 display strings, 1 warnings,
	 * 2 order-bys, 3 raw values, 4 the view, 5 grid header and body HTML, 6 report header HTML, 7
	 * report tail HTML, 8 updated row count info. The view is rebuilt on every call, and when
	 * pageId is set, the page theme stored in the session under pageTheme_ plus pageId supplies
	 * the grid style for both the HTML and the view's client config.
	 */
	public List getReportDataInPage(String clientId, int pageNum, String pageId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		GridData gdata = simpleReportBO.getGridData(pageNum);

		List result = new ArrayList();
		ArrayList<ArrayList<String>> dataList = gridDataToList(gdata);
		ArrayList<ArrayList<String>> realDataList = gridRealDataToList(gdata);
		result.add(dataList);
		result.add(gdata.getWarnings());
		result.add(gdata.getOrderBys());
		result.add(realDataList);

		ClientReportView view = getViewInPageBySimpleReport(clientId, pageId, simpleReportBO);
		result.add(view);
		SimpleReportHTMLGenerator reportHTMLGenerator = new SimpleReportHTMLGenerator();
		if (!StringUtil.isNullOrEmpty(pageId)) {
			String gridStyle = "";
			JSONObject pageThemeObj =
					(JSONObject) FreeQueryModule.getInstance().getStateModule()
							.getSessionAttribute("pageTheme_" + pageId);
			if (null != pageThemeObj) {
				// optString gives the grid entry as text for the HTML generator, while
				// optJSONObject gives it as an object for the client config; without a theme in
				// the session the style stays empty.
				gridStyle = pageThemeObj.optString("grid");
				JSONObject jsonGridStyle = pageThemeObj.optJSONObject("grid");
				putGridStyleIntoClientReportView(jsonGridStyle, view);

			}
			reportHTMLGenerator.setGridStyle(gridStyle);
		}
		result.add(reportHTMLGenerator.generateGridHeaderAndBody(view, pageNum, gdata));
		result.add(reportHTMLGenerator.generateReportHeader());
		result.add(reportHTMLGenerator.generateReportTail());
		result.add(simpleReportBO.getUpdateRowCountInfo());

		return result;
	}

	/**
	 * Adds gridStyle into the bean's client config JSON; nothing changes when parsing the config
	 * yields null.
	 */
	private void putGridStyleIntoClientReportView(JSONObject gridStyle, ClientReportView view) {
		ClientReportBean reportBean = view.getReportBean();
		String config = reportBean.getClientConfig();
		JSONObject jsonConfig = JSONObject.fromString(config);

		if (jsonConfig != null) {
			jsonConfig.put("gridStyle", gridStyle);
			reportBean.setClientConfig(jsonConfig.toString());
		}
	}

	/**
	 * Rebuilds the view for the session report with init on, so panel defaults are checked again,
	 * then expands the header functions.
	 */
	public ClientReportView getViewInPageBySimpleReport(String clientId, String pageId,
														SimpleReportBO simpleReportBO) {
		ClientReportView view = getClientReportViewInPage(clientId, false, null, true, pageId);
		replaceAllFunctions(view);
		return view;
	}

	public List getReportDataWithFuture(String clientId, int pageNum) {
		return getReportDataWithFutureInPage(clientId, pageNum, null, true);
	}

	/**
	 * Takes the precomputed first-page result if prepareDataInPage queued one under the matching
	 * job id; take blocks until the job delivers. Any failure while waiting is logged and the page
	 * is then computed directly, as it is when no job exists or needGetDataFromJob is false.
	 * pageNum and pageId only affect that direct path.
	 */
	public List getReportDataWithFutureInPage(String clientId, int pageNum, String pageId,
											  boolean needGetDataFromJob) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BlockingQueue<Future> queue = simpleReportBO
				.takeResult("ClientReportService/getReportDataWithGridStyle/" + clientId);
		if (queue != null && needGetDataFromJob) {
			try {
				return (List) queue.take().get();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (ExecutionException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (Throwable t) {
				Logger.getLogger(getClass()).error(t.getMessage(), t);
			} finally {
				log("[future]getReportData");
			}
		}
		return getReportDataInPage(clientId, pageNum, pageId);
	}

	/**
	 * Collects both background results queued by prepareDataInPage into a map under list and
	 * totalRowsCount; an entry stays null when its queue is absent or waiting failed, and nothing
	 * is computed in its place.
	 */
	public Map<String, Object> getReportDataFromJobResult(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BlockingQueue<Future> queue = simpleReportBO
				.takeResult("ClientReportService/getReportDataWithGridStyle/" + clientId);
		List list = null;
		if (queue != null) {
			try {
				list = (List) queue.take().get();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (ExecutionException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (Throwable t) {
				Logger.getLogger(getClass()).error(t.getMessage(), t);
			} finally {
				log("[future]getReportData");
			}
		}

		queue = simpleReportBO.takeResult("ClientReportService/getTotalRowsCount/" + clientId);
		Integer totalRowsCount = null;
		if (queue != null) {
			try {
				totalRowsCount = (Integer) queue.take().get();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (ExecutionException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (Throwable t) {
				Logger.getLogger(getClass()).error(t.getMessage(), t);
			} finally {
				log("[future]getTotalRowsCount: " + clientId);
			}
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", list);
		map.put("totalRowsCount", totalRowsCount);
		return map;
	}

	@Override
	public List<List<CellData>> getRawLastReportData(String clientId) {
		List<List<CellData>> re = null;
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		GridData gdata = simpleReportBO.getLastGridData();
		if (gdata != null) {
			re = gdata.getData();
		} else {
			re = new ArrayList<List<CellData>>();
		}
		return re;
	}

	@Override
	public List<List<CellData>> getRawReportData(String clientId, int pageNum) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		GridData gdata = simpleReportBO.getGridData(pageNum);
		return gdata.getData();
	}

	/**
	 * Cancels a running query for the client; an empty id is ignored, and any exception, including
	 * a session object of the wrong type, is logged as a warning instead of thrown.
	 */
	public void cancelQuery(String clientId) {
		if (StringUtil.isNullOrEmpty(clientId)) return;

		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		try {
			SimpleReportBO simpleReportBO = (SimpleReportBO) stateModule.getSessionAttribute(clientId);
			if (simpleReportBO != null) {
				simpleReportBO.cancelQuery();
			}
		} catch (Exception e) {
			log.warn("Cancel Query Exception", e);
		}
	}

	/**
	 * Saves the session report as a new catalog entry in folderId and logs a create operation; the
	 * id is read after saveAs, so it is the id of the saved report.
	 */
	public String saveAs(String clientId, String name, String alias, String desc, String folderId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.saveAs(folderId, name, alias, desc);
		String logDetail = "{" + StringUtil.getLanguageValue("Reportname") + ":"
				+ simpleReportBO.getAlias() + ";" + StringUtil.getLanguageValue("Report") + "ID:"
				+ simpleReportBO.getId() + ";" + StringUtil.getLanguageValue("Path") + ":"
				+ FreeQueryModule
				.getInstance().getCatalogTreeModule().getCatalogElementFullPath(simpleReportBO.getId())
				+ "}";
		OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_CREATE, logDetail);
		return simpleReportBO.getId();
	}

	public String generatClientId() {
		return UUIDGenerator.generate();
	}

	/**
	 * Looks up the session report for clientId and throws REPORT_CLIENT_ERROR with the id as
	 * detail when none exists, so callers never receive null. It also calls getBusinessView so the
	 * view is loaded before the caller uses it.
	 */
	public SimpleReportBO getReportObject(String clientId) {
		SimpleReportBO simpleReportBO = (SimpleReportBO) FreeQueryModule.getInstance()
				.getStateModule().getSessionAttribute(clientId);
		if (simpleReportBO == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_CLIENT_ERROR).setDetail(clientId);
		}
		simpleReportBO.getBusinessView(); // 预先加载业务视图
		return simpleReportBO;
	}

	/**
	 * Stores the report object in session state under clientId; every later getReportObject call
	 * depends on this entry.
	 */
	private void addQueryObject(String clientId, SimpleReportBO query) {
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, query);
	}

	public ClientReportView getQuery(String clientId) {
		return getQueryInPage(clientId, null);
	}

	/**
	 * Rebuilds the view for an existing session report with init on, then replaces header
	 * functions with their values.
	 */
	public ClientReportView getQueryInPage(String clientId, String pageId) {
		ClientReportView view = getClientReportViewInPage(clientId, false, null, true, pageId);
		replaceAllFunctions(view);
		return view;
	}

	public ClientReportView openQueryWithoutInit(String queryId) {
		return openQueryWithParameterPanelInner(queryId, null, false);
	}

	/**
	 * If the client config has a header string, resolves its functions and stores the result as
	 * displayheader, leaving header itself unchanged so it can be resolved again on the next call.
	 */
	private void replaceAllFunctions(ClientReportView view) {
		ClientReportBean reportBean = view.getReportBean();
		String strClientConfig = reportBean.getClientConfig();
		JSONObject joClientConfig = null;
		if (null != strClientConfig && !strClientConfig.trim().equals("")) {
			joClientConfig = new JSONObject(strClientConfig);
		}
		if (null != joClientConfig && joClientConfig.has("header")) {
			String header = joClientConfig.getString("header");
			String newHeader = replaceAllFunctions(header, view.getClientId(),
					view.getReportBean());
			joClientConfig.put("displayheader", newHeader.toString());
			String strClientConfig2 = joClientConfig.toString();
			reportBean.setClientConfig(strClientConfig2);
		}
	}

	/**
	 * Replaces each call of a known function in header, written as Name(args), with the resolver's
	 * value, copying the text between matches unchanged. Arguments cannot contain a closing
	 * parenthesis, since the pattern stops at the first one, and there is no word boundary, so a
	 * name preceded by other letters still matches. Example: By CurrentUserName() at CurrentTime()
	 * produces two resolver calls with empty args and splices both results into the text.
	 */
	public static String replaceAllFunctions(String header, IFuncValueResolver resolver) {
		String patternString = "(CurrentUserAlias";
		patternString += "|CurrentUserName";
		patternString += "|CurrentReportName";
		patternString += "|CurrentUserGroupName";
		patternString += "|CurrentUserID";
		patternString += "|CurrentTime";
		patternString += "|CurrentDate";
		patternString += "|GetUserProperty";
		patternString += "|CurrentUserDefaultDepartmentName";
		patternString += "|GetParamValue";
		patternString += ")\\(([^)]*)\\)";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(header);
		int start = 0;
		StringBuilder newHeader = new StringBuilder();
		while (true) {
			// Each search starts at the end of the previous match in the original header, so
			// matches never overlap.
			boolean found = matcher.find(start);
			if (found == false) {
				break;
			}
			String funcName = matcher.group(1);
			String params = matcher.group(2);
			String funcValue = resolver.resolve(funcName, params);
			newHeader.append(header, start, matcher.start());
			newHeader.append(funcValue);
			start = matcher.end();
		}
		newHeader.append(header, start, header.length());
		return newHeader.toString();
	}

	/**
	 * Resolver used for report headers: GetParamValue takes a quoted alias and yields that
	 * parameter's display value, or its value when the display value is empty; every other
	 * function is evaluated by getFunctionValue for the client's report. If no parameter has the
	 * alias, the call text is left as written. Example: GetParamValue('Region') strips the first
	 * and last characters and looks up alias Region.
	 */
	public static String replaceAllFunctions(String header, String clientId,
											 final ClientReportBean reportBean) {
		IFuncValueResolver resolver = new IFuncValueResolver() {

			@Override
			public String resolve(String funcName, String params) {
				String funcValue = funcName + "(" + params + ")";
				if (null != reportBean && "GetParamValue".equals(funcName)) {
					String paramAlias = params;
					// Precondition: the argument has at least two characters, the enclosing
					// quotes.
					paramAlias = paramAlias.substring(1, paramAlias.length() - 1);
					List<ReportParameterBO> paramBOs = reportBean.getParams();
					for (ReportParameterBO param : paramBOs) {
						if (param.getAlias().equals(paramAlias)) {
							funcValue = param.getDisplayValue();
							if (StringUtil.isNullOrEmpty(funcValue)) {
								funcValue = param.getValue();
							}
							break;
						}
					}
				} else {
					funcValue = ClientReportService.getInstance().getFunctionValue(clientId,
							funcName);
				}
				return funcValue;
			}

		};
		return replaceAllFunctions(header, resolver);
	}

	@Override
	public ClientReportView openQuery(String queryId) {
		return openQueryInPage(queryId, null);
	}

	public ClientReportView openQueryInPage(String queryId, String pageId) {
		return openQueryWithParameterPanelInPage(queryId, null, pageId);
	}

	public ClientReportView openQueryWithParameterPanel(String queryId, String panelId) {
		return openQueryWithParameterPanelInPage(queryId, panelId, null);
	}

	public ClientReportView openQueryWithParameterPanelInPage(String queryId, String panelId,
															  String pageId) {
		return openQueryWithParameterPanelInnerInPage(queryId, panelId, true, pageId);
	}

	public ClientReportView openQueryWithParameterPanelInner(String queryId, String panelId,
															 boolean init) {
		return openQueryWithParameterPanelInnerInPage(queryId, panelId, init, null);
	}

	/**
	 * Opens a report into a new session entry and returns its view. An id of the form MEM. plus a
	 * business view id builds an unsaved report in memory from that view, e.g. MEM.BV1 uses view
	 * BV1, adding its fields and output parameters; any other id is loaded as a stored report. In
	 * the in-memory case a failure removes both the report and panel session entries before
	 * rethrowing. An empty client config becomes {}, and with init on, proxy parameter values are
	 * pushed back onto the panel.
	 */
	public ClientReportView openQueryWithParameterPanelInnerInPage(String queryId, String panelId,
																   boolean init, String pageId) {
		ClientReportView retView = null;
		// The page id is kept as a request attribute so it is visible further down this request.
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("pageId", pageId);
		if (queryId.startsWith("MEM.")) {
			// The in-memory report starts without a panel; one is created later when
			// getClientReportViewInPage runs with init on.
			ClientReportView clientReportView = createSimpleReportWithPanel(panelId, false);
			String clientId = clientReportView.getClientId();
			if (panelId == null) {
				panelId = clientReportView.getParameterPanelId();
			}

			String bizViewId = queryId.substring(4);
			try {
				BusinessViewBO bizViewBO = BusinessViewService.getInstance()
						.getBusinessViewBOById(bizViewId);
				if (bizViewBO != null) {
					createReportFieldByBizView(clientId, bizViewId);
					List<OutputParameter> params = bizViewBO.getOutputParameters();
					for (OutputParameter param : params) {
						addNewParamByOutputParam(clientId, param);
					}
				}
			} catch (QuararixException e) {
				FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
				FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(panelId);
				throw e;
			}
			retView = getClientReportViewInPage(clientId, false, panelId, init, pageId);
		} else {
			retView = getClientReportViewInPage(queryId, true, panelId, init, pageId);
		}

		String clientConfig = retView.getReportBean().getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			retView.getReportBean().setClientConfig("{}");
		}

		if (init) {
			resetClientReportViewParameterDefault(retView.getClientId());
		}
		return retView;
	}

	/**
	 * Returns lightweight Parameter copies holding only id, name and alias of the view's output
	 * parameters; when the lookup gives null the list is empty.
	 */
	public List<Parameter> getBusinessViewParams(String bizViewId) {
		try {
			BusinessViewBO bizViewBO = BusinessViewService.getInstance()
					.getBusinessViewBOById(bizViewId);
			if (bizViewBO != null) {
				List<Parameter> params = new ArrayList<Parameter>();
				List<OutputParameter> oparams = bizViewBO.getOutputParameters();
				if (oparams != null) {
					for (OutputParameter op : oparams) {
						Parameter p = new Parameter();
						p.setId(op.getId());
						p.setName(op.getName());
						p.setAlias(op.getAlias());
						params.add(p);
					}
				}
				return params;
			}
		} catch (QuararixException e) {
			throw e;
		}
		return new ArrayList<Parameter>();
	}

	public ClientReportView getClientReportView(String id, boolean isNew, String panelId,
												boolean init) {
		return getClientReportViewInPage(id, isNew, panelId, init, null);
	}

	public ClientReportView getClientReportViewInPage(String id, boolean isNew, String panelId,
													  boolean init, String pageId) {
		return getClientReportViewInPageInner(id, isNew, panelId, init, pageId, null);
	}

	/**
	 * Builds the client view for a report. A supplied pSimpleReportBO is used as given; otherwise
	 * isNew loads the stored report id into a new session entry, and false looks up an existing
	 * session report by client id. With init on, the parameter panel is created or reused and
	 * defaults applied; then, holding the locks of the report and its business view, the report
	 * bean, page size, sort directions and view type are set. Warnings, headers, charts and layout
	 * follow, and opening a stored report (isNew) writes a search operation log.
	 */
	public ClientReportView getClientReportViewInPageInner(String id, boolean isNew,
														   String panelId, boolean init, String pageId, SimpleReportBO pSimpleReportBO) {
		String queryId = null;
		String clientId = null;
		SimpleReportBO simpleReportBO = null;
		if (pSimpleReportBO == null) {
			if (isNew) {
				queryId = id;
				clientId = generatClientId();
				simpleReportBO = new SimpleReportBO(queryId);
				addQueryObject(clientId, simpleReportBO);
			} else {
				clientId = id;
				simpleReportBO = getReportObject(clientId);
				queryId = simpleReportBO.getId();
			}
		} else {
			clientId = id;
			simpleReportBO = pSimpleReportBO;
			queryId = simpleReportBO.getId();
		}

		ClientReportView view = new ClientReportView();
		view.setClientId(clientId);

		// Copies made by cloneQuery carry the STORED_REPORT type, so their parameter panel is
		// shown disabled.
		if (simpleReportBO.getReport() != null && simpleReportBO.getReport().getType() != null
				&& simpleReportBO.getReport().getType().equals("STORED_REPORT")) {
			view.setParameterPanelDisable(true);
		}

		if (init) {
			boolean panelNull = simpleReportBO.getParameterPanel() == null;
			if (panelNull) {
				IParameterPanel panel = null;
				if (panelId == null) {
					panel = parameterPanelService.openParameterPanel();
				} else {
					panel = parameterPanelService.getParameterPanel(panelId);
				}
				simpleReportBO.setParameterPanel(panel);
			}

			List<ReportParameterBO> params = simpleReportBO.getAllParams();
			// Any non-null request attribute under this key forces defaults onto every parameter,
			// regardless of the per-parameter lists.
			boolean allParamApplyDefaultValue = FreeQueryModule.getInstance().getStateModule()
					.getRequestAttribute(
							"initFromBizViewEx_allParamApplyDefaultValue") != null;
			// A panel created just now must be filled: the apply and no-apply lists are first
			// completed for parameters in neither list, then each parameter is added to the panel.
			if (panelNull) {
				resetParameterSetting(simpleReportBO);
				String clientConfig = simpleReportBO.getClientConfig();
				JSONObject json = StringUtil.isNullOrEmpty(clientConfig) ? null : new JSONObject(
						clientConfig);
				// New reports always take defaults; saved ones take them only when the config
				// carries a noApplyDefaultValueParams list, and then only for parameters outside
				// that list.
				boolean useDefaultValue = simpleReportBO.isNewReport();
				JSONArray arrSaveValue = null;
				if (json != null && json.has("paramSetting")) {
					JSONObject paramSetting = json.optJSONObject("paramSetting");
					if (paramSetting != null && paramSetting.has("noApplyDefaultValueParams")) {
						arrSaveValue = paramSetting.optJSONArray("noApplyDefaultValueParams");
						useDefaultValue = true;
					}
				}

				IParameterPanel panel = simpleReportBO.getParameterPanel();
				for (int i = 0; i < params.size(); i++) {
					ReportParameterBO param = params.get(i);
					// Proxy-backed parameters are created by the proxy from their short id and
					// added to the panel without a default being set here.
					if (param.getId().contains(".APPARAM.")) {
						String pid = param.getId().substring(
								"OutputParameter.".length() + clientId.length() + 1);
						if (simpleReportBO.getParamProxy() == null) {
							IParameterProxy pp;
							try {
								pp = (IParameterProxy) Class.forName(
										"quararix.olap.OlapParameterProxy").newInstance();
							} catch (InstantiationException e) {
								throw new QuararixException(
										FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							} catch (IllegalAccessException e) {
								throw new QuararixException(
										FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							} catch (ClassNotFoundException e) {
								throw new QuararixException(
										FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
							}
							simpleReportBO.setParamProxy(pp);
							pp.setPanel(simpleReportBO.getParameterPanel());
						}
						IParameter p = simpleReportBO.getParamProxy().createParameter(pid);
						panel.addParameter(p);
					} else {
						if (param.getDataSource() != null) {
							// Called only for its side effect; the returned name is discarded.
							param.getDataSource().getName();
						}
						panel.addParameter(param);
						// Evaluated as (not in the no-apply list and useDefaultValue) or forced;
						// e.g. a saved report whose config lacks the no-apply list keeps its saved
						// values unless forced.
						if (!arrContains(arrSaveValue, param.getId()) && useDefaultValue
								|| allParamApplyDefaultValue) {
							setParamValueWithDefaultValue(panel, param);
						}
					}
				}
				view.setParameterPanelId(panel.getClientId());
			} else {
				// An existing panel keeps its values; only parameters still without a value get
				// defaults, and only if the apply list is absent or names them, unless defaults
				// are forced.
				view.setParameterPanelId(simpleReportBO.getParameterPanel().getClientId());
				if (panelId == null) {
					panelId = simpleReportBO.getParameterPanel().getClientId();
				}
				IParameterPanel panel = parameterPanelService.getParameterPanel(panelId);
				if (panel != null) {
					for (ReportParameterBO param : params) {
						String paramId = param.getId();
						if (paramId.contains(".APPARAM.")) {
							paramId = paramId.substring("OutputParameter.".length()
									+ clientId.length() + 1);
						}
						// The client config is parsed again for every parameter; its content does
						// not change inside this loop.
						String clientConfig = simpleReportBO.getClientConfig();
						if (StringUtil.isNullOrEmpty(clientConfig)) {
							clientConfig = "{}";
						}
						JSONObject json = new JSONObject(clientConfig);
						JSONArray array = null;
						JSONArray noApplyArr = null;
						if (json.has("paramSetting")) {
							JSONObject paramSetting = json.optJSONObject("paramSetting");
							if (paramSetting != null && paramSetting.has("applyDefaultValueParams")) {
								array = paramSetting.optJSONArray("applyDefaultValueParams");
							}
						}
						IParameter tParam = panel.getParameter(paramId);
						boolean hasValue = tParam.hasValue();
						// Evaluated as (no value and (no apply list or listed)) or forced.
						// Example: with an apply list of [A], a parameter B that has no value is
						// left empty.
						if (hasValue == false && (array == null || arrContains(array, paramId))
								|| allParamApplyDefaultValue) {
							List<String> defaultValue = null;
							try {
								defaultValue = panel.getParamDefaultValue(paramId);
							} catch (QuararixException e) {
								if (e.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
									throw e;
								}

								// A missing default is tolerated only when the component define
								// marks the parameter noNull; the panel value is then left as it
								// is.
								JSONObject define = JSONObject.fromString(tParam.getComponentDefine());
								if (!define.has("noNull") || !define.getBoolean("noNull")) {
									throw e;
								}
							}

							if (defaultValue != null) {
								panel.setParameterValue(paramId, defaultValue.get(0),
										defaultValue.get(1));
							}
						}
					}
				}

			}
			// Parameters the report lists as new get their value and display value from the panel
			// service's default, written onto the report parameter only; a null result leaves them
			// unchanged.
			List<ReportParameterBO> newReportParameters = simpleReportBO.getNewReportParameters();
			for (ReportParameterBO param : newReportParameters) {
				String paramId = param.getId();
				if (paramId.contains(".APPARAM.")) {
					paramId = paramId.substring("OutputParameter.".length() + clientId.length() + 1);
				}
				ArrayList<String> values =
						parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
				if (values != null) {
					param.setValue(values.get(0));
					param.setDisplayValue(values.get(1));
				}
			}

		}
		// The report lock is taken first and the business view lock second.
		synchronized (simpleReportBO) {
			synchronized (simpleReportBO.getBusinessView()) {
				ClientReportBean reportBean = getReportBean(clientId);
				view.setReportBean(reportBean);

				String clientConfig = reportBean.getClientConfig();
				boolean useSysDefRowsPerPage = true;
				if (StringUtil.isNullOrEmpty(clientConfig)) {
					clientConfig = "{}";
				}
				ISystemConfigService configService = FreeQueryModule.getInstance()
						.getSystemConfigService();
				JSONObject configObj = new JSONObject(clientConfig);
				String defRowsSettingText = configService.getValue(SysParams.QUERY_DEFAULT_ROW_SETTING
						.name());
				boolean defRowsSetting = false;
				if (!StringUtil.isNullOrEmpty(defRowsSettingText)) {
					defRowsSetting = Boolean.parseBoolean(defRowsSettingText);
				}
				// The defaultRow flag decides whether the system page size applies: absent means
				// the system setting decides, false keeps the report's own size, and true keeps
				// the system size. The resolved flag is written back into the config; a config
				// without gridProp gets one holding the system setting, and the system page size
				// is then used.
				if (configObj.has("gridProp")) {
					JSONObject gridProp = configObj.getJSONObject("gridProp");
					if (!gridProp.has("defaultRow")) {
						useSysDefRowsPerPage = defRowsSetting;
					} else if (!gridProp.getBoolean("defaultRow")) {
						useSysDefRowsPerPage = false;
					}
					gridProp.put("defaultRow", useSysDefRowsPerPage);//如果修改了"使用系统默认条数"，则重新保存值
				} else {
					JSONObject gridProp = new JSONObject();
					gridProp.put("defaultRow", defRowsSetting);
					configObj.put("gridProp", gridProp);
				}

				if (useSysDefRowsPerPage) {
					String defRowsPerPage = configService.getValue(SysParams.QUERY_DEFAULT_ROWS
							.name());
					// An unset system value means 100 rows; values above 1000 are capped, e.g.
					// 5000 becomes 1000. A non-numeric value makes parseInt throw.
					int rowsPerPage = defRowsPerPage == null ? 100 : Integer
							.parseInt(defRowsPerPage);
					if (rowsPerPage > 1000) {
						rowsPerPage = 1000;
					}
					view.setRowsPerPage(rowsPerPage);
				} else {
					view.setRowsPerPage(simpleReportBO.getRowsPerPage());
				}
				clientConfig = configObj.toString();
				reportBean.setClientConfig(clientConfig);

				// Copied on every rebuild so the client sees the report's current retrieve-count
				// setting.
				view.setRetrieveCountSettingValue(simpleReportBO.getRetrieveCountSettingValue());

				Iterator<ReportField> fields = null;
				// A raw SQL view with detected fields uses those fields for both the bean and the
				// sort list; otherwise the bean keeps all report fields as set by getReportBean.
				if (simpleReportBO.getBusinessView().isRawSqlView()
						&& simpleReportBO.getRawSqlOutputFields().size() > 0) {
					fields = simpleReportBO.getRawSqlOutputFields().iterator();
					view.getReportBean().setFields(simpleReportBO.getRawSqlOutputFields());
				} else {
					fields = simpleReportBO.getAllFields().iterator();
				}

				// 通过json来转换view中的orderbys字段
				StringBuffer sb = new StringBuffer(200);
				// Hand-built JSON array of id and orderby pairs, e.g. one field F1 gives
				// [{"id":"F1","orderby":"..."}] with its getOrderByType result; line breaks are
				// stripped from ids.
				sb.append("[");
				while (fields.hasNext()) {
					sb.append("{");
					ReportField field = fields.next();
					sb.append("\"id\":\"");
					sb.append(field.getId().replaceAll("(\r\n|\r|\n|\n\r)", ""));
					sb.append("\",");

					sb.append("\"orderby\":\"");
					sb.append(getOrderByType(clientId, field.getId()));
					sb.append("\"");
					sb.append("}");
					// The comma is written only between entries, so the array has no trailing
					// comma.
					if (fields.hasNext()) {
						sb.append(",");
					}
				}
				sb.append("]");
				view.setOrderBys(sb.toString());
				view.setHasValidCustomOrderRule(simpleReportBO.hasValidCustomOrderRule());
				CatalogElementType catalogType = null;
				// Unlike initFromBizView, query types not listed here leave the type null.
				if (simpleReportBO.getBusinessView().getMainQuery() != null)
				{
					switch (simpleReportBO.getBusinessView().getMainQuery().getQueryType()) {
						case SQL:
							catalogType = CatalogElementType.BUSINESS_VIEW;
							break;
						case TEXT:
							catalogType = CatalogElementType.TEXT_BUSINESS_VIEW;
							break;
						case RAWSQL:
							catalogType = CatalogElementType.RAWSQL_BUSINESS_VIEW;
							break;
						case PROC:
							catalogType = CatalogElementType.PROC_BUSINESS_VIEW;
							break;
						case JAVA:
							catalogType = CatalogElementType.JAVA_BUSINESS_VIEW;
							JavaQuery javaQuery = (JavaQuery)simpleReportBO.getBusinessView().getMainQuery();
							List<String> supports = new ArrayList<String> ();
							if (javaQuery.isOrderSupport()) {
								supports.add("ORDER");
							}
							if (javaQuery.isAggregateSupport()) {
								supports.add("AGGREGATE");
							}
							view.getReportBean().setJavaQuerySupports(supports);
							break;
						default:
							break;
					}
				}
				view.getReportBean().setBusinessViewType(catalogType);
			}
		}
		view.setWarnings(getWarnings(clientId));
		view.setMultiHeaders(getMultiHeaders(clientId));
		view.setCharts(getCharts(clientId));
		// With a page id, chart options are produced for that page.
		if (StringUtil.isNullOrEmpty(pageId)) {
			view.setChartOptions(getChartOptions(clientId));
		} else {
			view.setChartOptions(getChartOptionsInPage(clientId, pageId));
		}
		view.setParamLayout(getParamLayout(clientId));
		view.setIsEnabledCache(simpleReportBO.getBusinessView().isEnabledCache());

		// add open report's operation log
		// I2c94902b1637b197011637b5e69a0016不添加日志
		if (!simpleReportBO.getId().equals("I2c94902b1637b197011637b5e69a0016")) {
			// Only reports opened from storage (isNew) are logged; views rebuilt for an existing
			// session are not.
			if (isNew) {
				String logDetail = new StringBuilder()
						.append("{id:'")
						.append(simpleReportBO.getId())
						.append("',name:'")
						.append(simpleReportBO.getName())
						.append("',alias:'")
						.append(simpleReportBO.getAlias())
						.append("',type:'")
						.append("SIMPLE_REPORT")
						.append("',path:'")
						.append(FreeQueryModule.getInstance().getCatalogTreeModule()
								.getCatalogElementFullPath(simpleReportBO.getId())).append("'}")
						.toString();
				OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_SEARCH,
						logDetail);
			}
		}
		return view;
	}


	/**
	 * Completes the apply and no-apply default lists in the report's client config: each report
	 * parameter not yet in either list is added to one of them according to the system
	 * PARAMETER_DEFAULT setting, where unset counts as true. Reports without report parameters are
	 * left untouched. Example: with PARAMETER_DEFAULT false and lists [A] and [], a new parameter
	 * B gives lists [A] and [B].
	 */
	private void resetParameterSetting(SimpleReportBO simpleReportBO) {
		List<ReportParameterBO> reportParams = simpleReportBO.getReportParams();
		if (reportParams != null && reportParams.size()!= 0) {
			String clientConfig = simpleReportBO.getClientConfig();
			JSONObject json = StringUtil.isNullOrEmpty(clientConfig) ? new JSONObject() : new JSONObject(
					clientConfig);
			JSONObject paramSetting = json.optJSONObject("paramSetting");
			if (paramSetting == null) {
				paramSetting = new JSONObject();
				json.put("paramSetting", paramSetting);
			}
			JSONArray applyDefaultValueParams = paramSetting.optJSONArray("applyDefaultValueParams");
			JSONArray noApplyDefaultValueParams = paramSetting.optJSONArray("noApplyDefaultValueParams");
			if (applyDefaultValueParams == null) {
				applyDefaultValueParams = new JSONArray();
				paramSetting.put("applyDefaultValueParams", applyDefaultValueParams);
			}
			if (noApplyDefaultValueParams == null) {
				noApplyDefaultValueParams = new JSONArray();
				paramSetting.put("noApplyDefaultValueParams", noApplyDefaultValueParams);
			}
			String paramDef = ConfigClientService.getInstance().getConfigValue(SysParams.PARAMETER_DEFAULT);
			boolean paramDefault = paramDef == null ? true : "true".equals(paramDef);
			for (ReportParameterBO param : reportParams) {
				String id = param.getId();
				// The lists are converted again for every parameter, so ids added earlier in this
				// loop are seen and a repeated id is added only once.
				List applyDefaultValueList = JSONArray.toList(applyDefaultValueParams);
				List noApplyDefaultValueList = JSONArray.toList(noApplyDefaultValueParams);
				if (!applyDefaultValueList.contains(id) && !noApplyDefaultValueList.contains(id)) {
					if (paramDefault) {
						applyDefaultValueParams.put(id);
					} else {
						noApplyDefaultValueParams.put(id);
					}
				}
			}
			simpleReportBO.setClientConfig(json.toString());
		} else {
			return;
		}
	}

	/**
	 * Sets the panel's default onto the given parameter object. A result with fewer than two
	 * entries is ignored, and a missing-value error is swallowed while any other error propagates.
	 */
	private void setParamValueWithDefaultValue(IParameterPanel panel, IParameter param) {
		String paramId = param.getId();
		try {
			ArrayList<String> data = panel.getParamDefaultValue(paramId);
			if (data != null && data.size() > 1) {
				param.setValue(data.get(0), data.get(1));
			}
		} catch (QuararixException ex) {
			if (ex.getErrorCode() != FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
				throw ex;
			}
		}
	}

	/**
	 * Pushes each proxy parameter's stored value and display value back onto the panel when that
	 * parameter is in the no-apply list, or is absent from the apply list while the system default
	 * setting is false. Non-proxy parameters are not touched.
	 */
	private void resetClientReportViewParameterDefault(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportParameterBO> params = simpleReportBO.getAllParams();
		boolean ap;
		String paramDef = ConfigClientService.getInstance().getConfigValue(SysParams.PARAMETER_DEFAULT);
		boolean paramDefault = paramDef == null ? true : "true".equals(paramDef);
		String clientConfig = simpleReportBO.getClientConfig();
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			clientConfig = "{}";
		}
		JSONObject json = new JSONObject(clientConfig);
		JSONArray array = null;
		JSONArray noArray = null;
		if (json.has("paramSetting")) {
			JSONObject paramSetting = json.optJSONObject("paramSetting");
			if (paramSetting != null && paramSetting.has("applyDefaultValueParams")) {
				array = paramSetting.optJSONArray("applyDefaultValueParams");
			}
			if (paramSetting != null && paramSetting.has("noApplyDefaultValueParams")) {
				noArray = paramSetting.optJSONArray("noApplyDefaultValueParams");
			}
		}
		for (int ii = 0; ii < params.size(); ii++) {
			ReportParameterBO param = params.get(ii);
			String paramId = param.getId();
			ap = false;
			// Keeps the id from APPARAM. on: OutputParameter.abc.APPARAM.x becomes APPARAM.x, the
			// form used for the list checks and the panel update.
			int index = paramId.indexOf(".APPARAM.");
			if (index > 0) {
				ap = true;
				paramId = paramId.substring(index + 1);
			}
			if (true == arrContains(noArray, paramId) || (false == arrContains(array, paramId) && false == paramDefault)) {
				if (ap) {
					simpleReportBO.getParameterPanel().setParameterValue(paramId, param.getValue(), param.getDisplayValue());
				}
			}
		}
	}

	/**
	 * Null-tolerant membership test: a null array gives false, and null entries are skipped.
	 */
	private boolean arrContains(JSONArray arr, String value) {
		boolean result = false;
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				if (arr.getString(i) != null && arr.getString(i).equals(value)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * When resource audit is on, constructing the report object serves as the integrity check and
	 * its error is rethrown; whenever the method returns, it returns true.
	 */
	public boolean queryViewIsIntegrity(String queryId) {
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		boolean ret = true;
		if ("true".equals(value)) {
			try {
				new SimpleReportBO(queryId);
			} catch (QuararixException ex) {
				ret = false;
				throw ex;
			}
		}
		return ret;
	}

	/**
	 * Builds a bean snapshot of the session report; proxy parameters in the parameter list are
	 * replaced by the panel's parameter objects, looked up by short id.
	 */
	public ClientReportBean getReportBean(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ClientReportBean clientReportBean = new ClientReportBean();
		clientReportBean.setId(simpleReportBO.getId());
		clientReportBean.setName(simpleReportBO.getName());
		clientReportBean.setAlias(simpleReportBO.getAlias());
		clientReportBean.setDesc(simpleReportBO.getDesc());
		clientReportBean.setBusinessViewId(simpleReportBO.getBusinessViewId());
		clientReportBean.setAutoRefresh(simpleReportBO.getAutoRefresh());
		clientReportBean.setFields(simpleReportBO.getAllFields());
		clientReportBean.setLayout(simpleReportBO.getLayout());
		clientReportBean.setClientConfig(simpleReportBO.getClientConfig());
		clientReportBean.setSubtotalSetting(simpleReportBO.getSubtotalSetting());
		clientReportBean.setReportType(simpleReportBO.getReport().getType());
		List<ReportParameterBO> params = simpleReportBO.getAllParams();

		List pList = params;
		for (int i = params.size() - 1; i >= 0; i--) {
			ReportParameterBO p = params.get(i);
			if (p.getId().contains(".APPARAM.")) {
				String pid = p.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				pList.set(i, simpleReportBO.getParameterPanel().getParams().get(pid));
			}
		}

		clientReportBean.setParams(params);
		return clientReportBean;
	}

	@Override
	public boolean overwriteQuery(String clientId, String replacedReportId, String desc) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (!StringUtil.isNullOrEmpty(desc)) {
			simpleReportBO.setDesc(desc);
		}
		simpleReportBO.overwrite(replacedReportId);
		FreeQueryModule.getInstance().getCatalogTreeModule()
				.updateCatalogElement(replacedReportId, simpleReportBO.getAlias(), desc);
		String logDetail = "{" + StringUtil.getLanguageValue("Reportname") + ":"
				+ simpleReportBO.getAlias() + ";" + StringUtil.getLanguageValue("Report") + "ID:"
				+ simpleReportBO.getId() + ";" + StringUtil.getLanguageValue("Path") + ":"
				+ FreeQueryModule.getInstance().getCatalogTreeModule()
				.getCatalogElementFullPath(simpleReportBO.getId()) + "}";
		OperationLog.getInstance().addOperationLog(OperationType.SIMPLE_REPORT_UPDATE, logDetail);
		return true;
	}

	/**
	 * Returns false when the write-permission check throws anything.
	 */
	public boolean canSave(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO != null) {
			try {
				FreeQueryModule.getInstance().getCatalogTreeModule()
						.assertAccessible(simpleReportBO.getId(), PurviewType.WRITE);
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteReportById(String queryId) {
		getSimpleReport().deleteReportById(queryId);
		return true;
	}

	public boolean removeField(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.removeReportFieldById(fieldId);
		return true;
	}

	/**
	 * Ids are copied out first, so removing fields does not disturb the list being walked.
	 */
	public boolean removeAllFields(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<ReportField> fieldList = simpleReportBO.getAllFields();
		String[] idList = new String[fieldList.size()];
		for (int i = 0; i < idList.length; i++) {
			idList[i] = fieldList.get(i).getId();
		}
		for (int i = 0; i < idList.length; i++) {
			simpleReportBO.removeReportFieldById(idList[i]);
		}
		return true;
	}

	/**
	 * Removes any session attribute by key, doing nothing when it is absent.
	 */
	public void removeSessionObj(String key) {
		Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(key);
		if (obj != null) {
			FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(key);
		}
	}

	@Override
	public void removeFromSession(String clientId) {
		SimpleReportBO reportBO = (SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute(clientId);
		if (reportBO != null) {
			try {
				if (reportBO.getParameterPanel() != null) {
					reportBO.getParameterPanel().close();
				}
				if (reportBO.isAutoCloseAfterExported()) {
					return;
				} else {
					if (reportBO.getBusinessView().isModifiedByJumpRule()) {
						String viewId = reportBO.getBusinessView().getId();
						BusinessViewBOPool.getInstance().returnObject(viewId,
								reportBO.getBusinessView());
					}
				}
				reportBO.close();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}

	/**
	 * Sets the flag that makes removeFromSession stop after closing the panel; unknown ids are
	 * ignored.
	 */
	public void setCloseAfterExported(String clientId, boolean closeAfterExported) {
		SimpleReportBO reportBO = (SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute(clientId);
		if (reportBO != null) reportBO.setAutoCloseAfterExported(closeAfterExported);
	}

	@Override
	public boolean setRowsPerPage(String clientId, int rowsPerPage) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);

		// One-time build of the shared filter chain; classes that fail to load or construct are
		// logged and left out, and an absent class list gives an empty chain.
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = FreeQueryModule.getInstance().getConfiguration()
					.getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						Class cls = DAOModule.getInstance().loadClass(iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error(StringUtil
								.getLanguageValue("Errorcreatingreportdatafilter"), e);
					}
				}
			}
		}
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(simpleReportBO.getBusinessView().getDataSourceID(),
					simpleReportBO.getBusinessViewId(), simpleReportBO.getId(), simpleReportBO
							.getAlias())) {
				rowsPerPage = filter.doFilterSetPageRows(rowsPerPage);
			}
		}
		simpleReportBO.setRowsPerPage(rowsPerPage);
		return true;
	}

	@Override
	public boolean setOrderByType(String clientId, String fieldId, String orderType) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setOrderBy(fieldId, orderType);
		return true;
	}

	@Override
	public ArrayList<ArrayList<String>> getFieldDistinctValues(String clientId, String fieldId) {
		// The distinct value list is limited to 30 entries.
		return getFieldUniqueValues(clientId, fieldId, 30);
	}

	/**
	 * 获取字段最多maxLength条不重复的数据
	 */
	public ArrayList<ArrayList<String>> getFieldUniqueValues(String clientId, String fieldId,
															 int maxLength) {
		// Each row is the value as text from cellDataToString followed by the display value.
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<CellData> cdata = simpleReportBO.getDistinctValue(fieldId, maxLength);
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		for (CellData data : cdata) {
			ArrayList<String> c_data = new ArrayList<String>();
			c_data.add(cellDataToString(data));
			c_data.add(data.getDisplayValue());
			result.add(c_data);
		}
		return result;
	}

	/**
	 * Adds an equality condition on fieldId to the report's root condition group.
	 */
	public boolean addFilterCondition(String clientId, String fieldId, String value) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		Condition condition = simpleReportBO.createCondition(simpleReportBO.getRootConditionGroup());
		condition.setFieldId(fieldId);
		condition.setType("simple");
		condition.setOperator("=");
		condition.setValue(value);
		return true;
	}

	@Override
	public boolean setAutoCondition(String clientId, String fieldId, String operator, String value) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.setAutoCondition(fieldId, operator, value);
		return true;
	}

	/**
	 * Applies a one- or two-part filter from the client. Fields whose underlying calculated field
	 * or business attribute is not built into SQL are rejected with false and no condition is set.
	 * A like operator with a value free of underscore, caret and percent is wrapped for a contains
	 * match, e.g. abc becomes %abc%, while a%c is passed as typed.
	 */
	public boolean setCustomCondition(String clientId, CustomFilterDataBean filterData) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		String fieldId = filterData.getFieldId();
		BusinessViewOutputFieldBO field = simpleReportBO.getBusinessView().getOutputFieldById(
				fieldId);
		AbstractFieldBO innerField = field.getReferencedField();
		boolean useCalculator = false;
		if (useCalculator == false) {
			if (innerField instanceof BusinessViewCalcFieldBO) {
				useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
			} else if (innerField instanceof CalcFieldBO) {
				useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
			} else if (innerField instanceof BusinessAttributeBO) {
				useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
			}
		}
		if (useCalculator == true) {
			return false;
		}
		String operator1 = filterData.getOperator1();
		String value1 = filterData.getValue1();
		String operator2 = filterData.getOperator2();
		String value2 = filterData.getValue2();
		if (operator1 != null && operator1.trim().contains("like") && value1 != null
				&& value1.matches("[^_^%]+")) {
			filterData.setValue1("%" + value1 + "%");
		}
		if (operator2 != null && operator2.trim().contains("like") && value2 != null
				&& value2.matches("[^_^%]+")) {
			filterData.setValue2("%" + value2 + "%");
		}
		// groupType must name a ConditionGroupType constant; valueOf throws otherwise.
		simpleReportBO.setAutoCondition(filterData.getFieldId(), filterData.getOperator1(),
				filterData.getValue1(), ConditionGroupType.valueOf(filterData.getGroupType()),
				filterData.getOperator2(), filterData.getValue2(), filterData.getDisplayValue1(),
				filterData.getDisplayValue2());
		return true;
	}

	/**
	 * Returns a bean with no field id set when the field has no automatic condition; the second
	 * part is filled only when the list has at least seven entries.
	 */
	public CustomFilterDataBean getAutoConditon(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<String> list = simpleReportBO.getAutoConditon(fieldId);
		CustomFilterDataBean cfd = new CustomFilterDataBean();
		// list中的内容为：[operator1,value1,displayValue1,conditionGroupType,operator2,value2,displayValue2]
		if (list.size() > 0) {
			cfd.setFieldId(fieldId);
			cfd.setOperator1(list.get(0));
			cfd.setValue1(list.get(1));
			cfd.setDisplayValue1(list.get(2));
			cfd.setGroupType(list.get(3));
			if (list.size() >= 7) {
				cfd.setOperator2(list.get(4));
				cfd.setValue2(list.get(5));
				cfd.setDisplayValue2(list.get(6));
			}
		}
		return cfd;
	}

	/**
	 * Collects one bean per report field that has an automatic condition, recognised by a
	 * non-empty field id on the returned bean.
	 */
	public List<CustomFilterDataBean> getAllFilterConditons(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<CustomFilterDataBean> customFilterDataBeans = new ArrayList<CustomFilterDataBean>();
		List<ReportField> reportFields = simpleReportBO.getAllFields();
		for (ReportField reportField : reportFields) {
			CustomFilterDataBean customFilterDataBean = getAutoConditon(clientId, reportField.getId());
			if (StringUtil.isNullOrEmpty(customFilterDataBean.getFieldId())) {
				continue;
			}
			customFilterDataBeans.add(customFilterDataBean);
		}
		return customFilterDataBeans;
	}

	public boolean removeAutoCondition(String clientId, String fieldId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.removeAutoCondition(fieldId);
		return true;
	}

	public boolean swapFields(String clientId, ArrayList<String> fieldIds) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.swapFields(fieldIds);
		return true;
	}

	/**
	 * Builds the client parameter list from the view's output parameters. An output parameter
	 * whose first child id starts with APPARAM. is replaced by a proxy-created parameter inserted
	 * at the front; others are appended. Example: outputs A (proxy a1), B, C (proxy c1) give [c1,
	 * a1, B].
	 */
	public ArrayList<? extends IParameter> getParameterList(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BusinessViewBO bv = simpleReportBO.getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		ArrayList<IParameter> rtn = new ArrayList<IParameter>();
		for (OutputParameter p : params) {
			if (p.getChildren().size() > 0 && p.getChildren().get(0).startsWith("APPARAM.")) {
				String id = p.getChildren().get(0);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				rtn.add(0, simpleReportBO.getParamProxy().createParameter(id));
			} else {
				rtn.add(p);
			}
		}
		return rtn;
	}

	/**
	 * Loads the stored report into a temporary object, not a session entry, and returns its view's
	 * output parameters.
	 */
	public ArrayList<Parameter> getParameterListByReportId(String reportId) {
		SimpleReportBO simpleReportBO = new SimpleReportBO(reportId);
		BusinessViewBO bv = simpleReportBO.getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		ArrayList<Parameter> rtn = new ArrayList<Parameter>();
		rtn.addAll(params);
		return rtn;
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getParameterPanel().getParamStandbyValue(paramId);
	}

	/**
	 * Row-major copy of display values; the cell at row i, column j lands at the same position.
	 */
	private ArrayList<ArrayList<String>> gridDataToList(GridData gdata) {
		int rows = gdata.getRowsCount();
		int cols = gdata.getColumnsCount();
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			for (int j = 0; j < cols; j++) {
				c_data.add(gdata.get(i, j).getDisplayValue());
			}
			data.add(c_data);
		}
		return data;
	}

	/**
	 * Raw values as text: integers and doubles through String.valueOf, e.g. 2.5 stays 2.5, and
	 * every other type through getStringValue.
	 */
	private ArrayList<ArrayList<String>> gridRealDataToList(GridData gdata) {
		int rows = gdata.getRowsCount();
		int cols = gdata.getColumnsCount();
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			for (int j = 0; j < cols; j++) {
				ValueType valueType = gdata.get(i, j).getType();
				String value = null;
				switch (valueType) {
					case INTEGER:
						value = String.valueOf(gdata.get(i, j).getIntValue());
						break;
					case DOUBLE:
						value = String.valueOf(gdata.get(i, j).getDoubleValue());
						break;
					default:
						value = gdata.get(i, j).getStringValue();
						break;
				}
				c_data.add(value);
			}
			data.add(c_data);
		}
		return data;
	}

	/**
	 * Adds a parameter to the report and its panel. An id starting with APPARAM. goes through the
	 * proxy, created on first use; if the proxy returns a parameter, it is added to the panel and
	 * a report parameter is recorded with the same id and alias. Otherwise, including when the
	 * proxy returns null, an existing report parameter with this id is reused or a new one
	 * created, and that object is added to the panel, so repeated calls do not create duplicate
	 * report parameters.
	 */
	public boolean addNewParam(String clientId, String paramId, String paramAlias) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);

		if (paramId.startsWith("APPARAM.")) {
			IParameterProxy pp;
			try {
				String id = paramId;
				if (simpleReportBO.getParamProxy() == null) {
					pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				IParameter p = simpleReportBO.getParamProxy().createParameter(id);
				if (p != null) {
					simpleReportBO.getParameterPanel().addParameter(p);
					ReportParameterBO parameterBO = simpleReportBO.createReportParam();
					parameterBO.setId(paramId);
					parameterBO.setAlias(paramAlias);
					if (parameterBO.getDataSource() != null) {
						parameterBO.getDataSource().getName();
					}
					return true;
				}
			} catch (InstantiationException e) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			} catch (IllegalAccessException e) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			} catch (ClassNotFoundException e) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
			}
		}

		List<ReportParameterBO> params = simpleReportBO.getAllParams();
		ReportParameterBO parameterBO = null;
		for (ReportParameterBO p : params) {
			if (StringUtil.equals(p.getId(), paramId)) {
				parameterBO = p;
				break;
			}
		}

		if (parameterBO == null) {
			parameterBO = simpleReportBO.createReportParam();
			parameterBO.setId(paramId);
			parameterBO.setAlias(paramAlias);
			if (parameterBO.getDataSource() != null) {
				parameterBO.getDataSource().getName();
			}
		}
		simpleReportBO.getParameterPanel().addParameter(parameterBO);

		return true;
	}

	/**
	 * Records a report parameter for a view output parameter when building an in-memory report;
	 * unlike addNewParam it does not add the parameter to the panel. Proxy-backed outputs are
	 * recorded under their first child id.
	 */
	private boolean addNewParamByOutputParam(String clientId, OutputParameter outputParam) {
		String paramId = outputParam.getId();
		String paramAlias = outputParam.getAlias();

		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportParameterBO parameterBO = simpleReportBO.createReportParam();

		if (outputParam.getChildren().size() > 0 &&
				outputParam.getChildren().get(0).startsWith("APPARAM.")) {
			paramId = outputParam.getChildren().get(0); // 使用parameter region的id
		}

		parameterBO.setId(paramId);
		parameterBO.setAlias(paramAlias);

		if (parameterBO.getDataSource() != null) {
			// 提前加载数据源
			parameterBO.getDataSource().getName();
		}

		return true;
	}

	@Override
	public boolean setParamValue(String clientId, String paramId, String paramValue,
								 String paramDisplayValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST);
		}

		ReportParameterBO parameterBO = simpleReportBO.getParamById(paramId);
		if (parameterBO == null) {
			IParameter param = simpleReportBO.getParameterPanel().getParams().get(paramId);
			if (param != null) {
				simpleReportBO.getParameterPanel().setParameterValue(paramId, paramValue,
						paramDisplayValue);
				return true;
			} else {
				throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST)
						.setDetail(paramId);
			}

		}

		simpleReportBO.setParamValue(parameterBO, paramValue, paramDisplayValue);

		return true;
	}

	/**
	 * Finds the first panel parameter whose name equals name and then sets its value as
	 * setParamValue does; an empty name throws PARAM_VALUE_ERROR.
	 */
	public boolean setParamValueByName(String clientId, String name, String paramValue,
									   String paramDisplayValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST);
		}
		if (StringUtil.isNullOrEmpty(name)) {
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR);
		}
		String paramId = null;
		Map<String, IParameter> map = simpleReportBO.getParameterPanel().getParams();
		for (Map.Entry<String, IParameter> entry : map.entrySet()) {
			IParameter param = entry.getValue();
			if (param.getName().equals(name)) {
				paramId = param.getId();
				break;
			}
		}
		ReportParameterBO parameterBO = simpleReportBO.getParamById(paramId);
		if (parameterBO == null) {
			IParameter param = simpleReportBO.getParameterPanel().getParams().get(paramId);
			if (param != null) {
				simpleReportBO.getParameterPanel().setParameterValue(paramId, paramValue,
						paramDisplayValue);
				return true;
			} else {
				throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST)
						.setDetail(paramId);
			}

		}

		simpleReportBO.setParamValue(parameterBO, paramValue, paramDisplayValue);

		return true;
	}

	/**
	 * 直接通过参数面板设置参数值
	 * 
	 * @param clientId
	 * @param paramId
	 * @param paramValue
	 * @param paramDisplayValue
	 * @return
	 */
	public boolean setParamValueByParamPanel(String clientId, String paramId, String paramValue,
											 String paramDisplayValue) {
		// Bypasses report parameters and writes straight to the panel.
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST);
		}
		simpleReportBO.getParameterPanel().setParameterValue(paramId, paramValue, paramDisplayValue);
		return true;
	}

	@Override
	public List<String> getRelatedOutputParameterIdList(String clientId, String paramId) {
		List<String> ret = new ArrayList<String>();
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (simpleReportBO == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST);
		}
		ReportParameterBO parameterBO = simpleReportBO.getParamById(paramId);
		if (parameterBO == null) { // 不是输出参数。
			throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST)
					.setDetail(paramId);
		}
		// 处理输出参数
		if (parameterBO.getReferencedParameter() instanceof OutputParameter) {
			OutputParameter sourceParameter = (OutputParameter) parameterBO.getReferencedParameter();
			List<ReportParameterBO> tmpParams = simpleReportBO.getAllParams();
			for (ReportParameterBO param : tmpParams) {
				if (param.getId().equals(paramId)) {
					tmpParams.remove(param);
					break;
				}
			}
			// One TextQuery is reused to parse each expression and list the parameter ids it
			// references.
			TextQuery tmpTextQuery = new TextQuery(simpleReportBO.getBusinessView());
			for (ReportParameterBO param : tmpParams) {
				boolean found = false;
				ArrayList<String> sqlList = new ArrayList<String>();
				if (param.getStandByType().equals(ParamExprType.SQL)) {
					sqlList.add(param.getStandByValue());
				}
				if (param.getDefaultType().equals(ParamExprType.SQL)) {
					sqlList.add(param.getDefaultValue());
				}
				if (param.getRootType() != null) {
					if (param.getRootType().equals(ParamExprType.SQL)) {
						sqlList.add(param.getRootValue());
					}
				}
				// found stops scanning a parameter's remaining expressions after its first hit, so
				// each id is listed at most once.
				for (String sqlText : sqlList) {
					if (StringUtil.isNullOrEmpty(sqlText)) {
						continue;
					}
					tmpTextQuery.setExpressionText(sqlText);
					Set<String> idList = tmpTextQuery.getParameterIDList();
					for (String srcParamId : sourceParameter.getChildren()) {
						if (idList.contains(srcParamId)) {
							ret.add(param.getId());
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	@Override
	public boolean setFieldAggregate(String clientId, String fieldId, String aggregate) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportField reportField = simpleReportBO.getReportFieldById(fieldId);
		AggregateMethod type = AggregateMethod.valueOf(aggregate);
		simpleReportBO.setAggregateMethod(reportField.getId(), type);

		SubtotalSetting setting = simpleReportBO.getSubtotalSetting();
		if (setting == null) {
			setting = new SubtotalSetting();
		}
		boolean found = false;
		for (SubtotalFieldDefine sfd : setting.getYAxis()) {
			if (fieldId.equals(sfd.getId())) {
				found = true;
				sfd.setType(type);
				break;
			}
		}
		if (!found) {
			SubtotalFieldDefine sfd = new SubtotalFieldDefine();
			sfd.setId(fieldId);
			sfd.setType(type);
			setting.getYAxis().add(sfd);
		}
		simpleReportBO.setSubtotalSetting(setting);

		return true;
	}

	public void setAutoRefresh(String clientId, Boolean autoRefresh) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setAutoRefresh(autoRefresh);
	}

	public void setLayout(String clientId, String layout) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setLayout(layout);
	}

	public String getClientConfig(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getClientConfig();
	}

	public void setClientConfig(String clientId, String clientConfig) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setClientConfig(clientConfig);
	}

	/**
	 * 将元素转换为字符串
	 */
	public String cellDataToString(CellData c) {
		// Turns a cell into text: null numbers give null, date types use the fixed patterns below
		// with a null date giving an empty string, and strings, unknown or missing types return
		// the string value.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		new DecimalFormat("0.00000000");
		// A null type is treated as UNKNOWN and falls to the string value.
		switch (null == c.getType() ? ValueType.UNKNOWN : c.getType()) {
			case INTEGER:
				if (c.isNull()) {
					return null;
				}
				return Integer.toString(c.getIntValue());
			case DOUBLE:
				if (c.isNull()) {
					return null;
				}
				return Double.toString(c.getDoubleValue());
			case STRING:
				return c.getStringValue();
			case DATE:
				if (c.getDateValue() != null) {
					return dateFormat.format(c.getDateValue());
				}
				return "";
			case TIME:
				if (c.getDateValue() != null) {
					return timeFormat.format(c.getDateValue());
				}
				return "";
			case DATETIME:
				if (c.getDateValue() != null) {
					return datetimeFormat.format(c.getDateValue());
				}
				return "";
			default:
				return c.getStringValue();
		}
	}

	/**
	 * Wraps each warning of the report's business view for the client.
	 */
	public List<WarningBean> getWarnings(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		List<WarningBean> result = new ArrayList<WarningBean>();
		for (WarningBO warn : simpleReportBO.getBusinessView().getWarnings()) {
			result.add(new WarningBean(warn));
		}
		return result;
	}

	public int getQueryDefaultRows(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getRowsPerPage();
	}

	public String getMultiHeaders(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getMultiHeaders();
	}

	public String getParamLayout(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getParamLayout();
	}

	/**
	 * An unset system value means auto-refresh is on.
	 */
	public String getReportAutoRefresh() {
		String value = ConfigService.getInstance().getConfigValue(SysParams.REPORT_AUTO_REFRESH);
		return value == null ? "true" : value;
	}

	@Override
	public List<JumpRule> getJumpRules(String clientId) {
		List<JumpRule> ret = new ArrayList<JumpRule>();
		ret.addAll(FreeQueryDAOFactory.getJumpRuleDAO().getJumpRuleAll());
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		for (int i = ret.size() - 1; i >= 0; i--) {
			JumpRule rule = ret.get(i);
			if (!rule.getMatcher().match(simpleReportBO)) {
				ret.remove(i);
			} else if (!FreeQueryModule.getInstance().getCatalogTreeModule()
					.isCatalogElementAccessible(rule.getId(), "REF")) {
				ret.remove(i);
			}
		}
		return ret;
	}

	/**
	 * Creates and saves a rule under a new id, using name as both name and alias; a ruleType of
	 * MACROS, in any case, is logged as a macro and anything else as a jump rule.
	 */
	public String createJumpRule(String name, String desc, String matcher, String display,
								 String action, String ruleType, String parentID) {
		JumpRuleBo jr = new JumpRuleBo();
		String id = UUIDGenerator.generate();
		jr.setId(id);
		jr.setName(name);
		jr.setAlias(name);
		jr.setDesc(desc);
		jr.setMatcherDefine(matcher);
		jr.setDisplay(display);
		jr.setAction(action);
		jr.setRuleType(ruleType);
		jr.setParentID(parentID);
		jr.save();
		if (ruleType != null && ruleType.equalsIgnoreCase("MACROS")) {
			OperationLog.getInstance().addOperationLog(CatalogElementType.MACRO, jr.getId(),
					jr.getAlias(), "", OperationType.ADVANCED_SECURITY_MACRO_CREATE);
		} else {
			OperationLog.getInstance().addOperationLog(CatalogElementType.JUMPRULE, jr.getId(),
					jr.getAlias(), "", OperationType.ADVANCED_SECURITY_JUMPRULE_CREATE);
		}
		return id;
	}

	/**
	 * Loads the rule by id, replaces its alias, description, matcher, display and action, and logs
	 * according to the stored rule type; the stored name and rule type are not changed.
	 */
	public void updateJumpRule(String id, String name, String desc, String matcher,
							   String display, String action) {
		JumpRuleBo jr = new JumpRuleBo(id);
		jr.setAlias(name);
		jr.setDesc(desc);
		jr.setMatcherDefine(matcher);
		jr.setDisplay(display);
		jr.setAction(action);
		jr.update();

		if (jr.getRuleType() != null && jr.getRuleType().equalsIgnoreCase("MACROS")) {
			OperationLog.getInstance().addOperationLog(CatalogElementType.MACRO, jr.getId(),
					jr.getAlias(), "", OperationType.ADVANCED_SECURITY_MACRO_UPDATE);
		} else {
			OperationLog.getInstance().addOperationLog(CatalogElementType.JUMPRULE, jr.getId(),
					jr.getAlias(), "", OperationType.ADVANCED_SECURITY_JUMPRULE_UPDATE);
		}
	}

	public JumpRule getJumpRule(String id) {
		JumpRuleBo jrb = new JumpRuleBo(id);
		return jrb.getJumpRule();
	}

	/**
	 * Export progress lives in one session attribute, ExportStatus, shared by every export in the
	 * session.
	 */
	public ExportStatus getExportStatus() {
		return (ExportStatus) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute("ExportStatus");
	}

	/**
	 * Only sets the interrupted flag on the current status; an absent status is ignored.
	 */
	public void interruptExport() {
		ExportStatus status = (ExportStatus) FreeQueryModule.getInstance().getStateModule()
				.getSessionAttribute("ExportStatus");
		if (status != null) {
			status.setInterrupted(true);
		}
	}

	/**
	 * An export counts as ended when its ExportStatus_ plus id attribute is gone; the answer is
	 * returned as the text true or false.
	 */
	public String getExportEnd(String exportId) {
		String key = "ExportStatus_" + exportId;
		Object isEnd = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(key);
		if (isEnd == null) {
			return "true";
		} else {
			return "false";
		}
	}

	@Override
	public String getFunctionValue(String clientId, String func) {
		TemplateFunction tf = new TemplateFunction();
		if (!StringUtil.isNullOrEmpty(clientId))
			tf.setCurrentReport(this.getReportObject(clientId));
		else if (func.equalsIgnoreCase("currentreportname")) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST);
		}

		return tf.execute(func);
	}

	@SuppressWarnings("rawtypes")
	public Object[] executeQueryReportData(String queryId) {
		ClientReportView view = openQuery(queryId);
		int pages = getReportObject(view.getClientId()).getGridData(0).getTotalRowsCount();
		List data = getReportData(view.getClientId(), 0);
		return new Object[]{view, pages, data};
	}

	@SuppressWarnings("rawtypes")
	public Object[] executeQueryReportDataWithParams(String queryId,
													 ArrayList<SimpleParamInfo> params) {
		ClientReportView view = openQuery(queryId);
		for (int i = 0; i < params.size(); i++) {
			SimpleParamInfo param = params.get(i);
			String paramId = "OutputParameter." + view.getReportBean().getBusinessViewId() + "."
					+ param.getName();
			setParamValue(view.getClientId(), paramId, param.getValue(), param.getDisplayValue());
		}
		int pages = getReportObject(view.getClientId()).getGridData(0).getTotalRowsCount();
		List data = getReportData(view.getClientId(), 0);
		return new Object[]{view, pages, data};
	}

	/**
	 * Takes the row count computed by prepareDataInPage when such a job exists, otherwise counts
	 * directly; a failed wait is logged and also falls back to counting.
	 */
	public int getTotalRowsCountWithFuture(String clientId, int curPage) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BlockingQueue<Future> queue = simpleReportBO.takeResult("ClientReportService/getTotalRowsCount/"
				+ clientId);
		if (queue != null) {
			try {
				return (Integer) queue.take().get();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (ExecutionException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (Throwable t) {
				Logger.getLogger(getClass()).error(t.getMessage(), t);
			} finally {
				log("[future]getTotalRowsCount: " + clientId);
			}
		}
		return getTotalRowsCount(clientId, curPage);
	}

	/**
	 * 获取所有数据的总行数
	 * 
	 * @param clientId
	 * @return
	 */
	public int getTotalRowsCount(String clientId, int curPage) {
		// Returns Integer.MAX_VALUE instead of counting when the view's raw SQL is complex, when
		// the report's retrieve-count setting is 0, or when it is negative and the system
		// QUERY_RETRIEVECOUNT setting is present and not true. Otherwise the report's total is
		// passed through each accepting grid data filter in chain order.
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BusinessViewBO viewBO = simpleReportBO.getBusinessView();
		if (viewBO != null && viewBO.getMainQuery() instanceof RawSqlQuery) {
			RawSqlQuery rawSql = (RawSqlQuery)(viewBO.getMainQuery());
			if (rawSql.isComplexQuery())
				return Integer.MAX_VALUE;
		}
		if (simpleReportBO.getRetrieveCountSettingValue() == 0)
			return Integer.MAX_VALUE;
		// A negative setting defers to the system setting; an unset system setting leaves counting
		// on.
		if (simpleReportBO.getRetrieveCountSettingValue() < 0) {
			String retrieve =
					ConfigClientService.getInstance().getConfigValue(SysParams.QUERY_RETRIEVECOUNT);
			if (retrieve != null && !Boolean.parseBoolean(retrieve)) {
				return Integer.MAX_VALUE;
			}
		}

		int allRows = simpleReportBO.getTotalRows();
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = FreeQueryModule.getInstance().getConfiguration()
					.getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						Class cls = DAOModule.getInstance().loadClass(iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error(StringUtil
								.getLanguageValue("Errorcreatingreportdatafilter"), e);
					}
				}
			}
		}
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(simpleReportBO.getBusinessView().getDataSourceID(),
					simpleReportBO.getBusinessViewId(), simpleReportBO.getId(), simpleReportBO
							.getAlias())) {
				allRows = filter.doFilterGetAllRows(allRows);
			}
		}
		return allRows;
	}

	/**
	 * Stores the subtotal setting and makes aggregates follow it: each y-axis field gets its type
	 * and every other report field is reset to AggregateMethod.NULL. A null setting is stored
	 * without touching aggregates.
	 */
	public void updateSubtotalSetting(String clientId, SubtotalSetting setting) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setSubtotalSetting(setting);
		if (setting != null) {
			Set<String> ids = new HashSet<String>();
			List<SubtotalFieldDefine> yAxis = setting.getYAxis();
			for (SubtotalFieldDefine sfd : yAxis) {
				String id = sfd.getId();
				AggregateMethod m = sfd.getType();
				simpleReportBO.setAggregateMethod(id, m);
				ids.add(id);
			}
			List<ReportField> fields = simpleReportBO.getAllFields();
			for (ReportField field : fields) {
				String fieldId = field.getId();
				if (!ids.contains(fieldId)) {
					simpleReportBO.setAggregateMethod(fieldId, AggregateMethod.NULL);
				}
			}
		}
	}

	public void dump(String clientId, String reportId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		simpleReportBO.dump(reportId);
	}

	public List<Parameter> getEnumerableParameters(String clientId) {
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		return simpleReportBO.getEnumerableParameters();
	}

	@SuppressWarnings("rawtypes")
	public Object[] openReportHTML(String queryId) {
		return openReportHTMLInPage(queryId, null);
	}

	@SuppressWarnings("rawtypes")
	public Object[] openReportHTMLInPage(String queryId, String pageId) {
		ClientReportView view = openQueryInPage(queryId, pageId);
		replaceAllFunctions(view);
		SimpleReportHTMLGenerator reportHTMLGenerator = new SimpleReportHTMLGenerator();
		if (!StringUtil.isNullOrEmpty(pageId)) {
			String gridStyle = "";
			JSONObject pageThemeObj =
					(JSONObject) FreeQueryModule.getInstance().getStateModule()
							.getSessionAttribute("pageTheme_" + pageId);
			if (null != pageThemeObj) {
				gridStyle = pageThemeObj.optString("grid");
			}
			reportHTMLGenerator.setGridStyle(gridStyle);
		}
		String html = reportHTMLGenerator.generateGridHeader(view);
		for (IReportListener listener : FreeQueryModule.getInstance().getReportListeners()) {
			try {
				listener.onSimpleReportOpen(queryId);
			} catch (AbstractMethodError e) {
			}
		}
		return new Object[]{view, html};
	}

	public String getReportHTML(String clientId) {
		ClientReportView view = getQuery(clientId);
		return new SimpleReportHTMLGenerator().generate(view);
	}

	public String getReportHTML2(String clientId, Set<String> hiddenParamIds, boolean contentOnly) {
		return getReportHTML3(clientId, hiddenParamIds, contentOnly, -1);
	}

	/**
	 * Renders HTML with the given parameters hidden and, when contentOnly is set, only the
	 * content; getReportHTML2 passes pageNum -1.
	 */
	public String getReportHTML3(String clientId, Set<String> hiddenParamIds, boolean contentOnly,
								 int pageNum) {
		ClientReportView view = getQuery(clientId);
		SimpleReportHTMLGenerator gen = new SimpleReportHTMLGenerator();
		if (hiddenParamIds != null) {
			gen.setHiddenParamIdSet(hiddenParamIds);
		}
		gen.setContentOnly(contentOnly);
		return gen.generate(view, pageNum);
	}

	public String getReportExportHTML(String clientId, Set<String> hiddenParamIds,
									  boolean contentOnly, int pageNum) {
		ClientReportView view = getQuery(clientId);
		SimpleReportHTMLGenerator gen = new SimpleReportHTMLGenerator();
		if (hiddenParamIds != null) {
			gen.setHiddenParamIdSet(hiddenParamIds);
		}
		gen.setContentOnly(contentOnly);
		return gen.generate(view, pageNum);
	}

	/**
	 * When resource detection is on, loads the stored report to find its data source name and
	 * returns CommonService's beforeExecute answer for it; otherwise returns true.
	 */
	public boolean beforeExecute(String queryId) {
		String v = ConfigClientService.getInstance().getConfigValue(SysParams.RESOURCES_DETECT);
		if (!"true".equals(v)) return true;

		SimpleReportBO simpleReportBO = new SimpleReportBO(queryId);
		String dsName = simpleReportBO.getBusinessView().getDataSource().getName();
		return CommonService.getInstance().beforeExecute(dsName);
	}

	/**
	 * 扩展列时，根据选择的业务视图字段列表，展开对应业务视图，确定新增的列
	 * 
	 * @param fieldIdList 需要扩展的字段
	 * @return 新增的业务视图输出字段
	 */
	public List<BusinessViewOutputFieldBO> addExtraFields(String clientId,
														  List<String> fieldIdList) {
		// Changes the report's main query, which must be an SQLQuery, so its select list matches
		// the given business view output fields in that order, and returns the output fields for
		// selected fields not in the query before. Each id's second dot-separated part names its
		// view, e.g. X.BV1.F7 belongs to BV1; consecutive ids of one view share a lookup. An
		// unknown field returns at once with the query unchanged. The view is then flagged so
		// removeFromSession hands it back to the pool.
		List<BusinessViewOutputFieldBO> result = new ArrayList<BusinessViewOutputFieldBO>();
		SimpleReportBO reportBO = getReportObject(clientId);
		BusinessViewBO viewBO = reportBO.getBusinessView();
		if (viewBO == null) {
			return result;
		}
		String lastBizViewId = null;
		BusinessViewBO bizViewBO = null;
		List<String> dsFieldIdList = new ArrayList<String>();

		for (String bizViewOutputFieldId : fieldIdList) {
			String bizViewId = bizViewOutputFieldId.split("\\.")[1]; // 获取业务视图的ID
			if (!bizViewId.equals(lastBizViewId)) {
				bizViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
				lastBizViewId = bizViewId;
			}
			BusinessViewOutputFieldBO fieldBO = bizViewBO
					.getOutputFieldById(bizViewOutputFieldId);
			if (fieldBO == null) {
				return result;
			}
			dsFieldIdList.add(fieldBO.getReferencedFieldId());
		}
		SQLQuery query = (SQLQuery) viewBO.getMainQuery();
		List<AbstractFieldBO> oldSelectFields = new ArrayList<AbstractFieldBO>();
		oldSelectFields.addAll(query.getSelectFields());
		List<String> oldSelectFieldIdList = new ArrayList<String>();
		for (AbstractFieldBO oldField : oldSelectFields) {
			oldSelectFieldIdList.add(oldField.getId());
		}
		// The select list is rebuilt from scratch; fields already present are re-added as the same
		// objects, so their settings carry over.
		query.removeAllSelectField();
		for (String newFieldId : dsFieldIdList) {
			if (oldSelectFieldIdList.contains(newFieldId)) {
				query.addSelectField(oldSelectFields.get(oldSelectFieldIdList.indexOf(newFieldId)));
			} else {
				query.createSelectField(newFieldId);
				// Called for its side effect before the workspace lookup; the result is discarded.
				viewBO.getOutputFieldList();
				BusinessViewOutputFieldBO fieldBO = viewBO.getWorkspace()
						.getOutputFieldByReferencedFieldId(newFieldId);
				if (fieldBO != null) {
					result.add(fieldBO);
				}
			}
		}
		viewBO.setModifiedByJumpRule(true);
		return result;
	}

	/**
	 * Parses the component define into a combo bean only for drop-down tree and tree dialog
	 * parameters; other component types give null.
	 */
	public ParamComboBean getParamComboBean(String clientId, String paramId) {
		ParamComboBean paramCombo = null;
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		ReportParameterBO param = simpleReportBO.getOutputParameter(paramId);
		if (param.getComponentType().equals(ComponentType.DROPDOWNTREE) ||
				param.getComponentType().equals(ComponentType.TREEDIALOG)) {
			JSONObject json = new JSONObject(param.getComponentDefine());
			paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);
		}
		return paramCombo;
	}

	/**
	 * 保存点击某一列跳转的过滤条件.
	 * 
	 * @param srcClientId 要跳转的源报表ID
	 * @param destClientId 要跳转的目标报表ID
	 * @param srcRelatedFieldIdList 源报表中点击的穿透列ID和其的关联列ID。srcRelatedFieldList参数中的一个元素，就表示一个穿透列之间的关联
	 * @param destRelatedFieldIdList 目标报表中穿透列和其的关联列ID。destRelatedFieldList参数中的一个元素，就表示一个穿透列之间的关联
	 * @param transmitFieldList 源报表要向目标报表传递的列。每个元素中包括两个元素，第一个为源报表中的列的<b>id</b>,第二个为目标报表的列的 <b>id</b>。
	 */
	public void saveColJumpData(String srcClientId, String destClientId,
								List<String> srcRelatedFieldIdList, List<String> destRelatedFieldIdList,
								List<List<String>> transmitFieldList) {
		// Both reports must already be in the session; the jump data is stored on the destination
		// report.
		SimpleReportBO srcReportBO =
				(SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
						.getSessionAttribute(srcClientId);
		SimpleReportBO destReportBO =
				(SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
						.getSessionAttribute(destClientId);
		destReportBO.setColJumpStore(srcReportBO, srcRelatedFieldIdList, destRelatedFieldIdList,
				transmitFieldList);
	}

	/**
	 * 打开报表并获取其可用字段列表。
	 * 
	 * @param queryId 报表ID
	 * @param reportFieldOnly 是否是只取当前字段列表
	 * @return
	 */
	public List<IField> getAvailableFieldListByQueryId(String queryId, boolean reportFieldOnly) {
		// Opens the stored report into a new session entry and returns its available fields, or
		// with reportFieldOnly only those that are also report fields, kept in the available
		// list's order.
		ClientReportView view = openQuery(queryId);
		String clientId = view.getClientId();
		String bizViewId = view.getReportBean().getBusinessViewId();
		List<IField> result = getAvailableFieldList(clientId, bizViewId);
		if (reportFieldOnly) {
			List<String> fieldIds = new ArrayList<String>();
			for (ReportField rf : view.getReportBean().getFields()) {
				fieldIds.add(rf.getId());
			}
			for (int i = (result.size() - 1); i >= 0; i--) {
				if (!fieldIds.contains(result.get(i).getId())) {
					result.remove(i);
				}
			}
		}
		return result;
	}

	/**
	 * 把穿透时源报表的行跳转信息保存到临时表中
	 * 
	 * @param srcClientId 源报表
	 * @param destClientId 目标报表
	 * @param relatedValueList 穿透列切换的值
	 * @param flag 0为插入传入的值，1为插入源报表的值，2为插入源报表中排除传入值后的值
	 */
	public void saveChooseRowIndexs(String srcClientId, String destClientId,
									List<String> relatedValueList, int flag, String srcRelatedFieldAlias,
									String destRelatedFieldAlias) {
		// 获取源报表数据源
		String sql = null;
		// Builds an insert that fills a temporary table with related values for a row jump and
		// stores it, with destination field, table name and data source, on the destination
		// report; nothing happens when the source data source cannot transmit rows. Flag 0 inserts
		// the given values, e.g. a and b give insert into T (col1) select 'a' from dual union
		// select 'b' from dual; any other flag selects the distinct source column from the source
		// report's SQL, and flag 2 adds where tempId not in ('a','b').
		SimpleReportBO srcReportBO =
				(SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
						.getSessionAttribute(srcClientId);
		String dataSourceId = srcReportBO.getBusinessView().getDataSourceID();

		if (!TempTablePool.isSupportRowTransmit(dataSourceId)) {
			return;
		}

		List<ReportField> fields = srcReportBO.getAllFields();
		ReportField srcRelatedField = null;
		for (ReportField field : fields) {
			String alias = field.getAlias();
			if (alias.equals(srcRelatedFieldAlias)) {
				srcRelatedField = field;
				break;
			}
		}
		if (srcRelatedField == null) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST)
					.setDetail(srcRelatedFieldAlias);
		}
		// tempId is the column selected from the source SQL and used in the exclusion.
		String tempId = srcRelatedField.getTempId();
		Expression expr = srcReportBO.getBusinessView().getTableExpression();
		BusinessViewState viewState = srcReportBO.buildViewState();
		String srcReportSQL = SQLBuilder.getSQL(expr, viewState);
		int tempTableColCount = 1;
		// At most one column is used: one field or more gives the column list col1, no fields an
		// empty list.
		int fieldCount = Math.min(1, fields.size());
		StringBuilder sbTemp = new StringBuilder();

		for (int i = 0; i < fieldCount; i++) {
			if (i > 0) {
				sbTemp.append(",");
			}
			sbTemp.append("col").append(i + 1);
		}

		StringBuilder sbSql = new StringBuilder();
		// Takes the next table name from the data source's pool.
		String tempTableName = TempTablePool.getPool(dataSourceId).getNext();

		if (flag == 0) {
			sbSql.append("insert into " + tempTableName + " (col1) ");
			for (int i = 0; i < relatedValueList.size(); i++) {
				if (i > 0) {
					sbSql.append(" union ");
				}
				// Each value is quoted as a text literal with its single quotes doubled by
				// escapeSqlValue.
				sbSql.append("select '").append(escapeSqlValue(relatedValueList.get(i))).append("' from dual");
			}
		} else {
			// 1为插入源报表的值 2为排除传入的值
			sbSql.append("insert into " + tempTableName + " ");
			sbSql.append("(").append(sbTemp.toString()).append(") ");
			sbSql.append("select distinct ").append(tempId).append(" from (");
			sbSql.append(srcReportSQL);
			sbSql.append(") ");

			if (flag == 2) {
				sbSql.append(" where ").append(tempId);
				sbSql.append(" not");
				sbSql.append(" in (");
				sbTemp = new StringBuilder();

				for (int i = 0; i < relatedValueList.size(); i++) {
					if (i > 0) {
						sbTemp.append(",");
					}
					sbTemp.append("'").append(escapeSqlValue(relatedValueList.get(i))).append("'");
				}
				sbSql.append(sbTemp.toString());
				sbSql.append(")");
			}
		}

		sql = sbSql.toString();

		SimpleReportBO destReportBO =
				(SimpleReportBO) FreeQueryModule.getInstance().getStateModule()
						.getSessionAttribute(destClientId);

		ReportField destRelatedField = null;

		// The destination field is matched by alias, the first match winning; none found throws
		// with the alias as detail.
		for (ReportField field : destReportBO.getAllFields()) {
			String alias = field.getAlias();
			if (alias.equals(destRelatedFieldAlias)) {
				destRelatedField = field;
				break;
			}
		}

		if (destRelatedField == null) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST)
					.setDetail(destRelatedFieldAlias);
		}

		destReportBO.setTransmitInfo(sql, destRelatedField, tempTableName, dataSourceId);
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSqlValue(String value) {
		// Doubles every single quote so the value stays inside a quoted literal, e.g. it's becomes
		// it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds a throwaway report whose text business view, on the parameter's data source,
	 * references only the given parameter through the ^P_ plus id plus ^ placeholder in its WHERE
	 * clause, then adds that parameter to the report. Returns null for an unknown parameter id.
	 */
	public SimpleReportBO dummySimpleReport(String paramId) {
		Parameter parameter = ParamService.getInstance().getParamById(paramId);
		if (parameter == null) return null;
		String dsId = parameter.getDataSource().getId();
		Object[] rtn = BusinessViewService.getInstance().createBusinessView(dsId, true);
		String bizViewClientId = (String) rtn[0];
		BusinessViewService.getInstance().setTextQueryValue(bizViewClientId, "select 1 from t where ^P_"+paramId+"^");
		String bizViewBoId = BusinessViewService.getInstance().getBOIdByClientId(bizViewClientId);

		ClientReportView clientReportView = getInstance().createSimpleReport();
		getInstance().initFromBizView(clientReportView.getClientId(), bizViewBoId, true);
		getInstance().addNewParam(clientReportView.getClientId(), paramId, parameter.getAlias());

		return getReportObject(clientReportView.getClientId());
	}

	/**
	 * XML element names read by getReportFieldsById.
	 */
	private static final String EL_REPORT = "report";

	private static final String EL_OUTPUT_FIELDS = "output-fields";

	/**
	 * Injected by setParameterPanelService; every path that opens, looks up or reads defaults from
	 * a panel needs it set first.
	 */
	private IParameterPanelService parameterPanelService;

	public IParameterPanelService getParameterPanelService() {
		return parameterPanelService;
	}

	public void setParameterPanelService(IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	/**
	 * 判断一个简单报表有无模板
	 */
	public boolean hasExcelTemplateDefine(String reportId) {
		// Loads the stored report into a temporary object and reports whether it has an Excel
		// template definition.
		SimpleReportBO reportBO = new SimpleReportBO(reportId);
		ExcelTemplateDefine excelTemp = reportBO.getExcelTemplateDefine();
		if (excelTemp == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isNeedRefresh(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.isNeedRefresh();
	}

	public void setRetrieveCountSettingValue(String clientId, int retrieveCountSettingValue) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.setRetrieveCountSettingValue(retrieveCountSettingValue);
	}

	/**
	 * Accepts the flag but keeps nothing and always answers false.
	 */
	public boolean setNeedImageSaveURLInfo(String clientId, boolean needImageSaveURLInfo) {
		return false;
	}

	// 以下是webservice接口

	@Override
	public List<List<CellData>> getReportDataWS(String clientId, int pageNum) {
		return getRawReportData(clientId, pageNum);
	}

	@Override
	public List<List<CellData>> getReportDataWS2(String queryId, List<ParamBean> params) {
		ClientReportView view = openQuery(queryId);
		for (ParamBean param : params) {
			setParamValue(view.getClientId(), param.getId(), param.getValue(), param.getDisplayValue());
		}

		setRowsPerPage(view.getClientId(), 3000);
		List<List<CellData>> ret = getReportDataWS(view.getClientId(), 0);
		closeQuery(view.getClientId());

		return ret;
	}

	@Override
	public void closeQuery(String clientId) {
		removeFromSession(clientId);
	}

	/**
	 * 清除某个客户端ReportBO的SQLResultStore缓存。
	 * 
	 * @param clientId
	 */
	public void clearSQLResultStore(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		simpleReportBO.clearSQLResultStore();
	}

	/**
	 * Clears cached SQL results of every report built on this view.
	 */
	public void clearInvalidateByBizViewId(String bizViewId) {
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(bizViewId);
	}

	/**
	 * Reads output fields straight from the stored report XML rather than from a session: the
	 * report must exist and be accessible for REF, and the first report element and its first
	 * output-fields element are parsed.
	 */
	public List<ReportField> getReportFieldsById(String reportId) {
		Report report = FreeQueryDAOFactory.getReportDAO().load(reportId);
		if (report == null) {
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(reportId);
		}
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(reportId, PurviewType.REF);

		Document doc = XmlUtility.parse(report.getContent());
		Element root = (Element) doc.getElementsByTagName(EL_REPORT).item(0);
		Element outputFieldsElem = (Element) root.getElementsByTagName(EL_OUTPUT_FIELDS).item(0);
		ReportFieldList outputFields = new ReportFieldList(outputFieldsElem);
		return outputFields.toList();
	}

	@Override
	public ArrayList<Parameter> getParameterListWS(String clientId) {
		ArrayList<Parameter> resultList = new ArrayList<Parameter>();
		ArrayList<? extends IParameter> rawList = getParameterList(clientId);
		for (IParameter temp : rawList) {
			Parameter obj = (Parameter) temp;
			resultList.add(obj);
		}
		return resultList;
	}

	@Override
	public ArrayList<ArrayList<String>> getParamStandbyValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamStandbyValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
	}

	@Override
	public ArrayList<String> getParamDefaultValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamDefaultValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
	}

	@Override
	public ArrayList<ArrayList<String>> getParamRootValueWS(String clientId, String paramId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamRootValue(simpleReportBO.getParameterPanel().getClientId(), paramId);
	}

	@Override
	public ArrayList<ArrayList<String>> getParamChildValueWS(String clientId, String paramId,
															 String parentField, String parentId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return parameterPanelService.getParamChildValue(simpleReportBO.getParameterPanel().getClientId(), paramId,
				parentField, parentId);
	}

	/**
	 * Rebuilds the panel when its parameter keys no longer match the report parameters, by count
	 * or by any missing id, and returns null otherwise. All panel parameters are removed and
	 * re-added in report order, defaults follow the new-panel rules without the forced case, and
	 * proxy values are then pushed back. Returns the parameter layout and the parameter list.
	 */
	public Object[] refreshParameterPanel(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		IParameterPanel panel = simpleReportBO.getParameterPanel();
		Map<String, IParameter> ps = panel.getParams();
		Set<String> keys = ps.keySet();
		List<ReportParameterBO> params = simpleReportBO.getAllParams();
		boolean needRefresh = keys.size() != params.size();
		checkNeedRefresh: if (!needRefresh) {
			for (ReportParameterBO param : params) {
				if (!keys.contains(param.getId())) {
					needRefresh = true;
					break checkNeedRefresh;
				}
			}
		}

		if (!needRefresh) {
			return null;
		}

		String clientConfig = simpleReportBO.getClientConfig();
		JSONObject json = clientConfig == null ? null : new JSONObject(clientConfig);
		boolean useDefaultValue = simpleReportBO.isNewReport();
		JSONArray arrSaveValue = null;
		if (json != null && json.has("paramSetting")) {
			JSONObject paramSetting = json.optJSONObject("paramSetting");
			if (paramSetting != null && paramSetting.has("noApplyDefaultValueParams")) {
				arrSaveValue = paramSetting.optJSONArray("noApplyDefaultValueParams");
				useDefaultValue = true;
			}
		}

		for (String key : keys) {
			panel.removeParameter(key);
		}

		for (int i = 0; i < params.size(); i++) {
			ReportParameterBO param = params.get(i);
			if (param.getId().contains(".APPARAM.")) {
				String pid = param.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (simpleReportBO.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					simpleReportBO.setParamProxy(pp);
					pp.setPanel(simpleReportBO.getParameterPanel());
				}
				IParameter p = simpleReportBO.getParamProxy().createParameter(pid);
				panel.addParameter(p);
			} else {
				if (param.getDataSource() != null) {
					param.getDataSource().getName();
				}
				panel.addParameter(param);
				if (!arrContains(arrSaveValue, param.getId()) && useDefaultValue) {
					setParamValueWithDefaultValue(panel, param);
				}
			}
		}

		resetClientReportViewParameterDefault(clientId);
		return new Object[]{simpleReportBO.getParamLayout(), params};
	}

	/**
	 * 等待后台job计算，如果没有后台job，直接返回计算结果
	 * 
	 * @param clientId
	 * @return
	 */
	public List<? extends IParameter> setAndGetDefaultParamValuesWithFuture(String clientId) {
		// Takes the defaults computed by prepareDataInPage when that job exists, otherwise
		// computes them directly without public parameters; a failed wait is logged and also falls
		// back.
		SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		BlockingQueue<Future> queue = simpleReportBO
				.takeResult("ClientReportService/setAndGetDefaultParamValues/" + clientId);
		if (queue != null) {
			try {
				return (List<? extends IParameter>) queue.take().get();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (ExecutionException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			} catch (Throwable t) {
				Logger.getLogger(getClass()).error(t.getMessage(), t);
			} finally {
				log("[future]setAndGetDefaultParamValues");
			}
		}
		return setAndGetDefaultParamValues(clientId, null);
	}

	/**
	 * Sets every report parameter's panel value and returns the panel's parameters. A public
	 * parameter wins when its reportIds text contains this report id and either its name equals
	 * the parameter name or its privateParamIds contains the name between commas; e.g.
	 * ,year,month, matches month. Proxy parameters otherwise take the panel default, and others
	 * take getDefaultValue's result, which may be the value they already have.
	 */
	public List<? extends IParameter> setAndGetDefaultParamValues(String clientId, List<JSONObject> publicParam) {
		SimpleReportBO bo = this.getReportObject(clientId);

		String clientConfig = bo.getClientConfig();
		IParameterPanel paramPanel = bo.getParameterPanel();
		List<ReportParameterBO> params = bo.getAllParams();
		for (IParameter param : params) {
			String pid = param.getId();
			String reportId = bo.getId();
			boolean hasSetValue = false;
			// The first matching public parameter is used and the rest are skipped for this
			// parameter.
			checkHasSetValue: if (null != publicParam) {
				for (JSONObject pParam : publicParam) {
					String pName = pParam.getString("name");
					String value = pParam.getString("value");
					String displayValue = pParam.getString("displayValue");
					String reportIds = pParam.getString("reportIds");
					String privateParamIds = pParam.getString("privateParamIds");
					if (reportIds.indexOf(reportId) != -1
							&& (pName.equals(param.getName()) || privateParamIds.indexOf("," + param.getName()
							+ ",") != -1)) {
						hasSetValue = true;
						paramPanel.setParameterValue(pid, value, displayValue);
						break checkHasSetValue;
					}
				}
			}
			if (hasSetValue) {
				continue;
			}
			if (param.getId().contains(".APPARAM.")) {
				String apPid = param.getId().substring("OutputParameter.".length() + clientId.length() + 1);
				if (bo.getParamProxy() == null) {
					IParameterProxy pp;
					try {
						pp = (IParameterProxy) Class.forName("quararix.olap.OlapParameterProxy").newInstance();
					} catch (InstantiationException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					} catch (ClassNotFoundException e) {
						throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_CLIENT_ERROR, e);
					}
					bo.setParamProxy(pp);
					pp.setPanel(bo.getParameterPanel());
				}
				List<String> values = bo.getParameterPanel().getParamDefaultValue(apPid);
				bo.getParameterPanel().setParameterValue(apPid, values.get(0), values.get(1));
			} else {
				List<String> values = getDefaultValue(paramPanel, clientConfig, pid);
				// Shortens ids such as OutputParameter.BV1.APPARAM.x to APPARAM.x, but only when
				// .APPARAM. starts at the second dot.
				int index = pid.indexOf('.');
				if (index > 0) {
					index = pid.indexOf('.', index + 1);
					if (index > 0) {
						if (pid.regionMatches(index, ".APPARAM.", 0, ".APPARAM.".length())) {
							pid = pid.substring(index + 1);
						}
					}
				}
				paramPanel.setParameterValue(pid, values.get(0), values.get(1));
			}
		}

		return new ArrayList(paramPanel.getParams().values());
	}

	/**
	 * Reapplies defaults to every parameter related to paramId and then, depth first, to
	 * parameters related to those; a default with fewer than two entries is skipped and not
	 * followed further.
	 */
	public static void processRelatedParameter(IParameterPanel paramPanel, String paramId) {
		List<String> relatedparamIds = paramPanel.getRelatedOutputParameterIdList(paramId);
		for (String relatedparamId : relatedparamIds) {
			List<String> values = paramPanel.getParamDefaultValue(relatedparamId);
			if (values.size() >= 2) {
				paramPanel.setParameterValue(relatedparamId, values.get(0), values.get(1));
				processRelatedParameter(paramPanel, relatedparamId);
			}
		}
	}

	/**
	 * Returns value and display value for a panel parameter: the panel default when the parameter
	 * is in the apply list, not in the no-apply list and still has no value; otherwise its current
	 * value and display value. Proxy ids are shortened first. Example: with apply list [P1] and P1
	 * empty, P1 gets its default, while an unlisted P2 keeps its current value even if empty.
	 */
	public List<String> getDefaultValue(IParameterPanel paramPanel, String clientConfig,
										String pid) {
		if (StringUtil.isNullOrEmpty(clientConfig)) {
			clientConfig = "{}";
		}
		JSONObject json = new JSONObject(clientConfig);
		JSONArray array = null;
		JSONArray noArray = null;
		if (json.has("paramSetting")) {
			JSONObject paramSetting = json.optJSONObject("paramSetting");
			if (paramSetting != null && paramSetting.has("applyDefaultValueParams")) {
				array = paramSetting.optJSONArray("applyDefaultValueParams");
			}
			if (paramSetting != null && paramSetting.has("noApplyDefaultValueParams")) {
				noArray = paramSetting.optJSONArray("noApplyDefaultValueParams");
			}
		}

		int index = pid.indexOf('.');
		if (index > 0) {
			index = pid.indexOf('.', index + 1);
			if (index > 0) {
				if (pid.regionMatches(index, ".APPARAM.", 0, ".APPARAM.".length())) {
					pid = pid.substring(index + 1);
				}
			}
		}
		if (false == arrContains(noArray, pid)) {
			if (arrContains(array, pid)) {
				if (paramPanel.hasParameterValue(pid) == false) {
					return paramPanel.getParamDefaultValue(pid);
				}
			}
		}
		// The parameter must exist on the panel under this id, since the lookup result is
		// dereferenced directly.
		String value = paramPanel.getParams().get(pid).getValue();
		String displayValue = paramPanel.getParams().get(pid)
				.getDisplayValue();
		List<String> values = new ArrayList<String>();
		values.add(value);
		values.add(displayValue);
		return values;
	}

	public void prepareData(String clientId, final List<JSONObject> publicParam) {
		prepareDataInPage(clientId, publicParam, null);
	}

	/**
	 * Queues three background jobs for the report: defaults with public parameters, total row
	 * count and the first page of data. The latter two are appended to the defaults job before it
	 * starts, and each job id is the key the matching WithFuture or getReportDataFromJobResult
	 * call passes to takeResult, so ids on both sides must stay identical.
	 */
	public void prepareDataInPage(final String clientId, final List<JSONObject> publicParam,
								  final String pageId) {
		final SimpleReportBO simpleReportBO = this.getReportObject(clientId);
		JobService.Job job_setAndGetDefaultParamValues = JobService.getInstance().new Job(simpleReportBO) {

			protected String getId() {
				return "ClientReportService/setAndGetDefaultParamValues/" + clientId;
			}

			protected Object callIntern() {
				ClientReportService.this.log("[prepare]setAndGetDefaultParamValues");
				return ClientReportService.getInstance().setAndGetDefaultParamValues(clientId,
						publicParam);
			}

		};
		JobService.Job job_getTotalRowsCount = JobService.getInstance().new Job(simpleReportBO) {

			protected Object callIntern() {
				ClientReportService.this.log("[prepare]getTotalRowsCount");
				return ClientReportService.getInstance().getTotalRowsCount(clientId, 0);
			}

			protected String getId() {
				return "ClientReportService/getTotalRowsCount/" + clientId;
			}
		};

		JobService.Job job_getReportData = JobService.getInstance().new Job(simpleReportBO) {

			protected Object callIntern() {
				ClientReportService.this.log("[prepare]getReportDataWithGridStyle");
				return ClientReportService.getInstance().getReportDataInPage(clientId, 0, pageId);
			}

			protected String getId() {
				return "ClientReportService/getReportDataWithGridStyle/" + clientId;
			}

		};
		job_setAndGetDefaultParamValues.append(job_getTotalRowsCount);
		job_setAndGetDefaultParamValues.append(job_getReportData);
		job_setAndGetDefaultParamValues.start();
	}

	/**
	 * Debug-level logging under the runtime class's logger, used to trace job and future handling.
	 */
	protected void log(String msg) {
		Logger.getLogger(getClass()).debug(msg);
	}

	/**
	 * Adds a chart from its type and define and returns the chart's option JSON, the id the chart
	 * ends up with and its client id; with the null chartId that createChart passes, the id is
	 * taken from the created chart's define.
	 */
	public Object[] addChart(String clientId, String chartId, String chartType, String chartDefine) {
		SimpleReportBO reportBO = this.getReportObject(clientId);
		IChartBO chartBO = reportBO.addChart(chartId, chartType, chartDefine);
		chartId = chartBO.getChartDefine().getId();
		String chartOption = reportBO.getChartOption(chartBO, -1);
		String chartClientId = chartBO.getClientId();
		return new Object[]{chartOption, chartId, chartClientId};
	}

	public Object[] createChart(String clientId, String chartType, String chartDefine) {
		return addChart(clientId, null, chartType, chartDefine);
	}

	public void removeChart(String clientId, String chartId) {
		SimpleReportBO reportBO = this.getReportObject(clientId);
		reportBO.removeChart(chartId);
	}

	/**
	 * Updates the chart and returns its newly computed option.
	 */
	public String updateChart(String clientId, String chartId, String chartType, String chartDefine) {
		SimpleReportBO reportBO = this.getReportObject(clientId);
		reportBO.updateChart(chartId, chartType, chartDefine);
		IChartBO chartBO = reportBO.getChart(chartId);
		return reportBO.getChartOption(chartBO, -1);
	}

	public List<IChartBO> getCharts(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.getCharts();
	}

	public List<String> getChartOptions(String clientId) {
		return getChartOptionsInPage(clientId, null);
	}

	/**
	 * With a page id the options are built for that page.
	 */
	public List<String> getChartOptionsInPage(String clientId, String pageId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		if (!StringUtil.isNullOrEmpty(pageId)) {
			return simpleReportBO.getChartOptionsInPage(pageId);
		}
		return simpleReportBO.getChartOptions();
	}

	public boolean hasValidCustomOrderRule(String clientId) {
		SimpleReportBO simpleReportBO = getReportObject(clientId);
		return simpleReportBO.hasValidCustomOrderRule();
	}

	/**
	 * Marks every non-builtin stored report to use the system default grid settings by setting
	 * gridProp.useSystemDefaultValue to true in its client config and saving it. Reports whose XML
	 * has no client-config element, several of them, or an empty one are skipped. An operation log
	 * entry naming the current user and session id is written first.
	 */
	public void applyDefaultFontSettingsToAllReports() {
		IOperationLogModule module = OperationLogModule.getInstance();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		IUser currentUser = stateModule.getCurrentUser();
		String userName = currentUser.getName();
		String userAlias = currentUser.getAlias();
		module.addOperationLog(userName, userAlias,
				StringUtil.getLanguageValue("Flexibleanalysisandapplicationofcolorconfiguration"),
				StringUtil.getLanguageValue("Flexibleanalysisandapplicationofcolorconfiguration"),
				stateModule.getSession().getId());

		Set<String> reportIds = DAOModule.getInstance().getBuiltinReportIds();

		List<Report> reports = FreeQueryDAOFactory.getReportDAO().findAll();
		for (Report report : reports) {
			if (reportIds.contains(report.getId())) {
				continue;
			}
			Document doc = XmlUtility.parse(report.getContent());
			NodeList list = doc.getElementsByTagName("client-config");
			if (list.getLength() != 1) {
				continue;
			}
			Node node = list.item(0);
			String clientConfig = XmlUtility.getTextContent(node);
			if (StringUtil.isNullOrEmpty(clientConfig)) {
				continue;
			}
			JSONObject config = JSONObject.fromString(clientConfig);
			JSONObject gridProp = config.optJSONObject("gridProp");
			if (gridProp == null) {
				gridProp = new JSONObject();
				config.put("gridProp", gridProp);
			}
			gridProp.put("useSystemDefaultValue", true);
			// All child nodes are removed before one text node with the new JSON is appended, so
			// text split across several nodes is replaced as a whole.
			for (Node child = node.getFirstChild(); child != null;) {
				Node next = child.getNextSibling();
				node.removeChild(child);
				child = next;
			}
			node.appendChild(doc.createTextNode(config.toString()));
			report.setContent(XmlUtility.save(doc));
			FreeQueryDAOFactory.getReportDAO().update(report);
		}
	}

	/**
	 * Returns the SQL the report runs, reformatted by SqlText for display.
	 */
	public String getExecuteSql(String clientId) {
		SimpleReportBO reportBO = getReportObject(clientId);
		String sql = reportBO.getExecuteSql();

		sql = new SqlText(sql).format();
		return sql;
	}

	/**
	 * Loads a field by its id prefix: BIZATTR and FIELD from their DAOs, BizViewOutField from its
	 * DAO with a runtime lookup as fallback, BizViewCalcField only from the runtime context; any
	 * other prefix throws FIELD_UNKNOWN_TYPE.
	 */
	public IField getField(String fieldId) {
		if (fieldId.startsWith("BIZATTR")) {
			return (IField) FreeQueryDAOFactory.getBusinessAttributeDAO().load(fieldId);
		} else if (fieldId.startsWith("FIELD")) {
			return (IField) FreeQueryDAOFactory.getBasicFieldDAO().load(fieldId);
		} else if (fieldId.startsWith("BizViewOutField")) {
			IField field = (IField) FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId);
			if (field != null) {
				return field;
			}
			return MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		} else if (fieldId.startsWith("BizViewCalcField")) {
			return MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		} else {
			throw new QuararixException(FreeQueryErrorCode.FIELD_UNKNOWN_TYPE).setDetail(fieldId);
		}
	}

	public void setPreview(String clientId, boolean preview) {
		SimpleReportBO reportBO = this.getReportObject(clientId);
		reportBO.setPreview(preview);
	}
}
