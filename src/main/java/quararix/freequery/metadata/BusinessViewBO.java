/*
 * Holds one business view in memory: the persisted entity, queries keyed by id, workspace output
 * fields, output parameters, warnings, calculated fields, client configuration and an Excel
 * template. init loads the entity through the DAO factory and rebuilds everything from its define
 * XML via loadFromXml, getXml writes the same structure back, and saveAs or overwrite persist it,
 * refresh extraction tasks and reload. The main query, the first one marked MAIN, drives the SQL
 * expressions, the output field list and the view kind. Read-only instances cache derived results
 * in underscore-prefixed fields, and assertWritable blocks changes outside init.
 */
package quararix.freequery.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.AssigneeType;
import quararix.catalogtree.IAssignee;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.ResourceStatus;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.ResAuditBO;
import quararix.freequery.export.ExcelTemplateDefine;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessAttributeDAO;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.SysParams;
import quararix.freequery.util.TableType;
import quararix.freequery.util.TakePartInGroup;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.pool.BusinessViewBOPool;
import quararix.pool.IPoolable;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonUtil;
import quararix.util.DBType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * 业务视图
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "fields" })
public class BusinessViewBO implements AbstractTable, Serializable, IPoolable {
	
	private static final long serialVersionUID = -3649924947696449932L;

	// Weak references to every live instance, keyed by the hex form of its hash code; each
	// constructor adds an entry, finalize removes it, and getDebugInfo prints the map.
	private static Hashtable<String, WeakReference> bizViewMap = new Hashtable<String, WeakReference>();
	private static final Logger log = Logger.getLogger(BusinessViewBO.class);
	// Element and attribute names read by loadFromXmlNode and written by getXmlNode; the version
	// attribute is written with VALUE_VERSION but is not read back when loading.
	private static final String EL_OUTPUTPARAMS = "output-parameters";

	private static final String ATTR_VERSION = "version";
	private static final String ATTR_MULTI_HEADERS = "multiHeaders";
	private static final String ATTR_PARAM_LAYOUT = "paramLayout";
	private static final String ATTR_LAST_QUERY_INDEX = "last_query_index";
	private static final String VALUE_VERSION = "1.1";
	
	public static String EL_BUSINESSVIEW = "businessview";
	public static String ATTR_DATASOURCEID = "datasource-id";

	public static String EL_QUERYS = "querys";
	public static String EL_WARNINGS = "warnings";

	// Both loading and saving use this constant, so changing its text would stop stored
	// definitions from loading their calculated fields.
	public static String EL_CALCFIELDS = "calcfieldss";

	public static final String EL_CLIENT_CONFIG = "client-config";

	// Counter used for the default "queryN" names and aliases of new queries; it is saved as
	// last_query_index and restored on load, so numbering continues after a reload.
	public int queryIndex = 1;
	private final static char LEFT_KH = '(';
	private final static char RIGHT_KH = ')';
	private final static char COMMA = ',';
	private BusinessView businessView;
	private ExcelTemplate et = null;
	// Insertion-ordered despite the declared HashMap type; getMainQuery picks the first MAIN query
	// in this order, and getExpression appends UNION queries in the same order.
	private HashMap<String, AbstractQuery> querys = new LinkedHashMap<String, AbstractQuery>();

	private List<WarningBO> warnings = new ArrayList<WarningBO>();
	private List<BusinessViewCalcFieldBO> businessViewCalcFields = new ArrayList<BusinessViewCalcFieldBO>();
	
	private String clientConfig = null;

	private DataSource dataSource;
	
	private DataSource tempDataSource;

	private boolean isRunning = false;

	private BusinessViewWorkspaceBO workspace;
	private Map<String, ParamValue> parametersValue = new LinkedHashMap<String, ParamValue>();
	private Map<String, OutputParameter> outputParameters;

	private Expression completeExpression;

	// Last built output field list, returned by getOutputFieldList while the main query reports no
	// change in its select fields; setOutputFields and resetOutputList also assign it directly.
	private List<BusinessViewOutputFieldBO> __outputFieldList = null;
	
	// Snapshot of the workspace output fields taken by getRawOutputFieldIdList before it rebuilds
	// them; setOutputFields reuses entries from it and resetOutputList restores it.
	private List<BusinessViewOutputFieldBO> __oldOutputFieldList = null;

	// The target view's previous define XML, set by overwrite so that createTask can compare old
	// and new extract settings.
	private String _oldDefineXml = null;
	/**
	 * 供前端使用的多级表头结构定义。
	 */
	private String multiHeaders;

	private String paramLayout;
	
	
	// The layout last passed to setParamLayout; isParamLayoutEverSaved reads it to decide how
	// rebuildParamLayout places new parameters.
	private String paramLayoutSaved;

	private boolean isModifiedByJumpRule = false;

	// Set when loading is deferred by the four-argument constructor; while non-null, getId and
	// toString report it, businessView and workspace are not loaded yet, and initIfNot must run
	// before other members are used.
	private String toInitId;
	// When true, setters fail through assertWritable and many getters keep their first result in
	// underscore-prefixed fields, so a read-only instance does not see later changes to the same
	// data.
	private boolean isReadOnly = false;

	private boolean isEnforceFilter = true;
	public boolean isEnforceFilter() {
		return isEnforceFilter;
	}

	public void setEnforceFilter(boolean isEnforceFilter) {
		this.isEnforceFilter = isEnforceFilter;
	}

	// Null until a data source is set; in keep-connection mode this is the KEEP_CONNECTION_ id of
	// the synthetic data source, not the id of the pooled one.
	public String getDataSourceID() {
		if (dataSource == null) {
			return null;
		} else {
			return dataSource.getId();
		}

	}

	public static synchronized String getDebugInfo() {
		return StringUtil.getDebugMapInfo(bizViewMap);
	}
	
