/*
 * Holds the editing state of business themes in the user's session and changes it. A theme lives
 * in the session under a generated client id. Per-client maps, keyed "BO_" and "BA_" plus that id,
 * hold its business objects and attributes, and a shared name map links theme names to client ids.
 * createTheme or openTheme must run first, and later calls find everything through the client id.
 * The class also builds database-specific SQL for custom groupings and time levels, runs a
 * distinct-value query, persists themes, and manages parameter links and default parameters.
 */
package quararix.freequery.client.businesstheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IRelevantInfo;
import quararix.catalogtree.PurviewType;
import quararix.config.SystemConfigService;
import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.relationpane.RelationPaneService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.store.SQLResultStore;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttrRefParam;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.ClickHouseUtil;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.SysParams;
import quararix.freequery.util.TakePartInGroup;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStoreKey;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.IResource;
import quararix.repository.SystemConfig;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * Singleton module whose activate hook does nothing. All per-user data goes through the state
 * module's session attributes rather than fields, so the one shared instance carries no user state
 * itself.
 */
public class BusinessThemeService implements IModule {
	public void activate() {

	}
	/**
	 * Created eagerly when the class loads. Callers reach it through getInstance, since the
	 * constructor is protected.
	 */
	private static BusinessThemeService instance = new BusinessThemeService();

	protected BusinessThemeService() {
	}

	public static BusinessThemeService getInstance() {
		return instance;
	}

