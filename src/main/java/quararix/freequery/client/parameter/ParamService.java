/*
 * Manages query parameters: it creates and updates parameter definitions through the metadata
 * service, logging each change, and at run time works out a parameter's default, standby
 * (candidate) and root values. Each value kind is picked by the parameter's ParamExprType: SQL
 * text run on the parameter's data source, a constant list, a function class loaded by simple name
 * from the function package, or an object definition turned into a one-off business-view query.
 * SQL text is first split by getExpression into prepare, select and cleanup parts. Its parameter
 * placeholders are then filled either from other parameters' defaults (runTextQuery) or from
 * caller values that fall back to dependent defaults (runTextQueryByParams, which calls back
 * through getParamDefaultValueByParams). Raw result grids are cut down to value/display pairs by
 * getStandbyValueFilter and getDefaultValue, following the component definition JSON.
 */
package quararix.freequery.client.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.expression.TextQueryColumnParser;
import quararix.freequery.expression.function.ParamFunction;
import quararix.freequery.expression.function.ParamTreeFunction;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.metadata.SQLSplitRegex;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.ConstParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryRelationType;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * <p>Title: 参数服务接口</p>
 */

public class ParamService implements IModule {

	/**
	 * Logs only the failures swallowed in getDataFromObject.
	 */
	private static final Logger log = Logger.getLogger(ParamService.class);

	/**
	 * Single shared instance, created lazily by getInstance on its first call.
	 */
	private static ParamService _instance = null;

	@Override
	public void activate() {
	}

	/**
	 * Returns the shared instance, creating it on the first call; the constructor is protected, so
	 * callers go through here.
	 */
	public static ParamService getInstance() {
		if (_instance == null){
			_instance = new ParamService();
		}
		return _instance;
	}

	/**
	 * <p>Title: 构造函数</p>
	 */
	protected ParamService() {
	}

	/**
	 * Builds an unsaved Parameter from the form fields and hands it to the metadata service, which
	 * files it under parentNodeId in data source dsId. The method returns the id of the stored
	 * parameter.
	 */
	public String createParam(String dsId, String parentNodeId, String name,
			String alias, String desc, ValueType type, ParamExprType standByType,
			String standByValue, ParamExprType defaultType,
			String defaultValue, boolean display, boolean manual,
			ComponentType componentType, String componentDefine,
			ParamExprType rootType, String rootValue,
			DropDownTreeExtendType treeExtType, String checkedInStandby, boolean multSelect,
			String cacheable,String extended){
		Parameter param = new Parameter();
		param.setName(name);
		param.setAlias(alias);
		param.setDesc(desc);
		param.setType(type);
		param.setStandByType(standByType);
		param.setStandByValue(standByValue);
		param.setDefaultType(defaultType);
		param.setDefaultValue(defaultValue);
		param.setDisplay(display);
		param.setManual(manual);
		param.setComponentType(componentType);
		param.setComponentDefine(componentDefine);
		param.setRootType(rootType);
		param.setRootValue(rootValue);
		param.setTreeExtType(treeExtType);
		param.setCheckedInStandby(checkedInStandby);
		param.setMultSelect(multSelect);
		param.setCacheable(cacheable);
		param.setExtension(extended);
		// Reassigned because the id is read from the object returned by createParameter, not from
		// the local instance, both here and in the operation log below.
		param = MetaDataServiceImpl.getInstance().createParameter(dsId, parentNodeId, param);
		OperationLog.getInstance().addOperationLog(CatalogElementType.PARAM, param.getId(), param.getAlias(), "", OperationType.PARAMS_PARAM_CREATE);
		return param.getId();
	}

	/**
	 * 根据ID从Session中取参数对象
	 * @param paramId
	 * @return
	 */
	public Parameter getParamFromSession(String paramId) {
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		return (Parameter) stateModule.getSessionAttribute(paramId);
	}

	/**
	 * 根据ID取参数对象
	 * @param paramId
	 * @return
	 */
	public Parameter getParamById(String paramId) {
		Parameter param=null;
		// Ids starting with "OutputParameter." are looked up in the session first, by the full id
		// and then by its last dot segment: "OutputParameter.rpt.region" tries that whole key,
		// then "region".
		if(!StringUtil.isNullOrEmpty(paramId) && paramId.indexOf("OutputParameter.")==0){
			param=getParamFromSession(paramId);
			if(param==null){
				String[] arrParam=paramId.split("\\.");
				if(arrParam!=null && arrParam.length>0){
					String paramName=arrParam[arrParam.length-1];
					param=getParamFromSession(paramName);
				}
			}
		}
		// Every other id, and any session miss, falls through to the stored metadata.
		if(param==null){
			param=MetaDataServiceImpl.getInstance().getParameter(paramId);
		}

		if (param != null) {
			DataSource ds = param.getDataSource();
			// Reading the alias forces the data source to load; a Hibernate lazy reference whose
			// row is gone throws ObjectNotFoundException here, which is reported as
			// META_DATASOURCE_NOT_EXIST.
			try {
				ds.getAlias();
			}catch (ObjectNotFoundException e){
				throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
			}
		}
		return param;
	}