	// The hex identity hash comes first, then the pending id when loading is deferred, else the
	// alias, else the name, else the id; a deferred instance prints as "<hash>-ToInit:<id>".
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append(Integer.toHexString(hashCode())).append("-");
		if (toInitId != null) {
			ret.append("ToInit:").append(toInitId);
		} else if (!StringUtil.isNullOrEmpty(getAlias())) {
			ret.append(getAlias());
		} else if (!StringUtil.isNullOrEmpty(getName())) {
			ret.append(getName());
		} else {
			ret.append(getId());
		}
		return ret.toString();
	}

	public String runTextQuery(Map<String, ParamValue> reportParamValues,
			String expText) {
		// Null or empty text gives null.
		if (StringUtil.isNullOrEmpty(expText)) {
			return null;
		}
		// Builds a throwaway text query that is never put into querys. Each output parameter's
		// value, looked up by output parameter id, is copied to every child parameter id, so the
		// expression receives values under the child ids.
		TextQuery tmpTextQuery = new TextQuery(this);
		tmpTextQuery.setExpressionText(expText);
		Map<String, ParamValue> paramValues = new LinkedHashMap<String, ParamValue>();
		for (OutputParameter tmp : getOutputParameters()) {
			ParamValue tmpValue = reportParamValues.get(tmp.getId());
			for (String tmpId : tmp.getChildren()) {
				paramValues.put(tmpId, tmpValue);
			}
		}
		tmpTextQuery.getExpression().setParametersValue(paramValues);
		return tmpTextQuery.getSQLPart().getSqlStr();
	}
	
	/**
	 * 执行原生SQL语句，返回sql
	 * @param reportParamValues
	 * @param expText
	 * @return
	 */
	public String runRawSqlQuery(Map<String, ParamValue> reportParamValues,
			String expText) {
		// Null or empty text gives null.
		if (StringUtil.isNullOrEmpty(expText)) {
			return null;
		}
		RawSqlQuery tmpTextQuery = new RawSqlQuery(this);
		// The temporary query sits in querys, marked MAIN, only while its SQL is built; it is
		// removed once the string has been obtained.
		querys.put(tmpTextQuery.getId(),tmpTextQuery);
		tmpTextQuery.setExpressionText(expText);
		tmpTextQuery.setQueryRelation(QueryRelationType.MAIN);
		Map<String, ParamValue> paramValues = new LinkedHashMap<String, ParamValue>();
		for (OutputParameter tmp : getOutputParameters()) {
			ParamValue tmpValue = reportParamValues.get(tmp.getId());
			//如果参数是数组参数，则子参数的值是从外面传过来的，需要对参数进行处理，
			for (String tmpId : tmp.getChildren()) {
				// When nothing is given under the output parameter id, the child id itself is
				// looked up; once a value is found it is also used for the later children and for
				// the output parameter id.
				if(tmpValue == null){
					tmpValue = reportParamValues.get(tmpId);
				}
				// A value whose text is exactly two single quotes is treated as no value and
				// stored as null.
				if( tmpValue != null && tmpValue.getValue().equals("''")){
					tmpValue = null;
				}
				paramValues.put(tmpId, tmpValue);
			}
			// The value is also stored under the output parameter id, which runTextQuery does not
			// do.
			paramValues.put(tmp.getId(),tmpValue);
		}
		tmpTextQuery.getExpression().setParametersValue(paramValues);
		String sql =  tmpTextQuery.getSQLPart().getSqlStr();
		querys.remove(tmpTextQuery.getId());
		return sql;
	}

	/*
	 * 为TRUE时，保持连接的代理会忽略下一次close调用
	 */
	public static ThreadLocal<Boolean> preventClose = new ThreadLocal<Boolean>();

	private List<BusinessViewOutputFieldBO> _readOnlyRawOutputFieldList;

	/**
	 * 设置数据源id
	 * 
	 * @param DSID
	 */
	public void setDataSourceID(String DSID) {
		// Read-only instances may change their data source only during init; a null or empty id
		// leaves the current one in place.
		assertWritable();
		if (StringUtil.isNullOrEmpty(DSID)) {
			return;
		}
		// Keep-connection mode: a data source must already be set, because its driver type is
		// copied into a synthetic DataSource whose id is the keep-connection id and whose name
		// records the original data source id for closeKeepConnection.
		if (DSID.startsWith("KEEP_CONNECTION_")) {
			DBType type = dataSource.getDriverType();
			final String originalId = dataSource.getId();
			dataSource = new DataSource();
			dataSource.setId(DSID);
			dataSource.setName(originalId);
			dataSource.setDriverType(type);

			Connection conn = null;
			try {
				// A pooled connection for the original data source is wrapped in a proxy that
				// forwards every call, except that close is swallowed once while preventClose
				// holds TRUE for the current thread; the flag is then reset so the next close
				// reaches the real connection.
				final Connection originalConnection = ConnectionPool
						.getInstance().getConnection(originalId);
				conn = (Connection) Proxy.newProxyInstance(this.getClass()
						.getClassLoader(), new Class<?>[] { Connection.class },
						new InvocationHandler() {
							public Object invoke(Object proxy, Method method,
									Object[] args) throws Throwable {
								// The check compares references, so preventClose must hold
								// Boolean.TRUE or an autoboxed true, which is the same cached
								// instance.
								if (method.getName().equals("close")
										&& preventClose.get() == Boolean.TRUE) {
									preventClose.set(null);
									return null;
								}
								return method.invoke(originalConnection, args);
							}
						});
			} catch (IllegalArgumentException e) {
				throw new QuararixException(
						FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			} catch (Exception e) {
				throw new QuararixException(
						FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			}
			// The proxy is kept in the session under the keep-connection id, where
			// closeKeepConnection reads and removes it; the persisted entity's data source is left
			// unchanged in this branch.
			FreeQueryModule.getInstance().getStateModule()
					.setSessionAttribute(DSID, conn);
		} else {
			// Normal mode loads the data source record and binds it to the persisted entity, so it
			// is saved along with the view.
			dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(DSID);
			// For this one built-in data source id the driver type is taken from the repository
			// database instead of the loaded record.
			if (DSID.equals("DS.SYSTEM知识库")) {
				DBType type = FreeQueryModule.getInstance().getDaoModule()
						.getRepository().getDatabaseType();
				dataSource.setDriverType(type);
			}
			businessView.setDataSource(dataSource);
		}

	}

	public DataSource getDataSource() {
		return dataSource;
	}
	
	public List<BusinessViewOutputFieldBO> getRawOutputFieldIdList() {

		// Read-only instances return the first list built.
		if (isReadOnly && _readOnlyRawOutputFieldList != null) {
			return _readOnlyRawOutputFieldList;
		}
		// The current workspace fields are saved as the snapshot before anything is rebuilt; with
		// no main query that snapshot is returned unchanged.
		__oldOutputFieldList = getWorkspace().getOutputFieldList();
		AbstractQuery query = getMainQuery();
		if (query == null) {
			return __oldOutputFieldList;
		}
		// A null or empty quote string becomes "", so select fields are requested without
		// identifier quoting.
		String identifierQuoteString = getDataSource()
				.getIdentifierQuoteString();
		if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
			identifierQuoteString = "";
		}
		List<AbstractFieldBO> fields = query
				.getSelectFieldsWithIdentifierQuoteString(identifierQuoteString);
		List<String> selectFieldIdList = new ArrayList<String>();

		for (AbstractFieldBO field : fields) {
			selectFieldIdList.add(field.getId());
		}
		// The workspace fields are replaced by one new output field per select field id, in select
		// order; edited attributes of earlier fields are not carried over here, unlike in
		// getOutputFieldList.
		getWorkspace().clearOutputFields();
		for (String selectFieldId : selectFieldIdList) {
			getWorkspace().createOutputField(selectFieldId);
		}
		__outputFieldList = getWorkspace().getOutputFieldList();

		if (isReadOnly) {
			_readOnlyRawOutputFieldList = __outputFieldList;
		}
		return __outputFieldList;
	}
	
	public boolean  isNeedAutoDetect(){
		// True when any select field id of the main query contains "*" (for example "T.*") or a
		// ^P_PARAM.name^ token, or a field's name is ")" or "end" ignoring case; false with no
		// main query or no such field.
		AbstractQuery query = getMainQuery();
		if (query == null) {
			return false;
		}
		List<AbstractFieldBO> fields = query.getSelectFields();
		
		for (AbstractFieldBO field : fields) {
			Pattern p = Pattern.compile("(\\.)?\\*") ;
		    Matcher m = p.matcher(field.getId());  
		    if(m.find()){
		    	return true;
		    }
		    Pattern p2 = Pattern.compile("\\^P_PARAM\\.[^^]*\\^") ;
		    Matcher m2 = p2.matcher(field.getId());  
		    if(m2.find()){
		    	return true;
		    }
		    if(field.getName().equals(")") || field.getName().equalsIgnoreCase("end") ){
		    	return true;
		    }
		}
		return false;
	}
	public boolean isNeedResetAutoDetectOutputFields(){
		return isNeedAutoDetect();
	}
	
	private List<BusinessViewOutputFieldBO> _readOnlyOutputFieldList = null; 
	
	/**
	 * 返回当前业务视图所有输出字段信息。
	 * 
	 * @return
	 */
	public List<BusinessViewOutputFieldBO> getOutputFieldList() {
		
		// Read-only instances return the first list built.
		if (isReadOnly && _readOnlyOutputFieldList != null) {
			return _readOnlyOutputFieldList;
		}
		
		// With no main query a new empty list is returned and nothing is cached.
		AbstractQuery query = getMainQuery();
		if (query == null) {
			return new ArrayList<BusinessViewOutputFieldBO>();
		}
		boolean isFieldsChanged = false;
		// Raw SQL queries are never asked about select field changes, so once their list is
		// non-empty it is returned until setOutputFields replaces it.
		if (query.getQueryType() != QueryType.RAWSQL){
			isFieldsChanged = query.isSelectFieldsChanged();
		}
		
		// The cached list is reused only when the select fields are unchanged and the list is
		// non-empty; an empty list is always rebuilt.
		if (!isFieldsChanged && __outputFieldList != null
				&& __outputFieldList.size() > 0) {
			return __outputFieldList;
		}
		
		if (query.getQueryType() != QueryType.RAWSQL) {
			List<AbstractFieldBO> fields = query.getSelectFields();


			// 获取之前的字段，以保留可能更改过的属性
			List<BusinessViewOutputFieldBO> oldOutputFields = getWorkspace()
					.getOutputFieldList();

			List<String> referencedFieldIdList = new ArrayList<String>();

			Set<String> referencedFieldNameList = new HashSet<String>();
			Set<String> referencedFieldAliasList = new HashSet<String>();

			// Earlier fields are indexed by referenced field id so that matching select fields
			// keep their edited attributes; their names and aliases are passed along when new
			// fields are created.
			for (BusinessViewOutputFieldBO outputFieldBO : oldOutputFields) {
				referencedFieldIdList.add(outputFieldBO.getReferencedFieldId());
				referencedFieldNameList.add(outputFieldBO.getName());
				referencedFieldAliasList.add(outputFieldBO.getAlias());
			}
			List<AbstractFieldBO> selectFieldList = new ArrayList<AbstractFieldBO>();
			// Null fields and fields named with a full-width question mark are left out of the
			// output list.
			for (AbstractFieldBO field : fields) {
				if (field == null) {
					continue;
				}
				if ("？".equals(field.getName())) {
					continue;
				}
				selectFieldList.add(field);
			}
			getWorkspace().clearOutputFields();
			
			// Matching ignores case and takes the first hit: a select field "T.AMOUNT" reuses the
			// old output field that references "t.amount", while an unmatched field gets a new
			// output field titled by its alias, or by its name when the alias is empty.
			for (AbstractFieldBO selectField : selectFieldList) {
				int oldFieldIndex = -1;
				for (int i = 0; i < referencedFieldIdList.size(); i++) {
					String referencedFieldId = referencedFieldIdList.get(i);
					if (referencedFieldId.equalsIgnoreCase(selectField.getId())) {
						oldFieldIndex = i;
						break;
					}
				}
				if (oldFieldIndex > -1) {
					getWorkspace().putOutputField(oldOutputFields.get(oldFieldIndex));
				} else {
					String alias = selectField.getAlias();
					if (StringUtil.isNullOrEmpty(alias)) {
						alias = selectField.getName();
					}
					getWorkspace().createOutputField(selectField.getId(), alias, referencedFieldNameList, referencedFieldAliasList);
				}

			}

		} else {
			// Raw SQL views get a single placeholder text field only when the workspace has none;
			// their real columns arrive through setOutputFields.
			if (getWorkspace().getOutputFieldList().size() == 0) {
				getWorkspace().createOutputField("TEXT_FIELD.？");
			}
		}
		__outputFieldList = getWorkspace().getOutputFieldList();
		if (isReadOnly) {
			_readOnlyOutputFieldList = __outputFieldList;
		}

		return __outputFieldList;
	}

	public List<String> getFilterList() {

		// Always a new empty list.
		return new ArrayList<String>();

	}

	private List<BusinessViewOutputField> _businessViewOutputFields = null;

	public List<BusinessViewOutputField> getFields() {
		// Converts each output field into the persistent form bound to the current entity;
		// read-only instances keep the first conversion.
		if (isReadOnly && _businessViewOutputFields != null) {
			return _businessViewOutputFields;
		}
		List<BusinessViewOutputFieldBO> fbos = getOutputFieldList();
		List<BusinessViewOutputField> rtn = new ArrayList<BusinessViewOutputField>();
		for (BusinessViewOutputFieldBO fbo : fbos) {
			rtn.add(fbo.toBusinessViewOutputField(businessView));
		}

		if (isReadOnly) {
			_businessViewOutputFields = rtn;
		}

		return rtn;
	}

	public BusinessViewBO() {
		// New views get a generated id. Every constructor registers the instance in bizViewMap and
		// in the request's MetaDataRuntimeContext, and this one starts with an empty workspace.
		businessView = new BusinessView();
		businessView.setId(UUIDGenerator.generate());
		bizViewMap.put(Integer.toHexString(this.hashCode()),
				new WeakReference<BusinessViewBO>(this));
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(this);
		workspace = new BusinessViewWorkspaceBO(this.getId(), false);
	}

	public BusinessViewBO(String id) {
		// Same as the default constructor but with the caller's id; nothing is loaded from
		// storage.
		businessView = new BusinessView();
		businessView.setId(id);
		bizViewMap.put(Integer.toHexString(this.hashCode()),
				new WeakReference<BusinessViewBO>(this));
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(this);
		workspace = new BusinessViewWorkspaceBO(this.getId(), false);
	}

	public BusinessViewBO(String ID, boolean isTemp, boolean isReadOnly) {
		this(ID, isTemp, isReadOnly, false);
	}

	public BusinessViewBO(String ID, boolean isTemp, boolean isReadOnly,
			boolean notInit) {
		// Persisted views are loaded at once by init unless notInit defers it to initIfNot;
		// temporary views start empty and stay writable whatever isReadOnly says.
		bizViewMap.put(Integer.toHexString(this.hashCode()),
				new WeakReference<BusinessViewBO>(this));
		// Registered under the given id, so lookups by that id find this instance before it is
		// loaded.
		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(ID, this);
		this.isReadOnly = isReadOnly;
		if (isTemp) {
			this.isReadOnly = false; // isReadOnly参数只针对正式的业务视图。
			businessView = new BusinessView();
			businessView.setId(ID);

			workspace = new BusinessViewWorkspaceBO(this.getId(), false);
		} else {
			if (notInit) {
				toInitId = ID;
			} else {
				init(ID);
			}
		}
	}

	public BusinessViewBO(String ID, boolean isReadOnly) {
		this(ID, false, isReadOnly);
	}

	public synchronized void initIfNot() {
		// Runs the deferred load once; the pending id is cleared only after init returns, so after
		// a failed load it is still pending and getId still reports it.
		if (toInitId != null) {
			init(toInitId);
			toInitId = null;
		}

	}

	private synchronized void init(String ID) {
		init(ID, true);
	}

	private boolean isInitializing = false;

	private synchronized void init(String ID, boolean initDataSource) {
		// isInitializing lets assertWritable pass for read-only views while the definition is
		// rebuilt; the finally block resets it even when loading fails.
		isInitializing = true;
		try {
			// Calculated fields and warnings are cleared because loadFromXml appends to these
			// lists; querys is not cleared here, so saveAs and overwrite clear it before they
			// reload.
			businessViewCalcFields.clear();
			warnings.clear();
			businessView = FreeQueryDAOFactory
					.getBusinessViewDAO().load(ID);
			// A missing entity means the view was deleted; the error carries the id.
			if (businessView == null) {
				throw new QuararixException(
						FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)
						.setDetail(ID);
			}
			try {
				if (initDataSource) {
					boolean getDsName = true;
					// Only a view recorded as a Java business view in the catalog tree may lack a
					// data source; any other type without one fails with
					// BUSINESSVIEW_DATASOURCE_DELETED.
					if (businessView.getDataSource() == null) {
						if (!FreeQueryModule
								.getInstance()
								.getCatalogTreeModule()
								.getCatalogElementByIdIgnorePurview(ID)
								.getType()
								.equals(CatalogElementType.JAVA_BUSINESS_VIEW
										.name())) {
							throw new QuararixException(
									FreeQueryErrorCode.BUSINESSVIEW_DATASOURCE_DELETED);
						} else {
							getDsName = false;
						}
					}
					if (getDsName) {
						// Reading the name touches the data source inside the try, so a record
						// that cannot be found surfaces as ObjectNotFoundException and is reported
						// with the data source's identifier.
						String name = businessView.getDataSource().getName();
					}
				}
			} catch (ObjectNotFoundException ex) {
				throw new QuararixException(
						FreeQueryErrorCode.BUSINESSVIEW_DATASOURCE_DELETED).setDetail(FreeQueryDAOFactory
						.getDataSourceDAO().getIdentifier(
								this.businessView.getDataSource()));
			}

			// The define XML rebuilds data source, workspace, calculated fields, queries,
			// parameters and warnings; output parameters are then regenerated from the
			// expressions, copying user settings over from the loaded ones.
			loadFromXml(businessView.getDefineXml());
			if (businessView.getFields() != null) {
				// Calling size touches the field collection while the view is being loaded.
				businessView.getFields().size();
			}
			autoGenerateOutputParameter();
		} finally {
			isInitializing = false;
		}
	}

	private String _xml;

	public String getXml() {
		// Serializes getXmlNode; read-only instances cache the string, so later changes are not
		// reflected in it.
		if (isReadOnly && _xml != null) {

			return _xml;
		}
		String ret = XmlUtility.save(getXmlNode());
		if (isReadOnly) {
			_xml = ret;
		}
		return ret;

	}

	public void loadQuerysFromXml(String xmlStr) {
		// Adds the queries of a definition to the current ones; the text is trimmed so that the
		// root element is the document's first child.
		loadQuerysFromXmlNode(XmlUtility.parse(xmlStr.trim()));
	}

	private void loadQuerysFromXmlNode(Document doc) {
		QueryType tmpQueryType;
		// The root must be the document's first child and must contain a querys element; every
		// query element under it is read, at any depth.
		Element root = (Element) doc.getFirstChild();
		// 加载所有Query
		Element querysNode = (Element) root.getElementsByTagName(EL_QUERYS)
				.item(0);
		NodeList queryNodeList = querysNode.getElementsByTagName("query");
		int count = queryNodeList.getLength();
		for (int i = 0; i < count; i++) {
			Element tmpNode = (Element) queryNodeList.item(i);
			SQLQuery sqlQuery;
			// The type attribute must name a QueryType constant, or valueOf throws.
			tmpQueryType = QueryType.valueOf(tmpNode.getAttribute("type"));
			switch (tmpQueryType) {
			case SQL:
				sqlQuery = new SQLQuery(tmpNode, this);
				querys.put(sqlQuery.getId(), sqlQuery);
				break;
			case TEXT:
				TextQuery textQuery = new TextQuery(tmpNode, this);
				querys.put(textQuery.getId(), textQuery);
				break;
			case RAWSQL:
				
					// A raw SQL query is added only while the map is still empty, so it is kept
					// only as the first query and any later one is skipped.
					if(querys.size()>0){
						break;
					}
					RawSqlQuery rawSqlQuery = new RawSqlQuery(tmpNode, this);
					querys.put(rawSqlQuery.getId(), rawSqlQuery);
				break;
			case PROC:
				ProcedureQuery procQuery = new ProcedureQuery(tmpNode, this);
				querys.put(procQuery.getId(), procQuery);
				break;
			case JAVA:
				JavaQuery javaQuery = new JavaQuery(tmpNode, this);
				querys.put(javaQuery.getId(), javaQuery);
				break;
			}
		}
	}
	
	public void loadFromXml(String xmlStr) {
		loadFromXmlNode(XmlUtility.parse(xmlStr.trim()));

	}

	private void loadFromXmlNode(Document doc) {

		Element root = (Element) doc.getFirstChild();
		// The data source is applied first; an empty attribute keeps the current one, because
		// setDataSourceID ignores empty ids.
		setDataSourceID(root.getAttribute(ATTR_DATASOURCEID));
		multiHeaders = root.getAttribute(ATTR_MULTI_HEADERS);
		paramLayout = root.getAttribute(ATTR_PARAM_LAYOUT);
		String tmpLastQueryIndex = root.getAttribute(ATTR_LAST_QUERY_INDEX);
		// The saved counter continues query numbering; a non-numeric value makes parseInt throw.
		if (tmpLastQueryIndex != null && !tmpLastQueryIndex.equals("")) {
			this.queryIndex = Integer.parseInt(tmpLastQueryIndex);
		}
		// 加载输出区域的设置
		NodeList tmpNodeList = root.getElementsByTagName("workspace");
		// A stored workspace replaces the one the constructor created; without one, the existing
		// workspace remains.
		if (tmpNodeList.getLength() > 0) {
			this.workspace = new BusinessViewWorkspaceBO((Element) tmpNodeList
					.item(0), getId());
		}

		// 加载业务视图计算字段
		NodeList calcfieldsNodeList = root.getElementsByTagName(EL_CALCFIELDS);
		if (calcfieldsNodeList != null && calcfieldsNodeList.getLength() > 0) {
			NodeList calcfieldNodeList = ((Element) calcfieldsNodeList.item(0))
					.getElementsByTagName("field");
			for (int i = 0; i < calcfieldNodeList.getLength(); i++) {
				this.businessViewCalcFields
						.add(new BusinessViewCalcFieldBO(
								(Element) calcfieldNodeList.item(i), getId()));
			}
		}
		loadQuerysFromXmlNode(doc);

		// 加载输出参数
		Element outputParamsNode = (Element) root.getElementsByTagName(
				EL_OUTPUTPARAMS).item(0);
		// The output-parameters element must exist; loaded parameters are added to any existing
		// map under their own ids.
		NodeList outputParamNodeList = outputParamsNode
				.getElementsByTagName("output-parameter");
		int count = outputParamNodeList.getLength();
		if (outputParameters == null) {
			outputParameters = new HashMap<String, OutputParameter>();
		}
		for (int i = 0; i < count; i++) {
			OutputParameter tmp;
			Element tmpNode = (Element) outputParamNodeList.item(i);
			tmp = new OutputParameter(tmpNode, getId());
			outputParameters.put(tmp.getId(), tmp);
		}

		// 客户端专用配置
		NodeList clientConfigNods = root.getElementsByTagName("client-config");
		// Only the first client-config element counts; its text is kept raw and later parsed as
		// JSON by isEnabledCache, isUseSQLPage and createTask.
		Element configElem = null;
		if (clientConfigNods.getLength() != 0) {
			configElem = (Element) clientConfigNods.item(0);
			clientConfig = XmlUtility.getTextContent(configElem);
		}

		// 加载预警信息
		NodeList warningsNodeList = root.getElementsByTagName(EL_WARNINGS);
		// Warnings are appended to the list, which init clears before loading.
		if (warningsNodeList != null && warningsNodeList.getLength() > 0) {
			NodeList warningNodeList = ((Element) warningsNodeList.item(0))
					.getElementsByTagName("warning");
			for (int i = 0; i < warningNodeList.getLength(); i++) {
				this.warnings.add(new WarningBO((Element) warningNodeList
						.item(i), this));
			}
		}
	}

	private Document getXmlNode() {
		Document doc = null;

		// Writes the structure loadFromXmlNode reads; version and last query index are always set,
		// while the data source, multi-header and layout attributes appear only when present.
		doc = XmlUtility.newDocument();
		Element root = doc.createElement(EL_BUSINESSVIEW);
		root.setAttribute(ATTR_VERSION, VALUE_VERSION);
		root.setAttribute(ATTR_LAST_QUERY_INDEX, String.valueOf(queryIndex));
		doc.appendChild(root);
		
		if (dataSource != null) {
			root.setAttribute(ATTR_DATASOURCEID, dataSource.getId());
		}
		
		if (!StringUtil.isNullOrEmpty(multiHeaders)) {
			root.setAttribute(ATTR_MULTI_HEADERS, multiHeaders);
		}

		// Calling getParamLayout rather than reading the field first fills paramLayout with a
		// generated or refreshed layout, and that layout is what gets written.
		if (!StringUtil.isNullOrEmpty(getParamLayout())) {
			root.setAttribute(ATTR_PARAM_LAYOUT, paramLayout);
		}

		// 加载输出区域的设置
		root.appendChild(workspace.getXmlNode(doc));
		// 加入输出参数
		Element parameterMapNode = doc
				.createElement("output-parameters");

		root.appendChild(parameterMapNode);
		if (outputParameters != null) {
			for (OutputParameter tmp : outputParameters.values()) {
				Element tmpNode = tmp.getXmlNode(doc);

				parameterMapNode.appendChild(tmpNode);
			}
		}
		// 保存业务查询
		Element querys = doc.createElement(EL_QUERYS);
		root.appendChild(querys);
		// Queries are written in map order, so their order, and which MAIN query comes first,
		// survives a reload.
		for (AbstractQuery tmpQuery : this.querys.values()) {
			querys.appendChild(tmpQuery.getXmlNode(doc));
		}

		// 保存预警配置信息
		Element warns = doc.createElement(EL_WARNINGS);
		root.appendChild(warns);
		for (WarningBO warn : getWarnings()) {
			warns.appendChild(warn.getXmlNode(doc));
		}
		Element clientConfigEle;
		// 保存计算字段
		Element calcFields = doc.createElement(EL_CALCFIELDS);
		root.appendChild(calcFields);
		for (BusinessViewCalcFieldBO calcField : getBusinessViewCalcFields()) {
			calcFields.appendChild(calcField.getXmlNode(doc));
		}

		// 客户端专用配置
		clientConfigEle = doc.createElement(EL_CLIENT_CONFIG);
		root.appendChild(clientConfigEle);
		if (!StringUtil.isNullOrEmpty(clientConfig)) {
			XmlUtility.setTextContent(clientConfigEle, clientConfig);
		}

		return doc;
	}

	public AbstractQuery getMainQuery() {
		// Returns the first query in insertion order whose relation is MAIN, or null when none is
		// marked.
		for (AbstractQuery tmpQuery : querys.values()) {
			if (tmpQuery.queryRelation.equals(QueryRelationType.MAIN)) {
				return tmpQuery;
			}
		}
		return null;
	}
	
	public boolean isEnabledCache() {
		// An OfflineResources request attribute turns caching off. Otherwise an autoCache entry in
		// the client configuration decides; an empty or missing entry falls back to the system
		// setting, where a missing value counts as true. Example: system "false" with
		// {"autoCache":""} gives false, and {"autoCache":true} gives true.
		if (FreeQueryModule.getInstance().getStateModule().getRequestAttribute("OfflineResources") != null){
			return false;
		}
		String isEnabledCache = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.SYSTEM_AUTOCACHE.name());
		if(!StringUtil.isNullOrEmpty(clientConfig)){
			JSONObject json = new JSONObject(clientConfig);
			if (json.has("autoCache")){
				String value = json.getString("autoCache");
				if("".equals(value)){
					return (isEnabledCache == null) || isEnabledCache.equalsIgnoreCase("true");
				}
				return json.getBoolean("autoCache");
			} else{
				return (isEnabledCache == null) || isEnabledCache.equalsIgnoreCase("true");
			}
		}else{
			return (isEnabledCache == null) || isEnabledCache.equalsIgnoreCase("true");
		}
	}

	/**
	 * 默认是否使用SQL分页
	 * @return
	 */
	public boolean isUseSQLPage() {
		// Same decision as isEnabledCache, using the defaultPage entry and the system paging
		// setting, without the offline check.
		String isUseSQL = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.SYSTEM_PAGE.name());
		if (!StringUtil.isNullOrEmpty(clientConfig)) {
			JSONObject json = new JSONObject(clientConfig);
			if (json.has("defaultPage")) {
				String value = json.getString("defaultPage");
				if ("".equals(value)) {
					return (isUseSQL == null) || isUseSQL.equalsIgnoreCase("true");
				}
				return json.getBoolean("defaultPage");
			} else {
				return (isUseSQL == null) || isUseSQL.equalsIgnoreCase("true");
			}
		} else {
			return (isUseSQL == null) || isUseSQL.equalsIgnoreCase("true");
		}
	}

	private Expression _expression = null;

	public Expression getExpression() {

		// Read-only instances keep the first expression built.
		if (isReadOnly && _expression != null) {
			return _expression;
		}
		// The assembled expression is shared for the rest of the request under "EXP:" plus the id;
		// it is stored before it is filled, so a lookup made while it is being filled returns this
		// same object.
		Expression rtn = (Expression) FreeQueryModule.getInstance()
				.getStateModule().getRequestAttribute("EXP:" + getId());
		if (rtn != null) {
			return rtn;
		}
		rtn = new Expression("", this.getBusinessViewId());
		if (isReadOnly) {
			_expression = rtn;
		}
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute(
				"EXP:" + getId(), rtn);
		AbstractQuery mainQuery = getMainQuery();
		if (mainQuery == null) {
			return rtn;
		}
		// Raw SQL and text queries contribute prepare, output and cleanup items; outputSql records
		// the output item's index, for example 1 with a prepare step and 0 without one.
		if (mainQuery.getQueryType() == QueryType.RAWSQL) {
			RawSqlQuery rawSqlQuery = (RawSqlQuery) mainQuery;
			if(rawSqlQuery.getPrepareExp() !=null){
				rtn.addExpressionItem(rawSqlQuery.getPrepareExp());
			}
			
			rtn.setOutputSql(rtn.getExpressionItems().size());
			rtn.addExpressionItem(rawSqlQuery.getOutputExp());
			if(rawSqlQuery.getCleanUpExp()!=null){
				rtn.addExpressionItem(rawSqlQuery.getCleanUpExp());
			}
			
			return rtn;
		}
		
		if (mainQuery.getQueryType() == QueryType.TEXT) {
			TextQuery textQuery = (TextQuery) mainQuery;
			if(textQuery.getPrepareExp() !=null){
				rtn.addExpressionItem(textQuery.getPrepareExp());
			}
			
			rtn.setOutputSql(rtn.getExpressionItems().size());
			rtn.addExpressionItem(textQuery.getOutputExp());
			if(textQuery.getCleanUpExp()!=null){
				rtn.addExpressionItem(textQuery.getCleanUpExp());
			}
			
			return rtn;
		}
		// A main query without an expression yields the empty expression.
		Expression expr = mainQuery.getExpression();
		if (expr == null) {
			return rtn;
		}
		
		//如果主查询中有表关联，须把主查询中的提示信息也添加到业务视图中
		if(!StringUtil.isNullOrEmpty(expr.getCheckTalbeLinkMsg())){
			rtn.setCheckTalbeLinkMsg(expr.getCheckTalbeLinkMsg());
		}
		
		// The main query's items come first; each UNION or UNION_ALL query is then appended after
		// a joining keyword, in map order, and queries with other relations are left out.
		rtn.addAllExpressionItems(expr.getExpressionItems());

		for (AbstractQuery tmpQuery : querys.values()) {
			if (!(QueryRelationType.UNION.equals(tmpQuery.queryRelation) || QueryRelationType.UNION_ALL
					.equals(tmpQuery.queryRelation))) {
				continue;
			}
			// ClickHouse always gets " union all "; other databases get " union " unless the
			// relation is UNION_ALL.
			if (getDataSource().getDriverType() != DBType.CLICK_HOUSE && !QueryRelationType.UNION_ALL.equals(tmpQuery.queryRelation)) {
				rtn.addExpressionItem(new TextExpressionItem(" union "));
			} else {
				rtn.addExpressionItem(new TextExpressionItem(" union all "));
			}
			rtn.addExpressionItem(tmpQuery.getExpression());
		}
		return rtn;
	}

	public String getId() {
		String id = toInitId;
		if (id != null) {
			return id;
		}
		return businessView.getId();
	}

	public TableType getType() {
		return TableType.BUSINESS_VIEW;
	}

	public String getName() {
		return businessView.getName();
	}

	
	public String getDesc() {
		return businessView.getDesc();
	}

	public String getSchema() {
		return null;
	}

	public String getAlias() {
		return businessView.getAlias();
	}

	public void setName(String name) {
		assertWritable();
		businessView.setName(name);
	}

	
	public void setDesc(String desc) {
		assertWritable();
		businessView.setDesc(desc);
	}

	public void setAlias(String alias) {
		assertWritable();
		businessView.setAlias(alias);
	}

	/**
	 * 得到查询的种类（SQL/TEXTSQL）。
	 * 
	 * @return
	 */
	public CatalogElementType getQueryType() {
		AbstractQuery mainQuery = getMainQuery();
		CatalogElementType queryType = CatalogElementType.BUSINESS_VIEW;
		if (mainQuery == null) {
			return queryType;
		}

		switch (mainQuery.getQueryType()) {
		case SQL:
			queryType = CatalogElementType.BUSINESS_VIEW;
			break;
		case TEXT:
			queryType = CatalogElementType.TEXT_BUSINESS_VIEW;
			break;
		case RAWSQL:
			queryType = CatalogElementType.RAWSQL_BUSINESS_VIEW;
			break;
		case PROC:
			queryType = CatalogElementType.PROC_BUSINESS_VIEW;
			break;
		case JAVA:
			queryType = CatalogElementType.JAVA_BUSINESS_VIEW;
			break;
		}
		return queryType;
	}

	private Expression _tableExpression;

	public Expression getTableExpression() {

		// Read-only instances keep the first table expression.
		if (isReadOnly && _tableExpression != null) {
			return _tableExpression;
		}

		// Cached for the request under "TABLE_EXP:T_" plus the id, separately from the inner
		// expression cache.
		String tid = "T_" + getId();
		Expression rtn = (Expression) FreeQueryModule.getInstance()
				.getStateModule().getRequestAttribute("TABLE_EXP:" + tid);
		if (rtn != null) {
			return rtn;
		}
		rtn = new Expression("", this.getBusinessViewId());
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute(
				"TABLE_EXP:" + tid, rtn);
		Expression innerExpression = this.getExpression();
		// The derived-table alias is built from the temp id when one is set, else from the view
		// id.
		String id = getTempId() == null ? getId() : getTempId();
		// With several statements only the output statement is wrapped: items [prepare, output,
		// cleanup] with outputSql 1 become [prepare, "(" output ") alias", cleanup], and outputSql
		// stays 1.
		if (innerExpression.isMutilSql()) {
			int index = innerExpression.getOutputSql();
			rtn.addAllExpressionItems(innerExpression.getExpressionItems()
					.subList(0, index));
			rtn.setOutputSql(rtn.getExpressionItems().size());
			Expression tmpExpression = new Expression("",this.getBusinessViewId());
			tmpExpression.addExpressionItem(new TextExpressionItem("("));
			tmpExpression.addExpressionItem(innerExpression
					.getExpressionItems().get(index));
			tmpExpression.addExpressionItem(new TextExpressionItem(") "
					+ SessionUUIDGenerator.buildTableTempID(id)));
			rtn.addExpressionItem(tmpExpression);
			rtn
					.addAllExpressionItems(innerExpression.getExpressionItems()
							.subList(index + 1,
									innerExpression.getExpressionItems().size()));
		} else {
			// A single statement is wrapped whole as "( ... ) alias".
			rtn.addExpressionItem(new TextExpressionItem("("));
			rtn.addExpressionItem(innerExpression);
			rtn.addExpressionItem(new TextExpressionItem(") "
					+ SessionUUIDGenerator.buildTableTempID(id)));
		}

		if (isReadOnly) {
			_tableExpression = rtn;
		}
		return rtn;
	}

	public SQLPart getSQLPart() {
		// Copies the table expression's SQL into a new SQLTABLE part and carries over its prepare
		// and cleanup strings.
		SQLPart sqlPart = this.getTableExpression().getSQLPart();
		String sqlStr = sqlPart.getSqlStr();
		SQLPart rtn = new SQLPart(SQLPartType.SQLTABLE, sqlStr);
		rtn.setPrepareSqlStr(sqlPart.getPrepareSqlStr());
		rtn.setCleanupSqlStr(sqlPart.getCleanupSqlStr());
		return rtn;
	}

	public BusinessViewWorkspaceBO getWorkspace() {
		return workspace;
	}

	public SQLQuery createSQLQuery() {
		// Adds a query without touching any relation; the name is "query" plus the counter and the
		// alias is the localized word for query in the request user's locale plus the counter,
		// after which the counter goes up by one.
		assertWritable();
		SQLQuery rtn = new SQLQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		HttpServletRequest request = FreeQueryModule.getInstance().getStateModule().getRequest();
		Locale locale = CommonUtil.getInstance().getUserLocale(request);
		String alias = StringUtil.replaceLanguage("${Query}", locale) + queryIndex;
		rtn.setAlias(alias);
		queryIndex++;
		return rtn;
	}
	
	public SQLQuery createSQLQuery(String bizThemeId){
		// Like createSQLQuery, but the alias word comes from getLanguageValue without a request
		// locale, and a non-empty business theme id is attached.
		assertWritable();
		SQLQuery rtn = new SQLQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		if (!StringUtil.isNullOrEmpty(bizThemeId)){
			rtn.setBizThemeId(bizThemeId);
		}
		queryIndex++;
		return rtn;
	}
	
	public TextQuery createTextQuery(String sql) {
		// Leaves one MAIN text query holding sql; getQueries returns this same map, so clearing it
		// drops the first put and the second put makes the new query the only entry.
		assertWritable();
		TextQuery rtn = new TextQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		this.getQueries().clear();
		querys.put(rtn.getId(), rtn);
		rtn.setExpressionText(sql);
		rtn.setQueryRelation(QueryRelationType.MAIN);
		queryIndex++;
		return rtn;
	}
	
	/**
	 * 创建原生SQL业务视图
	 * @param sql
	 * @return
	 */
	public RawSqlQuery createRawSqlQuery(String sql) {
		// Same replacement as createTextQuery, with a raw SQL query.
		assertWritable();
		RawSqlQuery rtn = new RawSqlQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		this.getQueries().clear();
		querys.put(rtn.getId(), rtn);
		rtn.setExpressionText(sql);
		rtn.setQueryRelation(QueryRelationType.MAIN);
		queryIndex++;
		return rtn;
	}
	

	public void setTextQueryValue(String sql) {
		// Same as createTextQuery, without returning the query.
		assertWritable();
		TextQuery rtn = new TextQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		this.getQueries().clear();
		querys.put(rtn.getId(), rtn);
		rtn.setExpressionText(sql);
		rtn.setQueryRelation(QueryRelationType.MAIN);
		queryIndex++;
	}
	
	/**
	 * 设置原生SQL业务视图的查询
	 * @param sql
	 */
	public void setRawSqlQueryValue(String sql) {
		// Same as createRawSqlQuery, without returning the query.
		assertWritable();
		RawSqlQuery rtn = new RawSqlQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		this.getQueries().clear();
		querys.put(rtn.getId(), rtn);
		rtn.setExpressionText(sql);
		rtn.setQueryRelation(QueryRelationType.MAIN);
		queryIndex++;
	}
	

	public ProcedureQuery createProcedureQuery(String procId) {
		// Replaces all queries with one MAIN procedure query and binds those procedure parameters
		// that declare a bindParamId.
		assertWritable();
		ProcedureQuery query = new ProcedureQuery(this);
		query.setProcedureId(procId);
		query.setQueryRelation(QueryRelationType.MAIN);
		this.getQueries().clear();
		querys.put(query.getId(), query);
		query.setName("query" + queryIndex);
		query.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		addProcedureBindParam(procId, query);
		return query;
	}
	
	/**
	 * 创建存储过程业务视图
	 * @param procId
	 * @param isClear  是否清除其他Query
	 * @return
	 */
	public ProcedureQuery createProcedureQuery(String procId,boolean isClear) {
		// With isClear false earlier queries stay, and because getMainQuery returns the first MAIN
		// query in insertion order, an older MAIN query keeps precedence over this one.
		assertWritable();
		ProcedureQuery query = new ProcedureQuery(this);
		query.setProcedureId(procId);
		query.setQueryRelation(QueryRelationType.MAIN);
		if(isClear){
			this.getQueries().clear();
		}
		querys.put(query.getId(), query);
		query.setName("query" + queryIndex);
		query.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		addProcedureBindParam(procId, query);
		return query;
	}
	
	/**
	 * @param procId
	 * @param query
	 */
	private void addProcedureBindParam(String procId, ProcedureQuery query) {
		// Parameters that already have a custom parameter in the workspace are skipped; for the
		// rest, a non-empty bindParamId in the JSON paramDefine binds them, so
		// {"bindParamId":"P1"} binds that procedure parameter to P1.
		BasicProcedure procedure = DataSourceService.getInstance().getProcedure(procId);
		List<BasicProcedureParam> params = procedure.getParams();
		if (params != null) {
			for (BasicProcedureParam param : params) {
				BusinessViewCustomParameter customParam = getWorkspace().getCustomParam(param.getId());
				if (customParam == null) {
					String paramDefine = param.getParamDefine();
					if (!StringUtil.isNullOrEmpty(paramDefine)) {
						JSONObject jsonObject = new JSONObject(paramDefine);
						if(!StringUtil.isNullOrEmpty(jsonObject
										.optString("bindParamId"))){
							query.bindParamToProcParam(param.getId(), jsonObject
										.optString("bindParamId"));
						}
						
					}
				}
			}
		}
	}

	public void deleteQuery(String queryID) {
		assertWritable();
		querys.remove(queryID);
	}

	public void setQueryRelation(String queryID, QueryRelationType queryRelation) {
		// Unknown query ids are ignored, and no writable check is made.
		if (querys.get(queryID) != null) {
			querys.get(queryID).queryRelation = queryRelation;
		}
	}

	public HashMap<String, AbstractQuery> getQueries() {
		// Returns the live map, so changes through it change this view directly.
		return querys;
	}

	public AbstractQuery getQueryById(String queryId) {
		return querys.get(queryId);
	}

	public AbstractQuery getQueryByName(String queryName) {
		// Linear search by name; queryName must not be null.
		for (AbstractQuery tmpQuery : querys.values()) {
			if (queryName.equals(tmpQuery.getName())) {
				return tmpQuery;
			}
		}
		return null;
	}

	public void saveAs(String catalogID, String name, String alias, String desc) {
		// Saves a copy under a fresh id in catalogID and then reloads this instance as that copy.
		// A keep-connection is closed first so the stored view refers to the real data source, and
		// reopened at the end.
		String keeepConnectionId = null;
		if (dataSource != null
				&& dataSource.getId().startsWith("KEEP_CONNECTION_")) {
			keeepConnectionId = dataSource.getId();
			closeKeepConnection();
		}
		String oldId = getId();
		// The template is loaded while getId still returns the old id, since getExcel looks it up
		// by id.
		if(et == null){
			getExcel();
		}
		String newId = UUIDGenerator.generate();
		businessView.setId(newId);
		ExcelTemplate newET = new ExcelTemplate();
		newET.setId(businessView.getId());
		if (et != null) {
			if(et.getExcelDefine() != null){
				// Occurrences of the old id inside the template definition are replaced by the new
				// one, decoding and encoding as UTF-8.
				String defineStr = StringUtils.newStringUtf8(et.getExcelDefine());
				defineStr = StringUtil.replace(defineStr, oldId, newId);
				newET.setExcelDefine(StringUtils.getBytesUtf8(defineStr));
			}else{
				newET.setExcelDefine(null);
			}
			
			newET.setExcelTemplate(et.getExcelTemplate());
		}
		
		// Output fields are taken before the entity is renamed and converted later against the
		// renamed entity.
		List<BusinessViewOutputFieldBO> fieldBos = this
				.getOutputFieldList();

		businessView.setName(name);
		businessView.setAlias(alias);
		businessView.setDesc(desc);
		businessView.setDataSource(dataSource);
		
		// Both the cached and the working layout get the old id replaced by the new one.
		if(_paramLayout != null)
			_paramLayout = StringUtil.replace(_paramLayout,oldId,getId());
		if(this.paramLayout != null)
			this.paramLayout = StringUtil.replace(this.paramLayout,oldId,getId());
		
		// The definition is serialized now, with every occurrence of the old id replaced by the
		// new one.
		businessView.setDefineXml(StringUtil.replace(getXml(),oldId,getId()));
		List<BusinessViewOutputField> fields = new ArrayList<BusinessViewOutputField>();
		BusinessViewOutputField tmpField;
		for (BusinessViewOutputFieldBO fieldBo : fieldBos) {
			tmpField = fieldBo.toBusinessViewOutputField(businessView);
			fields.add(tmpField);
		}
		businessView.setFields(fields);
		FreeQueryDAOFactory.getBusinessViewDAO().save(businessView);
		newET.setView(businessView);
		// A template record is saved for the copy even when the original had none, in which case
		// it has no content.
		FreeQueryDAOFactory.getExcelTemplateDAO().save(newET);
		CatalogElementType catalogType = null;
		// A main query is required here; its type selects the catalog element type, as in
		// getQueryType.
		switch (getMainQuery().getQueryType()) {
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
			break;
		}
		FreeQueryCatalogTreeHelper.getInstance().createBusinessView(catalogID,
				businessView, catalogType);
		// Extraction marks and schedules are set up for the new id, and querys is cleared because
		// init appends loaded queries to the map.
		createTask();
		this.querys.clear();
		// getXml cached the expressions of the old definition (its parameter ids) under the new id
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("EXP:" + getId(), null);
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("TABLE_EXP:T_" + getId(), null);
		// The data source check is skipped for Java views, which may have none.
		init(getId(), catalogType != CatalogElementType.JAVA_BUSINESS_VIEW);
		// Pooled instances for the catalog are dropped.
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(catalogID);
		if (keeepConnectionId != null) {
			// The client id is the part after the "KEEP_CONNECTION_" prefix.
			setKeepConnection(
					keeepConnectionId
							.substring("KEEP_CONNECTION_"
									.length()), true);
		}
	}
	private void createTask(){
		// Acts only when a client configuration exists. With extractSettings, a new view gets a
		// READY mark; an existing mark returns to READY and isViewChange is set when the schedule
		// service reports changed fields or the settings differ from those in _oldDefineXml.
		// Without extractSettings, marks and the schedule for this id are removed.
		if(!StringUtil.isNullOrEmpty(this.clientConfig)){
			JSONObject json = JSONObject.fromString(this.clientConfig);
			if(json.has("extractSettings")){
				JSONObject extractSettings = json.getJSONObject("extractSettings");
				DatasetExtractMark mark = FreeQueryDAOFactory.getDatasetExtractMarkDAO().load(getId());
				if(mark == null){
					mark = new DatasetExtractMark();
					mark.setId(getId());
					mark.setDatasetId(getId());
					// Table and destination are single-space placeholders until an extract table
					// is set.
					mark.setTable(" ");
					mark.setDestDSId(" ");
					mark.setState("READY");
					mark.setTime(new Date());
					FreeQueryDAOFactory.getDatasetExtractMarkDAO().save(mark);
				}else{
					//判断有无修改
					if (BusinessViewScheduleService.getInstance().checkTableChange(this.getId(),getFields())) {
						this.isViewChange = true;
						mark.setState("READY");
					}else{
						// Without a previous definition this comparison is skipped.
						if (_oldDefineXml != null){
							Document doc = XmlUtility.parse(_oldDefineXml);
							NodeList list = doc.getElementsByTagName("client-config");
							if (list != null && list.getLength() > 0) {
								Node node = list.item(0);
								String clientConfig = XmlUtility.getTextContent(node);
								if (!StringUtil.isNullOrEmpty(clientConfig)){
									JSONObject config = JSONObject.fromString(clientConfig);
									JSONObject oldExtractSettings = config.optJSONObject("extractSettings");
									// Old and new settings are compared as serialized JSON
									// strings.
									if(oldExtractSettings!=null && !extractSettings.toString().equals(oldExtractSettings.toString())){
										this.isViewChange = true;
										mark.setState("READY");
									}
								}
							}
						}
					}
					mark.setTime(new Date());
					FreeQueryDAOFactory.getDatasetExtractMarkDAO().save(mark);
				}
				//创建调度器
				BusinessViewScheduleService.getInstance().create(this);
				if(extractSettings.has("scheduleInfo")){
					JSONObject scheduleInfo = extractSettings.getJSONObject("scheduleInfo");
					BusinessViewScheduleService.getInstance().updateSchedule(scheduleInfo.toString());
				}
				if(extractSettings.has("tableName")){
					BusinessViewScheduleService.getInstance().updateExtractTable(this.getId(),extractSettings.getString("tableName"));
				}
			}else{
				FreeQueryDAOFactory.getDatasetExtractMarkDAO().delByDatasetId(getId());
				BusinessViewScheduleService.getInstance().delete(this);
			}
		}
	}

	public void overwrite(String ID) {
		// Writes this definition over the stored view ID, keeping that view's name and alias but
		// taking this view's description, data source, definition and fields, then reloads this
		// instance as the target.
		String keeepConnectionId = null;
		if (dataSource != null
				&& dataSource.getId().startsWith("KEEP_CONNECTION_")) {
			keeepConnectionId = dataSource.getId();
			closeKeepConnection();
		}
		BusinessView tmp = FreeQueryDAOFactory
				.getBusinessViewDAO().load(ID);
		// Kept so createTask can compare the previous extract settings.
		_oldDefineXml = tmp.getDefineXml();
		tmp.setDesc(getDesc());
		tmp.setDataSource(dataSource);
		// Occurrences of this view's id in the definition and in field ids are replaced by ID.
		tmp.setDefineXml(StringUtil.replace(this.getXml(),this.getId(),ID));
		List<BusinessViewOutputField> fields = new ArrayList<BusinessViewOutputField>();
		BusinessViewOutputField tmpField;
		List<BusinessViewOutputFieldBO> fieldBos = this
				.getOutputFieldList();
		for (BusinessViewOutputFieldBO fieldBo : fieldBos) {
			tmpField = fieldBo.toBusinessViewOutputField(businessView);
			tmpField.setId(StringUtil.replace(tmpField.getId(),getId(),ID));
			fields.add(tmpField);
			tmpField.setView(tmp);
		}
		tmp.setFields(fields);
		
		// getExcel looks the template up by the current id.
		this.getExcel();
		// Same id: the stored template is updated, deleted when both base64 parts are null, or
		// saved when none existed yet and there is content.
		if (ID.equals(getId())){
			if(et != null){
				ExcelTemplate excelTemplate = FreeQueryDAOFactory.getExcelTemplateDAO().load(et.getId());
				if(excelTemplate != null){
					if(et.getExcelDefineBase64() == null && et.getExcelTemplateBase64()==null ){
						FreeQueryDAOFactory.getExcelTemplateDAO().delete(excelTemplate);
					}else{
						excelTemplate.setExcelDefine(et.getExcelDefine());
						excelTemplate.setExcelTemplate(et.getExcelTemplate());
						excelTemplate.setId(et.getId());
						excelTemplate.setView(et.getView());
						FreeQueryDAOFactory.getExcelTemplateDAO().update(excelTemplate);
					}
				}else{
					if(et.getExcelDefineBase64() != null || et.getExcelTemplateBase64() !=null ){
						FreeQueryDAOFactory.getExcelTemplateDAO().save(et);
					}
				}
			}
		}else{
			// Different id: the target's template is removed and this template copied over with
			// ids replaced.
			ExcelTemplate oldET = FreeQueryDAOFactory.getExcelTemplateDAO().load(ID);
			if(oldET!=null){
				FreeQueryDAOFactory.getExcelTemplateDAO().delete(oldET);
			}
			if(et != null){
				ExcelTemplate newET = new ExcelTemplate();
				newET.setId(tmp.getId());
				if (et.getExcelDefine() != null) {
					// This path decodes and encodes the definition as UTF-8, like saveAs.
					String defineStr = StringUtils.newStringUtf8(et.getExcelDefine());
					defineStr = StringUtil.replace(defineStr, getId(), ID);
					newET.setExcelDefine(StringUtils.getBytesUtf8(defineStr));
				}else{
					newET.setExcelDefine(null);
				}
				newET.setExcelTemplate(et.getExcelTemplate());
				newET.setView(tmp);
				FreeQueryDAOFactory.getExcelTemplateDAO().save(newET);
			}
		}
		FreeQueryDAOFactory.getBusinessViewDAO().update(tmp);
		FreeQueryCatalogTreeHelper.getInstance().updateBusinessView(tmp);
		createTask();
		// The instance adopts the target entity; querys is cleared because init appends, and pool
		// entries for both ids are dropped.
		businessView = tmp;
		this.querys.clear();
		init(getId());
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(getId());
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(ID);
		if (keeepConnectionId != null) {
			setKeepConnection(
					keeepConnectionId
							.substring("KEEP_CONNECTION_"
									.length()), true);
		}
	}

	public SQLPart getRowPermissionSQLPart(String themeId) {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	private Collection<String> _parameterIDList = null;

	public Collection<String> getParameterIDList() {

		// Parameter ids used anywhere in the full view expression; read-only instances keep the
		// first result.
		if (isReadOnly && _parameterIDList != null) {
			return _parameterIDList;
		}

		Collection<String> allParamId = this.getExpression()
				.getParameterIDsByList();
		if (isReadOnly) {
			_parameterIDList = allParamId;
		}
		return allParamId;
	}

	private Collection<String> _warningParameterIDList = null;

	private Collection<String> getWarningParameterIDList() {
		if (isReadOnly && _warningParameterIDList != null) {
			return _warningParameterIDList;
		}

		// Items of every warning expression are merged into one throwaway expression so all their
		// parameter ids are collected in one pass.
		Expression expUseToGetAllParam = new Expression("", this
				.getBusinessViewId());
		for (WarningBO warn : warnings) {
			Expression warnexp = new Expression(warn.getExpressionText(), this
					.getBusinessViewId());
			expUseToGetAllParam.addAllExpressionItems(warnexp
					.getExpressionItems());
		}
		Collection<String> warningParamId = expUseToGetAllParam
				.getParameterIDsByList();
		if (isReadOnly) {
			_warningParameterIDList = warningParamId;
		}
		return warningParamId;
	}

	public void setParametersValue(Map<String, ParamValue> parametersValue) {
		// Values go to the request-cached expression, so they apply to SQL built later in the same
		// request.
		getExpression().setParametersValue(parametersValue);
	}

	public Expression getRowPermissionExp(String themeId) {
		return null;
	}

	public void setExpression(Expression exp) {
		assertWritable();
		completeExpression = exp;
	}

	public BusinessViewOutputFieldBO getOutputFieldById(String fieldId) {
		// Linear search over getOutputFieldList, which may rebuild the list first.
		for (BusinessViewOutputFieldBO field : getOutputFieldList()) {
			if (field.getId().equals(fieldId)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Views are equal when their ids match, which for a deferred instance is the pending id.
		if (obj instanceof BusinessViewBO) {
			return StringUtil.equals(this.getId(),
					((BusinessViewBO) obj).getId());
		}
		return false;
	}

	private Map<String, Parameter> getNotRelatedParameter(List<Parameter> params) {
		// Maps display names to parameters. A parameter met again (by equals) is added under the
		// first free numbered name, for example "region0". When different parameters share a name,
		// a non-custom one wins over a BusinessViewCustomParameter; otherwise the later one
		// replaces the earlier.
		Map<String, Parameter> rtn = new LinkedHashMap<String, Parameter>();
		Map<String, Parameter> newrtn = new LinkedHashMap<String, Parameter>();
		for (Parameter tmp : params) {
			rtn.put(tmp.getId(), tmp);
		}

		for (Parameter tmp : params) {
			if (!rtn.containsKey(tmp.getId())) {
				continue;
			}

			if (newrtn.containsValue(tmp)) {
				int i;
				for (i = 0; newrtn.containsKey(tmp.getName() + i); i++)
					;
				newrtn.put(tmp.getName() + i, tmp);
			} else {
				Parameter prev = newrtn.put(tmp.getName(), tmp);
				if (prev != null) {
					if (tmp instanceof BusinessViewCustomParameter
							&& !(prev instanceof BusinessViewCustomParameter)) {
						newrtn.put(tmp.getName(), prev);
					}

				}
			}

		}

		return newrtn;
	}

	private synchronized void autoGenerateOutputParameter() {
		// Rebuilds outputParameters from the parameters used by the view expression and by
		// warnings; read-only instances skip this once parameters exist, unless init is running.
		if (isReadOnly && !isInitializing && outputParameters != null) {
			return;
		}
		if (outputParameters == null) {
			outputParameters = new HashMap<String, OutputParameter>();
		}
		// The previous map is kept so user-edited settings can be copied onto rebuilt parameters
		// with the same id; the new map keeps creation order.
		Map<String, OutputParameter> oldOutputParams = this.outputParameters;
		outputParameters = new LinkedHashMap<String, OutputParameter>();
		outputParameters.clear();
		IStateModule state = FreeQueryModule.getInstance().getStateModule();
		// The shared map of ignorable parameters is cleared only on the first call in a request; a
		// request attribute records that this was done.
		if (state.getRequestAttribute("clearIgnorableParamMap") == null) {
			Expression.ignorableParamMap.get().clear();
			state.setRequestAttribute("clearIgnorableParamMap", "true");
		}
		Map<String, Parameter> notRelatedParameter = getNotRelatedParameter(getAllParameters(this
				.getParameterIDList()));
		Map<String, Parameter> paramTemp = new HashMap<String, Parameter>();
		// Each regular parameter becomes an output parameter whose id is the parameter id and
		// whose name is its key from getNotRelatedParameter, with that parameter as its only
		// child.
		for (String key : notRelatedParameter.keySet()) {
			Parameter tmp = notRelatedParameter.get(key);
			String tmpOutputParameterId = createOutputParameter(tmp.getId(),
					key, tmp.getAlias(), tmp.getDesc());
			OutputParameter tmpOutputParameter = outputParameters
					.get(tmpOutputParameterId);
			tmpOutputParameter.setParamInfo(tmp);
			tmpOutputParameter.addChild(tmp.getId());
			paramTemp.put(tmp.getId(), tmp);
		}
		notRelatedParameter = getNotRelatedParameter(getAllParameters(this
				.getWarningParameterIDList()));
		for (String key : notRelatedParameter.keySet()) {
			Parameter tmp = notRelatedParameter.get(key);
			// 组合参数已作为普通输出参数生成时跳过
			if (tmp.checkCombinPara() && null != paramTemp.get(tmp.getId())) {
				continue;
			}
			// Warning parameters are stored under the key returned by
			// createWarningOutputParameter, getId("WARNING").
			String tmpOutputParameterId = createWarningOutputParameter(key, tmp
					.getAlias(), tmp.getDesc());
			OutputParameter tmpOutputParameter = outputParameters
					.get(tmpOutputParameterId);
			tmpOutputParameter.setParamInfo(tmp);
			tmpOutputParameter.addChild(tmp.getId());
		}
		paramTemp = null;
		Iterator<OutputParameter> iter = outputParameters.values().iterator();
		while (iter.hasNext()) {
			OutputParameter element = iter.next();
			Iterator<OutputParameter> oldIter = oldOutputParams.values()
					.iterator();
			while (oldIter.hasNext()) {
				OutputParameter oldElement = oldIter.next();
				if (element.getId().equals(oldElement.getId())) {
					// Settings are copied only from old parameters that are not public: alias,
					// display, multi-select, manual, standby state and the noTitle flag, after
					// which the rebuilt parameter is marked non-public.
					if(!oldElement.isPublicParam()){
						element.setAlias(oldElement.getAlias());
						
						element.setDisplay(oldElement.isDisplay());
						element.setMultSelect(oldElement.isMultSelect());
						element.setManual(oldElement.isManual());
						element.setCheckedInStandby(oldElement.getCheckedInStandby());
	
						JSONObject define = JSONObject.fromString(element
								.getComponentDefine());
						JSONObject oldDefine = JSONObject.fromString(oldElement
								.getComponentDefine());
						define.put("noTitle", oldDefine.optBoolean("noTitle" ,false ));
						element.setComponentDefine(define.toString());
						element.setPublicParam(false);
					}
				}
			}
		}
		Iterator<OutputParameter> iter1 = outputParameters.values().iterator();
		while (iter1.hasNext()) {
			OutputParameter element = iter1.next();
			// noNull in each component definition comes from the ignorable-parameter entry of the
			// first child, with false when there is none; every parameter built above has a child.
			boolean noNull = Expression.ignorableParamMap.get().get(element.getChildren().get(0))==null?false:Expression.ignorableParamMap.get().get(element.getChildren().get(0));
			JSONObject json = new JSONObject(element.getComponentDefine());
			json.put("noNull", noNull);
			String componentDefine = json.toString();
			element.setComponentDefine(componentDefine);
		}
		 
	}

	private List<OutputParameter> _outputParameters = null;

	public List<OutputParameter> getOutputParameters() {
		// Read-only instances keep the first list.
		if (isReadOnly && _outputParameters != null) {
			return _outputParameters;
		}

		// Generated lists are shared per request in a map keyed by view id under this attribute,
		// so generation runs once per view per request; clearOutputParameters drops the whole map.
		String BIZVIEW_OUTPUT_PARAMS = "BIZVIEW_OUTPUT_PARAMS";
		Map<String, List<OutputParameter>> paramsMap = (Map<String, List<OutputParameter>>) FreeQueryModule
				.getInstance().getStateModule().getRequestAttribute(
						BIZVIEW_OUTPUT_PARAMS);
		if (paramsMap == null) {
			FreeQueryModule.getInstance().getStateModule()
					.setRequestAttribute(BIZVIEW_OUTPUT_PARAMS,
							new HashMap<String, List<OutputParameter>>());
			paramsMap = (Map<String, List<OutputParameter>>) FreeQueryModule
					.getInstance().getStateModule().getRequestAttribute(
							BIZVIEW_OUTPUT_PARAMS);
		}
		if (paramsMap.get(getId()) == null) {
			List<OutputParameter> rtn = new ArrayList<OutputParameter>();
			autoGenerateOutputParameter();
			rtn.addAll(outputParameters.values());
			paramsMap.put(getId(), rtn);
		}
		if (isReadOnly) {
			_outputParameters = paramsMap.get(getId());
		}

		return paramsMap.get(getId());
	}

	public void clearOutputParameters() {
		assertWritable();
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute(
				"BIZVIEW_OUTPUT_PARAMS", null);
	}

	public OutputParameter getOutputParameterById(String paramId) {
		// Matches on getId() rather than on the map key, which for warning parameters is
		// getId("WARNING").
		OutputParameter rtn = null;
		Iterator<OutputParameter> iter = outputParameters.values().iterator();
		while (iter.hasNext()) {
			OutputParameter element = iter.next();
			if (element.getId().equals(paramId)) {
				rtn = element;
				break;
			}
		}
		return rtn;
	}

	public String createOutputParameter(String name, String alias, String desc) {
		assertWritable();
		// Stored under the id the new parameter assigns itself.
		OutputParameter outputParam = new OutputParameter(this.getId(), name,
				alias, desc);
		outputParameters.put(outputParam.getId(), outputParam);
		return outputParam.getId();
	}

	public String createOutputParameter(String id, String name, String alias,
			String desc) {
		assertWritable();
		OutputParameter outputParam = new OutputParameter(this.getId(), id,
				name, alias, desc);
		outputParameters.put(outputParam.getId(), outputParam);
		return outputParam.getId();
	}

	private void assertWritable() {
		// Throws BUSINESSVIEW_READONLY_MODIFIED for read-only instances except while init is
		// running.
		if (isReadOnly && !isInitializing) {
			throw new QuararixException(
					FreeQueryErrorCode.BUSINESSVIEW_READONLY_MODIFIED);
		}
	}

	public String createWarningOutputParameter(String name, String alias,
			String desc) {
		assertWritable();
		OutputParameter outputParam = new OutputParameter(this.getId(), name,
				alias, desc);
		outputParameters.put(outputParam.getId("WARNING"), outputParam);
		return outputParam.getId("WARNING");
	}

	public void removeOutputParameter(String outputParamId) {
		assertWritable();
		outputParameters.remove(outputParamId);
	}

	public synchronized OutputParameter searchParameter(String id) {
		// Looks up by map key, so warning parameters are found by the key
		// createWarningOutputParameter returned.
		return outputParameters.get(id);
	}

	public void setOutputParamInfo(String outputParamId, String alias,
			String desc, ValueType type, ParamExprType standByType,
			String standByValue, ParamExprType defaultType,
			String defaultValue, boolean display, boolean manual,
			ComponentType componentType, String componentDefine) {
		// Unknown ids throw META_PARAM_NOT_EXIST; all settings are replaced together.
		assertWritable();
		OutputParameter parameter = outputParameters.get(outputParamId);
		if (parameter != null) {
			parameter.setAlias(alias);
			parameter.setDesc(desc);
			parameter.setType(type);
			parameter.setStandByType(standByType);
			parameter.setStandByValue(standByValue);
			parameter.setDefaultType(defaultType);
			parameter.setDefaultValue(defaultValue);
			parameter.setDisplay(display);
			parameter.setManual(manual);
			parameter.setComponentDefine(componentDefine);
			parameter.setComponentType(componentType);
		} else {
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
	}

	public void setOutputParamInfoByParam(String outputParamId, String paramId) {
		assertWritable();
		// The output parameter must exist; the source parameter is found through
		// MetaDataRuntimeContext.
		Parameter param = MetaDataRuntimeContext.getInstance()
				.searchParameter(paramId);
		OutputParameter parameter = outputParameters.get(outputParamId);
		parameter.setParamInfo(param);
	}

	public void addParamToOutputParam(String paramId, String outputParameterId) {
		// The output parameter must exist; no writable check is made.
		OutputParameter parameter = outputParameters.get(outputParameterId);
		parameter.addChild(paramId);
	}

	public void removeParamToOutputParam(String paramId,
			String outputParameterId) {
		assertWritable();
		OutputParameter parameter = outputParameters.get(outputParameterId);
		parameter.removeChild(paramId);
	}

	private List<Parameter> getAllParameters(Collection<String> allParamId) {
		// Resolves each id through MetaDataRuntimeContext, keeping the given order.
		List<Parameter> rtn = new ArrayList<Parameter>();
		for (String paramId : allParamId) {
			Parameter param = MetaDataRuntimeContext.getInstance()
					.searchParameter(paramId);
			rtn.add(param);
		}
		return rtn;
	}

	public List<WarningBO> getWarnings() {
		return warnings;
	}

	public String createWarning(String name, String expr, String format) {
		// Returns the new warning's id, which getWarning and removeWarning look up.
		assertWritable();
		WarningBO warn = new WarningBO(this);
		warn.setName(name);
		warn.setExpressionText(expr);
		warn.setFormat(format);
		warnings.add(warn);
		return warn.getId();
	}

	public boolean removeWarning(String warnId) {
		// Exact id match; only the first matching warning is removed.
		assertWritable();
		Iterator<WarningBO> it = warnings.iterator();
		while (it.hasNext()) {
			WarningBO warn = it.next();
			if (warn.getId().equals(warnId)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	public WarningBO getWarning(String warnId) {
		// This lookup ignores case, unlike removeWarning.
		for (WarningBO warn : warnings) {
			if (warn.getId().equalsIgnoreCase(warnId)) {
				return warn;
			}
		}
		return null;
	}

	public void updateWarning(String warnId, String name, String expr,
			String format) {
		// Unknown ids are ignored, and no writable check is made.
		WarningBO warn = getWarning(warnId);
		if (warn != null) {
			warn.setName(name);
			warn.setExpressionText(expr);
			warn.setFormat(format);
		}
	}

	public List<BusinessViewCalcFieldBO> getBusinessViewCalcFields() {
		return businessViewCalcFields;
	}

	public List<CalcFieldBO> getCalcFields() {
		// Collects the referenced fields of output fields of type CALC_FIELD, cast to CalcFieldBO;
		// read-only instances keep the first list.
		if (isReadOnly && _calcFields != null) {
			return _calcFields;
		}
		List<CalcFieldBO> rtn = new ArrayList<CalcFieldBO>();
		for (BusinessViewOutputFieldBO field : this.getOutputFieldList()) {
			if (field.getFieldType().equals(FieldType.CALC_FIELD)) {
				rtn.add((CalcFieldBO) field.getReferencedField());
			}
		}
		if (isReadOnly) {
			_calcFields = rtn;
		}
		return rtn;
	}

	private List<CalcFieldBO> _calcFields;

	public String createBusinessViewCalcField(String name, String alias,
			String desc, String expr, String format, String type,
			String takePartInGroup, boolean buildSql, String transformRule) {
		// Names must be unique ignoring case, else META_CALC_FIELD_EXIST; type and takePartInGroup
		// must be constant names of ValueType and TakePartInGroup, or valueOf throws. No writable
		// check is made.
		for (BusinessViewCalcFieldBO calcField : businessViewCalcFields) {
			if (calcField.getName().equalsIgnoreCase(name)) {
				throw new QuararixException(
						FreeQueryErrorCode.META_CALC_FIELD_EXIST);
			}
		}
		BusinessViewCalcFieldBO calcField = new BusinessViewCalcFieldBO(this
				.getId(), name);
		calcField.setName(name);
		calcField.setAlias(alias);
		calcField.setDesc(desc);
		calcField.setDataFormat(format);
		calcField.setDataType(ValueType.valueOf(type));
		calcField.setExpressionText(expr);
		calcField.setIsInGroup(TakePartInGroup.valueOf(takePartInGroup));
		calcField.setBuildSql(buildSql);
		calcField.setTransformRule(transformRule);
		businessViewCalcFields.add(calcField);

		return calcField.getId();
	}

	public boolean removeBusinessViewCalcField(String calcFieldId) {
		assertWritable();
		Iterator<BusinessViewCalcFieldBO> it = businessViewCalcFields.iterator();
		while (it.hasNext()) {
			BusinessViewCalcFieldBO calcField = it.next();
			if (calcField.getId().equals(calcFieldId)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	public BusinessViewCalcFieldBO getBusinessViewCalcField(String calcFieldId) {
		for (BusinessViewCalcFieldBO calcField : businessViewCalcFields) {
			if (calcField.getId().equals(calcFieldId)) {
				return calcField;
			}
		}
		return null;
	}

	public BusinessViewCalcFieldBO getBusinessViewCalcFieldByName(String name) {
		for (BusinessViewCalcFieldBO calcField : businessViewCalcFields) {
			if (calcField.getName().equals(name)) {
				return calcField;
			}
		}
		return null;
	}

	public void updateBusinessViewCalcField(String calcFieldId, String name,
			String alias, String desc, String expr, String format,
			String type, String takePartInGroup, boolean buildSql) {
		// Output fields referencing calcFieldId receive the new alias, description, format and
		// type whether or not the calculated field itself was found.
		BusinessViewCalcFieldBO calcField = getBusinessViewCalcField(calcFieldId);
		if (calcField != null) {
			calcField.setName(name);
			calcField.setAlias(alias);
			calcField.setDesc(desc);
			calcField.setExpressionText(expr);
			calcField.setDataFormat(format);
			calcField.setDataType(ValueType.valueOf(type));
			calcField.setIsInGroup(TakePartInGroup.valueOf(takePartInGroup));
			calcField.setBuildSql(buildSql);
		}
		List<BusinessViewOutputFieldBO> outputFieldByRefrencedFields = getOutputFieldByReferencedFieldId(calcFieldId);
		for (BusinessViewOutputFieldBO calOutputField : outputFieldByRefrencedFields) {
			calOutputField.setAlias(alias);
			calOutputField.setDesc(desc);
			calOutputField.setDataFormat(format);
			calOutputField.setDataType(ValueType.valueOf(type));
		}
	}

	public List<BusinessViewOutputFieldBO> getOutputFieldByReferencedFieldId(
			String fieldId) {
		// Exact match on referenced field id across getOutputFieldList.
		List<BusinessViewOutputFieldBO> outputFieldByRefrencedFields = new ArrayList<BusinessViewOutputFieldBO>();
		for (BusinessViewOutputFieldBO field : this.getOutputFieldList()) {
			if (field.getReferencedFieldId().equals(fieldId)) {
				outputFieldByRefrencedFields.add(field);
			}
		}
		return outputFieldByRefrencedFields;
	}

	public ExcelTemplate getExcel() {
		// Loaded once by the current id and reused afterwards, so after an id change the loaded
		// template stays until replaced.
		if (et == null) {
			et = FreeQueryDAOFactory.getExcelTemplateDAO()
					.load(getId());
		}
		return et;
	}

	public ExcelTemplateDefine getExcelTemplateDefine() {
		if (et == null) {
			et = FreeQueryDAOFactory.getExcelTemplateDAO()
					.load(getId());
		}
		if(et == null){
			return null;
		}else{
			// A null or empty definition gives null; the bytes are read as UTF-8.
			if(et.getExcelDefine() == null || et.getExcelDefine().length == 0){
				return null;
			}
			try {
				return new ExcelTemplateDefine(new String(et.getExcelDefine(),
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
				return null;
			}
		}
	}

	public InputStream getExcelTemplate() {
		if (et == null) {
			et = FreeQueryDAOFactory.getExcelTemplateDAO()
					.load(getId());
		}
		if(et == null){
			return null;
		}else{
			// A null or empty template gives null.
			if(et.getExcelTemplate() == null || et.getExcelTemplate().length == 0){
				return null;
			}
			return new ByteArrayInputStream(et.getExcelTemplate());
		}

	}

	public void setExcelTemplateDefine(byte[] excelTemplate,byte[] excelDefine) {
		// Only updates the in-memory template bound to the current entity; saveAs and overwrite
		// store it.
		assertWritable();
		if(et == null){
			et = new ExcelTemplate();
		}
		et.setId(getId());
		et.setView(businessView);
		et.setExcelTemplate(excelTemplate);
		et.setExcelDefine(excelDefine);
	}

	public boolean delExcelTemplate(){
		 // Deletes the stored template and forgets it; any exception during deletion or clearing
		 // yields false.
		 assertWritable();
		if(et == null){
			et = FreeQueryDAOFactory.getExcelTemplateDAO().load(getId());
		}
		try{
			FreeQueryDAOFactory.getExcelTemplateDAO().delete(et);
			et.setExcelTemplate(null);
			et.setExcelDefine(null);
			et = null;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 复杂表头定义。
	 */
	private String _multiHeaders = null;

	/**
	 * 返回已处理的多层表头json定义。
	 * 
	 * @return
	 */
	public String getMultiHeaders() {
		// Read-only instances keep the first result.
		if (isReadOnly && _multiHeaders != null) {
			return _multiHeaders;
		}
		if (StringUtil.isNullOrEmpty(this.multiHeaders)) {
			return null;
		}
		// 防止字段有变更时，比如删除的话，表头定义会出现错位现象。
		// 动态调整表头结构数组，防止错位，并为新增字段添加表头。
		JSONArray ja = JSONArray.fromString(this.multiHeaders);
		List<BusinessViewOutputFieldBO> flist = getOutputFieldList();
		// The definition is an array of columns, each an array of header cells from top to bottom,
		// and the bottom cell names the field. Columns are appended only when there are fewer
		// columns than output fields, and existing columns are never removed.
		if (ja.length() < flist.size()) {
			// 上次最后一级表头、新增的已选字段列表
			int newColIndex = 0;// 新字段记数器
			Set<String> existingFields = new HashSet<String>();
			Set<String> existingColIds = new HashSet<String>();
			int rows = ja.getJSONArray(0).length();

			// 找出已存在的字段ID
			for (int i = 0; i < ja.length(); i++) {
				String fieldid = ja.getJSONArray(i).getJSONObject(rows - 1).getString("fieldid");
				existingFields.add(fieldid);
				for (int j = 0; j < rows; j++) {
					String id = ja.getJSONArray(i).getJSONObject(j).getString("id");
					existingColIds.add(id);
				}
			}
			// 找出新字段并为其补齐多级表头
			for (int i = 0; i < flist.size(); i++) {
				BusinessViewOutputFieldBO field = flist.get(i);
				if (!existingFields.contains(field.getId())) {
					String fieldId = field.getId();
					String fieldLabel = (field.getAlias() == null)
							|| (0 == field.getAlias().trim().length()) ? field
							.getName() : field.getAlias();
					String id = "_newcol_" + (newColIndex++);
					while (!existingColIds.add(id)) {
						id = "_newcol_" + (newColIndex++);
					}
					JSONArray newja = new JSONArray();
					for (int j = 0; j < rows; j++) {
						JSONObject newjo = new JSONObject();
						newjo.put("id", id);
						newjo.put("label", fieldLabel);
						newjo.put("fieldid", (j == rows - 1) ? fieldId
								: JSONNull.getInstance());
						newjo.put("fieldlabel", (j == rows - 1) ? fieldLabel
								: JSONNull.getInstance());
						newja.put(newjo);
					}
					ja.put(newja);
				}
			}
		}
		String ret = ja.toString();
		if (isReadOnly) {
			_multiHeaders = ret;
		}
		return ret;
	}

	/**
	 * 设置复杂表头定义。
	 * 
	 * @param multiHeaders
	 *            JSON格式的表头结构。
	 */
	public void setMultiHeaders(String multiHeaders) {
		assertWritable();
		this.multiHeaders = multiHeaders;
	}

	/**
	 * 是否过程业务视图
	 * 
	 */
	public boolean isProcedureView() {
		// True only when the main query is a ProcedureQuery; false with no main query.
		return this.getMainQuery() instanceof ProcedureQuery;
	}
	
	/**
	 * 是否rawsql业务视图
	 * 
	 */
	public boolean isRawSqlView() {
		return this.getMainQuery() instanceof RawSqlQuery;
	}
	
	/**
	 * 是否文本业务视图
	 * 
	 */
	public boolean isTextView() {
		return this.getMainQuery() instanceof TextQuery;
	}

	public boolean isJavaQuery(){
		return this.getMainQuery() instanceof JavaQuery;
	}
	
	private String createParamLayout(){
		// Lays parameters out five to a row, padding the last row with "EMPTY" cells named
		// "&nbsp;". Example: 7 parameters give a row of 5 and a row of 2 plus 3 padding cells; no
		// parameters give [[]].
		JSONArray ja = new JSONArray();
		JSONArray ja2 = new JSONArray();
		List<OutputParameter> paramList = getOutputParameters();
		int count = 0;
		int colums = 5; //布局一行行最多放置的参数个数
		for(Iterator<OutputParameter> it=paramList.iterator();it.hasNext();){
			JSONObject jo = new JSONObject();
			OutputParameter param = it.next();
			// A parameter whose first child id starts with "APPARAM." is placed under that child
			// id instead of its own; getParamLayout matches cells the same way.
			if(param.getChildren().size() > 0 && param.getChildren().get(0).startsWith("APPARAM.")){
				jo.put("id", param.getChildren().get(0));
			}else{
				jo.put("id", param.getId());
			}
			jo.put("name", (param.getAlias() == null)?param.getName():param.getAlias());

			jo.put("colspan", 1);
			ja.put(jo);
			count++;
			if(count % colums == 0){
				ja2.put(ja);
				ja = new JSONArray();
			}
		}
		
		if(!ja.isEmpty()){
			int len = ja.length();
			for(int k=len;k<colums;k++){
				JSONObject jo = new JSONObject();
				jo.put("id", "EMPTY");
				jo.put("name", "&nbsp;");
				jo.put("colspan", 1);
				ja.put(jo);
			}
			ja2.put(ja);
		}else if(ja2.isEmpty()){
			ja2.put(new JSONArray());
		}

		return ja2.toString();
	}
	
	private boolean isParamLayoutEverSaved(){
		// True only when a layout was saved through setParamLayout, parses as a JSON array, and is
		// neither [] nor [[]]; text that does not parse counts as never saved.
		if (this.paramLayoutSaved == null) {
			return false;
		}
		JSONArray objs = null;
		try {
			objs = JSONArray.fromString(paramLayoutSaved);
			if (objs.length() == 0) {
				return false;
			} else if (objs.length() == 1 && objs.get(0) instanceof JSONArray && ((JSONArray) objs.get(0)).length() == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public void rebuildParamLayout(){
		// Reconciles the stored layout with the current output parameters: update or blank
		// existing cells, drop gap rows, collect unplaced parameters, place them into free cells
		// and new rows, and store the result in paramLayout.
		JSONArray objs = null;
		try {
			// Layout text that does not parse is treated as empty.
			objs = JSONArray.fromString(paramLayout);
		} catch (Exception e) {
		}
		if (objs == null) {
			objs = new JSONArray();
		}
		List<String> idList = new ArrayList<String>();
		List<OutputParameter> paramList = getOutputParameters();
		
		// paramLayout中已删除参数id置为"EMPTY"
		for (int i = 0; i < objs.length(); i++) {
			if (objs.get(i) instanceof JSONArray) {
				JSONArray rowObject = (JSONArray) objs.get(i);
				for (int j = 0; j < rowObject.length(); j++) {
					boolean flag = false;
					JSONObject obj = (JSONObject) rowObject.get(j);
					for (IParameter param : paramList) {
						// A cell matches by id, or by name equal to a parameter's alias, and then
						// takes that parameter's current id and alias; unmatched cells become
						// "EMPTY"/"&nbsp;" unless already EMPTY, and a second cell for an already
						// placed id is blanked the same way.
						if (obj.get("id").equals(param.getId()) || obj.get("name").equals(param.getAlias())) {
							flag = true;
							obj.put("id", param.getId());
							obj.put("name", param.getAlias());
							break;
						}
					}
					if (!flag) {
						if(!StringUtil.equals(obj.optString("id"), "EMPTY")){
							obj.put("id", "EMPTY");
							obj.put("name", "&nbsp;");
						}
					} else if(idList.contains(obj.get("id"))){
						obj.put("id", "EMPTY");
						obj.put("name", "&nbsp;");
					}else{
						idList.add(obj.getString("id"));
					}
				}
			}
		}
		
		JSONArray newObjs = new JSONArray();
		for (int i = 0; i < objs.length(); i++) {
			if (objs.get(i) instanceof JSONArray) {
				JSONArray rowObject = (JSONArray) objs.get(i);
				int emptyCount = 0;
				for (int j = 0; j < rowObject.length(); j++) {
					JSONObject obj = (JSONObject) rowObject.get(j);
					// Only EMPTY cells whose name is not "&nbsp;" count as gaps; a row made wholly
					// of such gaps is dropped, while rows of "&nbsp;" placeholders stay.
					if("EMPTY".equals(obj.getString("id")) && !"&nbsp;".equals(obj.getString("name"))){ // 将中间空段去除
						++emptyCount;
					}
				}
				if(emptyCount != rowObject.length()){
					newObjs.put(rowObject);
				}
			}
		}
		objs = newObjs;
		
		JSONArray tempRowObject = new JSONArray();
		// Parameters without a cell after the first pass are gathered in parameter order into
		// tempRowObject.
		for (IParameter param : paramList) {
			boolean flag = false;
			for (int i = 0; i < objs.length(); i++) {
				if (objs.get(i) instanceof JSONArray) {
					JSONArray rowObject = (JSONArray) objs.get(i);
					for (int j = 0; j < rowObject.length(); j++) {
						JSONObject obj = (JSONObject) rowObject.get(j);
						if (obj.get("id").equals(param.getId())) {
							flag = true;
							break;
						}
					}
				}
				if(flag){
					break;
				}
			}
			if (!flag) {
				JSONObject obj = new JSONObject();
				obj.put("id", param.getId());
				obj.put("name", param.getAlias());
				obj.put("colspan", "1");
				tempRowObject.put(obj);
			}
		}
		
		if (!tempRowObject.isEmpty()) {
			int colCount = 0;
			int defaultColCount = 3;
			boolean layoutSaved = this.isParamLayoutEverSaved();
			if(!layoutSaved){ // 判断是否是初次建立的参数面板，添加3列空列
				// Every row is padded to at least three cells, and an empty layout first gets one
				// row to pad.
				if (objs.length() == 0) {
					objs.put(new JSONArray());
				}
				for(int i=0; i<objs.length(); i++){
					if (objs.get(i) instanceof JSONArray) {
						JSONArray row = (JSONArray) objs.get(i);
						while(row.length() < defaultColCount){
							JSONObject obj = new JSONObject();
							obj.put("id", "EMPTY");
							obj.put("name", "&nbsp;");
							obj.put("colspan", "1");
							row.put(obj);
						}
					}
				}
			}
			// objs[0] 中所有colspan之和为当前定义的参数列数
			if(objs.length() > 0){
				if(objs.get(0) instanceof JSONArray && ((JSONArray)objs.get(0)).length() > 0){
					JSONArray rowObject = (JSONArray)objs.get(0);
					for (int i = 0; i < rowObject.length(); i++) {
						JSONObject obj = (JSONObject) rowObject.get(i);
						colCount += obj.getInt("colspan");
					}
				}
			}
			if (colCount == 0) // 没有一开始没有参数的，colCount为0，将其置为样例默认列数
				colCount = defaultColCount;
			
			// 把之前删除备注为空白的替换掉
			if(!layoutSaved){
				// New parameters fill the last row's "EMPTY"/"&nbsp;" cells from left to right, so
				// a fresh layout [[E,E,E]] with two new parameters becomes [[P1,P2,E]].
				JSONArray row = (JSONArray) objs.get(objs.length()-1);
				for (int j = 0; j < row.length(); j++) {
					JSONObject obj = row.getJSONObject(j);
					if ("EMPTY".equals(obj.getString("id"))
							&& "&nbsp;".equals(obj.getString("name"))) {
						Iterator it = tempRowObject.iterator(); //将新添加包括旧参数转移到最后一排，若有空列则先按序添加到空列中，剩余添加到下一排
						JSONObject tmpObj = (JSONObject) it.next();
						it.remove();
						obj.put("id", tmpObj.getString("id"));
						obj.put("name", tmpObj.getString("name"));
					}					
					if (tempRowObject.isEmpty()){
						break;
					}
				}
			}else{
				// 新参数添加到(上一排的末尾空列)若没有末尾空备注，添加至下一排开头
				if(objs.length() > 0 && objs.get(objs.length()-1) instanceof JSONArray && ((JSONArray)objs.get(objs.length()-1)).length() > 0){
					JSONArray row = (JSONArray) objs.get(objs.length() - 1); //上一排
					int j;
					// The scan from the right stops just after the last occupied cell, so filling
					// starts there, and a row of only blanks is filled from its start; [P1,E,E]
					// with one new parameter becomes [P1,P2,E].
					for (j = (row.length() - 1); j >= 0; j--) {
						JSONObject obj = row.getJSONObject(j);
						if (!"EMPTY".equals(obj.getString("id"))
								|| !"&nbsp;".equals(obj.getString("name"))) {
							j++;
							break;
						}
					}
					if(j==-1) // 上一排全是空备注，则从该排开头开始填入
						j=0;
					for(;j<row.length();j++){
						JSONObject obj = row.getJSONObject(j);
						if(Integer.parseInt(obj.getString("colspan"))>=1){
							Iterator it = tempRowObject.iterator();	//将新添加包括旧参数转移到最后一排，若有空列则先按序添加到空列中，剩余添加到下一排
							JSONObject tmpObj = (JSONObject) it.next();
							it.remove();
							obj.put("id", tmpObj.getString("id"));
							obj.put("name", tmpObj.getString("name"));
							if (tempRowObject.isEmpty()){
								break;
							}
						}
					}
				}
			}
			
			// Remaining parameters go into new rows of colCount cells, the last one padded with
			// blanks; colCount 3 with 4 leftovers gives one full row and a row of 1 plus 2 blanks.
			JSONArray row = new JSONArray();
			for (int i = 0; i < tempRowObject.length(); i++) {
				row.put(tempRowObject.get(i));
				if (row.length() % colCount == 0) { // 只要按照object数组每列colCount的格式存放
					objs.put(row);
					row = new JSONArray();
				}
			}
			if (row.length() > 0 && row.length() < colCount) {
				while (row.length() < colCount) {
					JSONObject obj = new JSONObject();
					obj.put("id", "EMPTY");
					obj.put("name", "&nbsp;");
					obj.put("colspan", "1");
					row.put(obj);
				}
				objs.put(row);
			}
		}
		
		this.paramLayout = objs.toString();
	}
	
	private String _paramLayout;

	/**
	 * 返回多列的参数布局。
	 * 
	 * @return
	 */
	public String getParamLayout() {
		// Read-only instances keep the first layout.
		if (isReadOnly && _paramLayout != null) {
			return this._paramLayout;
		}
		// With no stored layout one is generated by createParamLayout and kept in paramLayout.
		if (StringUtil.isNullOrEmpty(this.paramLayout)) {
			paramLayout = createParamLayout();
			if (isReadOnly) {
				_paramLayout = this.paramLayout;
			}
			return paramLayout;
		}
		
		JSONArray a = JSONArray.fromString(this.paramLayout);
		// Existing cells get the current alias, or the name when the alias is null; matched
		// parameters leave the working list, and cells whose ids match no parameter are left as
		// they are.
		List<OutputParameter> paramList = new ArrayList<OutputParameter>(getOutputParameters());
		for (int i = 0; i < a.length(); i++) {
			JSONArray b = a.getJSONArray(i);
			for (int j=0; j<b.length(); j++) {
				JSONObject p = b.getJSONObject(j);
				String id = p.getString("id");
				if (id.equals("EMPTY")) {
					continue;
				}
				for(Iterator<OutputParameter> it=paramList.iterator();it.hasNext();){
					OutputParameter param = it.next();
					String pid = param.getId();
					if(param.getChildren().size() > 0 && param.getChildren().get(0).startsWith("APPARAM.")){
						pid = param.getChildren().get(0);
					}
					if(id.equals(pid)){
						p.put("name", (param.getAlias() == null)?param.getName():param.getAlias());
						it.remove();
						break;
					}
				}

			}
		}
		// Each leftover parameter goes into the cell just after the last occupied cell of the last
		// row, provided that row ends in an EMPTY cell and holds an occupied one; otherwise it
		// starts a new row padded with EMPTY cells to the last row's width. Example: [P1, EMPTY,
		// EMPTY] becomes [P1, P2, EMPTY].
		for(Iterator<OutputParameter> it=paramList.iterator();it.hasNext();){
			OutputParameter param = it.next();
			boolean add = false;
			JSONArray b = new JSONArray();
			if(a.length() > 0){
				b = a.getJSONArray(a.length() - 1);
				for (int i = b.length() - 1; i >= 0; i--) {
					JSONObject p = b.getJSONObject(i);
					String id  = p.getString("id");
					if(!id.equals("EMPTY") && i == b.length() - 1){
						break;
					}
					if(!id.equals("EMPTY") && i != b.length() - 1){
						p = b.getJSONObject(i + 1);
						String pid = param.getId();
						if(param.getChildren().size() > 0 && param.getChildren().get(0).startsWith("APPARAM.")){
							pid = param.getChildren().get(0);
						}
						p.put("id", pid);
						p.put("name", (param.getAlias() == null)?param.getName():param.getAlias());
						p.put("colspan",1);
						add = true;
						break;
					}
				}
			}
			if(!add){
				JSONArray ja = new JSONArray();
				JSONObject jo = new JSONObject();
				
				String pid = param.getId();
				if(param.getChildren().size() > 0 && param.getChildren().get(0).startsWith("APPARAM.")){
					pid = param.getChildren().get(0);
				}
				jo.put("id", pid);
				jo.put("name", (param.getAlias() == null)?param.getName():param.getAlias());
				jo.put("colspan", 1);
				ja.put(jo);
				
				for(int i=1;i<b.length();i++){				
					JSONObject ep = new JSONObject();
					ep.put("id", "EMPTY");
					ep.put("name", "&nbsp;");
					ep.put("colspan", 1);
					ja.put(ep);					
				}
				
				a.put(ja);
			}
		}

		// The refreshed layout replaces paramLayout, so later reads and getXml use it.
		this.paramLayout = a.toString();
		if (isReadOnly) {
			_paramLayout = this.paramLayout;
		}
		return paramLayout;
	}

	/**
	 * 保存多列的参数布局。
	 * 
	 * @param paramLayout
	 */
	public void setParamLayout(String paramLayout) {
		assertWritable();
		// A null argument keeps the current layout but still records it as saved.
		if (paramLayout != null) {
			this.paramLayout = paramLayout;
		}
		paramLayoutSaved = this.paramLayout;
	}

	public void assertAudit() {
		// The session flag IgnorePermissionAndStatus skips the check entirely.
		if (isIgnorePermissionAndStatus()) {
			return;
		}
		// 检查是否开启审核
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		// 审核并且当前用户没有免审权限
		if ("true".equals(value)
				&& !ResAuditBO.getInstance().isCurrentUserHasAvoidAudit()) { // 对于有免审权限的用户不做限制
			// With auditing on and no exemption for the current user, temporary, waiting and
			// rejected resources fail with RESOURCE_NOT_AUDIT.
			String nodeId = this.getId();
			ResourceStatus status = FreeQueryModule.getInstance()
					.getCatalogTreeModule().getResourceTreeNodeStatus(nodeId);
			if (status == ResourceStatus.TEMPORARY
					|| status == ResourceStatus.WAITING
					|| status == ResourceStatus.NOPASS) {
				throw new QuararixException(
						FreeQueryErrorCode.RESOURCE_NOT_AUDIT).setDetail(nodeId);
			}
		}
	}

	public void assertDeletable() {
		// 检查是否开启审核
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		// With auditing on, only a resource waiting for audit is blocked from deletion.
		if ("true".equals(value)) {
			String nodeId = this.getId();
			ResourceStatus status = FreeQueryModule.getInstance()
					.getCatalogTreeModule().getResourceTreeNodeStatus(nodeId);
			if (status == ResourceStatus.WAITING) {
				throw new QuararixException(
						FreeQueryErrorCode.RESOURCE_CANNOT_DELETE_WHEN_AUDITING)
						.setDetail(nodeId);
			}
		}
	}

	public void assertTemporary() {
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		// With auditing on, a temporary resource owned by a user may be operated on only by that
		// user; owners of other assignee types are not checked.
		if ("true".equals(value)) {
			String nodeId = this.getId();
			ResourceStatus resStatus = FreeQueryModule.getInstance()
					.getCatalogTreeModule().getResourceTreeNodeStatus(nodeId);
			if (resStatus == ResourceStatus.TEMPORARY) {
				ICatalogElement element = FreeQueryModule.getInstance()
						.getCatalogTreeModule().getCatalogElementById(nodeId);
				IResourcePermission rp = FreeQueryModule.getInstance()
						.getCatalogTreeModule().getAssignedPermissions(
								element.getId());
				IAssignee assignee = rp.getOwner();
				if (assignee.getType() == AssigneeType.USER
						&& !assignee.getId().equals(
								FreeQueryModule.getInstance()
										.getStateModule().getCurrentUser()
										.getId())) {
					throw new QuararixException(
							FreeQueryErrorCode.RESOURCE_CAN_OPERATE_BY_CREATOR)
							.setDetail(nodeId);
				}
			}
		}
	}

	public boolean isIgnorePermissionAndStatus() {
		// Reads the session attribute; absent means false.
		Boolean enabled = (Boolean) FreeQueryModule.getInstance()
				.getStateModule()
				.getSessionAttribute("IgnorePermissionAndStatus");
		if (enabled != null) {
			return enabled;
		}
		return false;
	}
	
	/**
	 * 检查文本查询是否有别名，主要是针对显示字段
	 * @return
	 */
	public String checkOutputFields() {
		// Lists output expressions of a text main query that neither end with "as alias" nor are a
		// lone ^token^, joined by semicolons; null when all pass or the select list cannot be
		// found. Example: "select a as x, b from t" gives "b".
		AbstractQuery query = getMainQuery();
		if (query != null && query.getQueryType().equals(QueryType.TEXT)
				&& !query.getQueryType().equals(QueryType.RAWSQL)) {
			String expText = ((TextQuery) query).getOutputExp().getExpressionText();
			if (StringUtil.isNullOrEmpty(expText)) {
				return null;
			}
			expText = expText.replaceAll("[\n\r]", " ");
			int beginIndex = -1;
			int endIndex = -1;
			// The select list begins after the first "select" or "sel" followed by whitespace,
			// ignoring case.
			Pattern pattern = Pattern.compile("sel(ect)?\\s+", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(expText);
			if (matcher.find()) {
				beginIndex = matcher.end();
			}
			if (beginIndex == -1) {
				return null;
			}
			endIndex = getMatchFromIndex(beginIndex, expText);
			if (endIndex == -1) {
				return null;
			}
			String outputFieldPart = expText.substring(beginIndex, endIndex);
			List<String> allOutputFields = splitOutputField(outputFieldPart);
			StringBuilder sb = new StringBuilder();
			for (String outputField : allOutputFields) {
				// A field passes when it is a lone ^...^ token or ends with "as" and a word;
				// anything else is reported.
				pattern = Pattern.compile("^\\s*\\^\\S+\\^\\s*$|\\s+as\\s+\\S+\\s*$", Pattern.CASE_INSENSITIVE);
				matcher = pattern.matcher(outputField);
				if (!matcher.find()) {
					sb.append(outputField).append(";");
				}
			}
			if (sb.length() > 0) {
				String ret = sb.toString();
				return ret.substring(0, ret.length() - 1);
			}
		}
		return null;
	}
	
	private int getMatchFromIndex(int startIndex, String text) {
		// Finds the first " from " match; if the last "select " before it lies after startIndex,
		// that inner span is overwritten with dashes of equal length and the search repeats, so
		// indexes stay valid. Example: "select a, (select b from t) c from u" with startIndex 7
		// masks the subquery and returns 29, the space before the outer from; -1 when there is no
		// from.
		int result = -1;
		Pattern pattern = Pattern.compile("\\s+from\\s+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			result = matcher.start();
			String txt = text.substring(0, result).toLowerCase();
			int start = txt.lastIndexOf("select ");
			if (start == -1) {
				start = txt.lastIndexOf("sel ");
			}
			if (start > startIndex) {
				// The mask runs one character past the end of the from match.
				int end = matcher.end() + 1;
				StringBuilder sb = new StringBuilder();
				sb.append(text.substring(0, start));
				for (int count = end - start; count > 0; count--) {
					sb.append("-");
				}
				sb.append(text.substring(end));
				txt = sb.toString();
				return getMatchFromIndex(startIndex, txt);
			}
		}
		return result;
	}
	
	private List<String> splitOutputField(String outputText) {
		// Splits a select list at top-level commas by scanning from the right: a comma splits only
		// when the text between it and the previous split has balanced parentheses. Example: "a,
		// f(b, c) x, d" gives [a, f(b, c) x, d], since the inner comma leaves " c) x" unbalanced.
		// Null for empty input.
		if (StringUtil.isNullOrEmpty(outputText)) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		int lastEndIndex = outputText.length();
		for (int i = outputText.length() - 1; i > -1; i--) {
			char tmp = outputText.charAt(i);
			if (tmp == COMMA) {
				int num = 0;
				int beginIndex = i + 1;
				int endIndex = lastEndIndex;
				for (int j = i + 1; j < endIndex; j++) {
					tmp = outputText.charAt(j);
					if (tmp == LEFT_KH) {
						num++;
					} else {
						if (tmp == RIGHT_KH) {
							num--;
						}
					}
				}
				if (num == 0) {
					String field = outputText.substring(beginIndex, endIndex).trim();
					ret.add(0, field);
					lastEndIndex = i;
				}
			}
		}
		String firstField = outputText.substring(0, lastEndIndex).trim();
		ret.add(0, firstField);
		return ret;
	}

	public boolean isModifiedByJumpRule() {
		return isModifiedByJumpRule;
	}

	public void setModifiedByJumpRule(boolean isModifiedByJumpRule) {
		this.isModifiedByJumpRule = isModifiedByJumpRule;
	}
	
	public boolean isReachable(String bizViewId) {
		// True when bizViewId is this view or any query reports it reachable.
		if (bizViewId.equals(getId())) {
			return true;
		}
		for (AbstractQuery query : querys.values()) {
			if (query.isReachable(bizViewId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保留原参数关联
	 * 
	 * @param lst
	 * @return
	 */
	public boolean setOutputFields(Set<String> lst) {
		assertWritable();
		// Each entry must hold a field name and an alias separated by "!@#$%" and becomes an
		// output field with id TEXT_FIELD.name; earlier fields come from the snapshot taken by
		// getRawOutputFieldIdList. Null or empty input returns false and changes nothing.
		if (lst == null || lst.size() <= 0) {
			return false;
		}
		List<BusinessViewOutputFieldBO> oldOutputFields = this.__oldOutputFieldList;

		List<String> referencedFieldIdList = new ArrayList<String>();

		if (oldOutputFields != null) {
			for (BusinessViewOutputFieldBO outputFieldBO : oldOutputFields) {
				referencedFieldIdList.add(outputFieldBO.getReferencedFieldId());
			}
		}

		List<String> selectFieldIdList = new ArrayList<String>();
		List<String> aliasList = new ArrayList<String>();

		for (String fieldName : lst) {
			List<String> tmp = StringUtil.split(fieldName, "!@#$%");
			String fieldId = FieldType.TEXT_FIELD.name() + "."
					+ tmp.get(0);
			selectFieldIdList.add(fieldId);
			aliasList.add(tmp.get(1));
		}

		getWorkspace().clearOutputFields();
		for (int i = 0; i < selectFieldIdList.size(); i++) {
			String selectFieldId = selectFieldIdList.get(i);

			if (!referencedFieldIdList.contains(selectFieldId)) {
				BusinessViewOutputFieldBO bvf = getWorkspace().createOutputField(selectFieldId, aliasList.get(i));
				
				// When ids differ only in case, the new field is dropped and the old one kept
				// under the new field's name with its alias, description, format and aggregation;
				// old TEXT_FIELD.Amount with entry "amount!@#$%Amt" keeps the old field.
				int pos = -1;
				for (int j = 0; j < referencedFieldIdList.size(); j++) {
					String referencedFieldId = referencedFieldIdList.get(j);
					if (referencedFieldId.equalsIgnoreCase(selectFieldId)) {
						pos = j;
						break;
					}
				}
				// 仅大小写不同时沿用原输出字段，保留其属性
				if(pos != -1){
					getWorkspace().removeOutputFieldById(bvf.getId());
					BusinessViewOutputFieldBO field = oldOutputFields.get(pos);
					String fname = bvf.getName();
					field.setFieldInfo(fname,field.getAlias() , field.getDesc(),field.getDataFormat() , field.getAggregateMethod());
					getWorkspace().putOutputField(field);
				}

			} else {
				// An exact match reuses the old field with all its attributes; its entry is nulled
				// and its id blanked so a later entry cannot claim it again.
				int index = referencedFieldIdList.indexOf(selectFieldId);
				BusinessViewOutputFieldBO outputFieldBO = oldOutputFields
						.get(index);
				oldOutputFields.set(index, null);
				referencedFieldIdList.set(referencedFieldIdList
						.indexOf(selectFieldId), "");
				getWorkspace().putOutputField(outputFieldBO);

			}
		}
		// The set's iteration order decides the field order.
		__outputFieldList = getWorkspace().getOutputFieldList();
		return true;
	}

	public void setOutputFieldsType(List<ValueType> lst) {
		assertWritable();
		// Types are applied in order to __outputFieldList, which must already be built and no
		// longer than lst.
		int index =0;
		for(BusinessViewOutputFieldBO outputFieldBO:__outputFieldList){
			ValueType cType = lst.get(index++);
			
			outputFieldBO.setDataType(cType);
		}
		
	}
	
	public String runTextQueryInPage(Map<String, ParamValue> reportParamValues,
			String expText) {
		// Unlike runTextQuery, the values are passed to the expression as given, keyed by
		// parameter id, without mapping through output parameters.
		if (StringUtil.isNullOrEmpty(expText)) {
			return null;
		}
		TextQuery tmpTextQuery = new TextQuery(this);
		tmpTextQuery.setExpressionText(expText);
		tmpTextQuery.getExpression().setParametersValue(reportParamValues);
		return tmpTextQuery.getSQLPart().getSqlStr();
	}
	
	/**
	 * 执行原生SQL语句，返回sql
	 * @param reportParamValues
	 * @param expText
	 * @return
	 */
	public String runRawSqlQueryInPage(Map<String, ParamValue> reportParamValues,
			String expText) {
		// Same as runTextQueryInPage with a raw SQL query, which is not added to querys.
		if (StringUtil.isNullOrEmpty(expText)) {
			return null;
		}
		RawSqlQuery tmpTextQuery = new RawSqlQuery(this);
		tmpTextQuery.setExpressionText(expText);
		tmpTextQuery.getExpression().setParametersValue(reportParamValues);
		return tmpTextQuery.getSQLPart().getSqlStr();
	}
	
	/**
	 * 创建JavaQuery
	 * @param javaQueryDefineId
	 * @return
	 */
	public JavaQuery createJavaQuery(String javaQueryDefineId) {
		// Replaces all queries with one Java query referring to the given define id; the clear
		// drops the first put, as in createTextQuery.
		assertWritable();
		JavaQuery rtn = new JavaQuery(this);
		querys.put(rtn.getId(), rtn);
		rtn.setName("query" + queryIndex);
		rtn.setAlias(StringUtil.getLanguageValue("Query") + queryIndex);
		this.getQueries().clear();
		rtn.setJavaQueryDefineId(javaQueryDefineId);
		querys.put(rtn.getId(), rtn);
		queryIndex++;
		return rtn;
	}
	
	/**
	 * 获取数据库实际执行的sql语句
	 */
	public String getSqlString() {
		return getSqlStringWithParamValue(null);
	}
	
	public String getSqlStringWithParamValue(Map<String, ParamValue> paramValues) {
		// Null keeps the values already set; only an SQLQuery main query asks for formatted
		// preview text.
		if (paramValues != null) {
			setParametersValue(paramValues);
		}
		boolean needFormat = getMainQuery() instanceof SQLQuery;
		return getExpression().getPreviewText(needFormat);
	}

	private ArrayList<String> _refThemeIds;
	
	/**
	 * 返回业务视图对象所关联的所有主题
	 */
	public ArrayList<String> getRefThemeIds() {
		// Distinct theme ids of business attributes referenced by workspace output fields, in
		// first-seen order; attributes that no longer load are skipped, and other field types add
		// nothing.
		if (isReadOnly && _refThemeIds != null) {
			return _refThemeIds;
		}
		ArrayList<String> result = new ArrayList<String>();
		BusinessAttributeDAO bizAttrDAO = FreeQueryDAOFactory.getBusinessAttributeDAO();
		List<BusinessViewOutputFieldBO> fields = this.workspace.getOutputFieldList();
		if(fields != null){
			for(BusinessViewOutputFieldBO field: fields){
				FieldType fieldType = field.getReferencedFieldType();
				if(fieldType == FieldType.BUSINESS_ATTRIBUTE){
					BusinessAttribute bizAttr = bizAttrDAO.load(field.getReferencedFieldId());
					if(bizAttr != null){
						String themeId = bizAttr.getTheme().getId();
						if(!result.contains(themeId)){
							result.add(themeId);
						}
					}
				}else if(fieldType == FieldType.BUSINESSVIEW_CALC_FIELD){
					
				}
			}
		}
		if (isReadOnly) {
			_refThemeIds = result;
		}
		return result;
	}
	
	private List<String> _refFieldIds;

	public List<String> getRefFieldIds() {
		// Ids of business attribute and basic fields are listed as they are; business-view
		// calculated fields only when the calculated field still loads.
		if (isReadOnly && _refFieldIds != null) {
			return _refFieldIds;
		}
		List<String> result = new ArrayList<String>();
		FreeQueryDAOFactory.getBusinessAttributeDAO();
		List<BusinessViewOutputFieldBO> fields = this.workspace.getOutputFieldList();
		if (fields != null) {
			for (BusinessViewOutputFieldBO field : fields) {
				FieldType fieldType = field.getReferencedFieldType();
				if (fieldType == FieldType.BUSINESS_ATTRIBUTE || fieldType == FieldType.BASIC_FIELD) {
					result.add(field.getReferencedFieldId());
				} else if (fieldType == FieldType.BUSINESSVIEW_CALC_FIELD) {
					String id = field.getReferencedFieldId();
					CalcField calcField = FreeQueryDAOFactory.getCalcFieldDAO().load(id);
					if(calcField != null) {
						result.add(field.getReferencedFieldId());
					}
				}
			}
		}
		if (isReadOnly) {
			_refFieldIds = result;
		}
		return result;
	}
	
	
	public String getClientConfig() {
		return clientConfig;
	}
	public void setClientConfig(String clientConfig) {
		assertWritable();
		this.clientConfig = clientConfig;
	}
	
	
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public String getBusinessViewId() {
		return getId();
	}

	public void closeKeepConnection() {
		// Closes the session-held proxy, which is a real close unless preventClose is set, removes
		// it from the session, and restores the original data source, whose id was kept as the
		// synthetic data source's name.
		if (dataSource != null
				&& dataSource.getId().startsWith("KEEP_CONNECTION_")) {
			Connection conn = (Connection) FreeQueryModule.getInstance()
					.getStateModule().getSessionAttribute(dataSource.getId());
			try {
				conn.close();
			} catch (SQLException e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}
			FreeQueryModule.getInstance().getStateModule()
					.removeSessionAttribute(dataSource.getId());
			setDataSourceID(dataSource.getName());
		}
	}

	public void setKeepConnection(String businessViewClientId,
			boolean keepConnection) {
		// The keep-connection id is "KEEP_CONNECTION_" plus the client id; false closes any open
		// keep-connection.
		if (keepConnection) {
			setDataSourceID("KEEP_CONNECTION_"
					+ businessViewClientId);
		} else {
			closeKeepConnection();
		}
	}
	
	public void finalize() {
		// Drops this instance's debug entry when it is collected.
		bizViewMap.remove(Integer.toHexString(this.hashCode()));
	}
	
	
	// When set, used instead of the view id for the derived-table alias and for key-cache entries.
	String tempId = null;

	public void setTempId(String tempId) {
		this.tempId = tempId;
	}

	public String getTempId() {
		return tempId;
	}
	
	
	public void removeTempID() {
		// Removes key-cache entries for this view and for each output field, using the owning
		// view's temp id when it has one and the field id otherwise.
		String id = getTempId() == null ? getId() : getTempId();
		SessionUUIDGenerator.getKeyCache().remove(id);
		for (BusinessViewOutputFieldBO fieldBO : getOutputFieldList()) {
			id = fieldBO.getId();
			BusinessViewBO bo = MetaDataRuntimeContext.getInstance()
					.searchBusinessView(
							fieldBO.getBusinessViewId());
			if (bo != null && bo.getTempId() != null) {
				id = bo.getTempId();
			}
			SessionUUIDGenerator.getKeyCache().remove(id);
		}
	}

	
	
	public void resetOutputList() {
		// Restores the snapshot taken by getRawOutputFieldIdList; does nothing when none was
		// taken.
		if (__oldOutputFieldList != null){
			__outputFieldList = __oldOutputFieldList;
			getWorkspace().resetOutputList();
		}
	}
	public DataSource getTempDataSource() {
		return tempDataSource;
	}



	public void setTempDataSource(DataSource tempDataSource) {
		this.tempDataSource = tempDataSource;
	}

	public BusinessView getBusinessView() {
		return businessView;
	}



	public void setMainQueryNeedOrderBy(boolean flag) {
		// A main query must exist.
		AbstractQuery mainQuery = this.getMainQuery();
		mainQuery.setNeedOrderBy(flag);
	}
	
	
	// Pool entry handed over through IPoolable.
	private Object entry;

	@Override
	public void setMyEntry(Object entry) {
		this.entry = entry;
		
	}
	// Set by createTask when an extraction mark returns to READY because fields or settings
	// changed; nothing here resets it.
	private boolean isViewChange = false;
	
	public boolean isViewChange() {
		return isViewChange;
	}
	
}