	/**
	 * Time-level keys. They choose a branch in getTimeExp and are stored on generated attributes
	 * through setTimeLevel. getBusinessAttributesDataType and getChildElementsWithPurviewType then
	 * report them in place of the data type.
	 */
	private final static String ATTRIBUTE_YEAR = "year";
	private final static String ATTRIBUTE_HALFYEAR = "halfyear";
	private final static String ATTRIBUTE_QUARTER = "quarter";
	private final static String ATTRIBUTE_MONTH = "month";
	private final static String ATTRIBUTE_TENDAYS = "tendays";
	private final static String ATTRIBUTE_WEEK = "week";
	private final static String ATTRIBUTE_DAY = "day";
	/**
	 * Creates the session map on first use and keeps it for the session. It holds two kinds of
	 * entry: a theme name mapped to its client id, and buildFilterFolderKey(theme) mapped to the
	 * catalog id of that theme's filter folder. createTheme, openTheme and updateTheme write both
	 * kinds, and saveAs and the filter-folder methods read them.
	 */
	private Map<String, String> getName2ClientIDMap() {
		Map<String, String> ret = (Map<String, String>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("Name2ClientIDMap");
		if (ret == null) {
			ret = new HashMap<String, String>();
			FreeQueryModule.getInstance().getStateModule().setSessionAttribute("Name2ClientIDMap", ret);
		}
		return ret;
	}

	/**
	 * Returns this client's object map, creating and storing an empty one on first access. It
	 * fills up only as objects are created or as getThemeChildren and getChildBusinessObjects walk
	 * the tree. Any lookup by id therefore fails for an object whose level has not been visited
	 * yet.
	 */
	private HashMap<String, BusinessObject> getClientBusinessObject(String clientId) {
		HashMap<String, BusinessObject> ret = (HashMap<String, BusinessObject>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("BO_" + clientId);
		if (ret == null) {
			ret = new HashMap<String, BusinessObject>();
			FreeQueryModule.getInstance().getStateModule().setSessionAttribute("BO_" + clientId,ret);
		}
		return ret;
	}

	/**
	 * Drops the whole object map for the client. A later getClientBusinessObject call starts again
	 * from an empty map.
	 */
	private void removeClientBusinessObject(String clientId) {
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute("BO_" + clientId);
	}

	/**
	 * Returns this client's attribute map, keyed by attribute id and created empty on first
	 * access. The create methods fill it, and so does getChildBusinessAttributes whenever an
	 * object's attributes are listed.
	 */
	private HashMap<String, BusinessAttribute> getClientAttribute(String clientId) {
		HashMap<String, BusinessAttribute> ret = (HashMap<String, BusinessAttribute>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute("BA_" + clientId);
		if (ret == null) {
			ret = new HashMap<String, BusinessAttribute>();
			FreeQueryModule.getInstance().getStateModule().setSessionAttribute("BA_" + clientId,ret);
		}
		return ret;
	}

	/**
	 * Drops the client's attribute map. cleanEnv calls this together with
	 * removeClientBusinessObject.
	 */
	private void removeClientAttribute(String clientId) {
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute("BA_" + clientId);
	}

	/**
	 * Resolves a theme name through the shared name map. It returns null unless createTheme,
	 * openTheme or updateTheme has registered that name in this session.
	 */
	public String getThemeClientIDByName(String name) {
		return getName2ClientIDMap().get(name);
	}

	/**
	 * Builds an unsaved theme bound to the data source loaded for dsId and stores it in the
	 * session under a fresh UUID client id. It also creates a FILTERS catalog node and records
	 * that node's id under the filter-folder key. saveAs later passes that id along when the theme
	 * is first persisted.
	 */
	public String createTheme(String dsId, String name, String alias, String desc) {
		BusinessTheme bizTheme = new BusinessTheme();

		bizTheme.setName(name);
		bizTheme.setAlias(alias);
		bizTheme.setDesc(desc);
		bizTheme.setDataSource(MetaDataServiceImpl.getInstance().getDataSource(dsId));

		String bizThemeClientId = UUIDGenerator.generate();
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(bizThemeClientId,bizTheme);
		initHashMap(bizThemeClientId);
		// Registers the name only after the theme is in the session, so a name lookup never yields
		// a client id without a theme behind it. A second theme with the same name replaces the
		// earlier entry.
		getName2ClientIDMap().put(bizTheme.getName(), bizThemeClientId);

		ICatalogElement ce = FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(null, new FreeQueryCatalogTreeHelper.Filters(), CatalogElementType.FILTERS.name(), 700);
		getName2ClientIDMap().put(buildFilterFolderKey(bizTheme), ce.getId());

		return bizThemeClientId;
	}

	private String buildFilterFolderKey(BusinessTheme bizTheme) {
		return "FILTERS_" + bizTheme.getName();
	}

	/**
	 * Renames a theme in the session. Both name-map entries are removed under the old name before
	 * setName and put back under the new one. Keep this order: buildFilterFolderKey reads the
	 * theme's current name, so running it after setName would leave the old entries behind. The
	 * filter entry is restored only if one existed.
	 */
	public void updateTheme(String clientId, String name) {
		BusinessTheme theme = getTheme(clientId);
		getName2ClientIDMap().remove(theme.getName());
		String filtersId = getName2ClientIDMap().remove(buildFilterFolderKey(theme));
		theme.setName(name);
		getName2ClientIDMap().put(theme.getName(),clientId);
		if (filtersId != null) {
			getName2ClientIDMap().put(buildFilterFolderKey(theme), filtersId);
		}
	}

    private void initHashMap(String bizThemeClientId) {
	}

	/**
	 * Loads a persisted theme and places it in the session under a new client id. Opening the same
	 * theme twice gives two independent copies, and the name map points to the newer one. The
	 * theme's direct catalog children are then searched for a FILTERS node, so filter operations
	 * can find the theme's folder.
	 */
	public String openTheme(String themeId) {
		BusinessTheme bizTheme = MetaDataServiceImpl.getInstance()
				.openBizTheme(themeId);
		String bizThemeClientId = UUIDGenerator.generate();
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(bizThemeClientId,bizTheme);
		initHashMap(bizThemeClientId);
		getName2ClientIDMap().put(bizTheme.getName(), bizThemeClientId);

		// 记录筛选器目录
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();

		catalog.getAllChildren(themeId);
		List<? extends ICatalogElement> children = catalog.getChildElements(themeId);

		// Only the first FILTERS child is recorded. If there is none, no filter-folder entry
		// exists, and getRootFilterFolder later looks up a null id.
		for (ICatalogElement ce : children) {
			if (CatalogElementType.FILTERS.name().equals(ce.getType())) {
				getName2ClientIDMap().put(buildFilterFolderKey(bizTheme), ce.getId());
				break;
			}
		}

		// Records the open in the operation log, using the theme's persisted id and alias.
		OperationLog.getInstance().addOperationLog(
				CatalogElementType.BUSINESS_THEME, bizTheme.getId(),
				bizTheme.getAlias(), "", OperationType.BUSINESS_THEME_OPEN);
		if(bizTheme!=null&&bizTheme.getTableLinkView()!=null&&bizTheme.getTableLinkView().getDataSource()!=null)
			bizTheme.getTableLinkView().getDataSource().getAlias();
		return bizThemeClientId;
	}

	/**
	 * Plain session lookup. It returns null for an unknown or cleaned-up client id, and most
	 * callers dereference the result without checking.
	 */
	public BusinessTheme getTheme(String clientId) {
		return (BusinessTheme) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
	}

	/**
	 * Sorts the root objects through the catalog module and writes the sorted list back onto the
	 * theme. Each root is then registered in the client's object map. Nearly every id-based method
	 * depends on this registration: updateBusinessObjectByTable calls this first so its later
	 * lookups can find a root object.
	 */
	public List<BusinessObject> getThemeChildren(String clientId) {
		BusinessTheme bizTheme = getTheme(clientId);
		List<BusinessObject> bizObjects = bizTheme.getRootObjects();
		if(null != bizObjects) {
			ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
			bizObjects = catalog.orderResource(bizObjects);
			bizTheme.setRootObjects(bizObjects);
		}
		if (bizObjects != null) {
			for (BusinessObject object : bizObjects) {
				getClientBusinessObject(clientId).put(object.getId(), object);
			}
		}
		return bizObjects;
	}
	
	/**
	 * Case-insensitive search over the theme. A blank condition returns an empty list without
	 * touching the theme. Each hit becomes one path, a list of JSON nodes running from the root
	 * down to the hit. For example, "Sales" is lowercased to "sales" and matches an object aliased
	 * "Regional SALES", producing [root, ..., that object].
	 */
	public List<List<JSONObject>> search(String condition, String clientId, int limit) {
		List<List<JSONObject>> result = new ArrayList<List<JSONObject>>();
		if(StringUtils.isBlank(condition)) {
			return result;
		}
		condition = condition.toLowerCase();
		
		// Calling getThemeChildren also registers the roots, which the attribute pass below needs
		// before it can walk the tree.
		List<BusinessObject> children = getThemeChildren(clientId);
		if (children == null) {
			children = new ArrayList<BusinessObject>();
		}
		List<BusinessObject> list = new ArrayList<BusinessObject>();
		// The object pass descends only through matching objects. searchBusinessObject is entered
		// from a root only when that root matches, so a matching object under a non-matching root
		// is not reported here.
		for (BusinessObject o : children) {
			String name = o.getName();
			String alias = o.getAlias();
			if (condition.equals(o.getId()) || ((name != null && name.toLowerCase().contains(condition))
				|| (alias != null && alias.toLowerCase().contains(condition)))) {
				list.add(o);
				list.addAll(searchBusinessObject(condition, o));
			}
		}
		for (BusinessObject o : list) {
			List<JSONObject> catalogList = getPath(o);
			result.add(catalogList);
		}
		
		// The attribute pass is independent of the object pass. Every attribute reachable from the
		// roots is tested, and getAllBusinessAttribute registers each one in the attribute map
		// along the way.
		List<BusinessAttribute> attributes = getAllBusinessAttribute(clientId);
		List<BusinessAttribute> attrResult = new ArrayList<BusinessAttribute>();
		for (BusinessAttribute attr : attributes) {
			String name = attr.getName();
			String alias = attr.getAlias();
			if (condition.equals(attr.getId()) || ((name != null && name.toLowerCase().contains(condition))
				|| (alias != null && alias.toLowerCase().contains(condition)))) {
				attrResult.add(attr);
			}
		}
		for (BusinessAttribute attr : attrResult) {
			List<JSONObject> catalogList = getPath(attr);
			result.add(catalogList);
		}
		return result;
	}
	
	/**
	 * Recursive helper for search. It returns the matching children of the given object, each
	 * followed at once by its own matching descendants. Recursion continues only below children
	 * that match themselves, and an object with no children yields an empty list.
	 */
	private List<BusinessObject> searchBusinessObject(String condition, BusinessObject object) {
		List<BusinessObject> list = new ArrayList<BusinessObject>();
		List<BusinessObject> children = object.getChildObjects();
		if(children == null || children.size() == 0) {
			return list;
		}
		for (BusinessObject o : children) {
			String name = o.getName();
			String alias = o.getAlias();
			// Compares the lowercased condition with the lowercased child names and aliases.
			if (condition.equals(o.getId()) || ((name != null && name.toLowerCase().contains(condition))
				|| (alias != null && alias.toLowerCase().contains(condition)))) {
				list.add(o);
				list.addAll(searchBusinessObject(condition, o));
			}
		}
		return list;
	}

	/**
	 * Builds the path for an attribute: the owning object's path from the root, with the
	 * attribute's own JSON node, typed BUSINESS_ATTRIBUTE, appended last.
	 */
	private List<JSONObject> getPath(BusinessAttribute attr) {
		BusinessObject object = attr.getObject();
		List<JSONObject> list = getPath(object);
		JSONObject jsonObject = JSONObject.fromBean(attr);
		jsonObject.put("type", CatalogElementType.BUSINESS_ATTRIBUTE);
		list.add(jsonObject);
		return list;
	}

	/**
	 * 获取ID（可能是业务属性，也可能是业务对象）的层级结构
	 * @param id
	 * @return
	 */
	public List<JSONObject> getPathById(String id, String clientId) {
		// The attribute map is tried first and the object map second. Both are session maps, so
		// the id must already be registered through creation or tree browsing. Otherwise an empty
		// list comes back.
		BusinessAttribute attribute = getBusinessAttribute(clientId, id);
		if(attribute != null) {
			return getPath(attribute);
		}
		
		BusinessObject object = getBusinessObject(clientId, id);
		if(object != null) {
			return getPath(object);
		}
		return new ArrayList<JSONObject>();
	}

	/**
	 * Collects the object and then its ancestors by following getParentObject, and reverses the
	 * list so the root comes first. For a chain A > B > C with o = C, the list is built as [C, B,
	 * A] and returned as [A, B, C]. Every node is tagged with the BUSINESS_OBJECT type.
	 */
	private List<JSONObject> getPath(BusinessObject o) {
		BusinessObject object = o.getParentObject();
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject jsonObject = JSONObject.fromBean(o);
		jsonObject.put("type", CatalogElementType.BUSINESS_OBJECT);
		list.add(jsonObject);
		while (object != null) {
			jsonObject = JSONObject.fromBean(object);
			jsonObject.put("type", CatalogElementType.BUSINESS_OBJECT);
			list.add(jsonObject);
			object = object.getParentObject();
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Adds a new, changed object to the session tree, either at the root or under a registered
	 * parent. Its id comes from buildBizObjID, so the name alone decides the id within the theme.
	 * This method leaves name uniqueness to the caller: a repeated name produces the same id and
	 * replaces the earlier map entry.
	 */
	public BusinessObject createBusinessObject(String clientId, String parentBusinessObjectId, String name, String alias, String desc) {
		BusinessObject object = new BusinessObject();
		object.setChange(true);
		object.setName(name);
		object.setAlias(alias);
		object.setDesc(desc);
		BusinessTheme theme = getTheme(clientId);
		object.setTheme(theme);
		object.setDataSource(theme.getDataSource());
		String objectId = buildBizObjID(theme,name);
		object.setId(objectId);
		// A null parent id means a root object. The theme's root list is created on first use so
		// that later appends have a list to go into.
		if (parentBusinessObjectId == null) {
			object.setParentObject(null);
			List<BusinessObject> objList = theme.getRootObjects();
			if (objList == null) {
				objList = new ArrayList<BusinessObject>();
				objList.add(object);
				theme.setRootObjects(objList);
			} else {
				objList.add(object);
			}
		} else {
			// The parent has to be in the object map already, through creation, getThemeChildren
			// or getChildBusinessObjects. An unregistered id yields null here, and the next line
			// then dereferences it.
			BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);
			object.setParentObject(pObject);
			List<BusinessObject> objList = pObject.getChildObjects();
			if (objList == null) {
				objList = new ArrayList<BusinessObject>();
				objList.add(object);
				pObject.setChildObjects(objList);
			} else {
				objList.add(object);
			}
		}
		getClientBusinessObject(clientId).put(objectId, object);
		return object;
	}

	/**
	 * Turns a table or business view into an object plus one attribute per field. The table comes
	 * from metadata, or else from the business view DAO. Name and alias are made unique first,
	 * then the object is linked in and registered. Each field then becomes an attribute whose
	 * expression is derived from the source field id, with AUTO grouping and SQL building on.
	 */
	public BusinessObject createBusinessObjectByTable(String clientId, String themeType, String parentBusinessObjectId, String tableId) {
		BusinessObject object = new BusinessObject();

		ITable bTable = MetaDataServiceImpl.getInstance().getTable(tableId);
		if (bTable == null) {
			bTable = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
		}

		// getNewName checks both session maps. It also checks the database when themeType is
		// "UPDATE", so the same table name can get a different suffix depending on the mode.
		String newName = getNewName(clientId, themeType, bTable.getName(), CatalogElementType.BUSINESS_OBJECT.name());

		object.setChange(true);
		object.setName(newName);
		object.setDesc(bTable.getDesc());
		BusinessTheme theme = getTheme(clientId);
		object.setTheme(theme);
		object.setDataSource(theme.getDataSource());
		String objectId = buildBizObjID(theme, newName);
		object.setId(objectId);
		if (parentBusinessObjectId == null) {
			// Root objects get an alias unique among the theme's roots and persisted children.
			// Child objects get one unique under their parent, in the else branch.
			object.setAlias(getNewAlias(null, bTable.getAlias(), theme));
			object.setParentObject(null);
			List<BusinessObject> objList = theme.getRootObjects();
			if (objList == null) {
				objList = new ArrayList<BusinessObject>();
				objList.add(object);
				theme.setRootObjects(objList);
			} else {
				objList.add(object);
			}
		} else {
			BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);
			object.setAlias(getNewAlias(pObject, bTable.getAlias(), theme));
			object.setParentObject(pObject);
			List<BusinessObject> objList = pObject.getChildObjects();
			if (objList == null) {
				objList = new ArrayList<BusinessObject>();
				objList.add(object);
				pObject.setChildObjects(objList);
			} else {
				objList.add(object);
			}
		}
		getClientBusinessObject(clientId).put(objectId, object);
		List<? extends IField> fieldList = bTable.getFields();
		// For a business view the output fields replace the table's plain field list. The view is
		// opened in its own session slot, read, and closed right away.
		if (bTable instanceof BusinessView) {
			Object[] objs = BusinessViewService.getInstance().openBusinessView(tableId);
			String bizClientId = (String) objs[0];
			fieldList = BusinessViewService.getInstance().getOutputFieldList(bizClientId);
			BusinessViewService.getInstance().closeBusinessView(bizClientId);
		}
		CatalogTreeModule.getInstance().orderResource(fieldList);
		if (fieldList != null) {
			for (IField field : fieldList) {
				// Each attribute name goes through getNewName, which sees the attributes already
				// created in this loop. Two fields named "ID" therefore become "ID" and "ID0", and
				// a third becomes "ID1".
				createBusinessAttribute2(clientId, objectId, bTable.getName(), getNewName(clientId, themeType, field.getName(), CatalogElementType.BUSINESS_ATTRIBUTE.name()), 
						field.getAlias(), field.getDesc(), field.getDataType(), field
						.getDataFormat(), "", ExpressionService
						.getInstance().getTextExprFromBaseFieldId(
								field.getId()),
						TakePartInGroup.AUTO, true, false, null, null, null);
			}
		}
		// The creation is logged under the BUSINESS_THEME element type, with the new object's id
		// and alias.
		OperationLog.getInstance().addOperationLog(
				CatalogElementType.BUSINESS_THEME, object.getId(), object
						.getAlias(), "", OperationType.BUSINESS_OBJECT_CREATE);
		return object;
	}

	/**
	 * Entry point that needs no open editing session. It opens the theme under a new client id,
	 * adds the object, and persists the whole theme with updateBizTheme, so the change is saved
	 * right away.
	 */
	public BusinessObject createBusinessThemeObject(String businessThemeId, String themeType, String parentId, String tableId) {
		String clientId = openTheme(businessThemeId);
		BusinessTheme theme = getTheme(clientId);
		BusinessObject obj = createBusinessObjectByTable(clientId, themeType, parentId, tableId);
		MetaDataServiceImpl.getInstance().updateBizTheme(theme);
		return obj;
	}

	/**
	 * Swaps an existing object for a fresh one built from tableId. getThemeChildren registers only
	 * the root objects, so only a root-level object id is found here. For any other id the method
	 * does nothing. The object is removed from the session copy and from the store, then recreated
	 * at the root in "CREATE" mode through a second openTheme.
	 */
	public void updateBusinessObjectByTable(String businessThemeId,
			String businessObjectId, String tableId) {
		String clientId = this.openTheme(businessThemeId);
		getThemeChildren(clientId);
		BusinessObject businessObject = this.getBusinessObject(clientId,businessObjectId);
		if(businessObject!=null){
			this.deleteBusinessObject(clientId,businessObjectId);
			FreeQueryDAOFactory.getBusinessObjectDAO().deleteById(businessObjectId);
			this.createBusinessThemeObject(businessThemeId,"CREATE", null,tableId);
		}
	}

	/**
	 * Returns null for an id not yet registered in this client's object map.
	 */
	public BusinessObject getBusinessObject(String clientId, String businessObjectId) {
		return getClientBusinessObject(clientId).get(businessObjectId);
	}

	/**
	 * The id must be registered, since the object is used without a null check. The name, and with
	 * it the id, stays unchanged; only alias and description are rewritten, and the object is
	 * flagged as changed.
	 */
	public void updateBusinessObject(String clientId, String businessObjectId, String alias, String desc) {
		BusinessObject object = getClientBusinessObject(clientId).get(businessObjectId);
		object.setChange(true);
		object.setAlias(alias);
		object.setDesc(desc);
	}

	/**
	 * 根据字段ID获取字段值枚举
	 * 
	 * @param clientId
	 * @param attrId
	 * @return
	 */	
	public List<String[]> getFieldMembers(String clientId, String attrId){
		// Lists the distinct values of one attribute. It builds a temporary business view on the
		// theme's data source, selects the attribute with DISTINCT, and runs it through the pooled
		// result store. It returns one [value, displayValue] pair per row of grid 0.
		List<String[]> rtn = new ArrayList<String[]>();
		DBSQLResultStoreKey tempKey = null;
		SQLResultStore tempStore = null;
		BusinessTheme theme;
		String tempClientId = null;
		try{
			theme = getTheme(clientId);
		
			
			// The temporary view gets its own client id in the session. The finally block below
			// removes that entry.
			Object[] newBV = BusinessViewService.getInstance().createBusinessView(theme.getDataSource().getId(), false);
			tempClientId = (String)newBV[0];			
			BusinessViewBO tempBO = BusinessViewService.getInstance().getBusinessViewBOByClientId(tempClientId);					
			SQLQuery maiQuery = (SQLQuery) tempBO.getMainQuery();
			// DISTINCT is set on the main query before the field is selected, so each value comes
			// back once.
			maiQuery.setDistinct(true);			
			List<String> fieldIds = new ArrayList<String>();
			fieldIds.add(attrId);
			BusinessViewService.getInstance().updateSelectFields(tempClientId, maiQuery.getId(), fieldIds);
			tempBO.getOutputFieldList();
			
			// buildViewState sets the view state up for all rows and raw SQL. The next two lines
			// narrow it to a page size of 10000 with raw SQL off, so those two values win.
			BusinessViewState tempState = buildViewState(tempBO);		
			tempState.setRowsPerPage(10000);
			tempState.setRawSQL(false);
			tempKey = new DBSQLResultStoreKey(tempBO.getId(), tempState);
			tempStore = DBSQLResultStorePool.getInstance().borrowRequestObject(tempKey);					
			// Only grid index 0 is read, so the result holds at most one grid's worth of rows at
			// the page size set above.
			GridData data = tempStore.getGridData(0);
			int dataRowCount = data.getRowsCount();
			List<List<CellData>> dataList = data.getData();			
			for(int i=0;i<dataRowCount;i++){
				List<CellData> row =  dataList.get(i);
				CellData cd = row.get(0);
				String displayValue = cd.getDisplayValue();
				String value = "";
				// Numeric cells give their raw value through String.valueOf. String cells give
				// their string value, and every other type falls back to the display text. A
				// DOUBLE cell therefore may show a formatted display value beside an unformatted
				// raw value.
				if(cd.getType() == ValueType.DOUBLE ||cd.getType() == ValueType.INTEGER || cd.getType() == ValueType.LONG){
					value = String.valueOf(cd.getValue());
				}else if(cd.getType() == ValueType.STRING){
					value = cd.getStringValue();
				}else{
					value = cd.getDisplayValue();
				}
				rtn.add(new String[]{value,displayValue});
			}
		}finally{
			try {
				DBSQLResultStorePool.getInstance().returnObject(tempKey, tempStore);
			} catch (Exception e) {							
			}
			FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(tempClientId);	
		}
		return rtn;
	}
	
	/**
	 * Turns a view's output fields into a report state. For each field the runtime field found by
	 * id supplies the id and format, and the alias falls back to the name when blank. The fixed
	 * settings that follow ask for no sorting, no filter, no subtotal and all rows, with charsets
	 * and driver type copied from the view's data source.
	 */
	private BusinessViewState buildViewState(BusinessViewBO bo){
		BusinessViewState state = new BusinessViewState();
		state.setRawSQL(true);
		List<ReportField> reportOutList = new ArrayList<ReportField>();
		List<BusinessViewOutputFieldBO> viewOutList = bo.getOutputFieldList();
		Document doc = XmlUtility.newDocument();
		for(BusinessViewOutputFieldBO field : viewOutList){
			Element tmpElem = doc.createElement("field");
			ReportField rField = new ReportField(tmpElem);

		 	AbstractFieldBO oField = MetaDataRuntimeContext.getInstance()
                   .searchAbstractFieldBO(field.getId());
		 	
		 	rField.setId(oField.getId());
		 	String tmpAlias = oField.getAlias();
		 	if(tmpAlias==null || tmpAlias.trim().equals("")){
		 		tmpAlias = oField.getName();
		 	}
		 	rField.setAlias(tmpAlias);
		 	rField.setFormat(oField.getDataFormat());
		 	reportOutList.add(rField);
		 	
		 	// When the output field refers to another view output field, that field's transform
		 	// rule and format override the format set a few lines above. They are also written
		 	// onto the shared runtime field oField, so the change outlives this call.
		 	AbstractFieldBO refField= field.getReferencedField();
			if (refField != null && refField instanceof BusinessViewOutputFieldBO) 
			{
				BusinessViewOutputFieldBO fieldBO = (BusinessViewOutputFieldBO) refField;
				rField.setTransformRule(fieldBO.getTransformRule());
				rField.setFormat(fieldBO.getDataFormat());
				oField.setDataFormat(fieldBO.getDataFormat());
				oField.setTransformRule(fieldBO.getTransformRule());
			}
		}
		state.setOutputFields(reportOutList);
		state.setOrderBys(new ArrayList<>());
		state.setRowsPerPage(Integer.MAX_VALUE);
		state.setSimpleFilter(null);
		state.setParamValues(new HashMap());
		state.setOutputParameters(bo.getOutputParameters());
		state.setDbType(bo.getDataSource().getDriverType());
		state.setCharset(bo.getDataSource().getDbCharset());
		state.setToCharset(bo.getDataSource().getDbToCharset());
		state.setSubtotal(null);
		state.setTransmitRelatedField(null);
		state.setTransmitTempTableName(null);
		// The retrieve-count setting is fixed at 1 for every state built here.
		state.setRetrieveCountSettingValue(1);
		return state;
	}
	
	/**
	 * Creates an attribute that buckets a referenced attribute's values into named groups. define
	 * is JSON with "name", "dataType" and "dataFormat" plus the grouping keys read by
	 * getGroupingExp. The name is used as name, alias and description. The grouping, SQL-building,
	 * insight, geo and association settings come from the referenced attribute. It returns null if
	 * refAttrId is not in the client's attribute map.
	 */
	public BusinessAttribute generatCustomGroupingBusinessAttribute(
			String clientId, String parentBusinessObjectId, String refAttrId,
			String define) {
		BusinessAttribute refAttr = getBusinessAttribute(clientId, refAttrId);
		if (refAttr != null) {
			JSONObject config = JSONObject.fromString(define);
			String name = config.optString("name");
			// ValueType.valueOf throws IllegalArgumentException if "dataType" is missing or not a
			// constant name, so define must carry a valid type.
			ValueType dataType = ValueType.valueOf(config.optString("dataType"));
			String format = config.optString("dataFormat");
			String exp = getGroupingExp(refAttr.getDataSource(),config,dataType,refAttr.getDataType(),refAttr.getExpressionText());
			return createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
					name, name, name, dataType, format, "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
					refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
		}
		return null;
	}
	//生成自定义分组的SQL表达式
	private String getGroupingExp(DataSource ds, JSONObject config, ValueType dataType, ValueType refDataType, String refExp){
		StringBuffer sb = new StringBuffer();
		String groupType = config.optString("groupType");
		String currentName = null;
		// Only the exact string "false" in "asSingle" limits output to the item named by
		// "currentName". Any other value, or a missing key, keeps currentName null, and then every
		// item is emitted.
		if(StringUtil.equals("false", config.optString("asSingle"))){
			currentName = config.optString("currentName");
		}
		//others item
		boolean mergeOtherIntoOneItem = config.optBoolean("mergeIntoOneItem", true);
		String otherName = config.optString("otherName");
		
		JSONArray configArray = config.optJSONArray("valueList");
		// Access switch takes a flat comma-separated list of condition, value pairs. itemCount
		// counts emitted items rather than array positions, so skipped items leave no stray
		// commas.
		if(ds.getDriverType() == DBType.ACCESS){
			sb.append(" switch( ");
			if(StringUtil.equals("enum", groupType)){
				int itemCount = 0;
				for(int i = 0; i<configArray.length(); i++){
					JSONObject configItem = configArray.optJSONObject(i);
					String name = configItem.optString("name");
					if(StringUtil.isNullOrEmpty(currentName) || StringUtil.equals(currentName, name)){
						if(itemCount!=0){
							sb.append(",");
						}
						sb.append(refExp).append(" in (");
						String enumData = configItem.optString("enumData");
						// "enumData" is JSON text for an array of arrays, and element 0 of each
						// inner array is the value. Values are quoted with the source type
						// refDataType; the group label is quoted with the new attribute's type.
						// For items ["A"] and ["B"] with label G1, all strings, the result is:
						// refExp in ('A','B') , 'G1'.
						JSONArray items = JSONArray.fromString(enumData);
						for(int j = 0; j<items.length(); j++){
							if(j != 0){
								sb.append(",");
							}
							sb.append(getQuoteValue(ds.getDriverType(), refDataType, items.optJSONArray(j).optString(0)));
						}
						sb.append(") , ").append(getQuoteValue(ds.getDriverType(), dataType, name));
						itemCount++;
					}					
				}
			}
			else if(StringUtil.equals("range", groupType)){
				int itemCount = 0;
				for(int i = 0; i<configArray.length(); i++){
					JSONObject configItem = configArray.optJSONObject(i);
					String name = configItem.optString("name");
					if(StringUtil.isNullOrEmpty(currentName) || StringUtil.equals(currentName, name)){
						if(itemCount!=0){
							sb.append(",");
						}
						String minValue = configItem.optString("minValue");
						String maxValue = configItem.optString("maxValue");
						// Ranges are half-open: the minimum is inclusive (>=) and the maximum
						// exclusive (<). A missing bound drops that side. Min "0", max "100" and
						// label "Low" with integer source and string label give: refExp >=  0 and
						// refExp <100 , 'Low'.
						if(StringUtil.isNullOrEmpty(minValue) && !StringUtil.isNullOrEmpty(maxValue)){
							sb.append(refExp).append(" < ").append(getQuoteValue(ds.getDriverType(), refDataType, maxValue));
						}
						else if(!StringUtil.isNullOrEmpty(minValue) && !StringUtil.isNullOrEmpty(maxValue)){	
							sb.append(refExp).append(" >=  ").append(getQuoteValue(ds.getDriverType(), refDataType, minValue)).append(" and ")
							  .append(refExp).append(" <").append(getQuoteValue(ds.getDriverType(), refDataType, maxValue));
						}
						else if(!StringUtil.isNullOrEmpty(minValue) && StringUtil.isNullOrEmpty(maxValue)){
							sb.append(refExp).append(" >= ").append(getQuoteValue(ds.getDriverType(), refDataType, minValue));
						}
						sb.append(" , ").append(getQuoteValue(ds.getDriverType(), dataType, name));	
						itemCount++;
					}
				}				
			}			
			sb.append(" )");
		}
		else{
			// CASE branch: each selected item adds a WHEN ... THEN clause in valueList order. SQL
			// picks the first WHEN that matches, so items listed earlier win where enum lists or
			// ranges overlap.
			sb.append("( case ");
			if(StringUtil.equals("enum", groupType)){
				for(int i = 0; i<configArray.length(); i++){
					JSONObject configItem = configArray.optJSONObject(i);
					String name = configItem.optString("name");
					if(StringUtil.isNullOrEmpty(currentName) || StringUtil.equals(currentName, name)){
						sb.append(" when ").append(refExp).append(" in (");
						String enumData = configItem.optString("enumData");
						JSONArray items = JSONArray.fromString(enumData);
						for(int j = 0; j<items.length(); j++){
							if(j != 0){
								sb.append(",");
							}
							sb.append(getQuoteValue(ds.getDriverType(), refDataType, items.optJSONArray(j).optString(0)));
						}
						// Enum example: items ["A"] and ["B"] named G1, all strings, give " when
						// refExp in ('A','B') then 'G1'".
						sb.append(") then ").append(getQuoteValue(ds.getDriverType(), dataType, name));
					}					
				}
			}
			else if(StringUtil.equals("range", groupType)){
				for(int i = 0; i<configArray.length(); i++){
					JSONObject configItem = configArray.optJSONObject(i);
					String name = configItem.optString("name");
					if(StringUtil.isNullOrEmpty(currentName) || StringUtil.equals(currentName, name)){
						String minValue = configItem.optString("minValue");
						String maxValue = configItem.optString("maxValue");
						if(StringUtil.isNullOrEmpty(minValue) && !StringUtil.isNullOrEmpty(maxValue)){
							sb.append(" when ").append(refExp).append(" < ").append(getQuoteValue(ds.getDriverType(), refDataType, maxValue));
						}
						else if(!StringUtil.isNullOrEmpty(minValue) && !StringUtil.isNullOrEmpty(maxValue)){	
							sb.append(" when ").append(refExp).append(" >=  ").append(getQuoteValue(ds.getDriverType(), refDataType, minValue)).append(" and ")
							  .append(refExp).append(" <").append(getQuoteValue(ds.getDriverType(), refDataType, maxValue));
						}
						else if(!StringUtil.isNullOrEmpty(minValue) && StringUtil.isNullOrEmpty(maxValue)){
							sb.append(" when ").append(refExp).append(" >= ").append(getQuoteValue(ds.getDriverType(), refDataType, minValue));
						}
						sb.append(" then ").append(getQuoteValue(ds.getDriverType(), dataType, name));		
					}					
				}				
			}
			// The ELSE decides what happens to values outside every group. With merging off,
			// unmatched rows keep their own value of refExp. With merging on and an "otherName",
			// they get that label. With merging on and no label, only ClickHouse gets an ELSE, a
			// type-specific value from ClickHouseUtil; elsewhere SQL CASE yields NULL.
			if(!mergeOtherIntoOneItem){
				sb.append(" else ").append(refExp);
			}
			else if (!StringUtil.isNullOrEmpty(otherName)){
				sb.append(" else ").append(getQuoteValue(ds.getDriverType(), dataType, otherName));
			}
			else{
				if(ds.getDriverType() == DBType.CLICK_HOUSE)
					sb.append(" else ").append(ClickHouseUtil.getClickHouseOtherValue(dataType.name()));
			}
			sb.append(" end)");		
		}
		return sb.toString();
	}

	/**
	 * A value counts as numeric when BigDecimal accepts it after trimming, so "-2.5" and "1e3"
	 * pass and "12a" does not. Null is not numeric. The caller emits the untrimmed text.
	 */
	private boolean isNumericLiteral(String value) {
		if (value == null) {
			return false;
		}
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Engines in the first group treat backslash as an escape character inside string literals.
	 * There, backslashes are doubled first and then each quote gets a backslash, so O'Brien
	 * becomes O\'Brien. The order matters: doubling second would also double the backslashes just
	 * added for quotes. Every other engine gets the standard doubled quote, O''Brien.
	 */
	private String escapeStringLiteral(DBType dbType, String value) {
		if (value == null) {
			return null;
		}
		switch (dbType) {
		case MYSQL:
		case INFOBRIGHT:
		case GBASE:
		case ALIYUN_ANALYTIC_DB:
		case CLICK_HOUSE:
		case HADOOP_HIVE:
		case SPARK_SQL:
		case IMPALA:
			return value.replace("\\", "\\\\").replace("'", "\\'");
		default:
			return value.replace("'", "''");
		}
	}

	/**
	 * Renders a value as an SQL literal of the given type for the given database. Only INTEGER and
	 * DOUBLE values that parse as numbers go in unquoted; other types, LONG included, fall to the
	 * quoted-string branch. Date, datetime and time values get an engine-specific conversion
	 * wrapper.
	 */
	private String getQuoteValue(DBType dbType, ValueType dataType, String value) {
		if (dataType == ValueType.INTEGER || dataType == ValueType.DOUBLE) {
			if (isNumericLiteral(value)) {
				return value;
			}
			return new StringBuilder().append('\'').append(escapeStringLiteral(dbType, value))
					.append('\'').toString();
		} else if (dataType == ValueType.DATE || dataType == ValueType.DATETIME
				|| dataType == ValueType.TIME) {
			// The value is escaped once, before any wrapper is chosen, so every date case below
			// builds on escaped text. Access also drops '#' characters, because '#' delimits its
			// date literals.
			value = escapeStringLiteral(dbType, value);

			switch (dbType) {
			case ORACLE:
			case ORACLE_OCI:
			case TIMESTEN:
				return new StringBuilder().append("to_date('").append(value)
						.append("', 'yyyy-MM-dd HH24:MI:SS')").toString();
			case ACCESS:
				return new StringBuilder().append("#").append(value == null ? null : value.replace("#", "")).append("#")
						.toString();
			// dataType here is always DATE, DATETIME or TIME, so each inner if-chain in this and
			// the following cases returns. The next case label is never reached by fall-through.
			case TERADATA:
			case TERADATA_V12:
				if (dataType == ValueType.DATE) { // cast('20090506' as date
					// format 'YYYYMMDD')
					return new StringBuilder().append("cast('")
							.append(value)
							.append("' as date format 'YYYY-MM-DD')").toString();
				} else if (dataType == ValueType.DATETIME) {
					return new StringBuilder()
							.append("cast('")
							.append(value)
							.append("' as timestamp format 'YYYY-MM-DDBHH:MI:SS')")
							.toString();
				} else if (dataType == ValueType.TIME) {
					return new StringBuilder().append("cast('").append(value)
							.append("' as time format 'HH:MI:SS')").toString();
				}
			case PRESTO:
                // Presto literals get the JVM's default time-zone id appended after the value.
                // DATE and DATETIME both become TIMESTAMP literals, and TIME a TIME literal.
                String timeZone = Calendar.getInstance().getTimeZone().getID();
				if (dataType == ValueType.DATE) {
                    return new StringBuilder().append("TIMESTAMP '")
                            .append(value).append(" ").append(timeZone).append("'")
                            .toString();
                } else if (dataType == ValueType.DATETIME) {
					return new StringBuilder().append("TIMESTAMP '")
							.append(value).append(" ").append(timeZone).append("'")
							.toString();
				} else if (dataType == ValueType.TIME) {
					return new StringBuilder().append("TIME '").append(value)
							.append(" ").append(timeZone).append("'").toString();
				}
            case CLICK_HOUSE:
                if (dataType == ValueType.DATE) {
                    return new StringBuilder().append("toDate( '").append(value).append("')").toString();
                } else if (dataType == ValueType.DATETIME) {
                    // A ClickHouse DATETIME value shorter than 19 characters, such as a bare date,
                    // is trimmed and gets " 00:00:00" appended before toDateTime.
                    if(value.length() < 19){
                        value = value.trim() + " 00:00:00";
                    }
                    return new StringBuilder().append("toDateTime( '").append(value).append("')").toString();
                } else if (dataType == ValueType.TIME) {
                    return new StringBuilder().append("toDateTime( '").append(value).append("')").toString();
                }
			case MYSQL:
			case INFOBRIGHT:
			case GBASE:
			case ALIYUN_ANALYTIC_DB:
				if (dataType == ValueType.DATE) {
					return new StringBuilder()
							.append("str_to_date('")
							.append(value)
							.append("', '%Y-%m-%d')")
							.toString();
				} else if (dataType == ValueType.DATETIME) {
					return new StringBuilder()
							.append("str_to_date('")
							.append(value)
							.append("', '%Y-%m-%d %T')")
							.toString();
				} else if (dataType == ValueType.TIME) {
					return new StringBuilder()
							.append("str_to_date('")
							.append(value)
							.append("', '%T')")
							.toString();
				}
			// GBASE8T passes the value to to_date without a format mask. GBASE8S_V84 gives an
			// explicit format mask.
			case GBASE8T:
				return new StringBuilder()
						.append("to_date('")
						.append(value).append("')").toString();
			case GBASE8S_V84:
				return new StringBuilder().append("to_date('")
						.append(value).append("','%Y-%m-%d')").toString();
			// Engines not listed get the escaped value in plain single quotes, leaving the
			// database to convert it.
			default:
				return new StringBuilder().append('\'').append(value)
						.append('\'').toString();
			}
		} else {
			return new StringBuilder().append('\'').append(escapeStringLiteral(dbType, value))
					.append('\'').toString();
		}
	}
	
	//产生所有的时间层级的业务属性，按年、半年、季、月、旬、周、日的顺序生成，引用属性不是日期类型时返回空列表
	public List<BusinessAttribute> generatTimeLevelBusinessAttribute(String clientId,String parentBusinessObjectId,String refAttrId,String hierarchy){
		// The hierarchy string is read as letter codes: Y year, X half-year, Q quarter, M month, T
		// ten-day period, W week, D day. Each level present creates one STRING attribute under the
		// given parent. The output follows this fixed sequence whatever the letter order, and a
		// repeated letter adds nothing. hierarchy must not be null. A source that is not a date or
		// datetime attribute yields an empty list.
		List<BusinessAttribute> rtn = new ArrayList<BusinessAttribute>();
		BusinessAttribute attr;
		String exp;
		BusinessAttribute refAttr = getBusinessAttribute(clientId, refAttrId);
		if(refAttr!=null && (refAttr.getDataType() == ValueType.DATE || refAttr.getDataType() == ValueType.DATETIME)){
			//年
			String yearName = StringUtil.getLanguageValue("Year");
			//半年
			String halfyearName = StringUtil.getLanguageValue("Half_year");
			//季
			String quarterName = StringUtil.getLanguageValue("Quarter");
			//月
			String monthName = StringUtil.getLanguageValue("Month");
			//旬
			String tendaysName = StringUtil.getLanguageValue("DEKAD");
			//周
			String weekName = StringUtil.getLanguageValue("Week");
			//日
			String dayName= StringUtil.getLanguageValue("Day");

			// Each level's expression wraps the source attribute's own expression, so the
			// generated attributes compute from the same column or formula.
			String refExp = refAttr.getExpressionText();
			if(hierarchy.indexOf("Y")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_YEAR,refExp);
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						yearName,yearName,yearName, ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				// The time level is set after creation. It is what getBusinessAttributesDataType
				// later reports in place of STRING.
				attr.setTimeLevel(ATTRIBUTE_YEAR);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("X")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_HALFYEAR,refExp);
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						halfyearName,halfyearName,halfyearName, ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_HALFYEAR);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("Q")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_QUARTER,refExp);
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						quarterName,quarterName, quarterName ,ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_QUARTER);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("M")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_MONTH,refExp);				
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						monthName,monthName, monthName, ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_MONTH);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("T")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_TENDAYS,refExp);				
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						tendaysName,tendaysName, tendaysName, ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_TENDAYS);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("W")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_WEEK,refExp);				
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						weekName,weekName, weekName, ValueType.STRING, "", "",exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_WEEK);
				rtn.add(attr);
			}
			if(hierarchy.indexOf("D")!=-1){
				exp = getTimeExp(refAttr.getDataSource(),ATTRIBUTE_DAY,refExp);
				attr = createBusinessAttribute2(clientId, parentBusinessObjectId, null, 
						dayName,dayName, dayName, ValueType.STRING, "", "", exp, refAttr.getIsInGroup(), refAttr.getIsBuildSql(), refAttr.getAsInsightCaclField(), refAttr.getGeo(),
						refAttr.getAssociationPropertyId(), refAttr.getAssociationPropertyName());
				attr.setTimeLevel(ATTRIBUTE_DAY);
				rtn.add(attr);
			}
		}
		return rtn;
	}
	
	/**
	 * Chooses the SQL for one time level by database. A level that a supported database's branch
	 * does not handle, such as half-year on OBASE, Access or Sybase, returns null, and that null
	 * is stored as the attribute's expression. An unsupported database throws
	 * DATABASE_NOT_SUPPORT, and so does week on Kylin and Teradata. Half-year and ten-day results
	 * embed localized labels.
	 */
	private String getTimeExp(DataSource ds,String timeLevel,String refExp){
		String exp = null;
		String firstHalf = StringUtil.getLanguageValue("mc.first");
        String secondHalf = StringUtil.getLanguageValue("mc.second");
		String middle = StringUtil.getLanguageValue("mc.middle");
		// 获取系统管理中配置的星期一为一周的第几天
		SystemConfig systemConfig = SystemConfigService.getInstance().getSystemConfig("CUSTOM_WEEK_SETTING");
		String customWeek = systemConfig == null ? "0" : systemConfig.getValue();
		int dayOffset = Integer.valueOf(customWeek);
		if(ds.getDriverType() == DBType.MSSQL || ds.getDriverType() == DBType.VERTICA || ds.getDriverType() == DBType.PRESTO) {
			// JAVA时间的DAY_OF_WEEK，以周日为星期的第一天，算1，而MSSQL和VERTICA以周一为星期的第一天，算1，所以要做一次转换
			if(dayOffset == 0){
				dayOffset = 1;
			} else {
				dayOffset = 8 - dayOffset;
			}
		}
		// MySQL, Infobright and GBase: date_format extracts the parts, and convert(..., char)
		// turns year, month and day into strings. Half-year, quarter and ten-day values come from
		// CASE over the month or day number.
		if(ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT || ds.getDriverType() == DBType.GBASE){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "convert( date_format( "+refExp+", '%Y') , char)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN date_format( "+refExp+" , '%m')"
					+" IN (1,2,3,4,5,6) THEN '"+firstHalf+"' "
					+"WHEN date_format("+refExp+" , '%m')"
					+" IN (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN date_format( "+refExp+" , '%m') IN (1,2,3) THEN '1' "
					+"WHEN date_format( "+refExp+" , '%m') IN (4,5,6) THEN '2' "
					+"WHEN date_format( "+refExp+" , '%m') IN (7,8,9) THEN '3' "
					+"WHEN date_format( "+refExp+" , '%m') IN (10,11,12) THEN '4' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "convert( date_format( "+refExp+" , '%m'), char)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				// Ten-day labels carry the prefixes _1Tendays_, _2Tendays_ and _3Tendays_ in front
				// of the localized first, middle and second texts. Days 1-10, 11-20 and 21-31 map
				// to them in that order.
				exp = "(CASE WHEN date_format( "+refExp+" , '%d')"
					+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"' "
					+"WHEN date_format("+refExp+" , '%d')"
					+" BETWEEN 11 AND 20  THEN '_2Tendays_"+middle+"' "
					+"WHEN date_format("+refExp+" , '%d')"
					+" BETWEEN 21 AND 31  THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String yearSqlPart = "SUBSTR(CONVERT(YEARWEEK(DATE_ADD("+refExp+",INTERVAL "+ dayOffset +" DAY),3),CHAR),1,4)";
				// 周部分
				String weekSqlPart = "SUBSTR(CONVERT(YEARWEEK(DATE_ADD("+refExp+",INTERVAL "+ dayOffset +" DAY),3),CHAR),5,2)";
				// Week: the date is shifted by dayOffset days and passed to YEARWEEK mode 3, which
				// returns the year digits followed by a two-digit week. Characters 1-4 become the
				// year and 5-6 the week, joined as "<year>-W<week>".
				exp = "CONCAT(CONCAT(" + yearSqlPart + ",'-W')," + weekSqlPart + ")";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "convert( date_format( "+refExp+" , '%d'), char)";
			}
		}else if(ds.getDriverType() == DBType.OBASE){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "year( "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "quarter( "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "month( "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "day( "+refExp+" )";
			}
		}else if(ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "convert( date_format( "+refExp+", '%Y') , char)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN date_format( "+refExp+" , '%m') IN (1,2,3) THEN '1' "
					+"WHEN date_format( "+refExp+" , '%m') IN (4,5,6) THEN '2' "
					+"WHEN date_format( "+refExp+" , '%m') IN (7,8,9) THEN '3' "
					+"WHEN date_format( "+refExp+" , '%m') IN (10,11,12) THEN '4' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "convert( date_format( "+refExp+" , '%m'), char)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "convert( date_format( "+refExp+" , '%d'), char)";
			}
		}else if(ds.getDriverType() == DBType.MSSQL){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				// CONVERT style 121 gives a string that starts yyyy-mm-dd. Substrings at 1-4, 6-7
				// and 9-10 therefore give year, month and day as zero-padded text.
				exp = "SUBSTRING(CONVERT(varchar, "+refExp+" , 121),1,4)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){			
				exp = "(CASE WHEN DATEPART(MONTH, "+refExp+" )" 
					+" IN (1,2,3,4,5,6) THEN '"+firstHalf+"' "
					+"WHEN DATEPART(MONTH, "+refExp+" )" 
					+" IN (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				// DATENAME returns the quarter number as text, so MSSQL needs no CASE for
				// quarters.
				exp = "DATENAME(quarter , "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "SUBSTRING(CONVERT(varchar, "+refExp+" , 121),6,2)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "SUBSTRING(CONVERT(varchar, "+ refExp +",121),1,4)"; 
				// 当前年1月1日
				String firstDay = " CONVERT(DATE,SUBSTRING(CONVERT(varchar, "+ refExp +",121),1,4) + '0101',112)";
				// 周部分
				String weekSql = "(CASE WHEN DATEPART(DW,"+ firstDay +") <=  "+ dayOffset +
						" THEN (CASE WHEN DATEPART(DW,"+ refExp +")  <="+ dayOffset +" THEN DATEPART(WK,"+ refExp +")" +
								" ELSE DATEPART(WK,"+ refExp +") + 1 END ) " +
						" ELSE (CASE WHEN DATEPART(DW,"+ refExp +")  <="+ dayOffset +" THEN DATEPART(WK,"+ refExp +") - 1" +
								" ELSE DATEPART(WK,"+ refExp +") END ) END)";
				// The week number comes from DATEPART(WK), moved up or down by one after comparing
				// the weekday of January 1 and of the value with dayOffset. It is padded to two
				// digits, so week 7 prints as "07". MSSQL joins strings with '+', unlike the '||'
				// used by most branches.
				String weekSqlPart =  "(CASE WHEN " + weekSql + " < 10 THEN '0' + CONVERT(VARCHAR, " + weekSql + ")" +
						" ELSE CONVERT(VARCHAR," + weekSql + " ) END)"; 
				exp = yearSqlPart + " + '-W' + " + weekSqlPart;
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN datepart(dd, "+refExp+" ) " 
						+" BETWEEN 1 AND 10 "
						+" THEN '_1Tendays_"+firstHalf+"'"
						+" WHEN datepart(dd, "+refExp +") BETWEEN 11 AND 20 "
						+" THEN '_2Tendays_"+middle +"'"
						+" WHEN datepart(dd, "+refExp +") "
						+" BETWEEN 21 AND 31 "
						+" THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "SUBSTRING(CONVERT(varchar, "+refExp+" , 121),9,2)";
			}
		}else if(ds.getDriverType() == DBType.HADOOP_HIVE || ds.getDriverType() == DBType.SPARK_SQL 
                || ds.getDriverType() == DBType.XINGHUAN || ds.getDriverType() == DBType.HUAWEI){
			// Hive, Spark SQL and the two other engines grouped with them use YEAR, QUARTER and
			// MONTH with CAST or LPAD, so months and days come out as two-digit text such as "03".
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){			
				exp = "CAST( YEAR( "+refExp+" ) AS STRING)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN QUARTER("+refExp+" ) "
					+"IN (1,2) THEN '"+firstHalf+"' "
					+"WHEN QUARTER("+refExp +" ) IN (3,4) THEN '"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "CAST( QUARTER("+refExp+")  AS STRING )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "LPAD( MONTH( "+refExp+" ),2,'0')";				
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "CASE WHEN MONTH(DATE_ADD("+refExp+","+ dayOffset +")) = 1 and "
									+" WEEKOFYEAR(DATE_ADD("+refExp+","+ dayOffset +")) > 51 "
									+" THEN CAST(YEAR(DATE_ADD("+refExp+","+ dayOffset +")) -1 AS STRING)"
									+" ELSE CAST(YEAR(DATE_ADD("+refExp+","+ dayOffset +")) AS STRING) END";
				// 周部分
				String weekSqlPart = "LPAD(WeekOfYear(DATE_ADD("+refExp+","+ dayOffset +")),2,'0')";
				// Week: the date is moved dayOffset days by DATE_ADD and numbered by WEEKOFYEAR. A
				// shifted date in January with a week above 51 belongs to the last week of the
				// year before, so its year is lowered by one.
				exp = "concat( concat(" + yearSqlPart  + ", '-W'), " + weekSqlPart + ")";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN DAY("+refExp+")" 
						+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"'"
						+" WHEN DAY("+refExp +")"
						+" BETWEEN 11 AND 20  THEN '_2Tendays_"+middle +"'"
						+" WHEN DAY("+refExp +")"
						+" BETWEEN 21 AND 31  THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "LPAD( DAY("+refExp+"  ),2,'0')";
			}
		}else if(ds.getDriver().toLowerCase().indexOf("phoenix") != -1){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "TO_CHAR( YEAR("+refExp+") ,'####') ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN MONTH( "+refExp+" ) in (1,2,3) THEN '1' "
					+"WHEN MONTH( "+refExp+" ) in (4,5,6) THEN '2' "
					+"WHEN MONTH( "+refExp+" ) in (7,8,9) THEN '3' "
					+"WHEN MONTH( "+refExp+" ) in (10,11,12) THEN '4'"
					+"END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "(CASE WHEN MONTH("+refExp+") <10 THEN '0' || TO_CHAR(MONTH("+refExp
					+")) ELSE TO_CHAR(MONTH("+refExp+")) END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "(CASE WHEN DAYOFMONTH("+refExp+") <10 THEN '0' || TO_CHAR(DAYOFMONTH("+refExp
					+")) ELSE TO_CHAR(DAYOFMONTH("+refExp+")) END) ";
			}
		}else if(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI
			|| ds.getDriverType() == DBType.DB2 || ds.getDriverType() == DBType.DB2_V9 || ds.getDriverType() == DBType.DB2_400
			|| ds.getDriverType() == DBType.KINGBASE || ds.getDriverType() == DBType.SHENTONG || ds.getDriverType() == DBType.POSTGRESQL
			|| ds.getDriverType() == DBType.GAUSSDB || ds.getDriverType() == DBType.GREENPLUM || ds.getDriverType() == DBType.HANA
			|| ds.getDriverType() == DBType.DAMENG || ds.getDriverType() == DBType.DAMENG_V6
                || ds.getDriverType() == DBType.TIMESTEN || ds.getDriverType() == DBType.KINGBASEANALYTICS || ds.getDriverType() == DBType.ALIYUN_MAX_COMPUTE
                || ds.getDriver().toLowerCase().indexOf("netezza") != -1){
			// Oracle-style group: TO_CHAR format masks give the parts as text. 'mm' and 'dd' are
			// already zero-padded. Half-year and ten-day values first turn the text back into
			// numbers with TO_NUMBER for the CASE tests.
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){				
				exp = "TO_CHAR( "+refExp+" , 'yyyy')";				
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN TO_NUMBER(TO_CHAR( "+refExp+" , 'mm'))" 
					+" IN (1,2,3,4,5,6) THEN '"+firstHalf+"' "
					+"WHEN TO_NUMBER(TO_CHAR( "+refExp+" , 'mm'))" 
					+" IN (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				// MaxCompute gets QUARTER() here; the other engines in the group use the 'q'
				// format mask.
				if(ds.getDriverType() == DBType.ALIYUN_MAX_COMPUTE) {
					exp = "QUARTER( "+refExp+" )";
				} else {
					exp = "TO_CHAR( "+refExp+" , 'q')";
				}
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "TO_CHAR( "+refExp+" , 'mm')";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN TO_NUMBER(TO_CHAR( "+refExp+" , 'dd'))" 
					+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"' "
					+"WHEN TO_NUMBER(TO_CHAR("+refExp+" , 'dd'))" 
					+" BETWEEN 11 AND 20  THEN '_2Tendays_"+middle+"' "
					+"WHEN TO_NUMBER(TO_CHAR("+refExp+" , 'dd'))" 
					+" BETWEEN 21 AND 31  THEN '_3Tendays_"+secondHalf+"' "
					+"ELSE '' END) ";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_WEEK) && 
					(ds.getDriverType() == DBType.POSTGRESQL || ds.getDriverType() == DBType.GREENPLUM)) {
				// 年份部分
				String yearSqlPart = "(CASE WHEN (TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset +
						" DAY','mm'),'fm99') = 1 " +
						" AND TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','iw'),'fm99') > 51)" +
						" THEN TO_CHAR(TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','yyyy')," +
						"'fm9999') - 1,'fm9999')" +
						" WHEN (TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','mm')," +
						"'fm99') = 12 " +
						" AND TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','iw')," +
						"'fm99') = 1)" +
						" THEN TO_CHAR(TO_NUMBER(TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','yyyy'),'fm9999') + 1," +
						"'fm9999')" +
						" ELSE TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','yyyy')" +
						" END)";
				// 周部分
				String weekSqlPart = "TO_CHAR(" + refExp + " + INTERVAL '" + dayOffset + " DAY','iw')";
				// PostgreSQL and Greenplum week, built from the 'iw' week number of the shifted
				// date. Its branch must stay ahead of the generic week branch below, which would
				// otherwise catch these drivers too. It shifts with an INTERVAL and uses 'fm'
				// number masks. The year is lowered by one for January dates in week 52 or higher,
				// and raised by one for December dates in week 1.
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
			} else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "(CASE WHEN (TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'mm')) = 1 " +
						" AND TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'iw')) > 51)" +
						" THEN TO_CHAR(TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'yyyy')) - 1)" +
						" WHEN (TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'mm')) = 12 " +
						" AND TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'iw')) = 1)" +
						" THEN TO_CHAR(TO_NUMBER(TO_CHAR("+ refExp +" + "+ dayOffset +",'yyyy')) + 1)" +
						" ELSE TO_CHAR("+ refExp +" + "+ dayOffset +",'yyyy')" +
						" END)";
				// 周部分
				String weekSqlPart =  "TO_CHAR("+ refExp +" + "+ dayOffset +",'iw')"; 
				// Generic week for the rest of the group. It applies the same year correction as
				// the PostgreSQL form but adds dayOffset as a bare number of days to the date.
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "TO_CHAR( "+refExp+" , 'dd')";
			}
		}else if(ds.getDriverType() == DBType.CLICK_HOUSE) {
		    if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
                exp = "toString(toYear( "+refExp+" )) ";
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
                exp = "if(toMonth(" + refExp + ") < 7, '" + firstHalf + "', '" + secondHalf + "')";
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
                exp = "toString(toInt32(ceil(toMonth( " + refExp + " )/3))) ";
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)) {
                exp = "if(toMonth(" + refExp + ") < 10, '0' || toString(toMonth(" + refExp + ")), toString(toMonth(" + refExp + ")))";
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)) {
                // 年份部分
                String yearSqlPart = "toString(toYear(toDate(" + refExp + ") + " + dayOffset + "))";
                // 周部分
                String weekSql = "( (toDate(" + refExp + ") + " + dayOffset +
                        " - toDayOfWeek(toDate(" + refExp + " ) + " + dayOffset + ")" +
                        " - toStartOfYear(" +	refExp + ") + toDayOfWeek(toStartOfYear(" +	refExp + "))) / 7 + 1)";

				// ClickHouse week: the shifted date minus its weekday, minus the start of the year
				// plus that day's weekday, divided by 7, plus 1. The number is padded to two
				// digits before being joined to the shifted date's year.
				String weekSqlPart = "(case when " + weekSql + " < 10 then '0' || toString(" + weekSql +
						") else toString(" + weekSql + ") end)";
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)) {
                exp = "if(toDayOfMonth( " + refExp + " ) < 11, '_1Tendays_" + firstHalf + "' ," +
                        " if(toDayOfMonth( " + refExp + " ) < 21, '_2Tendays_" + middle + "', '_3Tendays_" + secondHalf + "'))";
            }else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)) {
                exp = "if(toDayOfMonth( " + refExp + " ) < 10, '0' || toString(toDayOfMonth( " + refExp + " )), toString(toDayOfMonth( " + refExp + " )))";
			}
		}else if(ds.getDriverType() == DBType.GBASE8S_V84) {
			if (StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)) {
				exp = "to_char( " + refExp + " ,'%Y')";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)) {
				exp = "cast(quarter( " + refExp + ") as varchar)";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)) {
				exp = "to_char( " + refExp + " ,'%m')";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_DAY)) {
				exp = "to_char( " + refExp + " ,'%d')";
			}
		}else if(ds.getDriverType() == DBType.GBASE8T) {
			if (StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)) {
				exp = "to_char( " + refExp + " ,'yyyy')";
			} else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = " (CASE QUARTER("+refExp+") WHEN 1 THEN '"+firstHalf+"' "
						+"WHEN 2 THEN '"+firstHalf+"' WHEN 3 then '"+secondHalf+"' "
						+"WHEN 4 THEN '"+secondHalf+"' ELSE '' END)";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)) {
				exp = "cast(quarter( " + refExp + ") as varchar)";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)) {
				exp = "to_char( " + refExp + " ,'mm')";
			} else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
					// 年份部分
					String yearSqlPart = "to_char("+ refExp +" + INTERVAL("+ dayOffset +") DAY TO DAY, 'yyyy')";
					// 周部分
					String toD =  refExp +" + INTERVAL("+dayOffset+") DAY TO DAY";
					// GBASE8T week: the date shifted by dayOffset, rebuilt with MDY, is measured
					// from January 1. The distance plus that day's WEEKDAY, divided by 7, is
					// rounded up with CEIL.
					String weekSql = "CEIL( ( MDY(MONTH("+ toD +"),DAY("+ toD +"),YEAR("+ toD +")" +
							" ) - MDY(1,1,"+ "YEAR("+ toD +"))" +
							" + WEEKDAY( MDY(1, 1, YEAR("+ toD +"))) ) / 7)";
				String weekSqlPart = "(case when " + weekSql + " < 10 then '0' || " + weekSql +
						" else '' || " + weekSql + " end)";
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)) {
				exp = "(CASE WHEN DAY( " + refExp + ")" +
						" BETWEEN 1 AND 10 THEN '_1Tendays_" + firstHalf + "'" +
						" WHEN DAY(" + refExp + ") BETWEEN 11 AND 20  THEN '_2Tendays_" + middle + "' " +
						" WHEN DAY(" + refExp + ") BETWEEN 21 AND 31  THEN '_3Tendays_" + secondHalf + "' " +
						"ELSE '' END) ";
			} else if (StringUtil.equals(timeLevel, ATTRIBUTE_DAY)) {
				exp = "to_char( " + refExp + " ,'dd')";
			}
		}else if(ds.getDriverType() == DBType.VERTICA){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "TO_CHAR(YEAR( "+refExp+" ))";
				
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = " (CASE QUARTER("+refExp+") WHEN 1 THEN '"+firstHalf+"' "
					+"WHEN 2 THEN '"+firstHalf+"' WHEN 3 then '"+secondHalf+"' "
					+"WHEN 4 THEN '"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "TO_CHAR(QUARTER( "+refExp+" ))";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "TO_CHAR(MONTH( "+refExp+" ))";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "CAST(YEAR("+refExp+") AS VARCHAR)"; 
				// 当前年1月1日
				String firstDay = " DATE(YEAR("+refExp+") || '-01-01')";
				// 周部分
				String weekSql = "(CASE WHEN DATE_PART('DOW',"+ firstDay +") <=  "+ dayOffset + 
								" THEN (CASE WHEN DATE_PART('DOW',"+ refExp +")  <="+ dayOffset +" THEN WEEK("+ refExp +")" +
										" ELSE WEEK("+ refExp +") + 1 END ) " +
								" ELSE (CASE WHEN DATE_PART('DOW',"+ refExp +")  <="+ dayOffset +" THEN WEEK("+ refExp +") - 1" +
										" ELSE WEEK("+ refExp +") END ) END)";
				// Vertica week: WEEK() is moved by one after comparing the day-of-week of January
				// 1 and of the value with dayOffset, as in the MSSQL form. It is padded to two
				// digits and joined to the plain year.
				String weekSqlPart =  "(CASE WHEN " + weekSql + " < 10 THEN '0' || " + weekSql +
										" ELSE '' || " + weekSql + " END)"; 
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN DAY( "+refExp+" )" 
						+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"' "
						+" WHEN DAY("+refExp+")" 
						+" BETWEEN 11 AND 20 THEN '_2Tendays_"+middle+"' "
						+" WHEN DAY("+refExp+")"
						+" BETWEEN 21 AND 31 THEN '_3Tendays_"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "TO_CHAR(DAY( "+refExp+" ))";
			}
		}else if(ds.getDriverType() == DBType.ACCESS){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "YEAR( "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "IIF( MONTH("+refExp+") BETWEEN 1 AND 3 ,1,IIF (MONTH("+refExp
					+") BETWEEN 4 AND 6,2,IIF(MONTH("+refExp+") BETWEEN 7 AND 9,3,4) ) )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "MONTH( "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "DAY( "+refExp+" ) ";
			}
		}else if(ds.getDriverType() == DBType.PRESTO){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "DATE_FORMAT( "+refExp+", '%Y')";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = " (CASE QUARTER("+refExp+") WHEN 1 THEN '"+firstHalf+"' "
					+"WHEN 2 THEN '"+firstHalf+"' WHEN 3 then '"+secondHalf+"' "
					+"WHEN 4 THEN '"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = " (CASE QUARTER("+refExp
					+") when 1 then '1' when 2 then '2' when 3 then '3' when 4 then '4' else '' end)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "DATE_FORMAT( "+refExp+", '%m')";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "CAST(YEAR("+refExp+") AS VARCHAR)"; 
				// 当前年1月1日
				String firstDay = " DATE(YEAR("+refExp+") || '-01-01')";
				// 周部分
				String weekSql = "(CASE WHEN DAY_OF_WEEK("+ firstDay +") <=  "+ dayOffset + 
								" THEN (CASE WHEN DAY_OF_WEEK("+ refExp +")  <="+ dayOffset +" THEN WEEK("+ refExp +")" +
										" ELSE WEEK("+ refExp +") + 1 END ) " +
								" ELSE (CASE WHEN DAY_OF_WEEK("+ refExp +")  <="+ dayOffset +" THEN WEEK("+ refExp +") - 1" +
										" ELSE WEEK("+ refExp +") END ) END)";
				String weekSqlPart =  "(CASE WHEN " + weekSql + " < 10 THEN '0' || " + weekSql +
										" ELSE '' || " + weekSql + " END)"; 
				exp = yearSqlPart + " || '-W' || " + weekSqlPart;
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN DAY( "+refExp+" )" 
						+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"' "
						+" WHEN DAY("+refExp+")" 
						+" BETWEEN 11 AND 20 THEN '_2Tendays_"+middle+"' "
						+" WHEN DAY("+refExp+")"
						+" BETWEEN 21 AND 31 THEN '_3Tendays_"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "DATE_FORMAT( "+refExp+", '%d') ";
			}
		}else if(ds.getDriverType() == DBType.SYBASE){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){				
				exp = "DATEPART(yy, "+refExp+" )";				
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "DATEPART(qq, "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "DATEPART(mm, "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "DATEPART(dd, "+refExp+" )";
			}
		}
		else if(ds.getDriverType() == DBType.KYLIN){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "CAST (EXTRACT(YEAR FROM "+refExp+" ) AS VARCHAR(4))";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN EXTRACT(MONTH FROM "+refExp+" ) "
						+"IN (1,2,3,4,5,6) THEN '"+firstHalf+"' "
						+"WHEN EXTRACT(MONTH FROM "+refExp+" )"
						+" IN (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN EXTRACT(MONTH FROM "+refExp+" ) "
						+"IN (1,2,3) THEN '1' "
						+"WHEN EXTRACT(MONTH FROM "+refExp+" )" 
						+" IN (4,5,6) THEN '2' "
						+"WHEN EXTRACT(MONTH FROM "+refExp+" )" 
						+" IN (7,8,9) THEN '3' "
						+"WHEN EXTRACT(MONTH FROM "+refExp+" )" 
						+" IN (10,11,12) THEN '4' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "( CASE WHEN EXTRACT(MONTH FROM " + refExp + " ) < 10 "
						+" THEN '0' || CAST(EXTRACT(MONTH FROM " + refExp + ") AS VARCHAR(2))"
						+" ELSE CAST(EXTRACT(MONTH FROM " + refExp + ") AS VARCHAR(2)) END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				throw new QuararixException(CommonErrorCode.DATABASE_NOT_SUPPORT);
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN EXTRACT(DAY FROM "+refExp+") BETWEEN 1 AND 10 "
						+"THEN '_1Tendays_"+firstHalf+"'"
						+" WHEN EXTRACT(DAY FROM "+refExp+" ) BETWEEN 11 AND 20 "
						+"THEN '_2Tendays_"+middle+"'"
						+" WHEN EXTRACT(DAY FROM "+refExp+" ) BETWEEN 21 AND 31 "
						+" THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "(CASE WHEN EXTRACT(DAY FROM " + refExp + " ) < 10 "
					+" THEN '0' || CAST(EXTRACT(DAY FROM " + refExp + ") AS VARCHAR(2))"
					+" ELSE CAST(EXTRACT(DAY FROM " + refExp + ") AS VARCHAR(2)) END)";
			}
		}
		else if(ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12){
			// Teradata returns numeric EXTRACT results for year, month and day, and CASE text for
			// half-year, quarter and ten-day. Week throws.
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){				
				exp = "EXTRACT(YEAR FROM "+refExp+" )";				
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN EXTRACT(MONTH FROM "+refExp+" ) IN (1,2,3,4,5,6) THEN '"+firstHalf+"' "
					+"WHEN EXTRACT(MONTH FROM "+refExp +" ) IN (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN EXTRACT(MONTH FROM "+refExp+" ) IN (1,2,3) THEN '1' "
					+"WHEN EXTRACT(MONTH FROM "+refExp +" ) IN (4,5,6) THEN '2' "
					+"WHEN EXTRACT(MONTH FROM "+refExp +" ) IN (7,8,9) THEN '3' "
					+"WHEN EXTRACT(MONTH FROM "+refExp +" ) IN (10,11,12) THEN '4' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "EXTRACT(MONTH FROM "+refExp+" )";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				throw new QuararixException(CommonErrorCode.DATABASE_NOT_SUPPORT);
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN EXTRACT(DAY FROM "+refExp+") BETWEEN 1 AND 10 "
					+"THEN '_1Tendays_"+firstHalf+"' "
					+" WHEN EXTRACT(DAY FROM "+refExp+") BETWEEN 11 AND 20 "
					+"THEN '_2Tendays_"+middle+"' "
					+" WHEN EXTRACT(DAY FROM "+refExp+") BETWEEN 21 AND 31 "
					+"THEN '_3Tendays_"+secondHalf+" ' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "EXTRACT(DAY FROM "+refExp+" ) ";
			}
			
		}
		else if(ds.getDriverType() == DBType.IMPALA){
			// Impala mirrors the Hive week logic but CASTs WEEKOFYEAR to STRING before LPAD. Month
			// and day are likewise padded to two characters.
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "CAST( YEAR( "+refExp+" ) AS STRING) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN MONTH( "+refExp+" ) in (1,2,3,4,5,6) THEN '"+firstHalf+"' "
					+ "WHEN MONTH( "+refExp+" ) in (7,8,9,10,11,12) THEN '"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "(CASE WHEN MONTH( "+refExp+" ) in (1,2,3) THEN '1' "
					+"WHEN MONTH( "+refExp+" ) in (4,5,6) THEN '2' "
					+"WHEN MONTH( "+refExp+" ) in (7,8,9) THEN '3' "
					+"WHEN MONTH( "+refExp+" ) in (10,11,12) THEN '4'"
					+"END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "LPAD(CAST(MONTH( "+refExp+" ) AS STRING),2,'0') ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "CASE WHEN MONTH(DATE_ADD("+refExp+","+ dayOffset
						+")) = 1 and "
						+" WEEKOFYEAR(DATE_ADD("+refExp+","
						+ dayOffset +")) > 51 "
						+" THEN CAST(YEAR(DATE_ADD("+refExp+","
						+ dayOffset +")) -1 AS STRING)"
						+" ELSE CAST(YEAR(DATE_ADD("+refExp+","
						+ dayOffset +")) AS STRING) END";
				// 周部分
				String weekSqlPart = "LPAD(CAST(WeekOfYear(DATE_ADD("+refExp+","
						+ dayOffset +")) AS STRING),2,'0')";
				exp = "concat( concat(" + yearSqlPart  + ", '-W'), " + weekSqlPart + ")";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN DAY("+refExp+")" 
						+" BETWEEN 1 AND 10 THEN '_1Tendays_"+firstHalf+"'"
						+" WHEN DAY("+refExp +")"
						+" BETWEEN 11 AND 20  THEN '_2Tendays_"+middle +"'"
						+" WHEN DAY("+refExp +")"
						+" BETWEEN 21 AND 31  THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "LPAD(CAST(DAY( "+refExp+" ) AS STRING),2,'0') ";
			}
		}else if(ds.getDriverType() == DBType.INFORMIX){
			if(StringUtil.equals(timeLevel, ATTRIBUTE_YEAR)){
				exp = "YEAR (" + refExp + ")";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_HALFYEAR)){
				exp = "(CASE WHEN MONTH ("+ refExp +") in (1,2,3,4,5,6) then '"+ firstHalf +"'"
						+" WHEN MONTH ("+ refExp +") in (7,8,9,10,11,12) THEN '"+ secondHalf +"' ELSE '' END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_QUARTER)){
				exp = "'' || ceil(MONTH("+ refExp +") / 3)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_MONTH)){
				exp = "(CASE WHEN MONTH ("+ refExp +") < 10 " 
						+" THEN '0' || MONTH("+ refExp +")"
						+" ELSE '' || MONTH("+ refExp +") END)";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_WEEK)){
				// 年份部分
				String  yearSqlPart = "'' || YEAR("+refExp+" + "+ dayOffset +" UNITS DAY)"; 
				// 周部分
				String toD =  refExp +" + "+dayOffset+"UNITS DAY";
				String weekSql = "CEIL( ( MDY(MONTH("+ toD +"),DAY("+ toD +"),YEAR("+ toD +")" +
						" ) - MDY(1,1,"+ "YEAR("+ toD +"))" +
						" + WEEKDAY( MDY(1, 1, YEAR("+ toD +"))) ) / 7)";
				String weekSqlPart = "(CASE WHEN " + weekSql + " < 10 THEN '0' || " + weekSql + 
										" ELSE '' || " + weekSql + " END)"; 
				exp = yearSqlPart + " || '-W' || "+ weekSqlPart;
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_TENDAYS)){
				exp = "(CASE WHEN DAY( "+ refExp +") BETWEEN 1 AND 10 "
						+"THEN '_1Tendays_"+firstHalf+"'"
						+" WHEN DAY("+refExp +") BETWEEN 11 AND 20  THEN '_2Tendays_"+middle+"' "
						+" WHEN DAY("+refExp +") BETWEEN 21 AND 31  THEN '_3Tendays_"+secondHalf+"' ELSE '' END) ";
			}else if(StringUtil.equals(timeLevel, ATTRIBUTE_DAY)){
				exp = "(CASE WHEN DAY ("+ refExp +") < 10 "
					+" THEN '0' || DAY ("+ refExp +") "
					+" ELSE '' || DAY ("+ refExp +") END) ";
			}
		}else{
			// Reached by any driver type not matched above and not recognized by driver name.
			// Callers get DATABASE_NOT_SUPPORT rather than a null expression.
			throw new QuararixException(CommonErrorCode.DATABASE_NOT_SUPPORT);
		}
		
		return exp;
	}
	/**
	 * Convenience form that passes a null table name to createBusinessAttribute2.
	 */
	public BusinessAttribute createBusinessAttribute(String clientId, String parentBusinessObjectId, String name, String alias, String desc,
													  ValueType valueType, String format, String condition, String expression, TakePartInGroup isInGroup, boolean isBuildSql,
													  boolean asInsightCaclField,String geo, String associationPropertyId, String associationPropertyName) {
		return createBusinessAttribute2(clientId, parentBusinessObjectId, null, name, alias, desc,valueType,format,condition,
				expression, isInGroup, isBuildSql, asInsightCaclField, geo,associationPropertyId,associationPropertyName);
	}
	
	/**
	 * Builds a changed attribute from explicit values, attaches it to a registered parent, marks
	 * the parent changed, and registers the attribute. The parent must be in the client's object
	 * map, or pObject.getAttributes() fails. The id has the form BIZATTR.<data source name>.<theme
	 * name>.<name>, so name uniqueness is left to callers such as getNewName.
	 */
	public BusinessAttribute createBusinessAttribute2(String clientId,
						String parentBusinessObjectId, String tableName, String name, String alias,
						String desc, ValueType valueType, String format,
						String condition, String expression, TakePartInGroup isInGroup,
						boolean isBuildSql, boolean asInsightCaclField,String geo, String associationPropertyId, String associationPropertyName) {
		BusinessAttribute attribute = new BusinessAttribute();
		attribute.setChange(true);
		attribute.setName(name);
		attribute.setAlias(alias);
		attribute.setDesc(desc);
		attribute.setDataType(valueType);
		attribute.setDataFormat(format);
		attribute.setCondition(condition);
		attribute.setExpressionText(expression);
		attribute.setIsInGroup(isInGroup);
		attribute.setIsBuildSql(isBuildSql);
		attribute.setAsInsightCaclField(asInsightCaclField);
		attribute.setGeo(geo);
		attribute.setAssociationPropertyId(associationPropertyId);
		attribute.setAssociationPropertyName(associationPropertyName);
		BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);
		attribute.setObject(pObject);
		BusinessTheme theme = getTheme(clientId);
		attribute.setTheme(theme);
		attribute.setDataSource(theme.getDataSource());
		String attributeId = buildBizAttrID(theme, tableName, name);
		attribute.setId(attributeId);
		// The parent's attribute list is created on first use. Appending keeps creation order
		// until getBusinessObjectChildren sorts the list again.
		List<BusinessAttribute> attrList = pObject.getAttributes();
		if (attrList == null) {
			attrList = new ArrayList<BusinessAttribute>();
			attrList.add(attribute);
			pObject.setAttributes(attrList);
		} else {
			attrList.add(attribute);
		}
		pObject.setChange(true);
		getClientAttribute(clientId).put(attributeId, attribute);
		return attribute;
	}

	/**
	 * 根据业务属性添加业务属性
	 * @param clientId
	 * @param parentBusinessObjectId
	 * @param tableName
	 * @param clientBizAttr
	 * @return
	 */
	public BusinessAttribute createBusinessAttributeFromObj(String clientId, String parentBusinessObjectId, String tableName, BusinessAttribute clientBizAttr) {
		// Copies an existing attribute's definition, including aggregation, time-level and
		// time-calculation settings and its transform rule, into a new attribute. The copy is
		// bound to the target parent and to this client's theme. The id comes from the source's
		// name, so copying within one theme repeats the source id and replaces its map entry.
		BusinessAttribute attribute = new BusinessAttribute();
		attribute.setChange(true);
		attribute.setName(clientBizAttr.getName());
		attribute.setAlias(clientBizAttr.getAlias());
		attribute.setDesc(clientBizAttr.getDesc());
		attribute.setDataType(clientBizAttr.getDataType());
		attribute.setDataFormat(clientBizAttr.getDataFormat());

		attribute.setCondition(clientBizAttr.getCondition());
		attribute.setExpressionText(clientBizAttr.getExpressionText());
		attribute.setIsInGroup(clientBizAttr.getIsInGroup());
		attribute.setIsBuildSql(clientBizAttr.getIsBuildSql());
		attribute.setAsInsightCaclField(clientBizAttr.getAsInsightCaclField());
		attribute.setGeo(clientBizAttr.getGeo());
		attribute.setAggregationMode(clientBizAttr.getAggregationMode());
		attribute.setTimeLevel(clientBizAttr.getTimeLevel());
		attribute.setAssociationPropertyId(clientBizAttr.getAssociationPropertyId());
		attribute.setAssociationPropertyName(clientBizAttr.getAssociationPropertyName());
		attribute.setTimeCalcFunction(clientBizAttr.getTimeCalcFunction());
		attribute.setTimeCalcLevel(clientBizAttr.getTimeCalcLevel());
		attribute.setTimeCalcText(clientBizAttr.getTimeCalcText());
		attribute.setTransformRule(clientBizAttr.getTransformRule());

		BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);
		attribute.setObject(pObject);
		BusinessTheme theme = getTheme(clientId);
		attribute.setTheme(theme);
		attribute.setDataSource(theme.getDataSource());

		String attributeId = buildBizAttrID(theme, tableName, clientBizAttr.getName());
		attribute.setId(attributeId);
		List<BusinessAttribute> attrList = pObject.getAttributes();
		if (attrList == null) {
			attrList = new ArrayList<BusinessAttribute>();
			attrList.add(attribute);
			pObject.setAttributes(attrList);
		} else {
			attrList.add(attribute);
		}
		pObject.setChange(true);
		getClientAttribute(clientId).put(attributeId, attribute);
		return attribute;
	}

	/**
	 * Checks whether a name is taken, case-insensitively in the session. For objects it scans the
	 * registered objects and, in "UPDATE" mode, also asks the store. For attributes it first loads
	 * the attributes of every registered object, then scans them and looks up the persisted
	 * attribute under the computed id. For themes it passes the theme itself to the store check,
	 * not the name argument. Any other type returns false.
	 */
	public boolean isExistName(String clientId, String themeType, String name, String type){
		if(CatalogElementType.BUSINESS_OBJECT.name().equals(type)){
			HashMap<String, BusinessObject> objetsHash = getClientBusinessObject(clientId);
			for (Entry<String, BusinessObject> tmp : objetsHash.entrySet()) {
				if(name.equalsIgnoreCase(tmp.getValue().getName())){
					return true;
				}
			}
			// 在编辑业务主题是需要调用数据库后台进行查找,是否有重名(同级或不同级)
			if("UPDATE".equalsIgnoreCase(themeType) &&
					MetaDataServiceImpl.getInstance().isBusinessObjectNameExist(getTheme(clientId), name)){
				return true;
			}
		}else if(CatalogElementType.BUSINESS_ATTRIBUTE.name().equals(type)){
			HashMap<String, BusinessObject> objetsHash = getClientBusinessObject(clientId);
			for (Entry<String, BusinessObject> tmp : objetsHash.entrySet()) {
				// Listing each registered object's attributes puts them into the attribute map, so
				// the scan below also sees attributes that were never opened individually.
				getChildBusinessAttributes(clientId,tmp.getValue().getId());
			}
			HashMap<String, BusinessAttribute> bObject = getClientAttribute(clientId);
			for (Entry<String, BusinessAttribute> tmp : bObject.entrySet()) {
				if(name.equalsIgnoreCase(tmp.getValue().getName())){
					return true;
				}
			}
			// 在编辑业务主题是需要调用数据库后台进行查找,是否有重名(同级或不同级)
			BusinessTheme theme = getTheme(clientId);
			// This must produce the same form as buildBizAttrID, or the persisted lookup misses
			// existing attributes.
			String attrId = "BIZATTR."+theme.getDataSource().getName()+"."+theme.getName()+"."+ name;
			BusinessAttribute attr = MetaDataServiceImpl.getInstance().getBusinessAttribute(attrId);
			if(attr != null){
				String objId = attr.getObject().getId();
				// A persisted attribute whose object is in the session does not count as a clash.
				// That object's attributes were just scanned without a match, so the name is no
				// longer used there in the session copy.
				if(objetsHash.containsKey(objId)) {
					return false;
				} else {
					return true;
				}
			}
		}else if(CatalogElementType.BUSINESS_THEME.name().equals(type)){
			// 在编辑业务主题是需要调用数据库后台进行查找,是否有重名
			if(MetaDataServiceImpl.getInstance().isThemeNameExist(getTheme(clientId))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends a growing counter until isExistName reports the name free. i = -1 tries the bare
	 * name, then 0, 1 and so on. If "Amount" and "Amount0" are taken, the result is "Amount1". The
	 * loop has no upper bound.
	 */
	private String getNewName(String clientId, String themeType, String oldName, String type){
		String newName = oldName;
		for (int i = -1;; i++) {
			if (i != -1) {
				newName = oldName + i;
			}
			if (!isExistName(clientId, themeType, newName, type)) {
				return newName;
			}
		}
	}
	
	/**
	 * Checks a candidate alias, case-sensitively, against siblings. With a null parent it checks
	 * the theme's root objects; otherwise the parent's child objects and attributes. It then
	 * checks the persisted catalog children of the parent, or of the theme when the parent is
	 * null. The theme is used only when parentObj is null, which is why callers with a parent may
	 * pass null.
	 */
	public boolean isExistAlias(BusinessObject parentObj, String newName, BusinessTheme theme){
		List<BusinessObject> bizObjList = null;
		List<BusinessAttribute> bizAttrList = null;
		if(parentObj==null){
			bizObjList = theme.getRootObjects();
		}else{
			bizObjList = parentObj.getChildObjects();
			bizAttrList = parentObj.getAttributes();
		}
		if(bizObjList!=null){
			for(BusinessObject bizObj : bizObjList){
				if(newName.equals(bizObj.getAlias())){				
					return true;
				}
			}
		}
		if(bizAttrList!=null){
			for(BusinessAttribute bizAttr : bizAttrList){
				if(newName.equals(bizAttr.getAlias())){				
					return true;
				}
			}
		}
		
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		String parentId = parentObj==null?theme.getId():parentObj.getId();
		if(catalog.getCatalogElementById(parentId)!=null){
			List<? extends ICatalogElement> children = catalog.getChildElements(parentId);
			if(children!=null){
				for(ICatalogElement bizAttr : children){
					if(newName.equals(bizAttr.getAlias())){				
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Suffixes an alias the same way getNewName suffixes names: "Sales" clashes and becomes
	 * "Sales0", then "Sales1". An empty alias is returned unchanged and is never checked.
	 */
	private String getNewAlias(BusinessObject parentObj, String oldName, BusinessTheme theme){
		if("".equals(oldName)){
			return "";
		}
		String newName = oldName;
		for (int i = -1;; i++) {
			if (i != -1) {
				newName = oldName + i;
			}
			if (!isExistAlias(parentObj, newName, theme)) {
				return newName;
			}
		}
	}
	public BusinessAttribute createBusinessAttributeByField(String clientId,
			String themeType,String parentBusinessObjectId, String fieldId) {
		// Creates an attribute from a physical or view field. The field comes from metadata, else
		// from the view field DAO. A view output field is re-read through a briefly opened view.
		// Name and alias are made unique before the attribute is linked under the registered
		// parent.
		BusinessAttribute attribute = new BusinessAttribute();
		attribute.setChange(true);
		IField bField = MetaDataServiceImpl.getInstance().getField(fieldId);
		if(bField==null){
			bField = (IField) FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId);
		}
		if(bField instanceof BusinessViewOutputField){
			BusinessViewOutputField outputField = (BusinessViewOutputField) bField;
			BusinessView bizView = outputField.getView();
			Object[] objs = BusinessViewService.getInstance().openBusinessView(bizView.getId());
			String bizClientId = (String)objs[0];
			bField = BusinessViewService.getInstance().getOutputFieldByID(bizClientId, fieldId);
			BusinessViewService.getInstance().closeBusinessView(bizClientId);
		}
		
		String newName = getNewName(clientId, themeType, bField.getName(), CatalogElementType.BUSINESS_ATTRIBUTE.name());
		attribute.setName(newName);
		attribute.setDesc(bField.getDesc());
		attribute.setDataType(bField.getDataType());
		attribute.setDataFormat(bField.getDataFormat());
		// Field-based attributes start with an empty condition, AUTO grouping, SQL building on and
		// the insight flag off. The expression refers back to the source field by id.
		attribute.setCondition("");

		attribute.setIsInGroup(TakePartInGroup.AUTO);
		attribute.setIsBuildSql(true);
		attribute.setAsInsightCaclField(false);
		attribute.setExpressionText(ExpressionService.getInstance().getTextExprFromBaseFieldId(bField.getId()));

		BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);		
		attribute.setAlias(getNewAlias(pObject, bField.getAlias(), null));
		attribute.setObject(pObject);
		BusinessTheme theme = getTheme(clientId);
		attribute.setTheme(theme);
		attribute.setDataSource(theme.getDataSource());
		String attributeId = buildBizAttrID(theme, bField.getTable().getName(),
				newName);
		attribute.setId(attributeId);
		List<BusinessAttribute> attrList = pObject.getAttributes();
		if (attrList == null) {
			attrList = new ArrayList<BusinessAttribute>();
			attrList.add(attribute);
			pObject.setAttributes(attrList);
		} else {
			attrList.add(attribute);
		}
		pObject.setChange(true);
		getClientAttribute(clientId).put(attributeId, attribute);
		return attribute;
	}

	public BusinessAttribute createBusinessAttributeByCalfield(String clientId,
			String themeType, String parentBusinessObjectId, String fieldId) {
		// Creates an attribute from a calculated field. Unlike the field-based path, it carries
		// over the calculated field's condition, grouping and SQL-building flags, and always sets
		// the insight flag off. The parent must be registered in the client's object map.
		BusinessAttribute attribute = new BusinessAttribute();
		CalcField cField = MetaDataServiceImpl.getInstance().getCalcField(
				fieldId);
		String newName = getNewName(clientId, themeType, cField.getName(), CatalogElementType.BUSINESS_ATTRIBUTE.name());
		
		attribute.setChange(true);
		attribute.setName(newName);
		attribute.setDesc(cField.getDesc());
		attribute.setDataType(cField.getDataType());
		attribute.setDataFormat(cField.getDataFormat());
		attribute.setCondition(cField.getCondition());
		attribute.setExpressionText(ExpressionService.getInstance()

				.getTextExprFromBaseFieldId(cField.getId()));

		attribute.setIsInGroup(cField.getIsInGroup());

		attribute.setIsBuildSql(cField.getIsBuildSql());
		attribute.setAsInsightCaclField(false);

		BusinessObject pObject = getClientBusinessObject(clientId).get(parentBusinessObjectId);
		attribute.setAlias(getNewAlias(pObject, cField.getAlias(), null));
		
		
		attribute.setObject(pObject);

		BusinessTheme theme = getTheme(clientId);
		attribute.setTheme(theme);
		attribute.setDataSource(theme.getDataSource());
		String attributeId = buildBizAttrID(theme, null, newName);
		attribute.setId(attributeId);
		List<BusinessAttribute> attrList = pObject.getAttributes();
		if (attrList == null) {
			attrList = new ArrayList<BusinessAttribute>();
			attrList.add(attribute);
			pObject.setAttributes(attrList);
		} else {
			attrList.add(attribute);
		}
		pObject.setChange(true);
		getClientAttribute(clientId).put(attributeId, attribute);
		return attribute;
	}

	/**
	 * Session lookup only. It returns null for an attribute whose object has not been walked yet;
	 * getBusinessAttributeByIdWithTheme is the fallback that walks first.
	 */
	public BusinessAttribute getBusinessAttribute(String clientId,
			String businessAttributeId) {
		return getClientAttribute(clientId).get(businessAttributeId);
	}

	/**
	 * getBusinessAttribute 如果失败，试一下getBusinessAttributeByIdWithTheme
	 * @param clientId
	 * @param businessAttributeId
	 * @return
	 */
	public BusinessAttribute getBusinessAttributeByIdWithTheme(String clientId, String businessAttributeId){
		// On a miss it walks the whole tree with getAllBusinessAttribute, which registers every
		// reachable attribute, and then looks again. The second result can still be null for an id
		// that is not in the theme.
		BusinessAttribute attribute = getBusinessAttribute(clientId, businessAttributeId);
		if(attribute != null) {
			return attribute;
		}
		this.getAllBusinessAttribute(clientId);
		return this.getBusinessAttribute(clientId, businessAttributeId);
	}
	
	/**
	 * Collects the attributes of every object, depth first, each object's own attributes before
	 * those of its descendants. The root objects must already be registered, through
	 * getThemeChildren or creation; deeper objects are registered during the walk.
	 */
	public List<BusinessAttribute> getAllBusinessAttribute(String clientId){
		BusinessTheme businessTheme = getTheme(clientId);
		List<BusinessObject> rootObjects = businessTheme.getRootObjects();
		List<BusinessAttribute> list = new ArrayList<BusinessAttribute>();
		getAttributes(rootObjects, list, clientId);
		return list;
	}

	/**
	 * Recursive step. An empty or null list ends that branch. getChildBusinessObjects registers
	 * the children before the recursive call looks them up by id.
	 */
	private void getAttributes(List<BusinessObject> objs, List<BusinessAttribute> attrs, String clientId){
		if(null == objs || objs.size()==0){
			return;
		}
		for (BusinessObject obj : objs) {
			List<BusinessAttribute> attributes = getChildBusinessAttributes(clientId, obj.getId());
			if(attributes!=null){
				attrs.addAll(attributes);
			}
			List<BusinessObject> objects = getChildBusinessObjects(clientId, obj.getId());
			getAttributes(objects, attrs, clientId);
		}
	}
	
	/**
	 * Reads the persisted attribute through the DAO and ignores the session, so unsaved edits are
	 * not seen.
	 */
	public BusinessAttribute getBusinessAttributeByID(String businessAttributeId)
	{
		return FreeQueryDAOFactory.getBusinessAttributeDAO().load(businessAttributeId);
	}
	
	/**
	 * Deletes an object from the session tree. removeChild first unregisters the object's
	 * attributes and all descendant objects and their attributes. The object is then unlinked from
	 * its parent or the root list, added to the theme's deleted-object list, and unregistered. The
	 * id must be registered, or the first dereference fails.
	 */
	public void deleteBusinessObject(String clientId, String businessObjectId) {
		BusinessObject object = getClientBusinessObject(clientId).get(businessObjectId);
		removeChild(clientId, object);
		BusinessObject pObject = object.getParentObject();
		if (pObject == null) {
			getTheme(clientId).getRootObjects().remove(object);
		} else {
			pObject.getChildObjects().remove(object);
		}
		object.getTheme().getDeletedObjects().add(object);
		getClientBusinessObject(clientId).remove(businessObjectId);
	}

	/**
	 * Removes entries by value, scanning the whole map for each attribute or child, not by key. It
	 * stops at the first equal entry. Children are handled after their own subtree, so the deepest
	 * entries go first.
	 */
	private void removeChild(String clientId, BusinessObject object) {
		List<BusinessAttribute> attrList = object.getAttributes();
		if (attrList != null) {
			for (BusinessAttribute attr : attrList) {
				HashMap<String, BusinessAttribute> attrMap = getClientAttribute(clientId);
				Iterator<Entry<String, BusinessAttribute>> it = attrMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, BusinessAttribute> tmp = it.next();
					if (attr.equals(tmp.getValue())) {
						it.remove();
						break;
					}
				}
			}
		}
		List<BusinessObject> objectList = object.getChildObjects();
		if (objectList != null) {
			for (BusinessObject obj : objectList) {
				removeChild(clientId, obj);
				HashMap<String, BusinessObject> objMap = getClientBusinessObject(clientId);
				Iterator<Entry<String, BusinessObject>> it = objMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, BusinessObject> tmp = it.next();
					if (obj.equals(tmp.getValue())) {
						it.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Unlinks the attribute from its object, unregisters it, and adds it to the theme's
	 * deleted-attribute list. The id must be registered.
	 */
	public void deleteBusinessAttribute(String clientId, String businessAttributeId) {
		BusinessAttribute attr = getClientAttribute(clientId).get(businessAttributeId);
		BusinessObject object = attr.getObject();
		object.getAttributes().remove(attr);
		getClientAttribute(clientId).remove(businessAttributeId);
		object.getTheme().getDeletedAttrs().add(attr);
	}

	/**
	 * Overwrites an attribute's editable settings in place and flags it changed. Name, id and
	 * parent stay as they were, so references by id remain valid.
	 */
	public void updateBusinessAttribute(String clientId, String businessAttributeId, String alias, String desc, ValueType valueType,
			String format, String condition, String expression, TakePartInGroup isInGroup, boolean isBuildSql, boolean asInsightCaclField) {
		BusinessAttribute attr = getClientAttribute(clientId).get(businessAttributeId);
		attr.setChange(true);
		attr.setAlias(alias);
		attr.setDesc(desc);
		attr.setDataType(valueType);
		attr.setDataFormat(format);
		attr.setCondition(condition);
		attr.setIsInGroup(isInGroup);
		attr.setAsInsightCaclField(asInsightCaclField);
		attr.setExpressionText(expression);
		attr.setIsBuildSql(isBuildSql);
	}
	
	/**
	 * Like updateBusinessAttribute, but copies the full set, including geo, transform rule,
	 * aggregation, time level, association and time-calculation fields, from a template attribute.
	 * Name, id and owning object stay unchanged.
	 */
	public void updateBusinessAttributeEx(String clientId, String businessAttributeId, BusinessAttribute attribute) {
		BusinessAttribute attr = getClientAttribute(clientId).get(businessAttributeId);
		attr.setChange(true);
		attr.setAlias(attribute.getAlias());
		attr.setDesc(attribute.getDesc());
		attr.setDataType(attribute.getDataType());
		attr.setDataFormat(attribute.getDataFormat());
		attr.setCondition(attribute.getCondition());
		attr.setIsInGroup(attribute.getIsInGroup());
		attr.setExpressionText(attribute.getExpressionText());
		attr.setIsBuildSql(attribute.getIsBuildSql());
		attr.setAsInsightCaclField(attribute.getAsInsightCaclField());
		attr.setGeo(attribute.getGeo());
		attr.setTransformRule(attribute.getTransformRule());

		attr.setAggregationMode(attribute.getAggregationMode());
		attr.setTimeLevel(attribute.getTimeLevel());
		attr.setAssociationPropertyId(attribute.getAssociationPropertyId());
		attr.setAssociationPropertyName(attribute.getAssociationPropertyName());
		attr.setTimeCalcFunction(attribute.getTimeCalcFunction());
		attr.setTimeCalcLevel(attribute.getTimeCalcLevel());
		attr.setTimeCalcText(attribute.getTimeCalcText());
	}
	
	/**
	 * Moves a registered object under another registered object, or to the root when destParentId
	 * is null. It returns null if the object is not registered. The object is detached before its
	 * alias is made unique at the destination, so its own old entry there is not counted as a
	 * clash. Its id stays the same and the move is flagged.
	 */
	public BusinessObject moveBusinessObject(String clientId, String businessObjectId, String destParentId) {
		BusinessObject object = getClientBusinessObject(clientId).get(businessObjectId);
		if (object == null) {
			return null;
		}
		object.setMoved(true);
		BusinessObject oldParent = object.getParentObject();
		if (oldParent == null) {
			getTheme(clientId).getRootObjects().remove(object);
		} else {
			oldParent.getChildObjects().remove(object);
		}
		if (destParentId==null){
			BusinessTheme theme = getTheme(clientId);
			object.setAlias(getNewAlias(null, object.getAlias(), theme));
			theme.getRootObjects().add(object);
			object.setParentObject(null);
		} else {
			BusinessObject newParent = getClientBusinessObject(clientId).get(destParentId);
			object.setAlias(getNewAlias(newParent, object.getAlias(), null));
			List<BusinessObject> children = newParent.getChildObjects();
			if (children == null) {
				children = new ArrayList<BusinessObject>();
				children.add(object);
				newParent.setChildObjects(children);
			} else {
				children.add(object);
			}
			object.setParentObject(newParent);
		}
		return object;
	}
	
	public BusinessAttribute moveBusinessAttribute(String clientId,
			String businessAttributeId, String destParentId) {
		BusinessAttribute attr = getClientAttribute(clientId).get(businessAttributeId);
		BusinessObject oldParent = attr.getObject();
		// A move to the current parent does nothing. The ids are compared case-insensitively.
		if(oldParent.getId().equalsIgnoreCase(destParentId)){
			return attr;
		}
		oldParent.getAttributes().remove(attr);
		attr.setMoved(true);

		attr.setChange(true);
		// The destination must be a registered object. Unlike moveBusinessObject, there is no root
		// target for attributes.
		BusinessObject newParent = getClientBusinessObject(clientId).get(destParentId);
		// 别名需在目标业务对象下保持唯一
		attr.setAlias(getNewAlias(newParent, attr.getAlias(), null));
		
		attr.setObject(newParent);
		List<BusinessAttribute> attrList = newParent.getAttributes();
		if (attrList == null) {
			attrList = new ArrayList<BusinessAttribute>();
			attrList.add(attr);
			newParent.setAttributes(attrList);
		} else {
			attrList.add(attr);
		}
		return attr;
	}

	/**
	 * Returns a registered object's children and registers each of them. This is how objects below
	 * the roots become reachable by id. The parent itself must be registered.
	 */
	public List<BusinessObject> getChildBusinessObjects(String clientId, String businessObjectId) {
		List<BusinessObject> objectList = getClientBusinessObject(clientId).get(businessObjectId).getChildObjects();
		if (objectList != null) {
			for (BusinessObject object : objectList) {
				getClientBusinessObject(clientId).put(object.getId(), object);
			}
		}
		return objectList;
	}

	/**
	 * Stores a sorted child list back on a registered object.
	 */
	private void setChildBusinessObjects(String clientId, String businessObjectId, List list) {
		getClientBusinessObject(clientId).get(businessObjectId).setChildObjects(list);
	}

	/**
	 * Returns a registered object's attributes and registers each in the attribute map.
	 * isExistName and getAttributes rely on this side effect.
	 */
	public List<BusinessAttribute> getChildBusinessAttributes(String clientId,
			String businessObjectId) {
		List<BusinessAttribute> attrList = getClientBusinessObject(clientId).get(businessObjectId).getAttributes();
		if (attrList != null) {
			for (BusinessAttribute attr : attrList) {
				getClientAttribute(clientId).put(attr.getId(), attr);
			}
		}
		return attrList;
	}

	/**
	 * Stores a sorted attribute list back on a registered object.
	 */
	private void setChildBusinessAttributes(String clientId,
			String businessObjectId, List list) {
		getClientBusinessObject(clientId).get(businessObjectId).setAttributes(list);
	}
	
	/**
	 * 获取业务对象包含的(有引用权限)业务元素(属性)数据类型
	 * 
	 * @param businessObjectId
	 *            父节点ID
	 * @return 属性ID到属性数据类型的映射
	 */	
	public Map<String, String> getBusinessAttributesDataType(String businessObjectId){
		// Works on persisted data, not the session. It loads the object and throws UNKOWN_ERROR
		// with the id as detail when the object is missing. Only attributes that the catalog lists
		// as children with REF purview are included. Each maps to its time level when one is set,
		// otherwise to its data type name.
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		BusinessObject obj = FreeQueryDAOFactory.getBusinessObjectDAO().load(businessObjectId);
		if (obj == null) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(businessObjectId);
		}
		Map<String, String> dataTypes = new HashMap<String, String>();
		java.util.List<? extends ICatalogElement> children = catalog.getChildElementsWithPurviewType(businessObjectId, PurviewType.REF.toString());
		List<BusinessAttribute> attributes = obj.getAttributes();
		Set<String> set = new HashSet<String>();
		for (ICatalogElement child : children) {
			set.add(child.getId());
		}
		if (attributes != null) {
			for (BusinessAttribute bizAttr : attributes) {
				if (set.contains(bizAttr.getId())) {
					if(StringUtil.isNullOrEmpty(bizAttr.getTimeLevel())) {
						dataTypes.put(bizAttr.getId(), bizAttr.getDataType().toString());
					} else {
						dataTypes.put(bizAttr.getId(), bizAttr.getTimeLevel());
					}
				}
			}
		}
		return dataTypes;
	}
	
	/**
	 * Same decorated listing, restricted to elements with REF purview.
	 */
	public List<? extends ICatalogElement> getChildElements(String businessObjectId){
		return getChildElementsWithPurviewType(businessObjectId, PurviewType.REF.getName());
	}
	
	/**
	 * Returns the catalog's children of a persisted object and attaches relevant info to those
	 * that are attributes of that object. "dataType" holds the time level, or the data type when
	 * no level is set. "scope" is "|INSIGHT|" when an aggregation mode other than NULL or NONE is
	 * set, or a time-calculation function other than NULL, compared case-insensitively. Children
	 * that are not attributes of the object are returned without this info.
	 */
	public List<? extends ICatalogElement> getChildElementsWithPurviewType(String businessObjectId, String purviewType){
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		BusinessObject obj = FreeQueryDAOFactory.getBusinessObjectDAO().load(businessObjectId);
		if (obj == null) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(businessObjectId);
		}
		java.util.List<? extends ICatalogElement> children = catalog.getChildElementsWithPurviewType(businessObjectId, purviewType);
		List<BusinessAttribute> attributes = obj.getAttributes();
		Map<String, ICatalogElement> catalogElementMap = new HashMap<String, ICatalogElement>();
		for (ICatalogElement child : children) {
			catalogElementMap.put(child.getId(), child);
		}
		if (attributes != null) {
			for (BusinessAttribute bizAttr : attributes) {
				ICatalogElement catalogElement = catalogElementMap.get(bizAttr.getId());
				if (catalogElement == null) {
					continue;
				}
				Map<String, Object> relevantInfo = new HashMap<String, Object>();
				if(StringUtil.isNullOrEmpty(bizAttr.getTimeLevel())) {
					relevantInfo.put("dataType", bizAttr.getDataType().toString());
				} else {
					relevantInfo.put("dataType", bizAttr.getTimeLevel());
				}
				// Example: aggregation mode "sum" sets the scope. Mode "none" with no
				// time-calculation function does not.
				if (!(StringUtil.isNullOrEmpty(bizAttr.getAggregationMode()) || "NULL".equals(bizAttr.getAggregationMode().toUpperCase()) || "NONE".equals(bizAttr.getAggregationMode().toUpperCase()))
						|| (!(StringUtil.isNullOrEmpty(bizAttr.getTimeCalcFunction()) || "NULL".equals(bizAttr.getTimeCalcFunction().toUpperCase())))) {
					relevantInfo.put("scope", "|INSIGHT|");
				}
				((IRelevantInfo) catalogElement).setRelevantInfo(relevantInfo);
			}
		}
		return children;
	}	
	
	
	/**
	 * 获得业务属性的数据类型
	 * 
	 * @param attrId
	 * @return  属性数据类型
	 */
	public String getBusinessAttributeDataType(String attrId){
		// Reads the persisted attribute and throws UNKOWN_ERROR with the id as detail when none
		// exists.
		BusinessAttribute attr =  FreeQueryDAOFactory.getBusinessAttributeDAO().load(attrId);
		if(attr == null){
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(attrId);
		}
		return attr.getDataType().toString();
	}
	
	
	// 0: child businessobject
	// 1: child businessattribute
	// 2: child all
	public List<List> getBusinessObjectChildren(String clientId, String businessObjectId) {
		// Child objects and attributes are each sorted through the catalog and written back onto
		// the object, and then merged and sorted again. Slots 0 and 1 hold null when the object
		// has no list of that kind, while slot 2 is always a list, possibly empty. The object must
		// be registered in this client's map.
		List<List> ret = new ArrayList<List>();

		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		List objectList = getChildBusinessObjects(clientId, businessObjectId);
		if (objectList != null) {
			objectList = catalog.orderResource(objectList);
			setChildBusinessObjects(clientId, businessObjectId, objectList);
		}
		List attributeList = getChildBusinessAttributes(clientId, businessObjectId);
		if (attributeList != null) {
			attributeList = catalog.orderResource(attributeList);
			setChildBusinessAttributes(clientId, businessObjectId, attributeList);
		}
		List<IResource> allList = new ArrayList<IResource>();
		if (objectList != null) {
			allList.addAll(objectList);
		}
		if (attributeList != null) {
			allList.addAll(attributeList);
		}
		allList = catalog.orderResource(allList);

		ret.add(objectList);
		ret.add(attributeList);
		ret.add(allList);

		return ret;
	}

	/**
	 * Only the exact config text "true" turns global table links on; any other value or a missing
	 * one counts as off.
	 */
	public boolean isGlobalTableLinks() {
		SysParams key = SysParams.BUSINESSTHEME_GLOBALTABLELINKS;
		String value = ConfigService.getInstance().getConfigValue(key);
		return "true".equals(value);
	}

	/**
	 * Persists the session theme under a catalog parent and stores the returned id on the theme.
	 * The relation-pane XML is copied in only when table links are not global. A null
	 * relationPaneId clears the table-link view. The filter folder id recorded by createTheme or
	 * openTheme goes along, and may be null.
	 */
	public String saveAs(String clientId, String parentNodeId, String relationPaneId, String alias, String desc, String paneClientId) {
		BusinessTheme theme = getTheme(clientId);
		theme.setAlias(alias);
		theme.setDesc(desc);
		if (!isGlobalTableLinks()) {
			String defineXml = RelationPaneService.getInstance().getXml(paneClientId);
			theme.setDefineXml(defineXml);
		}
		if (relationPaneId == null) {
			theme.setTableLinkView(null);
		} else {
			theme.setTableLinkView(MetaDataServiceImpl.getInstance().getTableLinkView(relationPaneId));
		}

		String filtersId = getName2ClientIDMap().get(buildFilterFolderKey(theme));
		String themeId = MetaDataServiceImpl.getInstance().saveBizTheme(parentNodeId, theme, filtersId);
		theme.setId(themeId);

		OperationLog.getInstance().addOperationLog(CatalogElementType.BUSINESS_THEME, theme.getId(), theme.getAlias(), "", OperationType.BUSINESS_THEME_CREATE);

		return themeId;
	}

	/**
	 * Persists alias, description and, when table links are not global and a pane client id is
	 * given, the relation-pane XML. The theme must already have been saved, since updateBizTheme
	 * works on the existing record.
	 */
	public void update(String clientId, String alias, String desc, String paneClientId) {
		BusinessTheme theme = getTheme(clientId);
		theme.setAlias(alias);
		theme.setDesc(desc);
		if (!isGlobalTableLinks() && !StringUtil.isNullOrEmpty(paneClientId)) {
			String defineXml = RelationPaneService.getInstance().getXml(paneClientId);
			theme.setDefineXml(defineXml);
		}
		MetaDataServiceImpl.getInstance().updateBizTheme(theme);

		OperationLog.getInstance().addOperationLog(CatalogElementType.BUSINESS_THEME, theme.getId(), theme.getAlias(), "", OperationType.BUSINESS_THEME_UPDATE);

	}

	/**
	 * Deletes the theme's catalog node only when it has been saved, that is, when it has an id.
	 * The session state for clientId is left as it is.
	 */
	public void deleteElement(String clientId) {
		BusinessTheme theme = getTheme(clientId);
		String themeId = theme.getId();
		if (themeId != null) {
			FreeQueryModule.getInstance().getCatalogTreeModule().deleteCatalogElement(themeId);
		}
	}

	/**
	 * Drops only the object and attribute maps. The theme itself and its name-map entries stay in
	 * the session.
	 */
	public void cleanEnv(String clientId) {
		removeClientBusinessObject(clientId);
		removeClientAttribute(clientId);
	}
	
	/**
	 * Id form: BIZATTR.<data source name>.<theme name>.<attribute name>. isExistName rebuilds the
	 * same form for its store lookup.
	 */
	private String buildBizAttrID(BusinessTheme theme, String tableName, String fieldName) {
		StringBuilder builder = new StringBuilder("");
		builder.append("BIZATTR.").append(theme.getDataSource().getName()).append(".").append(theme.getName());
		if (!StringUtil.isNullOrEmpty(tableName)) {
		}
		builder.append(".").append(fieldName);
		return builder.toString();
	}

	/**
	 * Id form: BIZOBJ.<data source name>.<theme name>.<object name>. Ids use the theme name
	 * current when they are built, so objects created after updateTheme carry the new name while
	 * existing ones keep theirs.
	 */
	private String buildBizObjID(BusinessTheme theme, String name) {
		StringBuilder builder = new StringBuilder("");
		builder.append("BIZOBJ.").append(theme.getDataSource().getName()).append(".").append(theme.getName()).append(".").append(name);
		return builder.toString();
	}

	/**
	 * Opens the theme through the metadata service. It is true when the theme exists and dsId is
	 * null or matches its data source id, ignoring case. Any exception, including a theme without
	 * a data source, yields false.
	 */
	public boolean isAccessibleThemeNode(String themeId, String dsId) {
		try {
			BusinessTheme bizTheme = MetaDataServiceImpl.getInstance()
					.openBizTheme(themeId);
			if (bizTheme == null) {
				return false;
			}
			if (dsId == null || dsId.equalsIgnoreCase(bizTheme.getDataSource().getId())) {
				return true;
			} else {
				return  false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean isAccessibleThemeNode2(String themeId, String dsId) {
		// The purview check runs outside the try, so a denied REF access propagates to the caller
		// instead of returning false. The theme is then loaded straight from the DAO.
		CatalogTreeModule.getInstance().assertAccessible(themeId,
				PurviewType.REF);
		try {
			BusinessTheme bizTheme = getBusinessThemeById(themeId);
			if (bizTheme == null) {
				return false;
			}
			if (dsId == null
					|| dsId.equalsIgnoreCase(bizTheme.getDataSource().getId())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns null when no persisted theme has this id.
	 */
	public String getBizThemeDs(String themeId) {
		BusinessTheme bizTheme = getBusinessThemeById(themeId);
		if (bizTheme != null) {
			return bizTheme.getDataSource().getId();
		}
		return null;
	}

	public BusinessTheme getBusinessThemeById(String bizThemeId) {
		return FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
	}
	
	/**
	 * 检查时间计算公式中的嵌套的时间计算
	 * @param expr
	 */
	public Set<String> checkNested(String clientId, String expr) {
		// Finds references written as ^C_BIZATTR...^ in a time-calculation expression. Lookbehind
		// and lookahead keep the delimiters out of the match, and the lazy .*? stops at the next
		// '^'. For "^C_BIZATTR.d.t.a^ + ^C_BIZATTR.d.t.b^" both ids are found. It collects the
		// alias, else the name, of each session-registered referenced attribute that has a
		// time-calculation function. expr must not be null.
		Set<String> timeCalc = new HashSet<String>();
		String regex = "(?<=\\^C_)BIZATTR\\..*?(?=\\^)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(expr);
		while (m.find()) {
			String subAttrId = m.group();
			BusinessAttribute subAttr = getInstance().getBusinessAttribute(clientId, subAttrId);
			if (subAttr != null) {
				String fun = subAttr.getTimeCalcFunction();
				if (!StringUtil.isNullOrEmpty(fun)) {
					String name = subAttr.getAlias();
					if (StringUtil.isNullOrEmpty(name)) {
						name = subAttr.getName();
					}
					timeCalc.add(name);
				}
			}
		}
		return timeCalc;
	}
	
	public Set<String> checkNestedByAttrId(String clientId, String attrId) {
		if (!StringUtil.isNullOrEmpty(attrId)) {
			// Reads the attribute from the store, then checks its expression against the session's
			// attributes. An unknown or blank id gives an empty set.
			BusinessAttribute attr = getInstance().getBusinessAttributeByID(attrId);
			if (attr != null) {
				String expr = attr.getExpressionText();
				return checkNested(clientId, expr);
			}
		}
		return new HashSet<String>();
	}

	/**
	 * 检查所选的属性是否存在嵌套时间计算
	 * @param clientId
	 * @param expr
	 * @return
	 */
	public Set<String> checkContainsNested(String clientId, String expr) {
		// Looks two levels deep. For each attribute referenced in expr, it scans that attribute's
		// own expression for references to attributes with a time-calculation function. On the
		// first such reference it records the outer attribute's alias or name and moves on. The
		// same compiled pattern serves both levels. Each referenced attribute's expression must be
		// non-null.
		Set<String> nested = new HashSet<String>();
		//检查引用业务属性是否存在时间计算
		if (!StringUtil.isNullOrEmpty(expr)) {
			String regex = "(?<=\\^C_)BIZATTR\\..*?(?=\\^)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(expr);
			while (m.find()) {
				String attrId = m.group();
				BusinessAttribute attr = getInstance().getBusinessAttribute(clientId, attrId);
				if (attr != null) {
					String attrExpr = attr.getExpressionText();
					Matcher attrM = p.matcher(attrExpr);
					while (attrM.find()) {
						String subAttrId = attrM.group();
						BusinessAttribute subAttr = getInstance().getBusinessAttribute(clientId, subAttrId);
						if (subAttr != null) {
							String fun = subAttr.getTimeCalcFunction();
							if (!StringUtil.isNullOrEmpty(fun)) {
								String name = attr.getAlias();
								if (StringUtil.isNullOrEmpty(name)) {
									name = attr.getName();
								}
								nested.add(name);
								break;
							}
						}
					}
				}
			}
		}
		return nested;
	}
	
	/**
	 * 通过BIZATTR（业务属性）的id，查找关联信息
	 * @param id 被检查的BIZATTR的id 
	 * @return
	 */
	public List<BusinessAttrRefParam> getRefByAttrId(String id){
		// The DAO is keyed by attribute id and returns at most one link. This method returns null
		// when there is none, otherwise a one-element list.
		BusinessAttrRefParam temp = (FreeQueryDAOFactory.getBusinessAttrRefParamDAO().getOne(id));
		List<BusinessAttrRefParam> re=null;
		if(temp!=null){
			 re=new ArrayList<BusinessAttrRefParam>();
			 re.add(temp);
		}
		return re;
	}
	
	/**
	 * 获得所有关联该参数的业务属性
	 * @param id 参数id
	 * @return
	 */
	public List<BusinessAttrRefParam> getRefByParamId(String id){
		// Returns every link that points at the given parameter id.
		return FreeQueryDAOFactory.getBusinessAttrRefParamDAO().getByParamid(id);
	}
	
	/**
	 * 根据业务主题的id查找关联信息 
	 * @param id 业务主题id
	 * @return
	 */
	public List<BusinessAttrRefParam> getRefByThemeId(String id){
		// The first six characters of the given id are cut off before the DAO query by theme id.
		String subid=id.substring(6);
		return FreeQueryDAOFactory.getBusinessAttrRefParamDAO().getByThemeid(subid);
	}
	
	/**
	 * 将关联关系增加到数据库 
	 * @param paramid
	 * @param attrid
	 * @param opp
	 * @return
	 */
	public BusinessAttrRefParam addOneRef(String attrid,String paramid,String opp){
		//先是查找有没有已存在的id,如果有则更新，没有则插入
		BusinessAttrRefParam newone=null;
		// Upsert keyed on the attribute id, so an attribute has at most one parameter link. An
		// existing link gets the new parameter and operation; otherwise a link is created with a
		// UUID relation id.
		newone=(FreeQueryDAOFactory.getBusinessAttrRefParamDAO().getOne(attrid));
		if(newone == null){
			newone=new BusinessAttrRefParam();
			newone.setRelationid(UUIDGenerator.generate());
			newone.setAttrid(attrid);
			newone.setOperation(opp);
			newone.setParamid(paramid);
			FreeQueryDAOFactory.getBusinessAttrRefParamDAO().save(newone);
		}else{
			newone.setAttrid(attrid);
			newone.setOperation(opp);
			newone.setParamid(paramid);
			FreeQueryDAOFactory.getBusinessAttrRefParamDAO().update(newone);
		}
		return newone;
	}
	
	/**
	 * 删除指定的关联关系 
	 * @param attrid
	 * @param paramid
	 * @return
	 */
	public boolean delOneRef(String attrid,String paramid){
		// Deletes the attribute's link only when it points at the given parameter, and reports
		// whether it did. paramid must not be null.
		boolean deleted=false;
		BusinessAttrRefParam temp=FreeQueryDAOFactory.getBusinessAttrRefParamDAO().getOne(attrid);
		if(temp != null){
			if(paramid.equals(temp.getParamid())){
				FreeQueryDAOFactory.getBusinessAttrRefParamDAO().delete(temp);
				deleted=true;
			}
		}
		return deleted;
	}

	/**
	 * Looks up the filter folder recorded for this theme's current name. After a rename,
	 * updateTheme has already moved the entry to the new key, so the lookup still succeeds.
	 */
	public ICatalogElement getRootFilterFolder(String clientId) {
		BusinessTheme bizTheme = getTheme(clientId);
		String filterRootId = getName2ClientIDMap().get(buildFilterFolderKey(bizTheme));
		
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		return catalog.getCatalogElementById(filterRootId);
	}
	
	/**
	 * Deletes the recorded filter folder from the catalog. The name-map entry is left in place.
	 */
	public void removeRootFilterFolder(String clientId) {
		BusinessTheme bizTheme = getTheme(clientId);
		String filterRootId = getName2ClientIDMap().get(buildFilterFolderKey(bizTheme));
		
		ICatalogTreeModule catalog = CatalogTreeModule.getInstance();
		catalog.deleteCatalogElement(filterRootId);
	}

	/**
	 * For a FILTER or FILTERS node, climbs through the catalog parents to the nearest
	 * BUSINESS_THEME and returns its id. Other node types, and a climb that runs out of parents,
	 * give null. valueOf throws IllegalArgumentException for a node type that is not a
	 * CatalogElementType constant.
	 */
	public String getThemeIdFromFilter(String filterId) {
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		ICatalogElement  node = catalogTreeModule.getCatalogElementById(filterId);
		if(node==null){
			return null;
		}
		switch(CatalogElementType.valueOf(node.getType())){
			case FILTER:
			case FILTERS:
				do{
					node = catalogTreeModule.getParentCatalogElement(node.getId());
					if(node!=null && node.getType().equals(CatalogElementType.BUSINESS_THEME.name())){
						return node.getId();
					}
				}while(node!=null);
				// The loop exits only with node null, so this always returns null.
				return node==null?null:node.getId();
			default:
				return null;
		}
	}

	public void createDefaultParameter(String elemId) {
		ICatalogElement elem = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(elemId);
		// Builds the default parameter that matches the element type: business attribute, basic
		// field or calculated field. A type with no branch creates no parameter but still reaches
		// the hasChild update and the log below. A missing record returns early, and both of those
		// are skipped.
		if (CatalogElementType.BUSINESS_ATTRIBUTE.name().equals(elem.getType())) {
			BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(elemId);

			if(attr == null){
				return;
			}
			String dsId = attr.getTheme().getDataSource().getId();
			MetaDataServiceImpl.getInstance().createBusinessAttributeParameter(attr, dsId, false);
		} else if ("FIELD".equals(elem.getType())) {
			BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(elemId);
			if(field == null){
				return;
			}
			BasicTable table = field.getTable();
			String dsId = table.getDataSource().getId();
			// Data source ids that begin with "DS.QuararixUnionDB.", trailing dot included, are
			// collapsed to "DS.QuararixUnionDB" before the parameter is created.
			if(!StringUtil.isNullOrEmpty(dsId) && dsId.trim().indexOf("DS.QuararixUnionDB.") == 0){
				MetaDataServiceImpl.getInstance().createBasicFieldParameter(table, field, "DS.QuararixUnionDB", false);
			} else {
				MetaDataServiceImpl.getInstance().createBasicFieldParameter(table, field, dsId, false);
			}
		} else if("CALC_FIELD".equals(elem.getType())){
			CalcField field = FreeQueryDAOFactory.getCalcFieldDAO().load(elemId);
			if(field == null){
				return;
			}
			String dsId = field.getDataSource().getId();
			MetaDataServiceImpl.getInstance().createCalcFieldParameter(field, dsId);
		}
		//更新hasChild字段
		String extended = elem.getExtended();
		if (StringUtils.isNotBlank(extended)) {
			JSONObject extendedObj = JSONObject.fromString(extended);
			String key = "hasChild";
			if (extendedObj.has(key) && "false".equals(extendedObj.optString(key))) {
				extendedObj.put(key, "true");
				FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElementExtended(elem.getId(), extendedObj.toString());
			}
		}
		// Logged as a PARAM operation under the element id plus ".defaultparameter".
		OperationLog.getInstance().addOperationLog(CatalogElementType.PARAM, elem.getId() + ".defaultparameter", elem.getAlias(), elem.getDesc(),
				OperationType.GENERATED_PARAMETER);
	}

	public void createDefaultParameterByConditions(String elemId,boolean nowrite) {
		// Variant of createDefaultParameter that passes the nowrite flag through. It has branches
		// only for business attributes and basic fields and writes no operation log. Here the
		// union-database test uses startsWith without the trailing dot, so any id beginning with
		// "DS.QuararixUnionDB" is collapsed. A missing record skips parameter creation, but the
		// hasChild update below still runs.
		ICatalogElement elem = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(elemId);
		if (CatalogElementType.BUSINESS_ATTRIBUTE.name().equals(elem.getType())) {
			BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(elemId);

			if (attr != null) {
				String dsId = attr.getTheme().getDataSource().getId();
				MetaDataServiceImpl.getInstance().createBusinessAttributeParameter(attr, dsId, nowrite);
			}
		} else if ("FIELD".equals(elem.getType())) {
			BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(elemId);
			if (field != null) {
				BasicTable table = field.getTable();
				String dsId = table.getDataSource().getId();
				if (!StringUtil.isNullOrEmpty(dsId) && dsId.trim().startsWith("DS.QuararixUnionDB")) {
					MetaDataServiceImpl.getInstance().createBasicFieldParameter(table, field, "DS.QuararixUnionDB", nowrite);
				} else {
					MetaDataServiceImpl.getInstance().createBasicFieldParameter(table, field, dsId, nowrite);
				}
			}
		}

		//更新hasChild字段
		String extended = elem.getExtended();
		if (StringUtils.isNotBlank(extended)) {
			JSONObject extendedObj = JSONObject.fromString(extended);
			String key = "hasChild";
			if (extendedObj.has(key) && "false".equals(extendedObj.optString(key))) {
				extendedObj.put(key, "true");
				FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElementExtended(elem.getId(), extendedObj.toString());
			}
		}
	}

}