	/**
	 * Sends a Parameter holding only the id and the editable fields to the metadata service; the
	 * name is not set here.
	 */
	public void updateParam(String id, String alias, String desc,
			ValueType type, ParamExprType standByType, String standByValue,
			ParamExprType defaultType, String defaultValue, boolean display,
			boolean manual, ComponentType componentType,
			String componentDefine, ParamExprType rootType, String rootValue,
			DropDownTreeExtendType treeExtType, String checkedInStandby, boolean multSelect,String cacheable,
			String extended){
		Parameter param = new Parameter();
		param.setId(id);
		param.setAlias(alias);
		param.setDesc(desc);
		param.setType(type);
		param.setStandByType(standByType);
		param.setStandByValue(standByValue);
		param.setDefaultType(defaultType);
		param.setDefaultValue(defaultValue);
		param.setDisplay(display);
		param.setManual(manual);
		param.setComponentType(componentType);
		param.setComponentDefine(componentDefine);
		param.setRootType(rootType);
		param.setRootValue(rootValue);
		param.setTreeExtType(treeExtType);
		param.setCheckedInStandby(checkedInStandby);
		param.setMultSelect(multSelect);
		param.setCacheable(cacheable);
		param.setExtension(extended);
		MetaDataServiceImpl.getInstance().updateParameter(param);
		// Asks the business-view pool to drop cached objects affected by this parameter, so later
		// queries see the new definition.
		BusinessViewBOPool.getInstance().cleanInvalidateObjects(param, null);
		OperationLog.getInstance().addOperationLog(CatalogElementType.PARAM, param.getId(), param.getAlias(), "", OperationType.PARAMS_PARAM_UPDATE);
	}

	public List<String[]> getOutputColumns(String express){
		return TextQueryColumnParser.parseExpression(express);
	}

	/**
	 * <p>取参数树函数的输出选项</p>
	 * @param className
	 * @return
	 */
	public List<List<String>> getOutputTreeColumns(String className){
		try {
			// The class is resolved by simple name inside the function package through the DAO
			// module's loader; a class that is not a ParamTreeFunction fails the cast, and every
			// failure is rethrown as PARAM_VALUE_ERROR.
			ParamTreeFunction pf = (ParamTreeFunction) FreeQueryModule.getInstance().getDaoModule().loadClass("quararix.freequery.expression.function."+className).newInstance();
			if(pf == null){
				return null;
			}
			return pf.getSelectOptions();
		}catch (Exception e){
			throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
		}
	}

	/**
	 * <p>
	 *    判断是否是参数树函数，如果是，则返回classNames中，是参数树函数的类名（用于返回在页面导航树上显示）
	 * </p>
	 * @param classNames
	 * @return
	 */
	public List<String> getParamTreeFunction(String classNames){
		// Returns null for null or empty input, otherwise a list of simple names, possibly empty.
		List<String> list = new ArrayList<String>();
		if(!StringUtil.isNullOrEmpty(classNames)) {
			String[] names = classNames.split(",");
			String parent = ParamTreeFunction.class.getName();
			Class pf = null;
			for (String string : names) {
				try {
					// A name that cannot be loaded aborts the whole call with PARAM_VALUE_ERROR
					// rather than being skipped.
					pf = FreeQueryModule.getInstance().getDaoModule().loadClass("quararix.freequery.expression.function." + string);
					// Only classes whose direct superclass is ParamTreeFunction qualify; a
					// subclass of a subclass is not listed.
					if (parent.equals(pf.getSuperclass().getName()))
						list.add(pf.getSimpleName());
				} catch (ClassNotFoundException e) {
					throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
				}
			}
			return list;
		}
		return null;
	}

