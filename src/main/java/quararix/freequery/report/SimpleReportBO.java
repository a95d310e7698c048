package quararix.freequery.report;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.ChartDefine;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.config.SystemConfigService;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.orderrule.OrderRuleBO;
import quararix.freequery.client.simplereport.IFutureHolder;
import quararix.freequery.client.simplereport.IParameterProxy;
import quararix.freequery.client.simplereport.TempTablePool;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.ResAuditBO;
import quararix.freequery.export.ExcelTemplateDefine;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.extension.ISDKGridDataFilter;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.ISQLDatasetProvider;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.metadata.QuararixXDatasetQuery;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.querydata.store.SQLResultStore;
import quararix.freequery.querydata.store.ScheduledResultStore;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.ChartDataUtil;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ConditionGroupType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.ReportDumpHelper;
import quararix.freequery.util.SysParams;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.DAOModule;
import quararix.repository.SystemConfig;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;
import quararix.virtual.database.VirtualDatabaseUtil;

/**
 * Listens for session binding so that valueUnbound can drop this report's temporary table when the
 * object leaves the session; as an IFutureHolder it also parks asynchronous result queues by id.
 */
public class SimpleReportBO implements HttpSessionBindingListener,
		Serializable, IFutureHolder {
	private static final Logger log = Logger.getLogger(SimpleReportBO.class);

	/**
	 * Tag and attribute names used to find the parts of the report XML; loadFromXmlNode takes the
	 * first element with each tag, so these names must match both emptyShellXml and the saved
	 * report content.
	 */
	public static final String EL_REPORT = "report";
	public static final String EL_ORDERBYS = "orderbys";
	public static final String EL_ORDERBY = "orderby";
	public static final String EL_BUSINESSVIEW = "businessview";
	public static final String EL_OUTPUT_FIELDS = "output-fields";
	public static final String EL_SIMPLE_FILTER = "simple-filter";
	public static final String EL_CONDITION_GROUP = "condition-group";
	public static final String EL_CONDITION = "condition";
	public static final String EL_FILTERS = "filters";
	public static final String EL_FILTER = "filter";
	public static final String EL_PARAMS = "params";
	public static final String EL_PARAM = "param";
	public static final String EL_TOP = "top";
	public static final String EL_CLIENT_CONFIG = "client-config";

	public static final String ATTR_NAME = "name";
	public static final String EL_FIELD = "field";
	public static final String ATTR_ID = "id";
	public static final String ATTR_ALIAS = "alias";
	public static final String ATTR_DESC = "desc";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_AUTO_REFRESH = "auto-refresh";
	public static final String ATTR_LAYOUT = "layout";
	public static final String ATTR_ROWS_PER_PAGE = "rowsPerPage";
	// 用于存放小计汇总等设置项
	private static final String EL_SUBTOTALS = "subtotals";
	/**
	 * Root attribute read at the end of loadFromXmlNode into retrieveCountSettingValue and written
	 * back by setRetrieveCountSettingValue; the value is passed into every view state.
	 */
	public static final String ATTR_RETRIEVE_COUNT = "retrieveCount";

	/**
	 * Wrappers built over the matching child elements each time XML is loaded; references obtained
	 * before a later loadFromXml still point at the previous document's elements.
	 */
	private ReportFieldList outputFields;
	private ReportParamList params;
	private OrderByList orderBys;
	private SimpleFilter simpleFilter;

	/**
	 * The parsed report document and the elements found in it; root carries the rowsPerPage,
	 * auto-refresh, layout and retrieveCount attributes and gets a client-config child on first
	 * access.
	 */
	private Document doc;
	private Element root;
	private Element bizViewElem;
	private Element outputFieldsElem;
	private Element paramsElem;
	private Element orderbysElem;
	private Element simplefilterElem;

	private int rowsPerPage = -1; // -1表示为默认每页显示记录数
	/**
	 * Lazily filled by getRowsPerPage from the system QUERY_DEFAULT_ROWS setting and capped at
	 * 1000; it stays -1 while that setting is absent or blank.
	 */
	private int defaultRowsPerPage = -1;

	/**
	 * isNewReport is true only from the no-argument constructor until the first saveAs or
	 * overwrite; saveAs uses it to choose between saving the charts in place and copying them to a
	 * new report id.
	 */
	private Report report;
	private boolean isNewReport;
	private String parentNodeId;

	/**
	 * Charts currently attached to the report; removeChart moves entries to deletedCharts, and
	 * those are deleted only when the report is saved or overwritten.
	 */
	private List<IChartBO> charts = new ArrayList<IChartBO>();

	private List<IChartBO> deletedCharts = new ArrayList<IChartBO>();

	/**
	 * Client ids of chart objects created in the chart service for this report, used by close to
	 * delete them again.
	 */
	private Set<String> chartClientIds = new HashSet<String>();

	private boolean autoCloseAfterExported = false;

	/**
	 * 跳转集合字段之间的关系
	 */
	private JumpStore colJumpStore;

	/**
	 * 跳转至SQL的提前准备sql
	 */
	private String transmitPrepareSql = null;
	/**
	 * 跳转至SQL的关联字段
	 */
	private ReportField transmitRelatedField = null;

	/**
	 * 跳转至SQL的预先准备中的临时表名
	 */
	private String transmitTempTableName;

	/**
	 * The grid from the most recent page fetch, whether taken from the cache or from the store;
	 * getChartOption reuses it when a chart asks for no dedicated row count.
	 */
	private GridData lastgrid;

	// 记录是否应该重新创建Store
	private boolean needRefresh = true;
	// 有参数的报表，参数的容器
	private IParameterProxy paramProxy;

	/**
	 * Copied from the store after each fresh page fetch; a cache hit leaves the previous value in
	 * place.
	 */
	private String updateRowCountInfo = "";

	// 报表中原本不存在、在获取参数时新建的报表参数
	private List<ReportParameterBO> newReportParameters = new ArrayList<ReportParameterBO>();

	/**
	 * 获取报表输出的xml信息
	 * 
	 * @return xml信息
	 */
	public String saveToXml() {
		// Serialises the whole document, so root attributes, the client-config text and subtotal
		// settings written by the setters are included.
		return XmlUtility.save(doc);
	}

	/**
	 * Instance field, initialised before any constructor body runs, so the no-argument constructor
	 * can parse it; it contains every section loadFromXmlNode looks up, leaving a new report with
	 * empty lists and a blank business view id.
	 */
	final String emptyShellXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<report>"
			+ "<businessviews><businessview/></businessviews>"
			+ "<output-fields/>" + "<params/>" + "<orderbys/>"
			+ "<simple-filter/>" + "<filters/>" + "<top/>" + "</report>";

	/**
	 * report is still null while loadFromXmlNode runs here, so chart loading is skipped; because
	 * loadFromXmlNode never assigns report, a fresh Report with a generated id is created
	 * afterwards.
	 */
	public SimpleReportBO() {
		loadFromXml(emptyShellXml);
		if (report == null) {
			report = new Report();
		}
		report.setId(UUIDGenerator.generate());
		isNewReport = true;
	}

	/**
	 * store and runningKey serve views with caching off; runningStore holds a store borrowed from
	 * the pool so cancelQuery can reach it and callers can return it. The count fields mirror
	 * these for total-row queries so a count does not replace the page store.
	 */
	private SQLResultStore store = null;
	private SQLResultStore runningStore = null;
	private DBSQLResultStoreKey runningKey = null;

	private SQLResultStore countStore = null;
	private SQLResultStore runningCountStore = null;
	private DBSQLResultStoreKey runningCountKey = null;
	private Object countLock = new Object();

	/**
	 * 清除数据，直接关闭
	 */
	public void clearSQLResultStore() {
		// Closes and forgets the per-report store; the next getStore call will create a new one.
		if (store != null) {
			store.close();
			store = null;
		}
	}

	/**
	 * 获取 store
	 * 
	 * @return
	 */
	public SQLResultStore getStore() {
		// Builds a new view state from the current definition on every call, so the store is
		// chosen for the definition as it is right now.
		return getStore(buildViewState());
	}

	public SQLResultStore getStore(BusinessViewState state) {
		return getStore(state, false);
	}

	/**
	 * Chooses a store for total-row counting in the same way as getStore(state, boolean), but
	 * keeps its result in the count fields; it is not synchronized and does not link a pooled
	 * store back to this report.
	 */
	public SQLResultStore getTotalStore(BusinessViewState state,
			boolean isGetTotleRow) {
		// Stored reports read results kept by a scheduled store, created once per report and then
		// reused.
		if (report != null && "STORED_REPORT".equals(report.getType())) {
            if (countStore == null) {
                countStore = new ScheduledResultStore(getBusinessViewId(), state, getId());
            }
            return countStore;
        }else{
        	DBSQLResultStoreKey key = new DBSQLResultStoreKey(getBusinessViewId(),
    				state, isGetTotleRow);
            // In the virtual database's record or restore mode a new store is built on every call
            // instead of reusing or pooling one.
            if (VirtualDatabaseUtil.isRecordDatabase()
                    || VirtualDatabaseUtil.isRestoreDatabase()) {
                clearSQLResultStore();
                runningCountKey = key;
                countStore = new DBSQLResultStore(getBusinessViewId(), state);
                return countStore;
            }
            // With caching off, one store per report is kept: the same key with an existing store
            // reuses it as is, a missing store is created, and a changed key closes the old store
            // and creates a new one.
            if (getBusinessView().isEnabledCache() == false) {
                // 没有缓存，每次重新创建
                if (key.equals(runningCountKey) && countStore == null) {
                    runningCountKey = key;
                    countStore = new DBSQLResultStore(getBusinessViewId(), state);
                } else if (key.equals(runningCountKey) && countStore != null) {
                    // 之前的对象可能已经取消了，直接返回，无需再关闭
                } else if (!key.equals(runningCountKey) && countStore == null) {
                    runningCountKey = key;
                    countStore = new DBSQLResultStore(getBusinessViewId(), state);
                } else if (!key.equals(runningCountKey) && countStore != null) {
                    countStore.close();
                    runningCountKey = key;
                    countStore = new DBSQLResultStore(getBusinessViewId(), state);
                }
                return countStore;
            } else {
                // With caching on, the pool supplies a store for the key and only the running
                // fields record it.
                runningCountKey = key;
                runningCountStore = DBSQLResultStorePool.getInstance()
                        .borrowRequestObject(key);
                return runningCountStore;
            }
        }
    }

   /**
	 * 获取 store 
	 * 
	 * @param state
	 * @return
	 */
	public synchronized SQLResultStore getStore(BusinessViewState state,
			boolean isGetTotleRow) {
		// Same lazy, reused scheduled store as in getTotalStore, kept in store instead of
		// countStore.
		if (report != null && "STORED_REPORT".equals(report.getType())) {
            if (store == null) {
                store = new ScheduledResultStore(getBusinessViewId(), state, getId());
            }
            return store;
        }
		// The key combines business view id, view state and the total-row flag, so changing a
		// filter, a sort or the page size yields a different key and therefore a different store.
		DBSQLResultStoreKey key = new DBSQLResultStoreKey(getBusinessViewId(),
				state, isGetTotleRow);
		if (VirtualDatabaseUtil.isRecordDatabase()
				|| VirtualDatabaseUtil.isRestoreDatabase()) {
			clearSQLResultStore();
			runningKey = key;
			store = new DBSQLResultStore(getBusinessViewId(), state);
			return store;
		}
		// Caching off: same key with an existing store returns it untouched; same or new key
		// without a store creates one; a new key with an existing store closes that store before
		// replacing it. For example, changing a sort closes the previous store.
		if (getBusinessView().isEnabledCache() == false) {
			// 没有缓存，每次重新创建
			if (key.equals(runningKey) && store == null) {
				runningKey = key;
				store = new DBSQLResultStore(getBusinessViewId(), state);
			} else if (key.equals(runningKey) && store != null) {
				// 之前的对象可能已经取消了，直接返回，无需再关闭
			} else if (!key.equals(runningKey) && store == null) {
				runningKey = key;
				store = new DBSQLResultStore(getBusinessViewId(), state);
			} else if (!key.equals(runningKey) && store != null) {
				store.close();
				runningKey = key;
				store = new DBSQLResultStore(getBusinessViewId(), state);
			}
			return store;
		} else {
			// Caching on: the pooled store is recorded in runningStore so cancelQuery can stop it;
			// callers either return it through returnPool or just clear runningStore in a finally
			// block.
			runningKey = key;
			runningStore = DBSQLResultStorePool.getInstance()
					.borrowRequestObject(key);
			// Links the pooled store back to this report before it is handed out.
			runningStore.setSimpleReportBO(this);
			return runningStore;
		}
	}

	/**
	 * 从原来的报表初始化报表输出配置
	 * 
	 * @param reportID
	 *            报表ID
	 */
	public SimpleReportBO(String reportID) {

		// Fails with REPORT_NOT_EXIST when no report has the id, then requires REF access before
		// the content is parsed.
		report = FreeQueryDAOFactory.getReportDAO().load(reportID);
		if (report == null) {
			throw new QuararixException(
					FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(reportID);
		}
		FreeQueryModule.getInstance().getCatalogTreeModule()
				.assertAccessible(reportID, PurviewType.REF);

		// report is already set and isNewReport is still false here, so loadFromXmlNode also loads
		// the saved charts.
		loadFromXml(report.getContent());

		BusinessViewBO bvbo = getBusinessView();
		bvbo.assertAudit();

		isNewReport = false;
	}

	/**
	 * 从原来的报表初始化报表输出配置
	 * 
	 * @param xmlStr
	 *            报表设置的XML
	 */
	public void loadFromXml(String xmlStr) {
		// Replaces the whole document and rebuilds every wrapper from it.
		Document doc = XmlUtility.parse(xmlStr);
		loadFromXmlNode(doc);
	}

	/**
	 * 加载报表输出配置信息
	 * 
	 * @param doc
	 *            报表输出配置信息
	 */
	private void loadFromXmlNode(Document doc) {
		this.doc = doc;
		root = (Element) doc.getElementsByTagName(EL_REPORT).item(0);
		bizViewElem = (Element) root.getElementsByTagName(EL_BUSINESSVIEW)
				.item(0);
		outputFieldsElem = (Element) root.getElementsByTagName(EL_OUTPUT_FIELDS)
				.item(0);
		paramsElem = (Element) root.getElementsByTagName(EL_PARAMS).item(0);
		orderbysElem = (Element) root.getElementsByTagName(EL_ORDERBYS).item(0);
		simplefilterElem = (Element) root.getElementsByTagName(EL_SIMPLE_FILTER)
				.item(0);

		// The wrappers take the located elements; a tag missing from the content gives item(0)
		// null, which is passed on as it is.
		outputFields = new ReportFieldList(outputFieldsElem);
		params = new ReportParamList(paramsElem, this);
		orderBys = new OrderByList(orderbysElem);

		// 判断业务视图字段中是否有有效的自定义排序规则
		boolean bizViewHasValidCustomRule = false;
		// First pass: if any output field's business-view field has a valid custom order rule, the
		// second pass copies each field's business-view order rule over the saved sort. Otherwise
		// it only resets saved sort types other than ASC or DESC to NONE, so a saved custom type
		// without a valid rule becomes unsorted.
		for (ReportField reportField : outputFields.toList()) {
			// RawSql不支持获取BusinessViewFieldId
			if (reportField.getBusinessViewField() == null) {
				continue;
			}
			String orderBy = reportField.getBusinessViewField().getOrderby();
			if (OrderRuleBO.isValidCustomOrderRule(orderBy)) {
				bizViewHasValidCustomRule = true;
				break;
			}
		}
		for (ReportField reportField : outputFields.toList()) {
			String fieldId = reportField.getId();
			// RawSql不支持获取BusinessViewFieldId
			if (reportField.getBusinessViewField() == null) {
				continue;
			}
			String businessViewFieldOrderBy = reportField
					.getBusinessViewField().getOrderby();
			OrderBy orderby = orderBys.getOrderBy(reportField.getId());
			if (bizViewHasValidCustomRule) {
				orderBys.setOrderBy(fieldId, businessViewFieldOrderBy);
				continue;
			}
			if (orderby != null) {

				String order = orderby.getOrderByType();
				// 非升序、降序的排序方式重置为不排序
				if (!StringUtil.isNullOrEmpty(order)
						&& !"ASC".equals(order) && !"DESC".equals(order)) {
					orderBys.setOrderBy(fieldId, "NONE");
				}
			}
		}
		simpleFilter = new SimpleFilter(simplefilterElem);
		// Each load re-runs the audit check and, for a non-blank id, the REF access check for the
		// business view.
		setBusinessViewId(bizViewElem.getAttribute(ATTR_ID));

		// Charts are reloaded only for saved reports; for stored reports they are looked up by the
		// report description rather than by the report id.
		if (report != null && !isNewReport) {
			// 加载图表
			charts.clear();
			IChartService chartService = this.getChartService();
			String resID = this.getId();
			if (this.getReport().getType().equals("STORED_REPORT")) {
				resID = this.getDesc();
			}
			List<String> chartIds = chartService.getChartIdList(resID);
			if (chartIds != null) {
				
				// Each saved chart id becomes a chart object in the chart service; its client id
				// is tracked so close can delete it.
				for (String chartId : chartIds) {
					String chartClientId = chartService.createChartBO(chartId);
					chartClientIds.add(chartClientId);
					charts.add(chartService.getChartBO(chartClientId));
				}
			}
		}
		
		// Subtotal settings are searched across the whole document and only the first match is
		// used; when none is found, subtotalSetting keeps whatever value it already had.
		NodeList nodeList = doc.getElementsByTagName(EL_SUBTOTALS);
		if (nodeList != null && nodeList.getLength() > 0) {
			Element el = (Element) nodeList.item(0);
			subtotalSetting = new SubtotalSetting(el);
		} 

		
		// 设置是否使用系统默认值
		{
			// Decides whether the system default page size wins over the report's own value. No
			// gridProp in the client config: gridProp.defaultRow is added with the system
			// QUERY_DEFAULT_ROW_SETTING (false when blank) and that flag decides. gridProp without
			// defaultRow: the system flag decides. defaultRow false: the report's own value. The
			// client config is written back on every load.
			boolean useSysDefRowsPerPage = true;
			String clientConfig = this.getClientConfig();
			if (StringUtil.isNullOrEmpty(clientConfig)) {
				clientConfig = "{}";
			}
			
			ISystemConfigService configService = FreeQueryModule.getInstance()
					.getSystemConfigService();
			JSONObject configObj = new JSONObject(clientConfig);
			String defRowsSettingText = configService
					.getValue(SysParams.QUERY_DEFAULT_ROW_SETTING.name());
			boolean defRowsSetting = false;
			if (!StringUtil.isNullOrEmpty(defRowsSettingText)) {
				defRowsSetting = Boolean.parseBoolean(defRowsSettingText);
			}
			
			if(configObj.has("gridProp")){
				JSONObject gridProp = configObj.getJSONObject("gridProp");
				if (!gridProp.has("defaultRow")) {
					useSysDefRowsPerPage = defRowsSetting;
				} else {
					if(gridProp.getBoolean("defaultRow") == false) {
						useSysDefRowsPerPage = false;
					}
				}
			} else {
				JSONObject gridProp = new JSONObject();
				gridProp.put("defaultRow", defRowsSetting);
				useSysDefRowsPerPage = defRowsSetting;
				configObj.put("gridProp", gridProp);
			}
			clientConfig = configObj.toString();
			this.setClientConfig(clientConfig);
			if (useSysDefRowsPerPage) {
				String defRowsPerPage = configService
						.getValue(SysParams.QUERY_DEFAULT_ROWS.name());
				// A missing system value means 100 rows, and values above 1000 are capped, so a
				// setting of 5000 gives 1000; non-numeric text makes Integer.parseInt throw
				// NumberFormatException.
				int rowsPerPage = defRowsPerPage == null ? 100 : Integer
						.parseInt(defRowsPerPage);
				if(rowsPerPage > 1000){
					rowsPerPage = 1000;
				}
				this.rowsPerPage = rowsPerPage;
			} else {
				// The report's own attribute is used only when present; a value above 1000 is
				// capped through setRowsPerPage, which writes the root attribute, and the capped
				// XML is then stored in the report content.
				String rowsPerPage = root.getAttribute(ATTR_ROWS_PER_PAGE);
				if (!StringUtil.isNullOrEmpty(rowsPerPage)) {
					this.rowsPerPage = Integer.parseInt(rowsPerPage);
				}
				if(this.rowsPerPage > 1000){
					this.setRowsPerPage(1000);
					String tmpContent = this.saveToXml();
					this.report.setContent(tmpContent);
				}
			}
		}
		
		// Left at -1 when the attribute is absent or blank.
		String retrieveCount = root.getAttribute(ATTR_RETRIEVE_COUNT);
		if (!StringUtil.isNullOrEmpty(retrieveCount)) {
			retrieveCountSettingValue = Integer.parseInt(retrieveCount);
		}
	}

    /**
     * True when OrderRuleBO resolves a rule for the given order-by text.
     */
    private boolean isOrderByCustom(String orderby) {
        return OrderRuleBO.getOrderRule(orderby) != null;
    }

	/**
	 * 获取报表业务视图ID
	 * 
	 * @return 业务视图ID
	 */
	public String getBusinessViewId() {
		// Read live from the business view element, so it reflects every setBusinessViewId call;
		// an absent attribute reads as blank, which getBusinessView treats as no view.
		return bizViewElem.getAttribute(ATTR_ID);
	}

	/**
	 * 设置报表的业务视图ID
	 * 
	 * @param id
	 *            业务视图ID
	 */
	public void setBusinessViewId(String id) {
		// The audit check runs for every id, even a blank one; null or blank ids leave the current
		// id unchanged, and a non-blank id also requires REF access.
		ResAuditBO.getInstance().assertAudit(id);
		if (id != null && !"".equals(id.trim())) {
			bizViewElem.setAttribute(ATTR_ID, id);
			FreeQueryModule.getInstance().getCatalogTreeModule()
					.assertAccessible(id, PurviewType.REF);
		}
	}

	/**
	 * 设置报表的业务视图ID，不校验访问权限
	 * 
	 * @param id
	 *            业务视图ID
	 */
	public void setBusinessViewIdNoCheck(String id) {
		// Same as setBusinessViewId except that the REF access check is left out.
		ResAuditBO.getInstance().assertAudit(id);
		if (id != null && !"".equals(id.trim())) {
			bizViewElem.setAttribute(ATTR_ID, id);
		}
	}

	/**
	 * 创建一个报表参数
	 * 
	 * @return 报表参数对象
	 */
	public ReportParameterBO createReportParam() {
		return params.createReportParam();
	}

	/**
	 * 根据ID查找报表参数
	 * 
	 * @param paramId
	 *            参数ID
	 * @return 报表参数对象
	 */
	public ReportParameterBO getParamById(String paramId) {
		// Matches each business-view output parameter by an effective id. When its first child id
		// starts with APPARAM., that child id is used; otherwise an id containing .APPARAM. is cut
		// to start at APPARAM., so X.Y.APPARAM.p gives APPARAM.p. The report parameter is then
		// looked up under the output parameter's full id.
		List<OutputParameter> bizViewParams = getBusinessView()
				.getOutputParameters();

		for (OutputParameter outputParam : bizViewParams) {
			String outputParamId = outputParam.getId();
			
			boolean isAp = false;
			String origId = null;
			
			if(outputParam.getChildren().size()>0)
			{
				origId = outputParam.getChildren().get(0);
				isAp = origId.startsWith("APPARAM.");
			}
			
			if(isAp)
			{
				outputParamId = origId;
			}
			else if(outputParamId.contains(".APPARAM."))
			{
				outputParamId = outputParamId.substring(outputParamId.indexOf(".APPARAM.") + 1);
			}
			
			if (outputParamId.equals(paramId)) {
				ReportParameterBO bo = params.getReportParam(outputParam.getId());
				
				// For APPARAM children the first lookup may miss, so it retries with the full id
				// up to its second dot plus the child id, then with the child id alone; for A.B.C
				// and child APPARAM.p that is A.B.APPARAM.p, then APPARAM.p.
				if(bo == null && isAp)
				{
					String fullId = outputParam.getId();
					// Index of the second dot; when the full id has fewer than two dots the
					// prefixed lookup is skipped and only the bare child id is tried.
					int index = fullId.indexOf('.',fullId.indexOf('.')+1);
					if(index >= 0)
					{
						String id = fullId.substring(0,index)+"."+origId;
						bo = params.getReportParam(id);
					}
					if(bo == null)
					{
						bo = params.getReportParam(origId);
					}
				}
				
				return bo;
				
			}
		}

		// Null when no business-view output parameter maps to paramId.
		return null;

	}

	/**
	 * 获取所有的报表参数列表
	 * 
	 * @return 报表参数列表
	 */
	public List<ReportParameterBO> getReportParams() {
		return params.toList();
	}

	/**
	 * 获取所有的报表参数列表,并且参数包括报表中不存在但通过参数关联包含进去的参数
	 * 
	 * @return 报表参数列表
	 */
	public List<ReportParameterBO> getAllParams() {
		// Returns one entry per business-view output parameter, in the view's order, reusing the
		// report parameter that references it or creating one. newReportParameters is cleared
		// first, so afterwards it lists only the parameters created by this call.
		List<ReportParameterBO> rtn = new ArrayList<ReportParameterBO>();
		List<OutputParameter> bizViewParams = getBusinessView()
				.getOutputParameters();
		List<ReportParameterBO> reportParams = this.params.toList();
		newReportParameters.clear();
		for (OutputParameter outputParam : bizViewParams) {
			String id = outputParam.getId();
			boolean ap = false;
			// For an APPARAM child the id becomes the output id up to its second dot plus the
			// child id, as in getParamById.
			if(outputParam.getChildren().size()>0 && outputParam.getChildren().get(0).startsWith("APPARAM."))
			{
				ap = true;
				int index = id.indexOf('.');
				index = id.indexOf('.',index+1);
				id = id.substring(0,index)+"."+outputParam.getChildren().get(0);
			}
			ReportParameterBO tmpReportParam = getReportParamByReferencedParam(
					reportParams, outputParam);
			// 如果报表保存时不包含此参数，则在此处将其补充完整。
			if (tmpReportParam == null) {
				tmpReportParam = this.createReportParam();
				if(!ap)
				{
					tmpReportParam.setId(id);
					tmpReportParam.setAlias(outputParam.getAlias());
				}
				else
				{
					// APPARAM parameters get both ids through setFixedId and copy value and
					// display value from the report parameter stored under the bare child id, if
					// one exists; the new element is then detached from its parent.
					tmpReportParam.setFixedId(id,outputParam.getId());
					ReportParameterBO rbo = params.getReportParam(outputParam.getChildren().get(0));
					if (rbo != null) {
						tmpReportParam.setValue(rbo.getValue());
						tmpReportParam.setDisplayValue(rbo.getDisplayValue());
					}
					tmpReportParam.elem.getParentNode().removeChild(tmpReportParam.elem);
				}
				this.newReportParameters.add(tmpReportParam);
			}
			rtn.add(tmpReportParam);
		}

		return rtn;
	}

	/**
	 * 获取新创建的报表参数,他们在保存时需要被添加
	 * 
	 * @return
	 */
	public List<ReportParameterBO> getNewReportParameters() {
		return this.newReportParameters;
	}

	/**
	 * 根据关联参数获得指定的报表参数
	 * 
	 * @param reportParams
	 * @param outputParam
	 * @return
	 */
	private ReportParameterBO getReportParamByReferencedParam(
			List<ReportParameterBO> reportParams, OutputParameter outputParam) {
		// Matches through OutputParameter.equals against each report parameter's referenced
		// parameter; the first match in list order wins, and null means none.
		for (ReportParameterBO reportParameterBO : reportParams) {
			if (outputParam.equals(reportParameterBO.getReferencedParameter())) {
				return reportParameterBO;
			}
		}
		return null;
	}

	/**
	 * 创建一个输出字段
	 * 
	 * @param fieldId
	 *            输出字段ID
	 * @param isCache
	 *            是否校验字段的访问权限
	 * @return 报表输出字段
	 */
	public ReportField createReportField(String fieldId, boolean isCache) {
		// isCache is what turns on the REF access check for the field id; an already present field
		// is returned without adding a second one.
		if (isCache) {
			FreeQueryModule.getInstance().getCatalogTreeModule()
					.assertAccessible(fieldId, PurviewType.REF);
		}
		// 已存在的字段直接返回，避免字段被重复添加
		List<ReportField> toList = outputFields.toList();
		for (ReportField reportField : toList) {
			if (StringUtil.equals(reportField.getId(), fieldId)) {
				return reportField;
			}
		}
		outputFields.removeReportField(fieldId);
		return createReportFieldWithNoCheck(fieldId);
	}

	public ReportField createReportField(String fieldId) {
		return createReportField(fieldId, true);
	}

	/**
	 * 创建一个不校验访问权限的输出字段
	 * 
	 * @param fieldId
	 *            字段ID
	 * @return 报表输出字段
	 */
	public ReportField createReportFieldWithNoCheck(String fieldId) {
		// The new field is created before the lookup, so an unknown id still throws
		// BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR. The alias falls back to the field name when
		// blank; aggregation, the raw-SQL alias and the order rule come from the business view's
		// output field of the same id, and setting the sort also marks the report for refresh.
		ReportField ret = outputFields.createReportField();
		AbstractFieldBO field = MetaDataRuntimeContext.getInstance()
				.searchAbstractFieldBO(fieldId);
		if (field == null) {
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR
							);
		}
		ret.setId(fieldId);
		String tmpAlias = field.getAlias(); // 这里最好获取 BusinessViewOutputFieldBO
		if (tmpAlias == null || tmpAlias.trim().equals("")) {
			tmpAlias = field.getName();
		}
		ret.setAlias(tmpAlias);
		ret.setFormat(field.getDataFormat());
		BusinessViewOutputFieldBO outputFieldBO = this.getBusinessView().getOutputFieldById(
				fieldId);
		ret.setAggregateMethod(outputFieldBO.getAggregateMethod());

		if (isRawSqlReport()) {
			ret.setAliasFromRawQuery(outputFieldBO.getAlias());
		}
		ret.getBusinessViewField().setOrderby(outputFieldBO.getOrderby());
		ret.getBusinessViewField().setOrderbyLevel(
				outputFieldBO.getOrderbyLevel());
		this.setOrderBy(fieldId, outputFieldBO.getOrderby());
		return ret;
	}

	/**
	 * Filled from the store's view state after each page fetch of a raw-SQL report, and by
	 * getGridDataFromDatabase.
	 */
	private List<ReportField> rawSqlOutputFields = new ArrayList<ReportField>();

	public List<ReportField> getRawSqlOutputFields() {
		return rawSqlOutputFields;
	}

	public void setRawSqlOutputFields(List<ReportField> rawSqlOutputFields) {
		this.rawSqlOutputFields = rawSqlOutputFields;
	}

	/**
	 * 获取到指定所有已输入字段列表
	 * 
	 * @return 输出字段列表
	 */
	public List<ReportField> getAllFields() {
		return outputFields.toList();
	}

	/**
	 * 获取指定ID的输出字段
	 * 
	 * @param id
	 *            输出字段ID
	 * @return
	 */
	public ReportField getReportFieldById(String id) {
		return outputFields.getReportField(id);
	}

	/**
	 * 删除指定ID的输出字段
	 * 
	 * @param id
	 *            输出字段ID
	 */
	public void removeReportFieldById(String id) {
		// The sort is cleared to NONE before the field goes, so no order-by still refers to the
		// removed field.
		this.setOrderBy(id, OrderByType.NONE.toString());
		outputFields.removeReportField(id);
	}

	/**
	 * 另存为一个SimpleReport
	 * 
	 * @param parentNodeId
	 *            报表的父目录ID
	 * @param name
	 *            名字
	 * @param alias
	 *            资源名
	 * @param desc
	 *            描述
	 */
	public void saveAs(String parentNodeId, String name, String alias,
			String desc) {

		// Raw-SQL reports replace their output fields with the business view's list before saving.
		if (isRawSqlReport()) {
			resetOutputFields();
		}

		// Captured before the flag changes, since it decides how charts are saved below.
		boolean isNew = isNewReport;

		// An already saved report is saved as a copy under a freshly generated id; a new report
		// keeps the id from its constructor and gets the SIMPLE_REPORT type.
		if (!isNewReport) {
			report.setId(UUIDGenerator.generate());
		} else {
			isNewReport = false;
			report.setType(CatalogElementType.SIMPLE_REPORT.name());
		}
		report.setAlias(alias);
		report.setName(name);
		report.setDesc(desc);
		report.setContent(this.saveToXml());
		FreeQueryDAOFactory.getReportDAO().save(report);

		// For a new report the charts were created under this report's id, so they are saved in
		// place and removed charts are deleted; for a copy each chart is saved under the new id
		// and removed charts are left alone.
		if (isNew) {

			for (IChartBO chart : charts) {
				chart.save();
			}

			for (IChartBO chart : deletedCharts) {
				chart.delete();
			}
		} else {

			for (IChartBO chart : charts) {
				chart.saveAs(report.getId());
			}

		}

		deletedCharts.clear();

		// The catalog node is created under parentNodeId after the repository save, then every
		// report listener is told the id.
		FreeQueryCatalogTreeHelper.getInstance().createSimpleReport(parentNodeId,
				report);
		
		for(IReportListener listener : FreeQueryModule.getInstance().getReportListeners()) {
			listener.onReportSaved(report.getId());
		}
	}

	/**
	 * 覆盖式的保存报表
	 * 
	 * @param replacedReportId
	 *            被覆盖的报表ID
	 */
	public void overwrite(String replacedReportId) {
		if (isRawSqlReport()) {
			resetOutputFields();
		}
		// Copies the parameter panel's current APPARAM values into report parameters so they are
		// saved with the definition; a missing report parameter is created with that id first.
		if (paramProxy != null) {
			// 将参数面板中APPARAM参数的当前值填充到ReportParameterBO中,以便把值带到报表定义中.
			Map<String, IParameter> map = getParameterPanel().getParams();
			for (Map.Entry<String, IParameter> entry : map.entrySet()) {
				String id = entry.getKey();
				if(id.startsWith("APPARAM."))
				{
					IParameter p = entry.getValue();
					ReportParameterBO bo = params.getReportParam(id);
					if (bo == null) {
						bo = this.createReportParam();
						bo.setId(id);
					}
					String value = null;
					String displayValue = null;
					try {
						// The values are read by reflection through getCurrentValue and
						// getCurrentDisplayValue, the display value falls back to the value when
						// blank, and any reflection failure becomes REPORT_PARAM_NOT_EXIST.
						value = (String) p.getClass().getMethod("getCurrentValue").invoke(p);
						displayValue = (String) p.getClass().getMethod("getCurrentDisplayValue").invoke(p);
						if (StringUtil.isNullOrEmpty(displayValue)) {
							displayValue = value;
						}
					} catch (IllegalArgumentException e) {
						throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (SecurityException e) {
						throw new QuararixException(
								FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (IllegalAccessException e) {
						throw new QuararixException(
								FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (InvocationTargetException e) {
						throw new QuararixException(
								FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (NoSuchMethodException e) {
						throw new QuararixException(
								FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
					}
					bo.setValue(value);
					bo.setDisplayValue(displayValue);
				}
			}
		}
		
		// WRITE access to the target is checked after the parameters are updated but before the
		// repository is touched.
		FreeQueryModule.getInstance().getCatalogTreeModule()
				.assertAccessible(replacedReportId, PurviewType.WRITE);
		// The content is serialised before report is replaced by the loaded target, so the target
		// gets this definition and this description but keeps its own name and alias.
		String tmpContent = this.saveToXml();
		
		// Decided before the reload below, while report still holds this report's id.
		boolean isUpdateSelf = replacedReportId.equals(report.getId());

		report = FreeQueryDAOFactory.getReportDAO().load(replacedReportId);
		report.setDesc(getDesc());
		report.setContent(tmpContent);
		isNewReport = false;
		FreeQueryDAOFactory.getReportDAO().update(report);

		

		IChartService chartService = this.getChartService();
		// Overwriting itself saves the charts in place; overwriting another report deletes its
		// charts and saves copies of these under its id. Removed charts are deleted in both cases.
		if (isUpdateSelf) {
			for (IChartBO chart : charts) {
				chart.save();
			}
		} else {

			chartService.deleteCharts(replacedReportId);
			for (IChartBO chart : charts) {
				chart.saveAs(report.getId());
			}
		}

		for (IChartBO chart : deletedCharts) {
			chart.delete();
		}

		deletedCharts.clear();

		// The target's audit record is dropped after the overwrite.
		ResAuditBO.getInstance().removeAudit(replacedReportId);
	}

	/**
	 * 判断报表是否为新建报表
	 * 
	 * @return true：新建，false：已保存
	 */
	public boolean isNewReport() {
		return isNewReport;
	}

	/**
	 * 获得报表中所有参数的值
	 * 
	 * @return
	 */
	private Map<String, ParamValue> getParamValues() {
		// Reads from parameterPanel, so setParameterPanel has to be called before anything builds
		// a view state.
		return parameterPanel.getParamValues();
	}

	/**
	 * Backup of each business-view output field's aggregation, keyed by field id; the query paths
	 * take it before running and restore it afterwards.
	 */
	private Map<String, AggregateMethod> getBizViewBOFieldAggrgateMethod(
			BusinessViewBO bizView) {
		Map<String, AggregateMethod> ret = new HashMap<String, AggregateMethod>();
		List<BusinessViewOutputFieldBO> outputFieldList = bizView
				.getOutputFieldList();
		for (BusinessViewOutputFieldBO f : outputFieldList) {
			ret.put(f.getId(), f.getAggregateMethod());
		}
		return ret;
	}

	/**
	 * Restores the backup; a field id missing from it is set to AggregateMethod.NULL.
	 */
	private void setBizViewBOFieldAggregateMethod(BusinessViewBO bizView,
			Map<String, AggregateMethod> aggregateInfo) {
		List<BusinessViewOutputFieldBO> outputFieldList = bizView
				.getOutputFieldList();
		for (BusinessViewOutputFieldBO f : outputFieldList) {
			AggregateMethod aggregateMethod = aggregateInfo.get(f.getId());
			if (aggregateMethod == null) {
				aggregateMethod = AggregateMethod.NULL;
			}
			f.setAggregateMethod(aggregateMethod);
		}
	}

	/**
	 * 重置输出字段，将所有的输出字段改成业务视图中的输出字段
	 * 
	 * @param isCache
	 *            是否校验字段的访问权限
	 */

	public void resetOutputFields(boolean isCache) {
		// Clears the output fields, then rebuilds them in the business view's field order.
		List<BusinessViewOutputFieldBO> fields = this.getBusinessView()
				.getOutputFieldList();
		outputFields.removeAllFields();

		for (BusinessViewOutputFieldBO field : fields) {
			ReportField rField = createReportField(field.getId(), isCache);
			outputFields.addReportField(rField);
		}
	}

	/**
	 * 重置输出字段，将所有的输出字段改成业务视图中的输出字段
	 * 
	 */
	public void resetOutputFields() {
		resetOutputFields(true);
	}

	/**
	 * 自动获取所有的结果字段
	 * 
	 * @return 是否自动获取成功
	 */
	public boolean autoDetectOutputFields() {
		// Runs the SQL to get a name-to-type map; its keySet and values views iterate in the same
		// order, so the type list lines up with the names. Types are applied only when
		// setOutputFields accepts the names. Any failure resets the view's output list and is
		// rethrown as SQL_ERROR.
		BusinessViewBO view = getBusinessView();
		try {
			Map<String, ValueType> fields = this.getFieldsBySql();

			Set<String> fieldNameLst = fields.keySet();
			List<ValueType> fieldTypeLst = new ArrayList<ValueType>();
			fieldTypeLst.addAll(fields.values());
			boolean ret = view.setOutputFields(fieldNameLst);
			if (ret) {
				view.setOutputFieldsType(fieldTypeLst);
			}
			return ret;
		} catch (Exception e) {
			view.resetOutputList();
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, e);
		}
	}

	/**
	 * 自动获取所有的结果字段类型
	 */
	public void autoDetectOutputFieldsType() {
		List<ValueType> fieldTypeLst = this.getFieldTypesBySql();

		this.getBusinessView().setOutputFieldsType(fieldTypeLst);
	}

	/**
	 * 执行SQL获得数据的总行数
	 * 
	 * @return 总行数
	 */
	public int getTotalRows() {
		// Listeners run before counting; a listener class that does not implement
		// onBeforeGetTotalRows throws AbstractMethodError, which is ignored so that listener is
		// skipped.
		BusinessViewState state = buildViewState();
		// 在查询之前，做前的前处理
		for (IReportListener listener : FreeQueryModule.getInstance()
				.getReportListeners()) {
			try {
				listener.onBeforeGetTotalRows(FreeQueryModule.getInstance()
						.getStateModule().getCurrentUser(), this.getId(), state);
			} catch (AbstractMethodError e) {
				;
			}
		}
		BusinessViewBO businessViewBO = getBusinessView();
		String sql = null;
		// 获取总行数
		if (businessViewBO.getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
			// The SQL is built here only to form the cache key; the count itself runs through the
			// count store.
			sql = SQLBuilder.getRawSQL(businessViewBO.getTableExpression(),
					state);
		} else {
			sql = SQLBuilder
					.getSQL(businessViewBO.getTableExpression(), state);
		}

		// Integer.MAX_VALUE marks a count not yet known and is also what callers get when no count
		// can be made.
		int rtn = Integer.MAX_VALUE;
		SimpleDataKey key = getSimpleDataKey(businessViewBO, sql, -1,
				getRowsPerPage());
		// The count cache is used only for combined queries on views with caching on; its key uses
		// page -1, which keeps counts apart from pages 0 and up.
		if (businessViewBO.isEnabledCache() && isCombineQuery) {
			initCache();
			SoftReference<GridData> softRef = simpleDataCache.get(key);
			if (softRef != null) {
				// The soft reference may already be cleared, and the cached grid may lack a cell;
				// both fail inside the try and leave the marker, so the count is fetched again.
				GridData original = softRef.get();
				// 此时只需要第一行第一列
				try {
					rtn = original.get(0, 0).getIntValue();
				} catch (Exception e) {
					// 未获取到，无需抛出异常，后面重新缓存
				}
			}
		}
		if (rtn == Integer.MAX_VALUE) {
			SQLResultStore tmpStore = getTotalStore(state, true);
			// Only a database store gives a count; a scheduled store leaves Integer.MAX_VALUE.
			if (tmpStore instanceof DBSQLResultStore) {
				try {
					rtn = ((DBSQLResultStore) tmpStore).getDataRows(true);
				} catch (Throwable e) {
					throw e;
				}
			}

			// The count is cached as a one-row, one-column grid, which the lookup above reads back
			// from cell (0, 0).
			if (businessViewBO.isEnabledCache() && isCombineQuery) {
				GridData original = new GridData();
				List<List<CellData>> data = new ArrayList<List<CellData>>();
				List<CellData> row = new ArrayList<CellData>();
				CellData cd = new CellData();
				cd.setIntValue(rtn);
				row.add(cd);
				data.add(row);
				original.setData(data);
				SoftReference<GridData> softRef = new SoftReference<GridData>(
						original);
				simpleDataCache.put(key, softRef);
			}
		}

		return rtn;
	}

	/**
	 * 获取SimpleDataKey
	 * 
	 * @param bo
	 *            业务视图BO
	 * @param sql
	 *            sql
	 * @param pageNum
	 *            当前页号
	 * @param pageRowNum
	 *            分页条数
	 * @return SimpleDataKey
	 */
	public SimpleDataKey getSimpleDataKey(BusinessViewBO bo, String sql,
			int pageNum, int pageRowNum) {
		// Builds the cache key from the data source, the SQL and text gathered from every
		// business-view output field, so changing a field's type, transform rule, format, masking
		// rule or order rule, or a warning, gives a new key even when the SQL is unchanged.
		String dsId = bo.getDataSourceID();
		StringBuffer dataTypeInfo = new StringBuffer();
		StringBuffer transformRuleInfo = new StringBuffer();
		StringBuffer dataFormatInfo = new StringBuffer();
		StringBuffer orderbyInfo = new StringBuffer();
		StringBuffer maskingRuleInfo = new StringBuffer();
		List<BusinessViewOutputFieldBO> outputFieldList = bo
				.getOutputFieldList();
		if ((outputFieldList != null)) {
			TransformRule transformRuleBO = null;
			DataFormat dataFormat = null;
			// A transform rule or data format that cannot be found still adds its name to the key,
			// and the miss is logged at debug level.
			for (BusinessViewOutputFieldBO outFileBo : outputFieldList) {
				// 业务视图的字段类型信息
				if (StringUtils.isNotBlank(outFileBo.getDataType().getSQLType())) {
					dataTypeInfo.append(outFileBo.getDataType().getSQLType());
				}
				// 关联的数值转换规则
				if (StringUtils.isNotBlank(outFileBo.getTransformRule())) {
					transformRuleBO = MetaDataServiceImpl.getInstance()
							.getTransformRule(outFileBo.getTransformRule());
					if (transformRuleBO != null) {
						transformRuleInfo
								.append(transformRuleBO.toString());
					} else {
						transformRuleInfo.append(outFileBo.getTransformRule());
						log.debug("TransformRule Not Exist :"
								+ outFileBo.getTransformRule());
					}
				}
				// 关联的数据格式
				if (StringUtils.isNotBlank(outFileBo.getDataFormat())) {
					dataFormat = MetaDataServiceImpl.getInstance()
							.getDataFormatByName(outFileBo.getDataFormat());
					if (dataFormat != null) {
						dataFormatInfo.append(dataFormat.toString());
					} else {
						dataFormatInfo.append(outFileBo.getDataFormat());
						log.debug("DataForamt Not Exist :"
								+ outFileBo.getDataFormat());
					}
				}
				//脱敏规则信息
	            if (StringUtils.isNotBlank(outFileBo.getMaskingRule())) {
	                // Masking rules are a comma-separated list of ids; only rules that resolve add
	                // their aggregateDataKey, and unknown ids are ignored.
	                String[] maskingRuleIds = outFileBo.getMaskingRule().split(",");
	                for (String id : maskingRuleIds) {
	                    MaskingRule maskingRule = MetaDataServiceImpl.getInstance()
	                                    .getMaskingRule(id);
	                    if (maskingRule != null) {
	                        maskingRuleInfo
	                                        .append(maskingRule.aggregateDataKey());
	                    }
	                }
	            }
				// 排序字段
				if (StringUtils.isNotBlank(outFileBo.getOrderby())) {
					orderbyInfo.append(outFileBo.getOrderby());
				}
			}
		}
		List<WarningBO> warnBoList = bo.getWarnings();
		StringBuffer warningsInfo = new StringBuffer();
		if (warnBoList != null) {
			for (WarningBO warningBO : warnBoList) {
				if (StringUtils.isNotBlank(warningBO.toString())) {
					warningsInfo.append(warningBO.toString());
				}
			}
		}

		// The preview flag and the page size are part of the key too, so a preview and a normal
		// run, or two page sizes, never share a cached page.
		return new SimpleDataKey(dsId, sql, dataTypeInfo.toString(),
				transformRuleInfo.toString(), dataFormatInfo.toString(),
				orderbyInfo.toString(), warningsInfo.toString(),
				maskingRuleInfo.toString(), pageNum, isPreview(), pageRowNum);
	}

	/**
	 * SQL解释分析功能
	 * 
	 * @return GridData，包含SQL的执行计划
	 */
	public GridData explain() {
		// runningStore is cleared in finally so cancelQuery stops targeting this store once
		// explain is done.
		try {
			return getStore().explain();
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 动态生成原生SQL的输出字段
	 */
	private void rebuildRawSqlOutputFields() {
		// Only for business views whose main query is raw SQL: the output fields are replaced by
		// the view's raw field list, each checked for REF access.
		BusinessViewBO view = getBusinessView();
		if (view.getMainQuery() != null
				&& view.getMainQuery().getQueryType() == QueryType.RAWSQL) {
			List<BusinessViewOutputFieldBO> fields = view
					.getRawOutputFieldIdList();

			BusinessViewState state = buildViewState();
			List<ReportField> rfLst = new ArrayList<ReportField>();
			outputFields.removeAllFields();

			for (BusinessViewOutputFieldBO field : fields) {
				ReportField rField = createReportField(field.getId());
				rfLst.add(rField);
				outputFields.addReportField(rField);
			}
			state.setOutputFields(rfLst);
		}
	}

	/**
	 * 通过执行SQL以获取返回报表字段名
	 * 
	 * @return 字段名清单
	 */
	public Set<String> getFieldNamesBySql() {
		rebuildRawSqlOutputFields();
		try {
			// The output fields are rebuilt first so the store runs against the current raw-SQL
			// field list.
			return getStore().getFieldNamesBySql();
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 通过执行SQL以获取返回报表字段的类型
	 * 
	 * @return 字段类型清单
	 */
	public List<ValueType> getFieldTypesBySql() {
		rebuildRawSqlOutputFields();
		try {
			return getStore().getFieldTypesBySql();
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 获取SQL所返回的字段列表
	 * 
	 * @return 字段列表
	 */
	public Map<String, ValueType> getFieldsBySql() {
		rebuildRawSqlOutputFields();

		try {
			return getStore().getFieldsBySql();
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 根据当前的报表对象构造BusinessViewState对象
	 * 
	 * @return 业务视图数据状态对象
	 */
	public BusinessViewState buildViewState() {
		// A snapshot of the current definition: order-bys and output fields are taken from the
		// wrappers at this moment, and parameter values come from the parameter panel.
		BusinessViewState state = new BusinessViewState();

		state.setRawSQL(isRawSqlReport());
		state.setOrderBys(orderBys.toList());
		
		state.setOutputFields(outputFields.toList());
		state.setRowsPerPage(getRowsPerPage());
		state.setSimpleFilter(simpleFilter);
		state.setParamValues(getParamValues());

		BusinessViewBO view = getBusinessView();
		state.setOutputParameters(view.getOutputParameters());
		// These two business views take the database type of the repository instead of their own
		// data source.
		if (!view.getId().equals("I2c94902b163282dd0116328ec4d90037")
				&& !view.getId().equals("SYSTEM资源审核查询")) {
			// A view may have no data source; the database type and charsets are then left unset
			// on the state.
			if (view.getDataSource() != null) {// 数据源可能为空
				state.setDbType(view.getDataSource().getDriverType());
				state.setCharset(view.getDataSource().getDbCharset());
				state.setToCharset(view.getDataSource().getDbToCharset());
			}
		} else {
			state.setDbType(FreeQueryModule.getInstance().getDaoModule()
					.getRepository().getDatabaseType());
		}
		state.setSubtotal(subtotalSetting);
		state.setWarnings(view.getWarnings());
		state.setTransmitRelatedField(transmitRelatedField);
		state.setTransmitTempTableName(transmitTempTableName);

		state.setRetrieveCountSettingValue(getRetrieveCountSettingValue());
		state.setDsId(view.getDataSourceID());
		state.setPreview(this.isPreview);
		state.setExportType(exportType);
		state.setResType(resType);
		state.setExtract(isExtract);
        // Java business views initialise their query data here; a failure is only logged and the
        // state is still built.
        if (view.getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW) {
            JavaQuery javaQuery = (JavaQuery)view.getMainQuery();
            
            try
            {
                javaQuery.initJavaQueryData();
            }
            catch(Exception e)
            {
                Logger.getLogger(getClass()).error(e
                        .getMessage(), e);
            }
            IJavaQueryData javaQueryData = javaQuery.getJavaQueryData();
            // Cacheable Java query data adds its cache key to the state, so stores and cached
            // results can tell data sets apart.
            if(javaQueryData instanceof IJavaQueryData.ICacheable)
            {
                IJavaQueryData.ICacheable cacheData = (IJavaQueryData.ICacheable)javaQueryData;
                state.setJavaQueryKey(cacheData.getCacheKey());
            }
        } 
		return state;
	}

	/**
	 * 获得指定页的数据
	 * 
	 * @param pageNum
	 *            第几页
	 * 
	 * @return 表格数据
	 * 
	 */
	public synchronized GridData getGridData(int pageNum) {
		// Does not return a pooled store; it only clears runningStore.
		return getGridDataInternal(pageNum, false);
	}

	/**
	 * Value key for simpleDataCache; equals and hashCode cover all eleven fields, so a field added
	 * here has to be added to both or matching keys will disagree.
	 */
	class SimpleDataKey {
		String dsId;
		String sql;
		String dataTypeInfo;
		String transformRuleInfo;
		String dataFormatInfo;
		String orderbyInfo;
		String warningsInfo;
		String maskingRuleInfo;
		boolean preview;
		int pageNum;
		int pageRowNum;

		SimpleDataKey(String dsId, String sql, String dataTypeInfo,
				String transformRuleInfo, String dataFormatInfo,
				String orderbyInfo, String warningsInfo, String maskingRuleInfo,
				int pageNum, boolean preview,int pageRowNum) {
			super();
			this.dsId = dsId;
			this.sql = sql;
			this.dataTypeInfo = dataTypeInfo;
			this.transformRuleInfo = transformRuleInfo;
			this.dataFormatInfo = dataFormatInfo;
			this.orderbyInfo = orderbyInfo;
			this.warningsInfo = warningsInfo;
			this.pageNum = pageNum;
			this.preview = preview;
			this.pageRowNum = pageRowNum;
			this.maskingRuleInfo = maskingRuleInfo;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((dataFormatInfo == null) ? 0 : dataFormatInfo.hashCode());
			result = prime * result
					+ ((dataTypeInfo == null) ? 0 : dataTypeInfo.hashCode());
			result = prime * result + ((dsId == null) ? 0 : dsId.hashCode());
			result = prime * result
					+ ((orderbyInfo == null) ? 0 : orderbyInfo.hashCode());
			result = prime * result + pageNum;
			result = prime * result + (preview ? 1231 : 1237);
			result = prime * result + ((sql == null) ? 0 : sql.hashCode());
			result = prime
					* result
					+ ((transformRuleInfo == null) ? 0 : transformRuleInfo
							.hashCode());
			result = prime * result
					+ ((warningsInfo == null) ? 0 : warningsInfo.hashCode());
			result = prime * result
					+ ((maskingRuleInfo == null) ? 0 : maskingRuleInfo.hashCode());
			result = prime * result
					+ pageRowNum;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final SimpleDataKey other = (SimpleDataKey) obj;
			if (dataFormatInfo == null) {
				if (other.dataFormatInfo != null)
					return false;
			} else if (!dataFormatInfo.equals(other.dataFormatInfo))
				return false;
			if (dataTypeInfo == null) {
				if (other.dataTypeInfo != null)
					return false;
			} else if (!dataTypeInfo.equals(other.dataTypeInfo))
				return false;
			if (dsId == null) {
				if (other.dsId != null)
					return false;
			} else if (!dsId.equals(other.dsId))
				return false;
			if (orderbyInfo == null) {
				if (other.orderbyInfo != null)
					return false;
			} else if (!orderbyInfo.equals(other.orderbyInfo))
				return false;
			if (pageNum != other.pageNum)
				return false;
			if (pageRowNum != other.pageRowNum)
				return false;
			if (preview != other.preview)
				return false;
			if (sql == null) {
				if (other.sql != null)
					return false;
			} else if (!sql.equals(other.sql))
				return false;
			if (transformRuleInfo == null) {
				if (other.transformRuleInfo != null)
					return false;
			} else if (!transformRuleInfo.equals(other.transformRuleInfo))
				return false;
			if (warningsInfo == null) {
				if (other.warningsInfo != null)
					return false;
			} else if (!warningsInfo.equals(other.warningsInfo))
				return false;
			if (maskingRuleInfo == null) {
				if (other.maskingRuleInfo != null)
					return false;
			} else if (!maskingRuleInfo.equals(other.maskingRuleInfo))
				return false;
			return true;
		}

	}

	/**
	 * Static and shared by every report in the process: a page cached by one user's report is
	 * found by any other report whose key matches. Values are soft references that the garbage
	 * collector may clear.
	 */
	static Cache<SimpleDataKey, SoftReference<GridData>> simpleDataCache = null;

	/**
	 * Built lazily by the first doFilter call and kept for the life of this report object.
	 */
	private List<ISDKGridDataFilter> gridDataFilterChain;

	/**
	 * Creates the cache, or recreates it once it is no longer alive, with a second check inside
	 * the class lock so that concurrent callers create only one.
	 */
	private static void initCache() {

		if (simpleDataCache == null || (!simpleDataCache.isAlive())) {
			synchronized (SimpleReportBO.class) {
				if (simpleDataCache == null
						|| (!simpleDataCache.isAlive())) {

					simpleDataCache = CacheBuilderFactory.createCacheBuilder().createCache("simpleDataCache", getMaxCacheSize());
				}
			}
		}
	}
	
	/**
	 * 200 entries unless the COMBINE_QUERY_CACHE_SIZE system setting parses as an integer;
	 * unparsable text keeps 200.
	 */
	private static int getMaxCacheSize(){
		int size = 200;
		SystemConfig systemConfig = SystemConfigService.getInstance().getSystemConfig("COMBINE_QUERY_CACHE_SIZE");
		if(systemConfig != null){
			String value = systemConfig.getValue();
			size = StringUtil.parseIntWithDefault(value, size);
		}
		return size;
	}

	public synchronized GridData getGridDataInternal(int pageNum,
			boolean returnPool) {
		 // Defaults useFormat to true.
		 return getGridDataInternal(pageNum, returnPool, true);
	}
	public synchronized GridData getGridDataInternal(int pageNum,
			boolean returnPool, boolean useFormat) {

		BusinessViewBO view = getBusinessView();
		Map<String, AggregateMethod> backupAggregateInfo = getBizViewBOFieldAggrgateMethod(view);
		BusinessViewState viewState = buildViewState();
		// A request attribute naming a data set makes the state carry basic field information from
		// that data set.
		String smartbixDataSetId = (String) FreeQueryModule.getInstance().getStateModule().getRequest().getAttribute("SMARTBIX_DATASET_ID");
		if (smartbixDataSetId != null) {
		    BasicState basicState = new BasicState();
		    ISQLDatasetProvider.ISQLDataSet dataset = QuararixXDatasetQuery.getSQLDataset(smartbixDataSetId);
		    List<ReportField> outputFields = viewState.getOutputFields();
		    Map<String, IField> map = new HashMap<String, IField>();
		    for (IField field : dataset.getFields()) {
		        map.put(field.getName(), field);
		    }
		    List<IField> fields = new ArrayList<IField>();
		    for (ReportField outputField : outputFields) {
		        IField field = map.get(outputField.getName());
		        // Fields are matched by name in output-field order; an output field missing from
		        // the data set gets a placeholder field that carries only its id, so the list
		        // stays aligned with the output fields.
		        if (field == null) {
		            BasicField f = new BasicField();
		            f.setId(outputField.getId());
		            field = f;
		        }
		        fields.add(field);
		    }
		    basicState.setFields(fields);
		    basicState.setIncludeDataset(true);
		    viewState.setBasicState(basicState);
		}
		String sql = null;
		// The SQL built here is used only for the cache key.
		if (view.getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
			sql = SQLBuilder.getRawSQL(view.getTableExpression(), viewState);
		} else {
			sql = SQLBuilder.getSQL(view.getTableExpression(), viewState);
		}

		// 添加Java查询条件
		if (view.isJavaQuery()) {
			// Java queries add every panel parameter as " key = value", so pages fetched with
			// different parameter values get different keys.
			StringBuffer javaSql = new StringBuffer();
			javaSql.append(sql);
			Map<String, IParameter> params = parameterPanel.getParams();
			for (Map.Entry<String, IParameter> entry : params.entrySet()) {
				IParameter param = entry.getValue();

				javaSql.append(" ").append(entry.getKey()).append(" = ")
						.append(param.getValue());
			}
			sql = javaSql.toString();
		}

		// The store is taken before the cache check, so a raw-SQL cache hit can still read the
		// output fields from its view state.
		SQLResultStore store = getStore(viewState);
		// The cache is skipped while the page size has changed or right after a subtotal change,
		// and is used only for combined queries on views with caching on.
		if (view.isEnabledCache() && !pageNumChanged && !subtotalSettingUpdate && isCombineQuery) {

			SimpleDataKey key = getSimpleDataKey(view, sql, pageNum,
					getRowsPerPage());

			initCache();
			SoftReference<GridData> softRef = simpleDataCache.get(key);
			if (softRef != null) {
				GridData original = softRef.get();
				if (original != null) {
					// A cached grid gets the report's current order-bys and becomes lastgrid;
					// lastPageNum and updateRowCountInfo are not updated on a hit.
					List<OrderBy> orderBys = this.getOrderBys();
					original.setOrderBys(orderBys);
					lastgrid = original;
					if (isRawSqlReport())// 在取页时，也要取得原生sql字段
					{
						try {
							rawSqlOutputFields = store.getViewState().getOutputFields();
						} finally {
							runningStore = null;
						}
					}
					return original;
				}
			}
		}
		
		// Cleared here, so only the first fetch after a subtotal change bypasses the cache.
		if (subtotalSettingUpdate) {
			// 汇总更新 设置为false并继续处理数据
			subtotalSettingUpdate = false;
		} 
		
		// onBeforeExecute failures are not caught here, unlike the after-execute loop.
		try {
			IStateModule stateModule = FreeQueryModule.getInstance()
					.getStateModule();
			for (IReportListener listener : FreeQueryModule.getInstance()
					.getReportListeners()) {
				listener.onBeforeExecute(stateModule.getCurrentUser(),
						getId(), viewState);
			}
			// Recorded before the fetch, so it changes even if the fetch then fails.
			lastPageNum = pageNum;
			lastgrid = store.getGridData(pageNum, useFormat);
			updateRowCountInfo = store.getUpdateRowCountInfo();
		} finally {
			// Returning the pooled store inside finally means a failed fetch still returns it; the
			// return must happen before runningStore is cleared.
			if (returnPool)// 必须放在此处进行回收
			{
				DBSQLResultStorePool.getInstance().returnObject(runningKey,
						runningStore);
			}
			runningStore = null;
		}

		if (isRawSqlReport())// 在取页时，也要取得原生sql字段
		{
			try {
				rawSqlOutputFields = store.getViewState().getOutputFields();
			} finally {
				runningStore = null;
			}

		}
		// The aggregation backup is restored only on this path, after the fetch has finished.
		setBizViewBOFieldAggregateMethod(view, backupAggregateInfo);
		int queryMaxRow = FreeQueryModule.getInstance()
				.getUserManagerModule().getCurrentUserQueryMaxRow();
		// Rows already seen are pageNum times the page size; with 100 rows per page, page 3
		// returning 80 rows and a limit of 350, 300 + 80 = 380 exceeds it and EXCEED_QUERY_MAX_ROW
		// is thrown. Integer.MAX_VALUE means the user has no limit.
		int startIndex = pageNum * getRowsPerPage();
		if (queryMaxRow != Integer.MAX_VALUE
				&& startIndex + lastgrid.getData().size() > queryMaxRow) {
			throw new QuararixException(
					FreeQueryErrorCode.EXCEED_QUERY_MAX_ROW)
					.setDetail(StringUtil.getLanguageValue("Currentusercanquerythemaximumnumberofrows") + String.valueOf(queryMaxRow));
		}
		// Configured grid filters run only for views with a data source; they change lastgrid in
		// place.
		if (view.getDataSource() != null) {
			doFilter(lastgrid, view.getDataSourceID(), this.getBusinessViewId(),
					this.getId(), getAlias());
		}
		// Jump columns are appended to the same grid, so lastgrid also holds the merged columns.
		GridData gdata = mergeColJumpData(this, lastgrid);

		// 在查询之后，做后处理
		for (IReportListener listener : FreeQueryModule.getInstance()
				.getReportListeners()) {
			// Same AbstractMethodError tolerance as before counting rows.
			try {
				listener.onAfterExecute(FreeQueryModule.getInstance()
						.getStateModule().getCurrentUser(), getId(), viewState);
			} catch (AbstractMethodError e) {
				;
			}
		}

		// The filtered and merged grid is cached under a key built from the same SQL and page as
		// the lookup, so the next identical request hits it.
		if (view.isEnabledCache() && isCombineQuery) {
			SoftReference<GridData> softRef = new SoftReference<GridData>(gdata);
			SimpleDataKey key = getSimpleDataKey(view, sql, pageNum,
					getRowsPerPage());
			if (simpleDataCache == null || !simpleDataCache.isAlive()) {
				initCache();
			}
			simpleDataCache.put(key, softRef);
		}
		return gdata;
	}

	/**
	 * 获的图表的数据，需要根据设定的行数重新执行报表
	 * 
	 * @param maxRows
	 *            返回数据的行数
	 * @return 表格数据
	 */
	public synchronized GridData getChartGridData(int maxRows) {
		// maxRows overrides the page size on this state only, and page 0 is read from the store
		// picked for it; the report's own page size stays as it is.
		BusinessViewState viewState = buildViewState();
		try {
			IStateModule stateModule = FreeQueryModule.getInstance()
					.getStateModule();

			for (IReportListener listener : FreeQueryModule.getInstance()
					.getReportListeners()) {
				listener.onBeforeExecute(stateModule.getCurrentUser(),
						getId(), viewState);
			}
			viewState.setRowsPerPage(maxRows);
			return getStore(viewState).getGridData(0);
		} finally {
			runningStore = null;
		}

	}

	private void doFilter(GridData gdata, String dataSourceId, String bizViewId,
			String reportId, String reportName) {
		// Filter classes named in the configuration are loaded through DAOModule's loader and
		// built with their public no-argument constructor; a class that fails is logged and left
		// out of the chain.
		if (null == gridDataFilterChain) {
			gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
			List<String> classNames = FreeQueryModule.getInstance()
					.getConfiguration().getGridDataFilterChain();
			if (classNames != null) {
				Iterator<String> iter = classNames.iterator();
				while (iter.hasNext()) {
					try {
						Class cls = DAOModule.getInstance().loadClass(
								iter.next());
						Constructor constructor = cls.getConstructor();
						ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor
								.newInstance();
						gridDataFilterChain.add(filter);
					} catch (Exception e) {
						log.error(StringUtil.getLanguageValue("Errorcreatingreportdatafilter"), e);
					}

				}
			}
		}

		// Filters run in configured order; each filter that accepts this data source, view and
		// report first gets this report through doFilterSetBo and then changes the grid in place.
		Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
		while (iter.hasNext()) {
			ISDKGridDataFilter filter = iter.next();
			if (filter.accept(dataSourceId, bizViewId, reportId, reportName)) {
				// 统一的调用外部扩展,在执行数据过滤之前，给予调用者拼装bo的机会
				filter.doFilterSetBo(this);
				filter.doFilter(gdata);
			}
		}
	}

	private GridData mergeColJumpData(SimpleReportBO simpleReportBO,
			GridData gdata) {
		JumpStore jumpStore = simpleReportBO.getColJumpStore();
		// Without a jump store the grid is returned unchanged.
		if (jumpStore != null) {
			List<String> stringHeaders = gdata.getStringHeaders();
			List<List<String>> transmitFieldList = jumpStore
					.getTransmitFieldList();
			for (List<String> transmitField : transmitFieldList) {
				// Each transmit entry is the list of a field id followed by its header alias; the
				// alias becomes a new header.
				String alias = transmitField.get(1);
				stringHeaders.add(alias);
			}

			List<ReportField> fields = simpleReportBO.getAllFields();
			List<List<CellData>> data = gdata.getData();
			int rowCount = data.size();
			Collection<String> ids = jumpStore.getRelatedFieldIdMap().values();
			// Column i of each row is taken to belong to report field i, so the grid's columns
			// must follow getAllFields order.
			for (int r = 0; r < rowCount; r++) {
				List<CellData> rowData = data.get(r);
				List<String> keyId = new ArrayList<String>();
				List<String> keyVal = new ArrayList<String>();
				for (int i = 0; i < fields.size(); i++) {
					String tempId = fields.get(i).getId();
					// The row key is the display value of every report field that is a target of
					// the related-field map, in output-field order; with fields A, B, C and B
					// related, the key is B's display value.
					if (ids.contains(tempId)) {
						keyId.add(tempId);
						keyVal.add(rowData.get(i).getDisplayValue());
					}
				}
				// Rows without any key column get no extra cells.
				if (keyId.size() > 0) {
					List<String> vals = jumpStore.getRowData(keyId, keyVal);
					// A row with no match in the jump store gets one empty string cell per
					// transmit field, so every row has the same number of cells.
					if (vals == null) {
						// 给为空字段值
						int len = jumpStore.getTransmitFieldIdList().size();
						for (int i = 0; i < len; i++) {
							CellData cellData = new CellData();
							cellData.setType(ValueType.STRING);
							cellData.setStringValue("");
							cellData.setDisplayValue("");
							rowData.add(cellData);
						}
					} else {
						for (String v : vals) {
							CellData cellData = new CellData();
							cellData.setType(ValueType.STRING);
							cellData.setStringValue(v);
							cellData.setDisplayValue(v);
							rowData.add(cellData);
						}
					}
				}
			}
			gdata.setData(data);
		}

		return gdata;
	}

	/**
	 * 检查是否因为查询结果不满足要求(行列超过最大值)
	 * 
	 * @return 是否满足要求
	 */
	public boolean isTooMuchRows() {
		// Clears runningStore in finally, like the other one-shot store calls.
		try {
			return getStore().isTooMuchRows();
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 获得上次执行过的数据
	 * 
	 * @return 表格数据
	 */
	public synchronized GridData getLastGridData() {
		return lastgrid;
	}

	/**
	 * Updated only by fresh fetches, not by cache hits.
	 */
	private int lastPageNum = -1;

	public synchronized int getLastPageNum() {
		return lastPageNum;
	}

	/**
	 * 获取报表的ID
	 * 
	 * @return 报表ID
	 */
	public String getId() {
		return report.getId();
	}

	/**
	 * 获取此报表设置的每页显示记录数
	 * 
	 * @return 每页显示记录数设置
	 */
	public int getRowsPerPage() {
		// The report's own value, once set, wins. While it is negative, the root attribute is
		// tried, then the system default capped at 1000; with no attribute and a system value of
		// 2000 the result is 1000. If nothing is configured the result is -1.
		if (this.rowsPerPage < 0) {
			String rowsPerPage = root.getAttribute(ATTR_ROWS_PER_PAGE);
			if (!StringUtil.isNullOrEmpty(rowsPerPage)) {
				this.rowsPerPage = Integer.parseInt(rowsPerPage);
			}
		}

		if (defaultRowsPerPage < 0) {
			ISystemConfig sysConfig = FreeQueryModule.getInstance()
					.getSystemConfigService().getSystemConfig(
							SysParams.QUERY_DEFAULT_ROWS.name());
			String rowsPerPage = sysConfig == null ? null : sysConfig.getValue();
			if (!StringUtil.isNullOrEmpty(rowsPerPage)) {
				defaultRowsPerPage = Integer.parseInt(rowsPerPage);
				if(defaultRowsPerPage > 1000){
					defaultRowsPerPage = 1000;
				}
			}
		}

		return this.rowsPerPage < 0 ? defaultRowsPerPage : this.rowsPerPage;
	}

	/**
	 * Baseline and flag used to spot a page-size change; a raised flag makes getGridDataInternal
	 * skip the page cache.
	 */
	private int oldRowsPerPage = -1;
	private boolean pageNumChanged = false;

	/**
	 * 设置每页显示记录的记录数
	 * 
	 * @param rowsPerPage
	 *            每页显示记录数
	 */
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		// The first call only records a baseline; later calls raise the flag when the size
		// differs, so 100 then 100 does nothing and a following 50 raises it.
		if (oldRowsPerPage != -1 && oldRowsPerPage != this.rowsPerPage) {
			pageNumChanged = true;
		}
		oldRowsPerPage = this.rowsPerPage;
		// Also written to the root attribute so it is saved with the report.
		root.setAttribute(ATTR_ROWS_PER_PAGE, Integer.toString(rowsPerPage));
	}

	/**
	 * 在构造式中，不能向数据库发请求，只能将设置写入viewstate中，直到真正执行时再写入
	 * 
	 * @param rowsPerPage
	 */
	public void setRowsPerPageToViewState(int rowsPerPage) {

		// Sets the page size on the store chosen for the current state rather than on the report
		// definition.
		try {
			getStore().setRowsPerPage(rowsPerPage);
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 设置指定字段的排序
	 * 
	 * @param fieldId
	 *            字节ID
	 * @param orderByType
	 *            排序方式
	 */
	public void setOrderBy(String fieldId, String orderByType) {
		// Any sort change marks the report for refresh.
		this.orderBys.setOrderBy(fieldId, orderByType);
		this.setNeedRefresh(true);
	}

	/**
	 * 获取指定字段的排序方式
	 * 
	 * @param fieldId
	 *            字段ID
	 * @return 排序方式
	 */
	public String getOrderBy(String fieldId) {
		// A field without an order-by reports NONE rather than null.
		if (this.orderBys.getOrderBy(fieldId) == null) {
			return OrderByType.NONE.toString();
		}
		return this.orderBys.getOrderBy(fieldId).getOrderByType();
	}

	/**
	 * 设置新资源名
	 * 
	 * @param alias
	 *            新资源名
	 */
	public void setAlias(String alias) {
		report.setAlias(alias);
	}

	public String getAlias() {
		return report.getAlias();
	}

	public String getName() {
		return report.getName();
	}

	/**
	 * 设置父目录ID
	 * 
	 * @param parentId
	 */
	public void setParentNodeId(String parentId) {
		parentNodeId = parentId;
	}

	public String getParentNodeId() {
		return parentNodeId;
	}

	/**
	 * 设置报表描述
	 * 
	 * @param desc
	 *            报表描述
	 */
	public void setDesc(String desc) {
		report.setDesc(desc);
	}

	public String getDesc() {
		return report.getDesc();
	}

	/**
	 * 创建查询条件
	 * 
	 * @param parentGroup
	 *            查询条件（有效，无效）的父集
	 * @return 查询条件
	 */
	public Condition createCondition(ConditionGroup parentGroup) {
		return parentGroup.createCondition();
	}

	/**
	 * 创建查询条件集合
	 * 
	 * @param parentGroup
	 *            查询条件（有效，无效）的父集
	 * @return 查询条件集合
	 */
	public ConditionGroup createConditionGroup(ConditionGroup parentGroup) {
		return parentGroup.createConditionGroup();
	}

	/**
	 * 删除查询条件在由父级的条件集合
	 * 
	 * @param parentGroup
	 *            查询条件（有效，无效）的父集
	 * @param index
	 *            在父集中的位置
	 */
	public void removeConditionOrGroup(ConditionGroup parentGroup, int index) {
		parentGroup.remove(index);
	}

	/**
	 * 返回前maxLength个指定不重复字段值列表
	 * 
	 * @param reportFieldId
	 *            指定字段的ID
	 * @param maxLength
	 *            最大字段个数
	 * @return 字段值列表
	 */
	public List<CellData> getDistinctValue(String reportFieldId, int maxLength) {
		return getDistinctValueInternal(reportFieldId, maxLength, false);
	}

	/**
	 * 返回前maxLength个指定不重复字段值列表
	 * 
	 * @param reportFieldId
	 *            指定字段的ID
	 * @param maxLength
	 *            最大字段个数
	 * @return 字段值列表
	 */
	public List<CellData> getDistinctValueInternal(String reportFieldId,
			int maxLength, boolean returnPool) {
		// Same pooled-store handling as getGridDataInternal: the store is returned only when
		// returnPool is true and runningStore is always cleared.
		try {
			return getStore().getDistinctValue(reportFieldId, maxLength);
		} finally {
			if (returnPool)// 必须放在此处进行回收
			{
				DBSQLResultStorePool.getInstance().returnObject(runningKey,
						runningStore);
			}
			runningStore = null;
		}
	}

	/**
	 * 获取查询条件的根集合
	 * 
	 * @return 查询条件的根集合
	 */
	public ConditionGroup getRootConditionGroup() {
		return simpleFilter.getConditionGroup();
	}

	/**
	 * 返回一个自动生成的和指定字段有关的查询条件
	 * 
	 * @param fieldId
	 *            指定字段的ID
	 * @return 和这个字段ID有关的查询条件
	 */
	public List<String> getAutoConditon(String fieldId) {
		// Returns four entries per simple condition of the field's auto group, in order: operator,
		// value, display value and group type. Nested groups add nothing, and a field without an
		// auto group gives an empty list.
		List<String> ret = new ArrayList<String>();
		ConditionGroup autoGroup = simpleFilter
				.getAutoConditionGroup(fieldId);
		if (autoGroup == null) {
			return ret;
		}
		List<Conditionable> conditions = autoGroup.toList();
		for (int i = 0; i <= conditions.size() - 1; i++) {
			Conditionable con = conditions.get(i);
			if (!(con instanceof Condition)) {
				conditions.remove(con);
			} else {
				Condition tmpCondition = (Condition) con;
				ret.add(tmpCondition.getOperator());
				ret.add(tmpCondition.getValue());
				ret.add(tmpCondition.getDisplayValue());
				ret.add(autoGroup.getGroupType().toString());
			}

		}
		conditions.clear();
		return ret;
	}

	/**
	 * 设置某字段的简单查询条件
	 * 
	 * @param fieldId
	 *            指定的字段的ID
	 * @param operator
	 *            运算符
	 * @param value
	 *            值
	 */
	public void setAutoCondition(String fieldId, String operator, String value) {
		// Replaces any existing auto condition of the field with a new AND group tagged with the
		// field id.
		this.removeAutoCondition(fieldId);
		ConditionGroup rootGroup = this.getRootConditionGroup()
				.createConditionGroup();
		rootGroup.setGroupType(ConditionGroupType.AND);
		rootGroup.setFieldId(fieldId);

		this.setNeedRefresh(true);
		// A non-empty value gives a single condition; a null or empty value gives a nested OR
		// group holding the operator with that value and a second condition with null operator and
		// value.
		if (!StringUtil.isNullOrEmpty(value)) {
			Condition cond = rootGroup.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(operator);
			cond.setValue(value);
		} else {
			ConditionGroup group = rootGroup.createConditionGroup();
			group.setGroupType(ConditionGroupType.OR);
			group.setFieldId(fieldId);

			Condition cond = group.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(operator);
			cond.setValue(value);

			cond = group.createCondition();
			cond.setType("simple");
			cond.setFieldId(fieldId);
			cond.setOperator(null);
			cond.setValue(null);

		}

	}

	public void setAutoCondition(String fieldId, String operator1,
			String value1, ConditionGroupType groupType, String operator2,
			String value2, String displayValue1, String displayValue2) {
		// Clearing happens first, so calling with an empty or null first operator just removes the
		// field's auto condition.
		this.removeAutoCondition(fieldId);
		this.setNeedRefresh(true);

		// 第一 NULL,第二 NULL
		if ("".equals(operator1) || operator1 == null) {
			return;
		}

		ConditionGroup tmpGroup = this.getRootConditionGroup()
				.createConditionGroup();
		tmpGroup.setGroupType(groupType);
		tmpGroup.setFieldId(fieldId);// 设置FieldId

		// 第一 not null, 第二 NULL，第一后子
		Condition con1 = tmpGroup.createCondition();
		con1.setType("simple");
		con1.setFieldId(fieldId);
		con1.setOperator(operator1);
		con1.setValue(value1);
		con1.setDisplayValue(displayValue1);

		// 第一 not NULL, 第二 not NULL,第一后子
		if (!("".equals(operator2) || operator2 == null)) {
			// The second condition is added only when operator2 is non-empty; both conditions join
			// under groupType.
			Condition con2 = tmpGroup.createCondition();
			con2.setType("simple");
			con2.setFieldId(fieldId);
			con2.setOperator(operator2);
			con2.setValue(value2);
			con2.setDisplayValue(displayValue2);
		}
	}

	public void addAutoCondition(String fieldId, ConditionGroupType groupType,
			String operator, String value, String operator1, String value1) {
		// Unlike setAutoCondition, existing conditions of the field are kept, and both conditions
		// are always added.
		ConditionGroup rootGroup = this.getRootConditionGroup()
				.createConditionGroup();
		rootGroup.setGroupType(groupType);
		rootGroup.setFieldId(fieldId);

		this.setNeedRefresh(true);

		Condition cond = rootGroup.createCondition();
		cond.setType("simple");
		cond.setFieldId(fieldId);
		cond.setOperator(operator);
		cond.setValue(value);

		cond = rootGroup.createCondition();
		cond.setType("simple");
		cond.setFieldId(fieldId);
		cond.setOperator(operator1);
		cond.setValue(value1);
	}

	/**
	 * 移除指定字段所代表的查询条件
	 * 
	 * @param fieldId
	 *            指定字段
	 */
	public void removeAutoCondition(String fieldId) {
		this.simpleFilter.removeAutoCondition(fieldId);
	}

	/**
	 * 转换列的顺序
	 * 
	 * @param fieldIds
	 */
	public void swapFields(List<String> fieldIds) {
		// The new column order also goes into the current store's view state, when it has one, so
		// the next fetch uses it.
		outputFields.swapFields(fieldIds);
		this.setNeedRefresh(true);
		try {
			if (getStore().getBusinessViewState() != null) {
				getStore().getBusinessViewState().setOutputFields(
						outputFields.toList());
			}
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 获取业务视图的BO
	 * 
	 * @return 业务视图BO
	 */
	public BusinessViewBO getBusinessView() {
		// Null when no business view id is set; a view not found in the runtime context is
		// borrowed from BusinessViewBOPool, and close returns it there.
		if (StringUtil.isNullOrEmpty(this.getBusinessViewId())) {
			return null;
		}

		BusinessViewBO ret = MetaDataRuntimeContext.getInstance()
				.searchBusinessView(getBusinessViewId());
		if (ret == null) {
			ret = BusinessViewBOPool.getInstance().borrowObject(
					getBusinessViewId());
		}
		return ret;
	}

	public ReportParameterBO getOutputParameter(String paramId) {
		return this.params.getReportParam(paramId);
	}

	public void setParamValue(ReportParameterBO p, String value,
			String displayValue) {

		p.setValue(value);
		p.setDisplayValue(displayValue);
		// Updates both the report parameter and the parameter panel, whose values feed the next
		// view state.
		this.parameterPanel.setParameterValue(p.getId(), value, displayValue);
		// 如果参数不能确保刷新，则必须回源
		this.setNeedRefresh(true);
	}

	/**
	 * 设置聚合函数
	 * 
	 * @param aggregateMethod
	 *            聚合函数，包括求和、平均值、最大值、最小值和计数
	 */
	public void setAggregateMethod(String fieldId,
			AggregateMethod aggregateMethod) {
		// Requires an existing output field with that id and marks the report for refresh.
		this.getReportFieldById(fieldId).setAggregateMethod(aggregateMethod);
		this.setNeedRefresh(true);
	}

	/**
	 * 取消查询操作
	 * 
	 * @throws SQLException
	 */
	public void cancelQuery() throws SQLException {
		// Cancels only the stores recorded as running, for pages and for counts.
		if (runningStore != null) {
			runningStore.cancenQuery();
		}
		// 同时终止总行数的取数
		if (runningCountStore != null) {
			runningCountStore.cancenQuery();
		}
	}

	public ExcelTemplateDefine getExcelTemplateDefine() {
		return this.getBusinessView().getExcelTemplateDefine();
	}

	/**
	 * 返回EXCEL模版的流
	 * 
	 * @return Excel模版的流
	 */
	public InputStream getExcelTemplate() {
		return this.getBusinessView().getExcelTemplate();
	}

    public boolean getAutoRefresh() {
        String refresh = root.getAttribute(ATTR_AUTO_REFRESH);
        // The report attribute wins; otherwise the system REPORT_AUTO_REFRESH setting is used, and
        // blank means true. Boolean.valueOf gives true only for "true" in any case, so any other
        // text means false.
        if (StringUtil.isNullOrEmpty(refresh)) {
            String defaultValue = ConfigService.getInstance().getConfigValue(SysParams.REPORT_AUTO_REFRESH);
            return StringUtil.isNullOrEmpty(defaultValue)?true:Boolean.valueOf(defaultValue);
        } else {
            return Boolean.valueOf(refresh);
        }
    }

	public String getLayout() {
		return root.getAttribute(ATTR_LAYOUT);
	}
	
	private Element getClientConfigElem(){
		NodeList nodes = root.getElementsByTagName(EL_CLIENT_CONFIG);
		Element configElem = null;
		// Reading the client config creates and appends the element on first access, so even a
		// read adds it to the document.
		if (nodes.getLength() == 0) {
			configElem = root.getOwnerDocument().createElement(EL_CLIENT_CONFIG);
			root.appendChild(configElem);
		} else {
			configElem = (Element) nodes.item(0);
		}
		return configElem;
	}
	public String getClientConfig() {
		Element configElem = this.getClientConfigElem();
		return XmlUtility.getTextContent(configElem);
	}
	public void setClientConfig(String value) {
		Element elem = this.getClientConfigElem();
		XmlUtility.setTextContent(elem, value);
	}

	public void setAutoRefresh(boolean b) {
		root.setAttribute(ATTR_AUTO_REFRESH, String.valueOf(b));
	}

	public void setLayout(String layout) {
		root.setAttribute(ATTR_LAYOUT, layout);
	}

	public IChartService getChartService() {

		return FreeQueryModule.getInstance().getChartService();
	}

	/**
	 * 新建一个报表图片
	 * 
	 * @param chartId
	 *            报表图片名
	 * @param chartType
	 *            图片类型
	 * @param chartDefine
	 *            图片定义
	 * @return
	 */
	public IChartBO addChart(String chartId, String chartType,
			String chartDefine) {

		IChartService chartService = this.getChartService();
		// A blank chart id gets a generated one; the define is bound to this report's id, and the
		// chart's client id is tracked for close.
		if (StringUtil.isNullOrEmpty(chartId)) {
			chartId = UUIDGenerator.generate();
		}

		ChartDefine define = new ChartDefine();
		define.setId(chartId);
		define.setResId(this.getId());
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);

		String chartClientId = chartService.createChartBO(define);
		chartClientIds.add(chartClientId);

		IChartBO chart = chartService.getChartBO(chartClientId);
		charts.add(chart);
		return chart;
	}

	public IChartBO createChart(String chartType, String chartDefine) {
		return this.addChart(null, chartType, chartDefine);
	}

	public void removeChart(String chartId) {

		// Every chart with a matching define id moves to deletedCharts; the actual deletion waits
		// for saveAs or overwrite.
		Iterator<IChartBO> it = charts.iterator();
		while (it.hasNext()) {
			IChartBO chart = it.next();
			String cid = chart.getChartDefine().getId();
			if (cid.equals(chartId)) {
				deletedCharts.add(chart);
				it.remove();
			}
		}
	}

	/**
	 * 更新指定的图表
	 * 
	 * @param chartId
	 *            图表名
	 * @param chartType
	 *            图表类型
	 * @param chartDefine
	 *            图表定义
	 */
	public void updateChart(String chartId, String chartType, String chartDefine) {
		// Changes the chart's define in memory only; it is persisted when the report is saved.
		IChartBO chartBO = this.getChart(chartId);
		ChartDefine define = chartBO.getChartDefine();
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);
	}

	/**
	 * 获的行图表
	 * 
	 * @param chartId
	 * @return
	 */
	public IChartBO getChart(String chartId) {
		for (IChartBO chart : charts) {
			if (chart.getChartDefine().getId().equals(chartId)) {
				return chart;
			}
		}
		return null;
	}

	/**
	 * 获行所有的图表信息
	 * 
	 * @return
	 */
	public List<IChartBO> getCharts() {
		return charts;
	}

	public List<IChartBO> getDeletedCharts() {
		return deletedCharts;
	}

	/**
	 * <p>
	 * 获取在此报表关联的图表
	 * <p>
	 * 
	 * @return 图表string，json格式
	 * 
	 **/
	public List<String> getChartOptions() {

		return getChartOptionsInPage(null);
	}

	public List<String> getChartOptionsInPage(String pageId) {
		List<String> result = new ArrayList<String>();
		JSONObject pageThemeChartOptions = new JSONObject();
		// Page theme chart options come from the session attribute named pageTheme_ plus the page
		// id, and are used only when a page id is given.
		if (!StringUtil.isNullOrEmpty(pageId)) {
			JSONObject pageThemeObj = (JSONObject) FreeQueryModule
					.getInstance().getStateModule()
					.getSessionAttribute("pageTheme_" + pageId);
			if (null != pageThemeObj) {
				pageThemeChartOptions = pageThemeObj.optJSONObject("chart");

			}
		}

		BusinessViewBO viewBo = this.getBusinessView();
		String bizViewId = viewBo.getId();
		String dataSourceId = viewBo.getDataSource() == null ? null : viewBo
				.getDataSourceID();
		String reportId = this.getId();
		JSONObject addObj = new JSONObject();
		addObj.put("reportId", reportId);
		addObj.put("bizViewId", bizViewId);
		addObj.put("dataSourceId", dataSourceId);
        addObj.put("pClientId", this.getId());
		addObj.put("reportType", "SIMPLE_REPORT");

		// Each chart's define JSON gets a parentInfo object naming this report, its view and data
		// source, and is stored back before the options are rendered.
		for (IChartBO chart : charts) {
			chart.setPageThemeChartOptions(pageThemeChartOptions);
			IChartBO chartBO = chart;
			ChartDefine cd = chartBO.getChartDefine();
			String oldChartDefine = cd.getChartDefine();
			JSONObject oldJObj = new JSONObject(oldChartDefine);
			oldJObj.put("parentInfo", addObj);
			cd.setChartDefine(oldJObj.toString());
			chartBO.setChartDefine(cd);
			String chartOption = getChartOption(chart, -1);
			result.add(chartOption);
		}

		return result;
	}

	/**
	 * <p>
	 * 获取图表
	 * <p>
	 * 
	 * @param chart
	 * @param pageIndex
	 * @return
	 */
	public String getChartOption(IChartBO chart, int pageIndex) {
		ChartDefine chartDefine = chart.getChartDefine();
		// A chart row count of -1 reuses all rows of the last fetched grid, or null if nothing has
		// been fetched yet; any other count re-runs the query with that many rows.
		int chartDataRows = chart.getChartDataRows(true, false);

		GridData gridData = null;

		// 默认 chartDataRows = -1 ，不走取数引擎取数
		if (-1 == chartDataRows) {
			GridData tmpData = this.getLastGridData();
			gridData = tmpData == null ? null : tmpData.getSubGridData(0,
					tmpData.getRowsCount());
		} else {
			// 此处重新执行报表取数
			gridData = this.getChartGridData(chartDataRows);
		}
		processSubtotal(gridData, chartDefine);

		return getChartOption(chart, gridData);
	}

	/**
	 * Removes the total row in place, first or last depending on the setting, when the report
	 * shows totals and the chart does not; null or empty data is left alone.
	 */
	public void processSubtotal(GridData gridData, ChartDefine chartDefine) {
		List<List<CellData>> data = gridData == null ? null : gridData.getData();

		// 若报表设置了总计，且图表中未选中显示总计，则去除“合计”行

		SubtotalSetting sumSetting = this.getSubtotalSetting();
		if (sumSetting != null && sumSetting.isTotal()
				&& !this.isChartShowSumTotal(chartDefine)) {
			if (data != null && data.size() > 0) {
				// 删除总计项
				if (sumSetting.isTotalFirst()) {
					data.remove(0);
				} else {
					data.remove(data.size() - 1);
				}
			}
		}

	}

	private String getChartOption(IChartBO chart, GridData gridData) {
		BaseChartData chartData = getChartData(gridData);

		return chart.getChartOptionsFromView(chartData, -1, -1);
	}

	/**
	 * Builds chart fields from the report fields and copies every grid cell, turning null cells
	 * into null values.
	 */
	public BaseChartData getChartData(GridData gridData) {
		BaseChartData chartData = new BaseChartData();

		// 设置所有的字段信息
		List<ReportField> reportFields = this.getAllFields();
		List<ChartDataField> fields = new ArrayList<ChartDataField>();
		// multiHeader
		JSONArray headerArr = this.getNewMultiHeader() != null ? this
				.getNewMultiHeader()
				: (StringUtil.isNullOrEmpty(this.getMultiHeaders()) ? null
						: new JSONArray(this.getMultiHeaders()));

		for (ReportField reportField : reportFields) {
			quararix.chart.data.DataFormat dataFormat = ChartDataUtil
					.toChartDataFormat(ChartDataUtil.getDataFormatFromDB(
							reportField.getDataFormat(), reportField
									.getDataType()), reportField.getDataType());
			// COUNT and DISTINCT_COUNT fields are shown as integers even when the field's own
			// format is of another type.
			if ((AggregateMethod.COUNT == reportField.getAggregateMethod() ||
					AggregateMethod.DISTINCT_COUNT == reportField.getAggregateMethod())
					&& dataFormat.getType() != ValueType.INTEGER) {
				dataFormat = ChartDataUtil.toChartDataFormat(ChartDataUtil
						.getDataFormatFromDB(null, ValueType.INTEGER), ValueType.INTEGER);
			}

			// 有多表头时，使用多表头中该字段的标签作为别名
			String alias = reportField.getAlias();
			// The name keeps the field's alias; the alias becomes the label of the matching
			// fieldid in the multi-header, preferring a newly edited header over the business
			// view's saved one.
			String originAlias = alias;
			if (headerArr != null) {
				outer: for (int i = 0; i < headerArr.length(); i++) {
					JSONArray jsonArray = headerArr.getJSONArray(i);
					if ((jsonArray != null)) {
						for (int j = 0; j < jsonArray.length(); j++) {
							if (jsonArray.getJSONObject(j) != null) {
								if (reportField.getId().equals(
										jsonArray.getJSONObject(j).getString(
												"fieldid"))) {
									alias = jsonArray.getJSONObject(j)
											.getString("label");
									break outer;
								}
							}
						}
					}
				}
			}

			ChartDataField dataField = new ChartDataField(dataFormat);
			dataField.setId(reportField.getId());
			dataField.setName(originAlias);
			dataField.setAlias(alias);

			fields.add(dataField);
		}
		chartData.setFields(fields);

		// 设置所有数据
		List<List<ChartCellData>> data = new ArrayList<List<ChartCellData>>();
		if (gridData != null) {
			List<List<CellData>> gridDatas = gridData.getData();
			for (List<CellData> gridRowData : gridDatas) {
				List<ChartCellData> rowData = new ArrayList<ChartCellData>();
				for (CellData gridCellData : gridRowData) {
					ChartCellData cellData = new ChartCellData();
					cellData.setValue(gridCellData.isNull() ? null
							: gridCellData.getValue());
					cellData.setDisplayValue(gridCellData.getDisplayValue());
					rowData.add(cellData);
				}
				data.add(rowData);
			}
		}
		chartData.setData(data);

		// 设置参数信息
		Map<String, ParamValue> map = getParamValues();
		List<BaseChartData.KeyValuePair> paramsData = new ArrayList<BaseChartData.KeyValuePair>();
		for (Map.Entry<String, ParamValue> entry : map.entrySet()) {
			Object paramValue = entry.getValue();
			String value = null;
			if (null != paramValue) {
				value = entry.getValue().toString();
				// A quoted parameter value loses its first and last characters, so 'East' becomes
				// East.
				if (null != value && value.startsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
			}
			paramsData.add(chartData.new KeyValuePair(entry.getKey(), value));
		}
		chartData.setParamsData(paramsData);

		return chartData;
	}
	
	public boolean isChartShowSumTotal(ChartDefine chartDefine) {
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		if (obj != null) {
			obj = obj.optJSONObject("chartex");
			if (obj != null) {
				// Only a chartex.showSubTotal of 1 counts as showing totals; a missing chartex or
				// key means no.
				return 1 == obj.optInt("showSubTotal", 0);
			}
		}
		return false;
	}
	
	public String getMultiHeaders() {
		return this.getBusinessView().getMultiHeaders();
	}

	public String getParamLayout() {
		return getBusinessView().getParamLayout();
	}
	
	/**
	 * 
	 * <p>
	 * 关闭报表，取消查询并释放参数容器、缓存及图表等资源
	 * </p>
	 * 
	 */
	public void close() {
		try {
			// A failure while cancelling is only logged so the rest of the cleanup still runs.
			cancelQuery();
		} catch (Exception e) {
			log.warn("Cancel Query Exception", e);
		}
		if (paramProxy != null) {
			paramProxy.close();
		}

		BusinessViewBO view = this.getBusinessView();
		// The business view is returned to the pool unconditionally, even when it came from the
		// runtime context.
		BusinessViewBOPool.getInstance().returnObject(view.getId(), view);
		// 非只读的业务视图，清理此业务视图对应的存放在内存中的缓存。
		if (!view.isReadOnly()) {
			// For views that are not read-only, pooled stores cached for the view are dropped.
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(
					view.getId());
		}

		// The store is closed but the field keeps its reference.
		if (store != null) {
			store.close();
		}

		if (chartClientIds.size() > 0) {
			for (String chartClientId : chartClientIds) {
				this.getChartService().deleteChartBO(chartClientId);
			}
			chartClientIds.clear();
		}
		// Export type and extract flag are reset, so a reused report starts without them.
		this.exportType = null;
		this.isExtract = false;
	}

	/**
	 * 获得小计与汇总的设置
	 * 
	 * @return 小计与汇总的设置
	 */
	public SubtotalSetting getSubtotalSetting() {
		return subtotalSetting;
	}

	private SubtotalSetting subtotalSetting;
	private SubtotalSetting oldSubtotalSetting = null;
	private boolean subtotalSettingUpdate = false;
	
	/**
	 * 设置小计与汇总
	 * 
	 * @param setting
	 *            小计与汇总的设置
	 */
	public void setSubtotalSetting(SubtotalSetting setting) {
		subtotalSetting = setting;
		// A null setting changes only the field; the document and the change tracking keep the
		// previous values.
		if (subtotalSetting != null) {
			// 每页显示行数不变，只是小计汇总变化时
			if (oldSubtotalSetting != null
					&& !subtotalSetting.equals(oldSubtotalSetting)) {
				// The update flag is raised only when an earlier setting exists and differs, which
				// makes the next page fetch bypass the cache.
				subtotalSettingUpdate = true;
			} else {
				subtotalSettingUpdate = false;
			}
			oldSubtotalSetting = subtotalSetting;
			// The setting is also written into the root so it is saved with the report.
			subtotalSetting.saveToXml(root);
		}

	}

	/**
	 * 在构造式中，不能向数据库发请求，只能将设置写入viewstate中，直到真正执行时再写入
	 * 
	 * @param setting
	 */
	public void setSubtotalToStore(SubtotalSetting setting) {
		// Pushes the setting into the current store's view state only; the report definition is
		// left alone.
		try {
			if (getStore() != null && getStore().getBusinessViewState() != null) {
				getStore().getBusinessViewState().setSubtotal(setting);
			}
		} finally {
			runningStore = null;
		}
	}

	/**
	 * 将第一页数据序列化至文件
	 * 
	 * @param reportId
	 *            文件名称
	 */
	public void dump(String reportId) {
		// Serialises page 0 under the given id.
		ReportDumpHelper.doSerial(this.getGridData(0), reportId);
	}

	public List<Parameter> getEnumerableParameters() {
		List<Parameter> ret = new ArrayList<Parameter>();
		BusinessViewBO bv = getBusinessView();
		List<OutputParameter> params = bv.getOutputParameters();
		// Keeps the parameters whose component offers a choice of values: combo box, drop-down
		// tree, list dialog, list panel or tree dialog.
		for (Parameter param : params) {
			if (param.getComponentType() == ComponentType.COMBOBOX
					|| param.getComponentType() == ComponentType.DROPDOWNTREE
					|| param.getComponentType() == ComponentType.LISTDIALOG
					|| param.getComponentType() == ComponentType.LISTPANEL
					|| param.getComponentType() == ComponentType.TREEDIALOG) {
				ret.add(param);
			}
		}

		return ret;

	}

	public List<Map<String, String>> getAllParameterCombination(
			List<String> paramIdList) {
		return null;
	}

	public void doCombination(List<List<String>> paramList, int index,
			List<String> temp, List<List<String>> combinationList) {
		// Recursive cartesian product: for [[a, b], [1, 2]] it adds [a, 1], [a, 2], [b, 1], [b,
		// 2]. Start with index 0 and an empty temp; an empty value list yields no combinations.
		List<String> valueList = paramList.get(index);

		for (String value : valueList) {
			temp.add(value);

			if ((paramList.size() - 1) == index) {
				List<String> combination = new ArrayList<String>();
				combination.addAll(temp);
				combinationList.add(combination);

			} else {
				doCombination(paramList, index + 1, temp, combinationList);

			}

			// temp holds index + 1 values at this point, so removing by position index takes off
			// the value just added before the next one is tried.
			temp.remove(index);
		}
	}

	public boolean isAutoCloseAfterExported() {
		return autoCloseAfterExported;
	}

	public void setAutoCloseAfterExported(boolean autoCloseAfterExported) {
		this.autoCloseAfterExported = autoCloseAfterExported;
	}

	public JumpStore getColJumpStore() {
		return colJumpStore;
	}

	public void setColJumpStore(SimpleReportBO srcReportBO,
			List<String> srcRelatedFieldIdList,
			List<String> destRelatedFieldIdList,
			List<List<String>> transmitFieldList) {
		// Source and destination related-field lists must have the same length; otherwise
		// PARAM_VALUE_ERROR is thrown.
		if (srcRelatedFieldIdList.size() != destRelatedFieldIdList.size()) {
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR);
		}

		// 提前保存好原有Store中数据,新的取数时
		JumpStore hadSaveColStore = srcReportBO.getColJumpStore();

		// The new store is filled completely before it replaces the old one at the end, so a
		// failure leaves the current jump store in place.
		JumpStore toSaveColStore = new JumpStore();

		for (int i = 0; i < srcRelatedFieldIdList.size(); i++) {
			String key = srcRelatedFieldIdList.get(i);
			String value = destRelatedFieldIdList.get(i);
			toSaveColStore.getRelatedFieldIdMap().put(key, value);
		}

		List<String> transmitFieldIdList = new ArrayList<String>();
		// Each transmit entry is a field id followed by its alias; only the ids are used to pick
		// columns from the source rows.
		for (List<String> fieldData : transmitFieldList) {
			toSaveColStore.getTransmitFieldList().add(fieldData);
			transmitFieldIdList.add(fieldData.get(0));
		}

		// The source page size is raised to Integer.MAX_VALUE so page 0 holds every row, and
		// restored in finally; the change also raises the source's page-size flag.
		int rpp = srcReportBO.getRowsPerPage();
		try {
			// 将获取所有数据，用于分页的临时表格需入库
			srcReportBO.setRowsPerPage(Integer.MAX_VALUE);
			GridData data = srcReportBO.getGridData(0);
			List<ReportField> fields = data.getHeaders();
			List<List<CellData>> dataList = data.getData();
			// For each source row the key is the display values of the related fields and the
			// values are the display values of the transmit fields, both in header order.
			for (int i = 0; i < dataList.size(); i++) {
				List<CellData> row = dataList.get(i);
				List<String> keyIdList = new ArrayList<String>();
				List<String> keyDataList = new ArrayList<String>();
				List<String> valDataList = new ArrayList<String>();
				for (int j = 0; j < fields.size(); j++) {
					String tempId = fields.get(j).getId();
					if (srcRelatedFieldIdList.contains(tempId)) {
						keyIdList.add(tempId);
						keyDataList.add(row.get(j).getDisplayValue());
					}

					// 存储字段
					if (transmitFieldIdList.contains(tempId)) {
						valDataList.add(row.get(j).getDisplayValue());
					}
				}

				// 处理新取到的数据还未更新时，getSQLGridData中，取到旧的Store数据，需用到srcReportBO取到的数据，再加上从以前Sore中取到数据
				if (hadSaveColStore != null) {
					// When the source has its own jump store, its extra columns are not in the
					// grid, so they are looked up in that store by the source row's key and added
					// as key or value.
					List<String> keyId = new ArrayList<String>();
					List<String> keyVal = new ArrayList<String>();
					for (int j = 0; j < fields.size(); j++) {
						String tempId = fields.get(j).getId();
						if (hadSaveColStore.getRelatedFieldIdMap().values()
								.contains(tempId)) {
							keyId.add(tempId);
							keyVal.add(row.get(j).getDisplayValue());
						}
					}

					for (String fieldId : hadSaveColStore
							.getTransmitFieldIdList()) {
						if (srcRelatedFieldIdList.contains(fieldId)) {
							keyIdList.add(fieldId);
							keyDataList.add(hadSaveColStore.getDataByFieldId(
									keyId, keyVal, fieldId));
						}

						if (transmitFieldIdList.contains(fieldId)) {
							valDataList.add(hadSaveColStore.getDataByFieldId(
									keyId, keyVal, fieldId));
						}
					}
				}
				// Key ids, key values and transmit values are stored per source row for
				// mergeColJumpData to look up.
				toSaveColStore.putRowData(keyIdList, keyDataList, valDataList);

			}
		} finally {
			srcReportBO.setRowsPerPage(rpp);
		}

		this.colJumpStore = toSaveColStore;
	}

	/**
	 * 获取提前准备的SQL
	 * 
	 * @return
	 */
	public String getTransmitPrepareSql() {
		return this.transmitPrepareSql;
	}

	/**
	 * 获取提前处理SQL时用于删除的字段Id
	 * 
	 * @return
	 */
	public ReportField getTransmitRelatedField() {
		return this.transmitRelatedField;
	}

	/**
	 * 准备执行的SQL
	 * 
	 * @param transmitPrepareSql
	 *            准备执行SQL
	 * @param transmitRelatedField
	 *            临时表格的字段
	 */
	public void setTransmitInfo(String transmitPrepareSql,
			ReportField transmitRelatedField) {

		this.transmitPrepareSql = transmitPrepareSql;
		this.transmitRelatedField = transmitRelatedField;
	}

	/**
	 * 设置跳转至SQL的信息,预先准备SQL前执行.
	 * 
	 * @param transmitPrepareSql
	 *            准备执行SQL
	 * @param transmitRelatedField
	 *            执行后在原来报表中关联的临时表字段
	 * @param tempTableName
	 *            临时表名
	 * @param dataSourceId
	 *            数据源Id
	 */
	public void setTransmitInfo(String transmitPrepareSql,
			ReportField transmitRelatedField, String tempTableName,
			String dataSourceId) {
		Connection conn = null;
		Statement stmt = null;
		try {
			log.debug("Writing temp sql: " + transmitPrepareSql);

			// The prepare SQL is split into statements and run as one batch on a connection taken
			// from the pool for the given data source; empty pieces are skipped.
			String[] sqls = transmitPrepareSql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
			long start = System.currentTimeMillis();

			conn = ConnectionPool.getInstance().getConnection(dataSourceId);
			stmt = conn.createStatement();
			for (String sql : sqls) {
				if (!StringUtil.isNullOrEmpty(sql)) {
					stmt.addBatch(sql);
				}
			}
			stmt.executeBatch();
			long end = System.currentTimeMillis();
			log.debug("Writing temp during: " + (end - start));
		} catch (Exception e) {
			// Failures are logged, not thrown, so the method carries on and records the temp table
			// even when preparation failed.
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		} finally {
			try {
				if (null != stmt) {
					stmt.close();
				}
				if (null != conn) {
					conn.close();
				}
			} catch (SQLException e) {
				Logger.getLogger(getClass()).error(e.getMessage(), e);
			}
		}

		// From here getTransmitPrepareSql returns this fixed query rather than the batch that was
		// run.
		this.transmitPrepareSql = "select 'a' from dual; ";
		this.transmitRelatedField = transmitRelatedField;
		this.transmitTempTableName = tempTableName;
	}

	public void valueBound(HttpSessionBindingEvent arg0) {

	}

	/**
	 * 在对象从session中被移除时调用，清除临时表
	 */
	public void valueUnbound(HttpSessionBindingEvent arg0) {

		// Only temp tables whose name starts with FREEQUERY_TMP_ are dropped, on the business
		// view's data source.
		if (this.transmitTempTableName != null
				&& this.transmitTempTableName.startsWith("FREEQUERY_TMP_")) {
			TempTablePool.cleanupTempTables(transmitTempTableName,
					getBusinessView().getDataSourceID());
		}

	}

	/**
	 * Source of the parameter values used by buildViewState, getChartData and setParamValue.
	 */
	private IParameterPanel parameterPanel;

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public ReportFieldList getOutputFields() {
		return outputFields;
	}

	public Report getReport() {
		return report;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	private int retrieveCountSettingValue = -1;

	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
		// The new value is also written to the root attribute so it is saved with the report.
		root.setAttribute(ATTR_RETRIEVE_COUNT, Integer
				.toString(retrieveCountSettingValue));
	}

	public IParameterProxy getParamProxy() {
		return paramProxy;
	}

	public void setParamProxy(IParameterProxy paramProxy) {
		this.paramProxy = paramProxy;
	}
	
	public boolean isRawSqlReport(){
		return getBusinessView().getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW;
	}

	public int getTotalPages() {
		int pageRows = getRowsPerPage();
		// Non-raw reports divide the row count rounding up, so 250 rows at 100 per page give 3
		// pages; an unknown count of Integer.MAX_VALUE is divided without rounding.
		if (!isRawSqlReport()) {

			int totalRows = getTotalRows();
			if (totalRows == Integer.MAX_VALUE) {
				return totalRows / pageRows;
			} else {
				return (totalRows + pageRows - 1) / pageRows;
			}

		} else {
			// Raw-SQL reports fetch page after page until one is short or empty: pages of 100, 100
			// and 40 rows give 3, while exactly 200 rows need a third, empty fetch and give 2.
			int pages = 0;
			for (int i = 0; i < Integer.MAX_VALUE; i++) {

				GridData data = getGridData(i);
				int rows = data.getRowsCount();
				if (rows > 0) {
					pages++;
				}
				if (rows < pageRows || rows == 0) {
					break;
				}
			}
			return pages;

		}
	}

	/**
	 * Turns on the shared page and count cache; it is used only together with a business view that
	 * has caching on.
	 */
	private boolean isCombineQuery = false;

	public boolean isCombineQuery() {
		return isCombineQuery;
	}

	public void setCombineQuery(boolean isCombineQuery) {
		this.isCombineQuery = isCombineQuery;
	}

	public String getExecuteSql() {
		try {
			return getStore().getExecuteSql();
		} finally {
			runningStore = null;
		}
	}

	public GridData getGridDataFromDatabase() {
		BusinessViewBO view = getBusinessView();
		// Views with caching off drop their pooled results first so the fetch reads current data.
		if(view.isEnabledCache()==false){
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(view.getId());
		}
		Map<String, AggregateMethod> backupAggregateInfo = getBizViewBOFieldAggrgateMethod(view);
		BusinessViewState viewState = buildViewState();
		try {
			IStateModule stateModule = FreeQueryModule.getInstance()
					.getStateModule();
			for (IReportListener listener : FreeQueryModule.getInstance()
					.getReportListeners()) {
				listener.onBeforeExecute(stateModule.getCurrentUser(),
						getId(), viewState);
			}

			SQLResultStore store = new DBSQLResultStore(getBusinessViewId(),
					viewState);
			// the running query that cancelQuery cancels (an export's cancel), cleared below
			runningStore = store;
			// A new store runs each call and is recorded as running so cancelQuery can stop it;
			// Java queries instead read one page with Integer.MAX_VALUE rows.
			if (!view.isJavaQuery()) {
				lastgrid = store.getGridDataFromDatabase();
			} else {
				store.setRowsPerPage(Integer.MAX_VALUE);
				lastgrid = store.getGridData(0);
			}
		} finally {
			runningStore = null;
		}

		// The raw-SQL field list is read from the store getStore picks for the same state.
		if (isRawSqlReport()) {
			try {
				rawSqlOutputFields = getStore(viewState).getViewState()
						.getOutputFields();
			} finally {
				runningStore = null;
			}
		}
		// Aggregations and after-execute listeners are handled as in getGridDataInternal.
		setBizViewBOFieldAggregateMethod(view, backupAggregateInfo);
		// 在查询之后，做后处理
		for (IReportListener listener : FreeQueryModule.getInstance()
				.getReportListeners()) {
			try {
				listener.onAfterExecute(FreeQueryModule.getInstance()
						.getStateModule().getCurrentUser(), getId(), viewState);
			} catch (AbstractMethodError e) {
				;
			}
		}
		return lastgrid;
	}

	public List<GridData> getProcdureGridDataForSpreadSheet(int pageNum) {
		List<GridData> datas = new ArrayList<GridData>();
		BusinessViewBO bo = this.getBusinessView();
		// Views with caching off drop their pooled results before the procedure data is read.
		if (!bo.isEnabledCache()) {
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(
					bo.getId());
		}
		BusinessViewState viewState = buildViewState();
		try {
			SQLResultStore store = getStore(viewState);
			datas = store.getProcdureGridData(pageNum);
		} finally {
			runningStore = null;
		}
		return datas;
	}

	/**
	 * 按ID保存异步结果队列，实现IFutureHolder接口
	 */
	private final Map<String, BlockingQueue<Future>> map = new HashMap<String, BlockingQueue<Future>>();

	/**
	 * A second put under the same id replaces the earlier queue.
	 */
	@Override
	public void putResult(String id, BlockingQueue queue) {
		synchronized (map) {
			map.put(id, queue);
		}
	}

	@Override
	public BlockingQueue takeResult(String id) {
		synchronized (map) {
			// Each queue can be taken once, since it is removed as it is returned; an unknown id
			// gives null.
			if (map.keySet().contains(id)) {
				return map.remove(id);
			}
			return null;
		}
	}
	
	
	public String getUpdateRowCountInfo(){
		return updateRowCountInfo;
	}

	// 判断是否有有效的自定义排序规则
	public boolean hasValidCustomOrderRule() {
		// Checks the business view's fields, not the report's own output fields; the list is
		// copied before it is iterated.
		List<BusinessViewOutputFieldBO> fields = new ArrayList<BusinessViewOutputFieldBO>(
				this.getBusinessView().getOutputFieldList());
		for (BusinessViewOutputFieldBO field : fields) {
			String orderBy = field.getOrderby();
			if(OrderRuleBO.isValidCustomOrderRule(orderBy)){
				return true;
			}
		}
		return false;
	}
	public List<OrderBy> getOrderBys(){
		return this.orderBys.toList();
	}

	// 新编辑的多表头
	private JSONArray newMultiHeader;

	/**
	 * An edited multi-header set here wins over the business view's saved one in getChartData.
	 */
	public JSONArray getNewMultiHeader() {
		return newMultiHeader;
	}

	public void setNewMultiHeader(JSONArray newMultiHeader) {
		this.newMultiHeader = newMultiHeader;
	}
	
	private boolean isPreview = false;
	
	/**
	 * Passed into each view state and into the cache key.
	 */
	public boolean isPreview() {
		return isPreview;
	}

	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}
	
	public ReportParamList getReportParamList() {
		return params;
	}
	
	private String exportType;	
	/**
	 * Passed into each view state; close resets it to null.
	 */
	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}
	
	private CatalogElementType resType;

	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}
	
	private boolean isExtract;

	/**
	 * Passed into each view state; close resets it to false.
	 */
	public boolean isExtract() {
		return isExtract;
	}

	public void setExtract(boolean isExtract) {
		this.isExtract = isExtract;
	}
	private boolean fromBasicTable = false;

	private String basicTableId = "";

	public boolean isFromBasicTable() {
		return fromBasicTable;
	}

	public void setFromBasicTable(boolean fromBasicTable) {
		this.fromBasicTable = fromBasicTable;
	}

	public String getBasicTableId() {
		return basicTableId;
	}

	public void setBasicTableId(String basicTableId) {
		this.basicTableId = basicTableId;
	}
	
	private String fieldValueCacheSql;

	/**
	 * 基础表格或报表字段值逻辑使用
	 * 
	 * @return
	 */
	public String getFieldValueCacheSql() {
		return fieldValueCacheSql;
	}

	/**
	 * 基础表格或报表字段值逻辑使用
	 * 
	 * @param fieldValueCacheSql
	 */
	public void setFieldValueCacheSql(String fieldValueCacheSql) {
		this.fieldValueCacheSql = fieldValueCacheSql;
	}
	
	private boolean hasLimit = false;

	public boolean isHasLimit() {
	    return hasLimit;
	}

	public void setHasLimit(boolean hasLimit) {
	    this.hasLimit = hasLimit;
	}
	/**
	 * Only stored and read through these accessors; the page fetch methods take their page number
	 * as an argument.
	 */
	private int pageNum = 0;

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

}