	/**
	 * 取参数的默认值
	 * @param paramId
	 * @return
	 */
	public GridData getParamDefaultValue(String paramId){
		// Works out the default-value grid from defaultType; any placeholders in default SQL are
		// filled with the other parameters' own defaults.
		Parameter tmpParam = getParamById(paramId);
		switch(tmpParam.getDefaultType()){
		case SQL:
			String sql = tmpParam.getDefaultValue();
			String runTextQuery = runTextQuery(sql);
			/** 获取配置参数默认值无参：根据参数是否缓存和系统配置是否缓存参数值 */
			boolean cacheable = true;
			if("true".equalsIgnoreCase(tmpParam.getCacheable())){
				cacheable = true;
			}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())) {
				cacheable = false;
			}else{
				String value = FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
				if("false".equalsIgnoreCase(value)){
					cacheable = false;
				}
			}
			return getSQLResult(tmpParam.getDataSource().getId(),runTextQuery,cacheable);
		case CONSTLIST:
			return new ConstParamValue(tmpParam.getDefaultValue());
		case FUNC:
			try{
				// FUNC defaults name a ParamFunction class in the function package, loaded with
				// Class.forName and given no parameter map.
				ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function." + tmpParam.getDefaultValue()).newInstance();
				return pf.getGridData(tmpParam, null);
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
			}
		case OBJECT:
			String v = tmpParam.getDefaultValue();
			// OBJECT defaults hold ^C_fieldId^ markers that are run as a business-view query on
			// the parameter's data source.
			return getDataFromObject(tmpParam.getDataSource().getId(), v);
		// Other default types yield null.
		default:
			return null;
		}
	}
	/**
	 * 取参数的默认值(处理参数依赖的默认值)
	 * @param paramId
	 * @return
	 */
	public GridData getParamDefaultValueByParams(String paramId,Map<String,String> parameterMap){
		// Same dispatch as getParamDefaultValue, but SQL placeholders are filled from parameterMap
		// first; FUNC and OBJECT ignore the map.
		Parameter tmpParam = getParamById(paramId);
		switch(tmpParam.getDefaultType()){
		case SQL:
			String sql = tmpParam.getDefaultValue();
			String runTextQuery = runTextQueryByParams(sql, parameterMap);
			/** 获取配置参数默认值有参：根据参数是否缓存和系统配置是否缓存参数值 */
			boolean cacheable = true;
			if("true".equalsIgnoreCase(tmpParam.getCacheable())){
				cacheable = true;
			}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())) {
				cacheable = false;
			}else{
				String value = FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
				if("false".equalsIgnoreCase(value)){
					cacheable = false;
				}
			}
			return getSQLResult(tmpParam.getDataSource().getId(),runTextQuery,cacheable);
		case CONSTLIST:
			return new ConstParamValue(tmpParam.getDefaultValue());
		case FUNC:
			try{
				ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function." + tmpParam.getDefaultValue()).newInstance();
				return pf.getGridData(tmpParam, null);
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
			}
		case OBJECT:
			String v = tmpParam.getDefaultValue();
			return getDataFromObject(tmpParam.getDataSource().getId(), v);
		default:
			return null;
		}
	}

	/**
	 * Returns only the raw rows of the standby grid.
	 */
	public List<List<CellData>> getParamStandValuebyParamId(String paramId){
		return getParamStandbyValue(paramId).getData();
	}
	/**
	 * Works out the candidate-value grid from standByType with placeholders filled by defaults;
	 * other standby types leave the result null.
	 */
	public GridData getParamStandbyValue(String paramId){
		Parameter tmpParam = getParamById(paramId);
		GridData gridData=null;
		switch(tmpParam.getStandByType()){
		case SQL:
			String sql = tmpParam.getStandByValue();
			String runTextQuery = runTextQuery(sql);
			/** 获取配置参数备选值无参：根据参数是否缓存和系统配置是否缓存参数值 */
			boolean cacheable = true;
			if("true".equalsIgnoreCase(tmpParam.getCacheable())){
				cacheable = true;
			}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())) {
				cacheable = false;
			}else{
				String value = FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
				if("false".equalsIgnoreCase(value)){
					cacheable = false;
				}
			}
			gridData=getSQLResult(tmpParam.getDataSource().getId(),runTextQuery,cacheable);
			break;
		case CONSTLIST:
			gridData=new ConstParamValue(tmpParam.getStandByValue());
			break;
		case FUNC:
			try{
				ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function." + tmpParam.getStandByValue()).newInstance();
				gridData=pf.getGridData(tmpParam, null);
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
			}
			break;
		case OBJECT:
			String v = tmpParam.getStandByValue();
			gridData=getDataFromObject(tmpParam.getDataSource().getId(), v);
			break;
		default:
			break;
		}
		return gridData;
	}

	/**
	 * 带参数取备选值
	 * @param paramId
	 * @param parameterMap
	 * @return
	 */
	public GridData getParamStandGridDatabyParamValue(String paramId,Map<String,String> parameterMap){
		// Returns null when the parameter has no standby data, otherwise a two-column
		// value/displayvalue grid.
		GridData gridData = getParamStandGridbyParamValue(paramId, parameterMap);
		if(gridData==null){
			return gridData;
		}
		Parameter tmpParam = getParamById(paramId);
		return getStandbyValueGridDataFilter(tmpParam,gridData);
	}

	/**
	 * 获得处理参数依赖关系后的默认值
	 * @param paramId
	 * @param parameterMap
	 * @return
	 */
	public ArrayList<String> getParamDefaultbyParamValue(String paramId, Map<String,String> parameterMap) {
		// Returns [value, displayValue] for the parameter's default after dependent parameters in
		// parameterMap are applied.
		GridData gridData = getParamDefaultValueByParams(paramId, parameterMap);
		Parameter tmpParam = getParamById(paramId);
		return getDefaultValue(tmpParam, gridData);
	}

	/**
	 * 获得处理参数依赖关系后的默认值
	 * @param paramId
	 * @param parameterMap
	 * @return
	 */
	public GridData getParamDefaultGridDatabyParamValue(String paramId, Map<String, String> parameterMap) {
		// Same default as getParamDefaultbyParamValue, wrapped as a one-row value/displayvalue
		// grid.
		GridData gridData = getParamDefaultValueByParams(paramId, parameterMap);
		Parameter tmpParam = getParamById(paramId);
		return getDefaultValueGridData(tmpParam,gridData);
	}

	/**
	 * 过滤gridData，返回[value,displayValue]；内部使用
	 * @param paramBO
	 * @param gridData
	 * @return
	 */
	private ArrayList<List<CellData>> getStandbyValueFilter(Parameter paramBO, GridData gridData) {
		// Rows are kept only for list-like component types; any other type, or a null grid, gives
		// an empty list.
		ArrayList<List<CellData>> data = new ArrayList<List<CellData>>();
		if (gridData != null && (paramBO.getComponentType().equals(ComponentType.COMBOBOX)
				|| paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)
				|| paramBO.getComponentType().equals(ComponentType.LISTDIALOG)
				|| paramBO.getComponentType().equals(ComponentType.LISTPANEL)
				|| paramBO.getComponentType().equals(ComponentType.TREEDIALOG)
				|| paramBO.getComponentType().equals(ComponentType.OTHER))
				) {
			// The component definition JSON names, through standby_alias and standby_value, which
			// result columns hold the display text and the value.
			JSONObject json = new JSONObject(paramBO.getComponentDefine());
			ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);
			List<String> tmpHeaders = gridData.getStringHeaders();
			int aliasIndex = -1;
			int valueIndex = -1;
			int headerLen = tmpHeaders.size();
			// Headers are matched ignoring case; when names repeat, the last matching column wins.
			for (int i = 0; i < headerLen; i++) {
				String tmpHeader = tmpHeaders.get(i);
				if (tmpHeader != null) {
					if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_alias())) {
						aliasIndex = i;
					}
					if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_value())) {
						valueIndex = i;
					}
				}
			}
			// Fallbacks: with headers [CODE, NAME], a define naming only "code" gives value 0,
			// then alias 0. With no match at all, value is 0 and alias is min(1, columns-1), so
			// column 1, or column 0 for a one-column result.
			if (valueIndex < 0) {//没有值 取别名
				valueIndex = aliasIndex;
			}
			if (valueIndex < 0) {			//都没获取到时,用第1和第2个列
				valueIndex = 0;
				aliasIndex = Math.min(1, headerLen - 1);
			}
			if(aliasIndex < 0) {//没有别名 取第1列
				aliasIndex = 0;
			}
			int rows = gridData.getRowsCount();
			for (int i = 0; i < rows; i++) {
				CellData cd = gridData.get(i, valueIndex);
				// Oracle hands back numeric columns as DOUBLE; for an INTEGER parameter the cell
				// is retagged INTEGER so it renders as a whole number.
				DBType dbType = paramBO.getDataSource().getDriverType();
				if ((dbType.equals(DBType.ORACLE) || dbType.equals(DBType.ORACLE_OCI))
						&& paramBO.getType().equals(ValueType.INTEGER) && cd.getType().equals(ValueType.DOUBLE)) {//oracle需要将原小数类型的值转为整型
					cd.setType(paramBO.getType());
				}
				CellData aliasCell = gridData.get(i, aliasIndex);
				String value = null;
				String displayValue = null;
				// For INTEGER parameters a numeric cell is written as an int, so 12.0 becomes
				// "12"; other cells use the report service's string form.
				if(paramBO.getType()==ValueType.INTEGER && (cd.getType()==ValueType.INTEGER || cd.getType()==ValueType.DOUBLE)){
					value = Integer.toString(cd.getIntValue());
				}else{
					value = ClientReportService.getInstance().cellDataToString(cd);
				}
				displayValue=aliasCell.getDisplayValue();
				// A numeric alias is rewritten as a plain int only when its display text, once
				// commas are stripped, parses to that same int: "1,234" with 1234 becomes "1234".
				// Text that does not parse, such as "12.5", is left as it is.
				if(paramBO.getType()==ValueType.INTEGER && (aliasCell.getType()==ValueType.INTEGER || aliasCell.getType()==ValueType.DOUBLE)){
					try{
						if(Integer.parseInt(StringUtil.replace(displayValue,",","")) == aliasCell.getIntValue()){
							displayValue = Integer.toString(aliasCell.getIntValue());
						}
					}catch(Exception e){}
				}

				// Each output row is [value cell, display cell]; the display cell also carries the
				// text as its value.
				List<CellData> cellDatas=new ArrayList<CellData>();
				CellData valueData = new CellData();
				valueData.setStringValue(value);
				valueData.setDisplayValue(value);
				cellDatas.add(valueData);
				CellData displayData = new CellData();
				displayData.setStringValue(displayValue);
				displayData.setDisplayValue(displayValue);
				displayData.setValue(displayValue);
				cellDatas.add(displayData);
				data.add(cellDatas);
			}
		}
		return data;
	}

	/**
	 * 过滤gridData，返回gridData  [value,displayValue]；内部使用
	 * @param paramBO
	 * @param gridData
	 * @return
	 */
	private GridData getStandbyValueGridDataFilter(Parameter paramBO, GridData gridData) {
		// Headers are fixed as "value","displayvalue", matching the column order built by
		// getStandbyValueFilter.
		GridData result = new GridData();
		ArrayList<String> stringHeaders = new ArrayList<String>();
		stringHeaders.add("value");
		stringHeaders.add("displayvalue");
		ArrayList<List<CellData>> data = getStandbyValueFilter(paramBO, gridData);
		result.setStringHeaders(stringHeaders);
		result.setData(data);
		return result;
	}

	/**
	 * 获取 带参数的备选值gridData；内部使用
	 * @param paramId
	 * @return
	 */
	private GridData getParamStandGridbyParamValue(String paramId,Map<String, String> parameterMap) {
		// Same dispatch as getParamStandbyValue, except that standby SQL placeholders come from
		// parameterMap with dependent defaults as fallback.
		Parameter tmpParam = getParamById(paramId);
		GridData gridData = null;
		switch(tmpParam.getStandByType()){
		case SQL:
			String sql = tmpParam.getStandByValue();
			String runTextQuery = runTextQueryByParams(sql, parameterMap);
			/** 获取配置参数备选值有参：根据参数是否缓存和系统配置是否缓存参数值 */
			boolean cacheable = true;
			if("true".equalsIgnoreCase(tmpParam.getCacheable())){
				cacheable = true;
			}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())) {
				cacheable = false;
			}else{
				String value = FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
				if("false".equalsIgnoreCase(value)){
					cacheable = false;
				}
			}
			gridData=getSQLResult(tmpParam.getDataSource().getId(),runTextQuery,cacheable);
			break;
		case CONSTLIST:
			gridData=new ConstParamValue(tmpParam.getStandByValue());
			break;
		case FUNC:
			try{
				ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function." + tmpParam.getStandByValue()).newInstance();
				gridData=pf.getGridData(tmpParam, null);
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
			}
			break;
		case OBJECT:
			String v = tmpParam.getStandByValue();
			gridData=getDataFromObject(tmpParam.getDataSource().getId(), v);
			break;
		default:
			break;
		}
		return gridData;
	}

	// 根据对象定义(^C_字段ID^)构造业务视图查询并取数据
	private GridData getDataFromObject(String dsId, String v) {
		// Builds a throwaway business view, runs it as a simple report and always tears both down.
		// Any failure is logged and yields null.
		ClientReportService reportService = ClientReportService.getInstance();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

		BusinessViewBO biz = new BusinessViewBO();
		String bizId = biz.getBusinessViewId();
		// The view is stored in the session under its own id because initFromBizViewInternal looks
		// it up there by bizId.
		stateModule.setSessionAttribute(bizId,biz);
		SQLQuery sqlQuery=null;
		String reportId = null;
		try{
			biz.setDataSourceID(dsId);
			sqlQuery = biz.createSQLQuery();
			sqlQuery.setQueryRelation(QueryRelationType.MAIN);
			// DISTINCT, so the candidate list holds no duplicate rows.
			sqlQuery.setDistinct(true);
			String columnLeftFlag = "^C_";
			String columnRightFlag = "^";

			// Each ^C_id^ marker adds a select field: "^C_f1^/^C_f2^" selects f1, then f2. A
			// marker with no closing ^ makes substring throw, which lands in the catch and returns
			// null.
			for (int index = v.indexOf(columnLeftFlag); index >= 0;index = v.indexOf(columnLeftFlag,index)){
				index += columnLeftFlag.length();
				int endIndex = v.indexOf(columnRightFlag, index);
				sqlQuery.createSelectField(v.substring(index, endIndex));
			}

			ClientReportView reportView = reportService.createSimpleReport();
			reportId = reportView.getClientId();
			reportService.initFromBizViewInternal(reportId, bizId);
			// The report's business object is read back from the session, where createSimpleReport
			// registered it under reportId.
			SimpleReportBO tmpReport=(SimpleReportBO) stateModule.getSessionAttribute(reportId);
			// 设置排序
			List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = biz.getOutputFieldList();
			if (businessViewOutputFieldBOList!=null && businessViewOutputFieldBOList.size()>0){
				BusinessViewOutputFieldBO businessViewOutputFieldBO = businessViewOutputFieldBOList.get(0);
				String businessViewOutputFieldId=businessViewOutputFieldBO.getId();
				if (StringUtils.isNotBlank(businessViewOutputFieldId))
					tmpReport.setOrderBy(businessViewOutputFieldId, OrderByType.ASC.toString());
			}
			// Only the first page is read, with 10001 rows per page, so at most 10001 rows come
			// back.
			tmpReport.setRowsPerPage(10001);//最多取10001条
			return tmpReport.getGridData(0);
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}finally{
			// The finally block releases the report query, its session entry and the temporary
			// business view on both the success and the failure path.
			if(reportId != null){
				reportService.closeQuery(reportId);
			}
			stateModule.removeSessionAttribute(reportId);
			BusinessViewService.getInstance().closeBusinessView(bizId);
		}
		return null;
	}

	/**
	 * Root values follow the same dispatch as defaults, but OBJECT and any other type give null.
	 */
	public GridData getParamRootValue(String paramId){
		Parameter tmpParam = getParamById(paramId);
		switch(tmpParam.getRootType()){
		case SQL:
			String sql = tmpParam.getRootValue();
			String runTextQuery = runTextQuery(sql);
			/** 根据参数是否缓存和系统配置是否缓存参数值 */
			boolean cacheable = true;
			if("true".equalsIgnoreCase(tmpParam.getCacheable())){
				cacheable = true;
			}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())) {
				cacheable = false;
			}else{
				String value = FreeQueryModule.getInstance().getSystemConfigService().getValue("PARAM_AUTOCACHE");
				if("false".equalsIgnoreCase(value)){
					cacheable = false;
				}
			}
			return getSQLResult(tmpParam.getDataSource().getId(),runTextQuery,cacheable);
		case CONSTLIST:
			return new ConstParamValue(tmpParam.getRootValue());
		case FUNC:
			try{
				ParamFunction pf = (ParamFunction) Class.forName("quararix.freequery.expression.function." + tmpParam.getRootValue()).newInstance();
				return pf.getGridData(tmpParam, null);
			}catch(Exception e){
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,e);
			}
		default:
			return null;
		}
	}

	/**
	 * Empty SQL gives null without touching the data source; the row limit is Integer.MAX_VALUE,
	 * so every row is fetched.
	 */
	public GridData getSQLResult(String dsId, String sql,boolean cacheable){
		if (StringUtil.isNullOrEmpty(sql)){
			return null;
		}
		GridData gridData = null;
		gridData = SQLExecutor.execute(dsId,sql,Integer.MAX_VALUE,true,cacheable);
		return gridData;
	}

	/**
	 * Maps each placeholder id found in the SQL to its Parameter; empty SQL gives null rather than
	 * an empty map.
	 */
	public Map<String, Parameter> getParametersList(String sql){
		Map<String, Parameter> paramTemp = new HashMap<String, Parameter>();
		if (StringUtil.isNullOrEmpty(sql)){
			return null;
		}
		Expression expression = getExpression(sql);
		Set<String> paramIds = expression.getParameterIDs();
		if (paramIds.size() > 0){
			for (String id:paramIds){
				Parameter p = getParamById(id);
				paramTemp.put(id, p);
			}
		}
		return paramTemp;
	}

	/**
	 * Fills placeholders with each parameter's default value, the first element of
	 * getDefaultValue, and returns the final SQL text. Parameters whose default grid is empty get
	 * no value at all.
	 */
	public String runTextQuery(String sql){
		if (StringUtil.isNullOrEmpty(sql)){
			return null;
		}
		Expression expression = getExpression(sql);
		Set<String> paramIds = expression.getParameterIDs();
		if (paramIds.size() > 0){
			Map<String, ParamValue> parametersValue = new HashMap<String, ParamValue> ();
			for (String id:paramIds){
				GridData data = getParamDefaultValue(id);
				if (data != null && data.getData().size() > 0){
					Parameter p = getParamById(id);
					ParamValue value = null;
					ArrayList<String> defaultValueList = getDefaultValue(p,data);
					String replaceval = defaultValueList.get(0);
					// Numeric types are parsed with Double.valueOf, and date types are formatted
					// for the data source's driver. An empty numeric or date default skips the
					// parameter.
					switch (p.getType()){
					case INTEGER:
					case DOUBLE:
					case LONG:
					case BIGINT:
					case BIGDECIMAL:
						if(StringUtil.isNullOrEmpty(replaceval))
							continue;
						value = new NumValue(Double.valueOf(replaceval),p.getType());
						break;
					case DATE:
					case TIME:
					case DATETIME:
						if(StringUtil.isNullOrEmpty(replaceval))
							continue;
						value = new DateValue(replaceval,p.getType(),p.getDataSource().getDriverType());
						break;
					default:
						// Other types become quoted literals with inner quotes doubled: O'Brien
						// becomes 'O''Brien'.
						value = new StrValue("'"+escapeSqlString(replaceval)+"'");
						break;
					}
					parametersValue.put(id, value);
				}
			}
			expression.setParametersValue(parametersValue);
		}
		return expression.getSQLPart().getSqlStr();
	}

	/**
	 * Like runTextQuery, but a value in parameterMap for the id takes precedence. Without one, the
	 * parameter's default is computed with the same map, and a parameter with no default data is
	 * skipped.
	 */
	public String runTextQueryByParams(String sql,Map<String, String> parameterMap){
		if (StringUtil.isNullOrEmpty(sql)){
			return null;
		}
		Expression expression = getExpression(sql);
		Set<String> paramIds = expression.getParameterIDs();//从SQL中解析出参数名
		if (paramIds.size() > 0){
			Map<String, ParamValue> parametersValue = new HashMap<String, ParamValue> ();
			for (String id:paramIds){
				Parameter p = getParamById(id);
				ParamValue value = null;
				ArrayList<String> defaultValueList = null;
				String replaceval =null;
				if(parameterMap!=null && parameterMap.size()>0 && parameterMap.containsKey(id)){
					replaceval=parameterMap.get(id);
				}else{
					GridData data = getParamDefaultValueByParams(id, parameterMap);
					if ((data != null && data.getData().size() > 0)){
						defaultValueList = getDefaultValue(p, data);
						replaceval = defaultValueList.get(0);
					}else{
						continue;
					}
				}
				switch (p.getType()){
					case INTEGER:
					case DOUBLE:
					case LONG:
					case BIGINT:
					case BIGDECIMAL:
						if(StringUtil.isNullOrEmpty(replaceval))
							continue;
						// Multi-select parameters pass the whole raw string to MultiValue; single
						// values must parse as a number, or PARAM_TYPE_ERROR is raised with a
						// detail such as "INTEGER:abc".
						if(p.isMultSelect()){
							value=new MultiValue(replaceval,p.getType());
						}else{
							try {
								value = new NumValue(Double.valueOf(replaceval), p.getType());
							}catch (NumberFormatException e){
								throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(p.getType().name()+":"+replaceval);
							}
						}
						break;
					case DATE:
					case TIME:
					case DATETIME:
						if(StringUtil.isNullOrEmpty(replaceval))
							continue;
						if(p.isMultSelect()){
							value=new MultiValue(replaceval,p.getType());
						}else{
							value = new DateValue(replaceval,p.getType(),p.getDataSource().getDriverType());
						}
						break;
					default:
						if(StringUtil.isNullOrEmpty(replaceval))
							continue;
						// For string multi-select, quotes are doubled before MultiValue sees the
						// text; numeric and date multi-select strings are passed unchanged.
						if(p.isMultSelect()){
							value=new MultiValue(escapeSqlString(replaceval),p.getType());
						}else{
							String trimmedVal = replaceval.trim();
							// A value already wrapped in quotes is unwrapped and unescaped first,
							// so "'O''Brien'" comes out as 'O''Brien' again, not quoted twice.
							if (trimmedVal.length() >= 2 && trimmedVal.startsWith("'") && trimmedVal.endsWith("'")) {//如果已经带有单引号,不再额外加单引号
								String inner = trimmedVal.substring(1, trimmedVal.length() - 1).replace("''", "'");
								value = new StrValue("'" + escapeSqlString(inner) + "'");
							}else{
								value = new StrValue("'" + escapeSqlString(replaceval) + "'");
							}
						}
						break;
				}
				parametersValue.put(id, value);
			}
			expression.setParametersValue(parametersValue);//设置参数
		}
		String text = expression.getSQLPart().getSqlStr();//获取替换参数后的SQL
		return text;
	}

	// 字符串值中的单引号按SQL规则转义
	public static String escapeSqlString(String val) {
		if (val == null) {
			return null;
		}
		return val.replace("'", "''");
	}

	// 获得默认查询值
	private ArrayList<String> getDefaultValue(Parameter paramBO, GridData gridData) {
		ArrayList<String> data=new ArrayList<String>();
		String value=null;
		String displayValue=null;
		if (gridData == null || gridData.getRowsCount() <= 0){
			value = "";
			displayValue = "";
		}else if (paramBO.getComponentType().equals(ComponentType.COMBOBOX)
			|| paramBO.getComponentType().equals(ComponentType.TEXTINPUT)
			|| paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)
			|| paramBO.getComponentType().equals(ComponentType.DATETIMEPICK)
			|| paramBO.getComponentType().equals(ComponentType.REPORTDATEPICK)
			|| paramBO.getComponentType().equals(ComponentType.FREQDATEPICK)
			|| paramBO.getComponentType().equals(ComponentType.LISTDIALOG)
			|| paramBO.getComponentType().equals(ComponentType.LISTPANEL)
			|| paramBO.getComponentType().equals(ComponentType.TREEDIALOG)
			|| paramBO.getComponentType().equals(ComponentType.MULTICALENDAR)
			|| paramBO.getComponentType().equals(ComponentType.OTHER)) {
			JSONObject json = new JSONObject(paramBO.getComponentDefine());
			ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);
			int aliasIndex=-1;
			int valueIndex=-1;
			List<String> headers=gridData.getStringHeaders();
			// With no default column names in the define, or a one-column result, the first cell's
			// string value is used for both, falling back to its display text.
			if ((paramCombo.getDefault_alias().trim().equals("") && paramCombo.getDefault_value().trim().equals("")) || headers.size()==1) {
				value=gridData.get(0,0).getStringValue();
				if(StringUtil.isNullOrEmpty(value))
					value=gridData.get(0,0).getDisplayValue();
				displayValue=value;
			}else {
				// Each missing column index borrows the other one; if neither name is a header,
				// the define's default_value and default_alias strings are used as literals.
				aliasIndex=StringUtil.indexOf(headers, paramCombo.getDefault_alias());
				valueIndex=StringUtil.indexOf(headers, paramCombo.getDefault_value());
				if(valueIndex<0)
					valueIndex=aliasIndex;
				if(aliasIndex<0)
					aliasIndex = valueIndex;
				if(valueIndex<0){
					displayValue=paramCombo.getDefault_alias();
					value=paramCombo.getDefault_value();
				} else if (paramBO.isMultSelect()) {
					value="";
					displayValue="";
					for (int i = 0; i < gridData.getRowsCount(); i++) {
						value += ClientReportService.getInstance().cellDataToString(gridData.get(i, valueIndex));
						displayValue += gridData.get(i, aliasIndex).getDisplayValue();
						if (i != gridData.getRowsCount() - 1) {
							value += ",";
							displayValue += ",";
						}
					}
				} else {
					// Single select takes row 0 only, writing integer parameters' numeric cells as
					// ints, so 5.0 becomes "5".
					CellData c=gridData.get(0,valueIndex);
					CellData aliasCell = gridData.get(0, aliasIndex);
					if(paramBO.getType()==ValueType.INTEGER && (c.getType()==ValueType.INTEGER || c.getType()==ValueType.DOUBLE)){
						value = Integer.toString(c.getIntValue());
					}else{
						value = ClientReportService.getInstance().cellDataToString(c);
					}
					if(paramBO.getType()==ValueType.INTEGER && (aliasCell.getType()==ValueType.INTEGER || aliasCell.getType()==ValueType.DOUBLE)){
						displayValue=Integer.toString(aliasCell.getIntValue());
					}else{
						displayValue=gridData.get(0,aliasIndex).getDisplayValue();
					}
				}
			}
		}
		data.add(value);
		data.add(displayValue);
		return data;
	}
	/**
	 *  获得默认查询值
	 *
	 */
	private GridData getDefaultValueGridData(Parameter paramBO, GridData gridData){
		// Wraps getDefaultValue's pair as one row under the headers "value","displayvalue"; the
		// value cell shows the value itself as its display text.
		GridData result = new GridData();
		ArrayList<String> stringHeaders = new ArrayList<String>();
		stringHeaders.add("value");
		stringHeaders.add("displayvalue");
		ArrayList<List<CellData>> data=new ArrayList<List<CellData>>();
		List<CellData>  cellDatas =new ArrayList<CellData>();
		ArrayList<String> strings = getDefaultValue(paramBO, gridData);
		CellData valueData = new CellData();
		valueData.setStringValue(strings.get(0));//设置作为查询参数的默认值
		valueData.setDisplayValue(strings.get(0));//设置作为显示的默认值
		cellDatas.add(valueData);
		CellData displayData = new CellData();
		displayData.setStringValue(strings.get(1));
		displayData.setValue(strings.get(1));
		cellDatas.add(displayData);
		data.add(cellDatas);
		result.setStringHeaders(stringHeaders);
		result.setData(data);
		return result;
	}

	/**
	 * Splits the SQL with SPLIT_REGEX_STRING and scans back from the end for the last non-empty
	 * piece that, once trimmed and lowercased, starts with "select", "sel" or "with" followed by a
	 * space or newline.
	 */
	private Expression getExpression(String sql){
		Expression prepareExp = null;
		Expression outputExp = null;
		Expression cleanUpExp = null;
		String[] sqlList=sql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		int len=sqlList.length;
		len--;
		String sqlStr="";
		if(len>=0)
			sqlStr = sqlList[len].trim().toLowerCase();
		while(len>=0 && (StringUtil.isNullOrEmpty(sqlList[len]) || (!sqlStr.startsWith("select ") &&
				!sqlStr.startsWith("select\n") && !sqlStr.startsWith("sel ")&& !sqlStr.startsWith("sel\n")
				&& !sqlStr.startsWith("with\n") && !sqlStr.startsWith("with ")))){
			len--;
			if(len >=0)
				sqlStr = sqlList[len].trim().toLowerCase();
			else sqlStr = "";
		}
		String bizViewId = null;
		// If no piece qualifies, the output is an empty expression and no prepare or cleanup part
		// is built.
		if (len < 0) {
			outputExp = new Expression("", bizViewId);
		}else {
			StringBuilder buff = new StringBuilder();
			// Pieces before the select become the prepare expression and pieces after it the
			// cleanup expression, each joined with ";\n". For pieces [A, select…, B] that gives
			// prepare "A;\n", output "select…" and cleanup "B;\n".
			for (int i = 0; i < len; i++) {
				buff.append(sqlList[i]).append(";\n");
			}
			if (buff.length() > 0)
				prepareExp = new Expression(buff.toString(), bizViewId);//准备语句
			// The select piece is stored untrimmed; the trim and lowercase above were only for the
			// keyword test.
			outputExp = new Expression(sqlList[len], bizViewId);//select语句
			buff.setLength(0);
			for (int i = len+1; i < sqlList.length; i++) {
				buff.append(sqlList[i]).append(";\n");
			}
			if (buff.length() > 0)
				cleanUpExp = new Expression(buff.toString(), bizViewId);//finally语句
		}
		// Items are added in prepare, output, cleanup order, so parameter ids are gathered from,
		// and values applied to, all three parts.
		Expression exp = new Expression("",bizViewId);
		if (prepareExp != null)
			exp.addExpressionItem(prepareExp);
		exp.addExpressionItem(outputExp);
		if (cleanUpExp != null)
			exp.addExpressionItem(cleanUpExp);
		return exp;
	}

	/**
	 * Returns the raw default SQL text, unsubstituted, only when the default type is SQL;
	 * otherwise an empty string.
	 */
	public String getParameterDefaultSQLById(String paramId) {
		Parameter tmpParam = getParamById(paramId);
		switch(tmpParam.getDefaultType()){
		case SQL:
			return tmpParam.getDefaultValue();
		default:
			return "";
		}
	}

	/**
	 * Returns the raw standby SQL text only when the standby type is SQL; otherwise an empty
	 * string.
	 */
	public String getParameterStandbySQLById(String paramId) {
		Parameter tmpParam = getParamById(paramId);
		switch(tmpParam.getStandByType()){
		case SQL:
			return tmpParam.getStandByValue();
		default:
			return "";
		}
	}
	/**
	 * Lists every parameter element of the catalog tree as an {id, alias} map; the id argument
	 * plays no part in the result.
	 */
	public List<Map<String, String>> getParamList(String id){
		List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		List<CatalogElement> list = CatalogTreeModule.getInstance().getParamElements();
		for (CatalogElement catalogElement : list) {
			map = new HashMap<String, String>();
			map.put("id", catalogElement.getId());
			map.put("alias", catalogElement.getAlias());
			lists.add(map);
		}
		return lists;
	}
}
