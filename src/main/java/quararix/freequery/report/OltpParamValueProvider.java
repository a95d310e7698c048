/*
 * Supplies the values that report parameter widgets show: root and child nodes of trees, candidate
 * lists, default values, keyword searches with paging and row counts, and the ids of parameters
 * linked to an output parameter. Public methods cast the IParameter to ReportParameterBO and
 * branch on the parameter's expression type. The source is either SQL text resolved through the
 * report's business view and run on the parameter's data source, a constant list, a ParamFunction
 * class loaded by name, or a ^C_ tag expression turned into a query on a temporary business view
 * and temporary report. The resulting GridData is mapped to lists of strings by finding the value,
 * alias and parent columns named in the component definition JSON. The panel stored by init is the
 * shared state: its current parameter values feed SQL and functions and its client id parents the
 * temporary reports, so init has to run before the SQL, function and tag lookups; the OLAP methods
 * shown return null.
 */
package quararix.freequery.report;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.maskingrule.IMaskingRule;
import quararix.freequery.client.maskingrule.MaskingRuleService;
import quararix.freequery.client.parameter.ParamComboBean;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.function.GetSubDepartments;
import quararix.freequery.expression.function.ParamFunction;
import quararix.freequery.expression.function.ParamTreeFunction;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.ConstParamValue;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.querydata.store.SQLLimits;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ConditionGroupType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.TableFieldUtil;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParamValueProvider;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.repository.DAOModule;
import quararix.state.IStateModule;
import quararix.util.DBType;
import quararix.util.MaskingType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Holds no state besides the panel; the temporary views, queries and reports it creates are
 * released in finally blocks of the call that made them.
 */
public class OltpParamValueProvider implements IParamValueProvider, Serializable {
	
	/**
	 * Used by the view-based helpers to record the exceptions they swallow before returning null
	 * or zero.
	 */
	private static final Logger log = Logger
			.getLogger(OltpParamValueProvider.class);
	/**
	 * Set by init and read by the SQL, FUNC and OBJECT paths for current parameter values and the
	 * panel's client id; it is null until init runs.
	 */
	private IParameterPanel panel;	
	
	/**
	 * Nothing to release, because temporary objects are closed inside the methods that create
	 * them.
	 */
	@Override
	public void close() {
	}

	@Override
	public void init(IParameterPanel parameterPanel) {
		// Keeps the panel for later value lookups; calling init again replaces it.
		panel=parameterPanel;
	}
	
	/**
	 * Runs SQL against the parameter's data source with a row cap and a cache flag, returning null
	 * for null or empty SQL. A cacheable setting of "true" or "false" on the referenced parameter,
	 * in any letter case, wins; any other value defers to the PARAM_AUTOCACHE system setting,
	 * where only "false" turns caching off. Example: parameter setting null with PARAM_AUTOCACHE
	 * "FALSE" gives no cache, while parameter "True" gives caching whatever the system says.
	 */
	private GridData getSQLResult(ReportParameterBO paramBO, String sql) {
		if (StringUtil.isNullOrEmpty(sql))
			return null;
		// Stays true unless the parameter or the system setting says "false".
		boolean cacheable = true;
		Parameter tmpParam = paramBO.getReferencedParameter();
		//自动设置参数是否缓存，可以由设置或参数设置
		if ("true".equalsIgnoreCase(tmpParam.getCacheable())){
			cacheable=true;
		}else if ("false".equalsIgnoreCase(tmpParam.getCacheable())){
			cacheable=false;
		}else{
			//未指定时由系统设置决定，默认为开启缓存
			String value = FreeQueryModule.getInstance()
					.getSystemConfigService().getValue(
							"PARAM_AUTOCACHE");
			if ("false".equalsIgnoreCase(value)){
				cacheable= false;
			}
		}
		//PARAM_SV_MAXROW
		String paramSvMaxRow = SystemConfigService.getInstance().getValue("PARAM_SV_MAXROW");
		// The cap comes from PARAM_SV_MAXROW and falls back to 10000 when the setting is missing,
		// empty or not an integer; "500" gives 500, "abc" leaves 10000.
		int maxRow = 10000;
		if (!StringUtil.isNullOrEmpty(paramSvMaxRow)){
			try{
				maxRow = Integer.parseInt(paramSvMaxRow);
			}catch(NumberFormatException x){
			}
		}		
		// The cap and the cache flag chosen above are passed along with the id of the parameter's
		// data source.
		GridData gridData = SQLExecutor.execute(paramBO.getDataSource()
				.getId(), sql, maxRow, true,cacheable);
		// Only logs when the executor handed back more rows than the cap; the grid is returned as
		// it came, and a failure while logging is ignored.
		if (gridData.getRowsCount()>maxRow){
			try{
				Logger.getLogger(this.getClass()).warn(paramBO.getId()+" resultset is more than the max rows("+maxRow+").");
			}catch(Exception xx){
			}
		}
		return gridData;
	}

	/**
	 * Prepared-statement variant used by the child lookups: the args are bound to the ?
	 * placeholders, and unlike getSQLResult no cache flag or row cap is passed.
	 */
	private GridData getSQLResultPrepared(String dsId, String sql,Object... args) {
		if (StringUtil.isNullOrEmpty(sql))
			return null;
		return SQLExecutor.executePrepareStatement(dsId, sql, args);
	}

	/**
	 * Doubles each single quote so text can sit inside a '...' SQL literal; "it's" becomes "it''s"
	 * and null stays null.
	 */
	private static String quoteLiteral(String text) {
		return text == null ? null : text.replace("'", "''");
	}
	
	/**
	 * Builds the top-level nodes of a tree parameter from its root expression. Each returned row
	 * holds the id, the display name, "true" or "false" for whether the node has children, and the
	 * custom parent value or an empty string. Component types other than drop-down tree, tree
	 * dialog and OTHER raise PARAM_TYPE_ERROR; root types outside SQL, CONSTLIST and FUNC, or a
	 * null grid, give null.
	 */
	public ArrayList<ArrayList<String>> getParamRootValue(IParameter param) {
		ReportParameterBO paramBO=(ReportParameterBO)param;
		if (paramBO.getComponentType() != ComponentType.DROPDOWNTREE
				&& paramBO.getComponentType() != ComponentType.TREEDIALOG
				&& paramBO.getComponentType() != ComponentType.OTHER)
			throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR);
		// The charset pair is used only by the SQL branch, to convert the resolved SQL text for
		// the data source.
		String charset = paramBO.getDataSource().getDbCharset();
		String toCharset = paramBO.getDataSource().getDbToCharset();
		GridData gridData = null;
		SimpleReportBO simpleReportBO = paramBO._getReport();
		switch (paramBO.getRootType()) {
		case SQL:
			Map<String, ParamValue> paramValues = panel.getParamValues();
			// Works on copies of the panel values tagged with the data source's driver type, so
			// the panel's own ParamValue objects are left as they were.
			Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
			// Resolves the root expression, with its parameter references, into plain SQL for the
			// data source.
			String sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues,
					paramBO.getRootValue());
			// With a conversion charset configured, the SQL is converted between it and the
			// database charset; otherwise it is converted to the database charset alone.
			if (!StringUtil.isNullOrEmpty(toCharset)) {
				sql = StringUtil.changeCharsetFromTo(sql, toCharset, charset);
			} else {
				sql = StringUtil.changeCharsetTo(sql, charset);
			}
			gridData = getSQLResult(paramBO, sql);
			break;
		case CONSTLIST:
			// The root value text itself is the constant list, parsed by ConstParamValue into a
			// grid.
			gridData = new ConstParamValue(paramBO.getRootValue());
			break;
		case FUNC:
			// The root value names a class in the expression.function package, created through its
			// no-argument constructor; a missing class, a wrong type or an error inside the
			// function all surface as PARAM_VALUE_ERROR with the cause attached.
			try {
				ParamFunction pf = (ParamFunction) FreeQueryModule
						.getInstance().getDaoModule().loadClass(
								"quararix.freequery.expression.function."
										+ paramBO.getRootValue())
						.newInstance();
				//生客户端rarmcombo需要的griddata
				gridData = pf.getGridData(paramBO,panel);
			} catch (Exception e) {
				throw new QuararixException(
						FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
			}
			break;
		default:
			return null;
		}

		if (gridData == null)
			return null;
		// The component definition is read as JSON twice: once for the standby_parent column used
		// by child checks, and once as a ParamComboBean for the root_alias and root_value column
		// names.
		String comp = paramBO.getComponentDefine();
		JSONObject componentDefine = JSONObject.fromString(comp);
		String parentField = componentDefine.optString("standby_parent"); // 父值
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		JSONObject json = new JSONObject(paramBO.getComponentDefine()); // 下拉框定义
		ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(json,
				ParamComboBean.class);
		
		List<String> tmpHeaders = gridData.getStringHeaders();
		int aliasIndex = -1;
		int valueIndex = -1;
		// Header matching is case-insensitive and the last match wins. When root_alias or
		// root_value is null, every non-null header overwrites that index, so the last column is
		// taken. Example: headers [ID, NAME] with root_value "id" and root_alias null give
		// valueIndex 0 and aliasIndex 1.
		for (int i = 0; i < tmpHeaders.size(); i++) {
			String tmpHeader = tmpHeaders.get(i);
            if(tmpHeader != null){
    			if (tmpHeader.equalsIgnoreCase(paramCombo.getRoot_alias())){
    				aliasIndex = i;
    			}
    			else if (paramCombo.getRoot_alias() == null) {
    				aliasIndex = i;
    			}
    			if (tmpHeader.equalsIgnoreCase(paramCombo.getRoot_value())){
    				valueIndex = i;
    			}
    			else if (paramCombo.getRoot_value() == null) {
    				valueIndex = i;
    			}
            }
		}
		
		// With no value column the alias column doubles as the value.
		if(valueIndex < 0)
			valueIndex = aliasIndex;
		
		// Neither name matched: column 0 is the value and column 1 the display name, or column 0
		// for both when the grid has a single column.
		if (valueIndex < 0) {
			valueIndex = 0;
			aliasIndex = (tmpHeaders.size() == 1) ? 0 : (1);
		}		
		// When checkChild is "true" each row costs one extra query through hasParamChildValue;
		// otherwise every node is reported as having children.
		String checkChild = null;
		if(componentDefine.has("checkChild"))
			checkChild = componentDefine.getString("checkChild");
		String customPid = null;
		boolean isCustomPid = false;
		int rows = gridData.getRowsCount();
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			String id = null;
			// For INTEGER parameters a numeric cell is written through getIntValue, so a DOUBLE
			// cell holding 12.0 becomes "12"; other cells use the report service's cell-to-string
			// form.
			CellData idCell = gridData.get(i,valueIndex);
			if (paramBO.getType() == ValueType.INTEGER
					&& (idCell.getType() == ValueType.INTEGER || idCell.getType() == ValueType.DOUBLE)) {
				id = Integer.toString(idCell.getIntValue());
			} else {
				id = ClientReportService.getInstance().cellDataToString(
						idCell);
			}
			// The display name is the alias column's display value, not its raw value.
			String childName = gridData.get(i,aliasIndex).getDisplayValue();
			boolean hasChild = true;
			if(checkChild!=null&&checkChild.equalsIgnoreCase("true")){
				hasChild = hasParamChildValue(paramBO, parentField, id);
			}
			c_data.add(id);
			c_data.add(childName);
			c_data.add(hasChild+"");
			//add customPid
			if(json.has("customPid"))
				customPid = json.getString("customPid");
			// The customPid flag is read inside the loop; once set it stays set for the later
			// rows.
			if((customPid!=null&&customPid.equalsIgnoreCase("true"))){
				isCustomPid = true;
			}
			int customIndex = -1;
			if(isCustomPid){
				// customPid_idName names a header whose display value becomes the fourth element;
				// this lookup is an exact, case-sensitive match on the header list, unlike the
				// case-insensitive scan above, and a missing header gives "".
				String pField = componentDefine.optString("customPid_idName");
				if(pField != null&&pField != ""){
					customIndex = tmpHeaders.indexOf(pField);
				}
			}
			if(customIndex!=-1){
				c_data.add(gridData.get(i,customIndex).getDisplayValue());
			}else{
				c_data.add("");
			}
			data.add(c_data);
		}
		return data;
	}
	
	/**
	 * Returns the children of parentId for a tree parameter, read from its standby expression;
	 * rows carry the same four elements as the root rows. parentField is the column holding each
	 * row's parent id. Non-tree component types raise PARAM_TYPE_ERROR, and a constant list has no
	 * child level and returns null.
	 */
	private ArrayList<ArrayList<String>> getParamChildValue(ReportParameterBO paramBO,String parentField,String parentId){
		if (paramBO.getComponentType() != ComponentType.DROPDOWNTREE
		&& paramBO.getComponentType() != ComponentType.TREEDIALOG)
			throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR);
		// 取值分：SQL语句 常量数据 函数
		SimpleReportBO simpleReportBO = paramBO._getReport();
		GridData gridData = null;
		switch (paramBO.getStandByType()) {
			case SQL:
				// The SQL branch resolves the standby expression with copies of the panel values,
				// then narrows it to the children of parentId.
				Map<String, ParamValue> paramValues = panel.getParamValues();
				Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
				String sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues,
						paramBO.getStandByValue());
				JSONObject json = new JSONObject(paramBO.getComponentDefine());
				ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(
						json, ParamComboBean.class);
				//如果是informix，需要额外处理
				if (paramBO.getDataSource().getDriverType() != DBType.INFORMIX) {
					String customPid = null;
					boolean isCustomPid = false;
					if (json.has("customPid"))
						customPid = json.getString("customPid");
					if ((customPid != null && customPid.equalsIgnoreCase("true")))
						isCustomPid = true;
					// Without customPid the standby SQL is wrapped so only the value and alias
					// columns of rows under parentId come back, in that order, matching the column
					// 0 and column 1 reads further down. Example: value DEPT_ID, alias DEPT_NAME
					// and parent field PID give "select DEPT_ID,DEPT_NAME from (<sql>) T where
					// PID= ?". With customPid the SQL runs unwrapped, still with parentId as its
					// one argument.
					if(!isCustomPid){
						sql = "select " + paramCombo.getStandby_value() + ","
								+ paramCombo.getStandby_alias() + " from (" + sql
								+ ") T where " + parentField + "= ?";
					}
					// Both branches execute the same statement; they differ only in how the rows
					// are mapped afterwards.
					if (StringUtil.isNullOrEmpty(json
							.optString("customPid_idName"))) {
						gridData = getSQLResultPrepared(paramBO.getDataSource()
								.getId(), sql,parentId);
					}

					else {
						gridData = getSQLResultPrepared(paramBO.getDataSource()
								.getId(), sql,parentId);

						// Finds four columns case-insensitively by name: the customPid_idName
						// column, the alias, the value and the standby_parent column; the last
						// matching header wins.
						List<String> tmpHeaders = gridData.getStringHeaders();
						int idIndex = -1;
						int pidIndex = -1;
						int aliasIndex = -1;
						int valueIndex = -1;
						int headerLen = tmpHeaders.size();
						for (int i = 0; i < headerLen; i++) {
							String tmpHeader = tmpHeaders.get(i);
							if (tmpHeader != null) {
								if (tmpHeader.equalsIgnoreCase(json
										.optString("customPid_idName")))
									idIndex = i;
								if (tmpHeader.equalsIgnoreCase(paramCombo
										.getStandby_alias()))
									aliasIndex = i;
								if (tmpHeader.equalsIgnoreCase(paramCombo
										.getStandby_value()))
									valueIndex = i;
								if (tmpHeader.equalsIgnoreCase(paramCombo
										.getStandby_parent()))
									pidIndex = i;

							}
						}
						// If any of the four columns is missing, break leaves the switch and the
						// rows fall to the generic mapping below, which reads columns 0 and 1.
						if (idIndex == -1 || aliasIndex == -1
								|| valueIndex == -1 || pidIndex == -1) {
							break;
						}
						
						String checkChild = null;
						JSONObject componentDefine=JSONObject.fromString(paramBO.getComponentDefine());
						if(componentDefine.has("checkChild"))
							checkChild = componentDefine.getString("checkChild");

						ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
						int rows = gridData.getRowsCount();

						// Ids here come straight from cellDataToString, without the integer
						// normalisation used for root rows.
						for (int i = 0; i < rows; i++) {
							ArrayList<String> c_data = new ArrayList<String>();
							String childId = ClientReportService.getInstance()
									.cellDataToString(gridData.get(i, valueIndex));

							String childName = gridData.get(i, aliasIndex)
									.getDisplayValue();
							boolean hasChild = true;
							if (checkChild != null
									&& checkChild.equalsIgnoreCase("true")) {
								// With checkChild "true" this issues one further child query per
								// row.
								hasChild = hasParamChildValue(paramBO,
										parentField, childId);
							}
							c_data.add(childId);
							c_data.add(childName);
							c_data.add("" + hasChild);
							// add customPid
							int customIndex = -1;
							// The fourth element is found by exact header name, as in the root
							// rows.
							if (isCustomPid) {
								String pField = componentDefine
										.optString("customPid_idName");
								if (pField != null&& pField != "")
									customIndex = tmpHeaders.indexOf(pField);
							}
							if (customIndex != -1) {
	
								c_data.add(gridData.get(i, customIndex)
										.getDisplayValue());
							} else
								c_data.add("");

							data.add(c_data);
						}
						// Returns here, so this mapping replaces the generic one below.
						return data;
					}
				} else {
					// On Informix the parent id is inlined: quoted with doubled single quotes for
					// STRING parameters, written bare otherwise. Example: STRING parent "a'b"
					// gives "where PID='a''b'", INTEGER parent 7 gives "where PID=7".
					sql = "select " + paramCombo.getStandby_value() + ","
							+ paramCombo.getStandby_alias() + " from (" + sql
							+ ") T " + " where " + parentField + "="
							+ ((paramBO.getType() == ValueType.STRING) ? "'"+ (parentId == null ? null : parentId.replace("'", "''"))+ "'" : parentId);

					// This path goes through getSQLResult, so the cache setting and row cap apply,
					// unlike the prepared path.
					gridData = getSQLResult(paramBO, sql);
				}
				break;
			case CONSTLIST:
				return null;
			case FUNC:
				try {
					ParamFunction pf = (ParamFunction) FreeQueryModule
							.getInstance()
							.getDaoModule()
							.loadClass(
									"quararix.freequery.expression.function."
											+ paramBO.getStandByValue())
							.newInstance();
	
					// GetSubDepartments takes the parent through a setter before producing its
					// grid, and a ParamTreeFunction on a drop-down tree receives it as an
					// argument. Any other function is still run, but the method then returns null,
					// giving no child nodes.
					if (pf instanceof GetSubDepartments) {
						((GetSubDepartments) pf)
								.setParentDepartmentId(parentId);
						gridData = ((GetSubDepartments) pf).getGridData(paramBO,panel);
					}
	
					else if (pf instanceof ParamTreeFunction
							&& paramBO.getComponentType() == ComponentType.DROPDOWNTREE) {
						
						gridData = ((ParamTreeFunction) pf).getGridData(
								paramBO, panel,parentId);
					}
	
					else {
						gridData = pf.getGridData(paramBO, panel);
						return null;
					}
				} catch (Exception e) {
					throw new QuararixException(
							FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
				}
				break;
			default:
				return null;
		}
		
		// Generic mapping for the Informix SQL, the prepared SQL without customPid_idName, the
		// fallback after a missing column, and tree functions: column 0 is the id and column 1 the
		// name, so these grids need at least two columns.
		String checkChild = null;
		JSONObject componentDefine=JSONObject.fromString(paramBO.getComponentDefine());
		if(componentDefine.has("checkChild"))
			checkChild = componentDefine.getString("checkChild");

		String customPid = null;
		boolean isCustomPid = false;
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		int rows = gridData.getRowsCount();
	
		for (int i = 0; i < rows; i++) {
			ArrayList<String> c_data = new ArrayList<String>();
			String childId = ClientReportService.getInstance().cellDataToString(
					gridData.get(i,0));
			
			String childName = gridData.get(i, 1).getDisplayValue();
			boolean hasChild = true;
			if(checkChild!=null&&checkChild.equalsIgnoreCase("true")){
				hasChild = hasParamChildValue(paramBO, parentField, childId);
			}
			//add customPid
			if(componentDefine.has("customPid"))
				customPid = componentDefine.getString("customPid");
			// customPid counts only as the text "true" in any letter case; once seen it stays set
			// for the later rows.
			if((customPid!=null&&customPid.equalsIgnoreCase("true"))){
				isCustomPid = true;
			}
			
			int customIndex = -1;
			// With customPid set and a grid of exactly two columns, the name is replaced by the
			// display value of column 0, the id column. Example: row ("A1", "Alpha") yields the
			// name "A1".
			if(isCustomPid){
				if(gridData.getStringHeaders().size()==2){
					childName = gridData.get(i, 0).getDisplayValue();
				}
				// customPid_idName is matched exactly against the headers; without a match the
				// fourth element is "".
				String pField = componentDefine.optString("customPid_idName");
				if(pField != null&&pField != ""){
					customIndex = gridData.getStringHeaders().indexOf(pField);
				}
			}
			
			c_data.add(childId);
			c_data.add(childName);
			c_data.add(""+hasChild);
			if(customIndex!=-1){
				c_data.add(gridData.get(i,customIndex).getDisplayValue());
			}
			else
				c_data.add("");
			data.add(c_data);
		}
		return data;
	}
	
	/**
	 * Answers whether parentId has at least one child by running the same standby lookup as
	 * getParamChildValue and checking the row count. Non-tree types raise PARAM_TYPE_ERROR. A
	 * constant list, an unsupported standby type, or a function that is neither GetSubDepartments
	 * nor a drop-down-tree ParamTreeFunction gives false.
	 */
	private boolean hasParamChildValue(ReportParameterBO paramBO,String parentField,String parentId){
		if (paramBO.getComponentType() != ComponentType.DROPDOWNTREE
		&& paramBO.getComponentType() != ComponentType.TREEDIALOG)
			throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR);
		// 取值分：SQL语句 常量数据 函数
		SimpleReportBO simpleReportBO = paramBO._getReport();
		GridData gridData = null;
		switch (paramBO.getStandByType()) {
		case SQL:
			// Same SQL resolution as the child lookup: copies of the panel values, then the
			// standby expression.
			Map<String, ParamValue> paramValues = panel.getParamValues();
			Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
			String sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues,
					paramBO.getStandByValue());
			JSONObject json = new JSONObject(paramBO.getComponentDefine());
			ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(
					json, ParamComboBean.class);
			//如果是informix，需要额外处理
			if (paramBO.getDataSource().getDriverType() != DBType.INFORMIX) {
				String customPid = null;
				boolean isCustomPid = false;
				if (json.has("customPid"))
					customPid = json.getString("customPid");
				if ((customPid != null && customPid.equalsIgnoreCase("true")))
					isCustomPid = true;
				// Same wrapping as getParamChildValue, so both methods agree on which rows count
				// as children.
				if (!isCustomPid) {
					sql = "select " + paramCombo.getStandby_value() + ","
							+ paramCombo.getStandby_alias() + " from (" + sql
							+ ") T where " + parentField + "= ?";
				}
				// Both branches run the same prepared statement; only the row count matters here.
				if (StringUtil.isNullOrEmpty(json.optString("customPid_idName"))) {
					gridData = getSQLResultPrepared(paramBO.getDataSource()
							.getId(), sql, parentId);
				} else {
					gridData = getSQLResultPrepared(paramBO.getDataSource()
							.getId(), sql, parentId);
				}
            } else {
				// Informix inlines the parent id as in getParamChildValue and goes through
				// getSQLResult, with its cache setting and row cap.
				sql = "select " + paramCombo.getStandby_value() + ","
						+ paramCombo.getStandby_alias() + " from (" + sql
						+ ") T " + " where " + parentField + "="
						+ ((paramBO.getType() == ValueType.STRING) ? "'"
								+ (parentId == null ? null : parentId.replace("'", "''")) + "'" : parentId);

				gridData = getSQLResult(paramBO, sql);

			}
			break;
		case CONSTLIST:
			return false;
		case FUNC:
			try {
				ParamFunction pf = (ParamFunction) FreeQueryModule
						.getInstance()
						.getDaoModule()
						.loadClass(
								"quararix.freequery.expression.function."
										+ paramBO.getStandByValue())
						.newInstance();

				// Same function dispatch as the child lookup; other functions are run and then
				// reported as having no children.
				if (pf instanceof GetSubDepartments) {
					((GetSubDepartments) pf)
							.setParentDepartmentId(parentId);
					gridData = ((GetSubDepartments) pf).getGridData(paramBO,panel);
				}

				else if (pf instanceof ParamTreeFunction
						&& paramBO.getComponentType() == ComponentType.DROPDOWNTREE) {
					gridData = ((ParamTreeFunction) pf).getGridData(
							paramBO, panel,parentId);
				}
					
				else {
					gridData = pf.getGridData(paramBO, panel);
					return false;
				}
			} catch (Exception e) {
				throw new QuararixException(
						FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
			}
			break;
		default:
			return false;
		}
		// A null grid or zero rows means no children.
		return ((gridData != null && gridData.getRowsCount() > 0) ? true
				: false);
	}
	
	/**
	 * Builds the candidate list [value, display] of a list-type parameter from its standby
	 * expression, with SQL, CONSTLIST, FUNC and OBJECT sources. Other standby types, or a null
	 * grid, give null; component types outside the six listed below give an empty list.
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param) {
		ReportParameterBO paramBO=(ReportParameterBO)param;
		DBType dbType = paramBO.getDataSource().getDriverType();
		SimpleReportBO simpleReportBO = paramBO._getReport();
		String charset = paramBO.getDataSource().getDbCharset();
		String toCharset = paramBO.getDataSource().getDbToCharset();
		GridData gridData = null;
		ClientReportService reportService = ClientReportService.getInstance();
		switch (paramBO.getStandByType()) {
		case SQL:
			Map<String, ParamValue> paramValues = panel.getParamValues();
			Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
			String sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues,paramBO.getStandByValue());
			if (!StringUtil.isNullOrEmpty(toCharset)) {
				sql = StringUtil.changeCharsetFromTo(sql, toCharset, charset);
			} else {
				sql = StringUtil.changeCharsetTo(sql, charset);
			}
            // On OBASE, SQL without the exact text " limit " is passed through
            // SQLLimits.mysqlLimit with offset 0 and Integer.MAX_VALUE as the count; the check is
            // case-sensitive.
            if (dbType == DBType.OBASE && !sql.contains(" limit ")) {
                sql = SQLLimits.mysqlLimit(sql, 0, Integer.MAX_VALUE);
            }
			gridData = this.getSQLResult(paramBO, sql);
			// Masking rules are matched against the standby expression text, not the resolved SQL,
			// and rewrite column 0 of the grid in place.
			this.executeMaskRule(paramBO.getStandByValue(), gridData);
			break;
		case CONSTLIST:
			// Constant-list standby values get no masking.
			gridData = new ConstParamValue(paramBO.getStandByValue());
			break;
		case FUNC:
			try {
				ParamFunction pf = (ParamFunction) FreeQueryModule.getInstance()
						.getDaoModule()
						.loadClass(
								"quararix.freequery.expression.function."
								+ paramBO.getStandByValue()).newInstance();
				//生客户端rarmcombo需要的griddata
				gridData = pf.getGridData(paramBO,panel);
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
			}
			break;
		case OBJECT:
			// An OBJECT source is a ^C_ tag expression; an empty one leaves the grid null, and a
			// result passes through toClean before mapping.
			String v = paramBO.getStandByValue();
			if (!StringUtil.isNullOrEmpty(v)){
				gridData = this.getDataFromObject(paramBO.getDataSource().getId(), v);
				if (gridData != null)
					gridData = gridData.toClean();
			}
			break;
		default:
			return null;
		}
		if (gridData == null) {
			return null;
		}
		
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		// Component types outside these six skip the mapping, so the method returns an empty list
		// rather than null.
		if (paramBO.getComponentType().equals(ComponentType.COMBOBOX)||
				paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)||
				paramBO.getComponentType().equals(ComponentType.LISTDIALOG)||
				paramBO.getComponentType().equals(ComponentType.LISTPANEL)||
				paramBO.getComponentType().equals(ComponentType.TREEDIALOG)||
				paramBO.getComponentType().equals(ComponentType.OTHER)){
			JSONObject json = new JSONObject(paramBO.getComponentDefine());
			ParamComboBean paramCombo=(ParamComboBean) JSONObject.toBean(json,ParamComboBean.class);
			
			List<String> tmpHeaders = gridData.getStringHeaders();
			int aliasIndex = -1;
			int valueIndex = -1;
			int headerLen = tmpHeaders.size();
			// Names are matched case-insensitively against standby_value and standby_alias, with
			// the last match winning; unlike the root lookup, a null name matches nothing.
			for (int i = 0; i < headerLen; i++) {
				String tmpHeader = tmpHeaders.get(i);
				if(tmpHeader!=null){
					if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_alias()))
						aliasIndex = i;
					if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_value()))
						valueIndex = i;
				}
					
			}
			
			// Fallbacks in order: a missing value column takes the alias column; with neither
			// found, the value is column 0 and the alias min(1, headerLen - 1); a found value with
			// no alias puts the alias at 0. Example: one unmatched header gives 0 and 0, three
			// unmatched headers give 0 and 1.
			if(valueIndex < 0)
				valueIndex = aliasIndex;
			if(valueIndex < 0){
				valueIndex = 0;
				aliasIndex = Math.min(1, headerLen - 1);
			}
			if(aliasIndex < 0)
				aliasIndex= 0;
		
			int rows = gridData.getRowsCount();
		
			for (int i = 0; i < rows; i++) {
				ArrayList<String> c_data = new ArrayList<String>();
				
				// On Oracle and Oracle OCI a DOUBLE value cell of an INTEGER parameter is retyped
				// to INTEGER in place, so the grid itself is changed before formatting.
				CellData cd = gridData.get(i, valueIndex);
				if ((dbType.equals(DBType.ORACLE)||dbType.equals(DBType.ORACLE_OCI))&& paramBO.getType().equals(ValueType.INTEGER)&& cd.getType().equals(ValueType.DOUBLE)) {
					cd.setType(paramBO.getType());
				}
				CellData aliasCell = gridData.get(i,aliasIndex);
				String value = null;
				String displayValue = null;
				// INTEGER parameters with numeric cells are written through getIntValue, so 12.0
				// becomes "12".
				if (paramBO.getType() == ValueType.INTEGER
						&& (cd.getType() == ValueType.INTEGER || cd.getType() == ValueType.DOUBLE)) {
					value = Integer.toString(cd.getIntValue());
				} else {
					value = reportService.cellDataToString(cd);
				}
	
				displayValue = aliasCell.getDisplayValue();
				
				// For INTEGER parameters the alias display text, with commas removed, is parsed as
				// an integer; if it equals the cell's integer value, the plain form replaces it.
				// Example: "1,234" with value 1234 becomes "1234", while "12.5" fails to parse and
				// is kept.
				if (paramBO.getType() == ValueType.INTEGER
						&& (aliasCell.getType() == ValueType.INTEGER || aliasCell.getType() == ValueType.DOUBLE)) {
					try {
						if(Integer.parseInt(StringUtil.replace(displayValue, ",",
							"")) == aliasCell.getIntValue())
						displayValue = Integer.toString(aliasCell.getIntValue());
					}
					catch(Exception e){}
				}
				c_data.add(value);
				c_data.add(displayValue);
				data.add(c_data);
			}
		}
		return data;
	}
	
	/**
	 * Applies masking rules to column 0 of each grid row. A rule is chosen when one of its fields
	 * occurs in expText as ^C_ followed by the field id, and a rule with two such fields is added
	 * twice and so applied twice. Rules run in list order, each receiving the previous rule's
	 * output.
	 */
	private void executeMaskRule(String expText,GridData gridData){
		List<MaskingRuleBO> maskingRuleBOList = new ArrayList<MaskingRuleBO>();
		// The rule list comes from the masking service with these fixed arguments; it is read even
		// when the grid is null.
		List<MaskingRuleBO> maskingRuleList = MaskingRuleService.getInstance().maskListWithNoDisabledAndPre(null,"");
		for(MaskingRuleBO maskingRuleBO:maskingRuleList){
			List<MaskingRuleField> maskingRuleFields = maskingRuleBO.getMaskingRule().getMaskingRuleField();
			for(MaskingRuleField maskingRuleField:maskingRuleFields){
				String fieldId = maskingRuleField.getFieldId();
				if(fieldId!=null&&expText.contains("^C_"+fieldId)){
					maskingRuleBOList.add(maskingRuleBO);
				}
			}
		}
		// No matching rule or no grid leaves the data untouched.
		if(maskingRuleBOList.isEmpty()||gridData==null)
			return;
		// Rule implementations are built once per call and reused across rows, keyed by class name
		// plus rule id.
		Map<String,IMaskingRule> maskingRuleMap = new HashMap<String,IMaskingRule>();
        List<List<CellData>> data = gridData.getData();
        for(List<CellData> row:data){
            if(row!=null){
                // Only the first cell of each row is masked, with column index 0 passed to the
                // rule; null rows are skipped.
                CellData cellData = row.get(0);
                int index = 0;
                // The value starts as the cell's display text and is threaded through the rules.
                Object value = cellData.getDisplayValue();  //原始数据
                for(MaskingRuleBO maskingRuleBO:maskingRuleBOList){
                    String content = maskingRuleBO.getMaskingRule().getContent();
                    JSONObject obj = new JSONObject(content);
                    String name = obj.optString("name");
                    // The rule's JSON content gives a name that MaskingType maps to an
                    // implementation class; an unknown name yields null and the rule is skipped.
                    String className = MaskingType.getAlias(name);
                    try {
                        if(className!=null){
                            IMaskingRule newInstance = maskingRuleMap.get(className+maskingRuleBO.getMaskingRule().getId());
                            if(newInstance==null){
                                // The implementation is loaded through DAOModule.classLoader and
                                // built by reflection from its four-argument constructor, given
                                // the rule, a fresh BusinessViewState and two nulls;
                                // executeString(int, String) is then called reflectively.
                                Class<?> forName = DAOModule.classLoader.loadClass(className);
                                Constructor<?> constructor = forName.getConstructor(
                                        MaskingRuleBO.class,
                                        BusinessViewState.class,
                                        BusinessViewBO.class,
                                        ResultSet.class);
                                newInstance = (IMaskingRule) constructor.newInstance(maskingRuleBO,new BusinessViewState(),null,null);
                                maskingRuleMap.put(className+maskingRuleBO.getMaskingRule().getId(),newInstance);
                            }
                            Method method = newInstance.getClass().getMethod("executeString", int.class,String.class);
                            value = method.invoke(newInstance, index, value);
                        }
                    }catch(Exception e){
                        // A failure anywhere in loading, constructing or invoking raises
                        // MASKRULE_EXISTSERROR with the class name and index in the detail.
                        throw new QuararixException(
                                FreeQueryErrorCode.MASKRULE_EXISTSERROR,e).setDetail(
                                new StringBuilder().append("className:").append(className)
                                .append(",index:").append(index)
                                .append(",value:").append("value").toString());
                    }
                }
                // A non-null result has its NUL characters removed and is written to both the
                // value and the display value; a null result leaves the cell as it was.
                if(value!=null){
                    String displayValue = value.toString().replaceAll(String.valueOf('\0'), "");
                    cellData.setValue(displayValue);
                    cellData.setDisplayValue(displayValue);
                }
            }
        }
	}

    /**
     * 深度拷贝ParamValue，方法内ParamValue的setValue只修改浅拷贝的内容
     */
    private Map<String, ParamValue> getModifiedParamValues(
            ReportParameterBO paramBO,
            Map<String, ParamValue> paramValues) {

        // The new map keeps every key of the panel map; null entries stay null.
        Map<String, ParamValue> pValues = new HashMap<>();

        for (String key : paramValues.keySet()) {
            ParamValue paramValue = paramValues.get(key);
            if (paramValue == null) {
                pValues.put(key, null);
                continue;
            }
            ParamValue pValue = null;
            // The clone carries the data source's driver type while the panel's own value keeps
            // its setting; if cloning is not supported, the key maps to null rather than to the
            // original.
            try {
                pValue = paramValue.clone();
                pValue.setDBType(paramBO.getDataSource().getDriverType());
            } catch (CloneNotSupportedException e) {
            }
            pValues.put(key, pValue);
        }
        return pValues;
    }

	/**
	 * Returns a flat list of tree rows [id, value, display, parent id] from the standby
	 * expression. Unlike getParamStandbyValue, the SQL branch does no charset conversion and no
	 * masking, OBJECT sources are not handled, and OTHER components get an empty list.
	 */
	public ArrayList<ArrayList<String>> getParamTreeStandByValue(IParameter param) {
		ReportParameterBO paramBO=(ReportParameterBO)param;
		SimpleReportBO simpleReportBO = paramBO._getReport();
		GridData gridData = null;
		switch (paramBO.getStandByType()) {
		case SQL:
			
			Map<String, ParamValue> paramValues = panel.getParamValues();
			Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
			// Resolved with copies of the panel values and run through getSQLResult, with its
			// cache setting and row cap.
			String sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues,paramBO.getStandByValue());
			gridData = this.getSQLResult(paramBO, sql);
			break;
		case CONSTLIST:
			gridData = new ConstParamValue(paramBO.getStandByValue());
			break;
		case FUNC:
			try {
				ParamFunction pf = (ParamFunction) FreeQueryModule.getInstance()
						.getDaoModule()
						.loadClass(
								"quararix.freequery.expression.function."
								+ paramBO.getStandByValue()).newInstance();
				//生客户端rarmcombo需要的griddata
				gridData = pf.getGridData(paramBO,panel);
			} catch (Exception e) {
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
			}
			break;	
		default:
			return null;
		}
		if (gridData == null) {
			return null;
		}
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		if (paramBO.getComponentType().equals(ComponentType.COMBOBOX)||
				paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)||
				paramBO.getComponentType().equals(ComponentType.LISTDIALOG)||
				paramBO.getComponentType().equals(ComponentType.LISTPANEL)||
				paramBO.getComponentType().equals(ComponentType.TREEDIALOG)){
			JSONObject json = new JSONObject(paramBO.getComponentDefine());
			ParamComboBean paramCombo=(ParamComboBean) JSONObject.toBean(json,ParamComboBean.class);
			// customPid decides whether the customPid_idName column supplies the id; without it
			// the id repeats the value.
			boolean isCustomPid = json.optBoolean("customPid");
			List<String> tmpHeaders = gridData.getStringHeaders();
			int idIndex = -1;
			int pidIndex = -1;
			int aliasIndex = -1;
			int valueIndex = -1;
			int headerLen = tmpHeaders.size();
            // Case-insensitive header matching for the id, alias, value and parent columns; the
            // last match wins.
            for (int i = 0; i < headerLen; i++) {
                String tmpHeader = tmpHeaders.get(i);
                if (tmpHeader != null) {
                    if (isCustomPid && tmpHeader.equalsIgnoreCase(json.optString("customPid_idName")))
                        idIndex = i;
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_alias()))
                        aliasIndex = i;
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_value()))
                        valueIndex = i;
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_parent()))
                        pidIndex = i;

                }
            }

			// Same value and alias fallbacks as the candidate list; the id falls back to the value
			// column, and the parent column must be found by its standby_parent name.
			if(valueIndex < 0)
				valueIndex = aliasIndex;
			if(valueIndex < 0){
				valueIndex = 0;
				aliasIndex = Math.min(1, headerLen - 1);
			}
			if(idIndex < 0)
				idIndex = valueIndex;
			int rows = gridData.getRowsCount();
			for (int i = 0; i < rows; i++) {
				ArrayList<String> c_data = new ArrayList<String>();
			
				// Oracle DOUBLE cells of INTEGER parameters are retyped in place before
				// formatting, as in the candidate list.
				CellData cd = gridData.get(i,valueIndex);
				DBType dbType = paramBO.getDataSource().getDriverType();
				if ((dbType.equals(DBType.ORACLE)||dbType.equals(DBType.ORACLE_OCI))&& paramBO.getType().equals(ValueType.INTEGER)&& cd.getType().equals(ValueType.DOUBLE)) {
					cd.setType(paramBO.getType());
				}
			
				CellData aliasCell = gridData.get(i,aliasIndex);
				String id = null;
				String value = null;
				String displayValue = null;
				String pid = null;
				if (paramBO.getType() == ValueType.INTEGER
						&& (cd.getType() == ValueType.INTEGER || cd.getType() == ValueType.DOUBLE)) {
					value = Integer.toString(cd.getIntValue());
				} else {
					value = ClientReportService.getInstance().cellDataToString(cd);
				}
				
				// The id and parent cells get the same integer normalisation as the value, so an
				// id of 12.0 and a parent of 12 both come out as "12".
				CellData idCell = gridData.get(i,idIndex);
				if (paramBO.getType() == ValueType.INTEGER
						&& (idCell.getType() == ValueType.INTEGER || idCell.getType() == ValueType.DOUBLE)) {
					id = Integer.toString(idCell.getIntValue());
				} else {
					id = ClientReportService.getInstance().cellDataToString(idCell);
				}
				
				CellData pidCell = gridData.get(i,pidIndex);
				if (paramBO.getType() == ValueType.INTEGER
						&& (pidCell.getType() == ValueType.INTEGER || pidCell.getType() == ValueType.DOUBLE)) {
					pid = Integer.toString(pidCell.getIntValue());
				} else {
					pid = ClientReportService.getInstance().cellDataToString(pidCell);
				}
				
				// Same comma-stripping normalisation of the display text as the candidate list.
				displayValue = aliasCell.getDisplayValue();
				
				if (paramBO.getType() == ValueType.INTEGER
						&& (aliasCell.getType() == ValueType.INTEGER || aliasCell.getType() == ValueType.DOUBLE)) {
					try {
						if(Integer.parseInt(StringUtil.replace(displayValue, ",",
							"")) == aliasCell.getIntValue())
						displayValue = Integer.toString(aliasCell.getIntValue());
					}
					catch(Exception e){}
				}
				// Column order of each row: id, value, display, parent id.
				c_data.add(id);
				c_data.add(value);
				c_data.add(displayValue);
				c_data.add(pid);
				data.add(c_data);
			}
		}
		return data;
	
	}
	
	/**
	 * Returns [value, display] for a parameter's default. A missing data source raises
	 * META_DATASOURCE_NOT_EXIST naming the parameter alias. An empty default expression gives ["",
	 * ""], an unsupported default type gives null, and an empty grid or a component type outside
	 * the list below gives [null, null].
	 */
	public ArrayList<String> getParamDefaultValue(IParameter param) {
		ReportParameterBO paramBO=(ReportParameterBO)param;
		ArrayList<String> data = new ArrayList<String>();
		if (paramBO.getDataSource() == null) {
			String detail = " '" + paramBO.getAlias() + "' "
					+ StringUtil.getLanguageValue("Parameters")
					+ StringUtil.getLanguageValue("Thedatasourcedoesnotexist");
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST)
					.setDetail(detail);
		}
		String charset = paramBO.getDataSource().getDbCharset();
		String toCharset = paramBO.getDataSource().getDbToCharset();
		String value = null;
		String displayValue = null;
		if(!StringUtil.isNullOrEmpty(paramBO.getDefaultValue())){
			SimpleReportBO simpleReportBO = paramBO._getReport();
			GridData gridData = null;
			switch (paramBO.getDefaultType()) {
			// The SQL default runs like the candidate SQL, with charset conversion but without
			// masking or the OBASE limit.
			case SQL:
				Map<String, ParamValue> paramValues = panel.getParamValues();
				Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
				String sql = simpleReportBO.getBusinessView().runRawSqlQuery(
						pValues, paramBO.getDefaultValue());
				if (!StringUtil.isNullOrEmpty(toCharset)) {
					sql = StringUtil.changeCharsetFromTo(sql, toCharset, charset);
				} else {
					sql = StringUtil.changeCharsetTo(sql, charset);
				}
				gridData = this.getSQLResult(paramBO, sql);
				break;
			case CONSTLIST:
				gridData = new ConstParamValue(paramBO.getDefaultValue());
				break;
			case FUNC:
				try {
					ParamFunction pf = (ParamFunction) FreeQueryModule.getInstance()
							.getDaoModule()
							.loadClass(
									"quararix.freequery.expression.function."
											+ paramBO.getDefaultValue()).newInstance();
					//生客户端rarmcombo需要的griddata
					gridData = pf.getGridData(paramBO,panel);
				} catch (Exception e) {
					throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
				}
				break;
			// The tag expression is used as is; unlike the candidate list, the grid does not pass
			// through toClean.
			case OBJECT:
				String v = paramBO.getDefaultValue();
				gridData = this.getDataFromObject(paramBO.getDataSource().getId(), v);
				break;
			default:
				return null;
			}
			// Only a non-empty grid can supply a default.
			if( gridData != null && gridData.getRowsCount()  > 0){
                if (paramBO.getComponentType().equals(ComponentType.COMBOBOX) ||
                        paramBO.getComponentType().equals(ComponentType.TEXTINPUT) ||
                        paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE) ||
                        paramBO.getComponentType().equals(ComponentType.DATETIMEPICK) ||
                        paramBO.getComponentType().equals(ComponentType.REPORTDATEPICK) ||
                        paramBO.getComponentType().equals(ComponentType.FREQDATEPICK) ||
                        paramBO.getComponentType().equals(ComponentType.LISTDIALOG) ||
                        paramBO.getComponentType().equals(ComponentType.LISTPANEL) ||
                        paramBO.getComponentType().equals(ComponentType.TREEDIALOG) ||
                        paramBO.getComponentType().equals(ComponentType.MULTICALENDAR) ||
                        paramBO.getComponentType().equals(ComponentType.OTHER)) {
                    JSONObject json = new JSONObject(paramBO.getComponentDefine());
                    ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);

                    int aliasIndex = -1;
                    int valueIndex = -1;
                    String defaultAlias = paramCombo.getDefault_alias();
                    String defaultValue = paramCombo.getDefault_value();

                    // With neither default_alias nor default_value set (blank counts as unset),
                    // the value and the display both come from the string value of the first cell.
                    if ((defaultAlias == null || defaultAlias.trim().equals("")) && (defaultValue == null || defaultValue.trim().equals(""))) {
                        value = gridData.get(0, 0).getStringValue();
                        displayValue = gridData.get(0, 0).getStringValue();
                    }
                    else {
                        // Names are searched first among the headers, then among the column
                        // labels. A missing value takes the alias index, a missing alias takes the
                        // value index, and either one still missing becomes 0. Example:
                        // default_value found only as a label at 2 and default_alias matched
                        // nowhere give 2 for both.
                        List<String> headers = gridData.getStringHeaders();

                        List<String> labels = gridData.getColumnLabels();
                        aliasIndex = StringUtil.indexOf(headers, paramCombo.getDefault_alias());
                        valueIndex = StringUtil.indexOf(headers, paramCombo.getDefault_value());

                        if (valueIndex < 0) {
                            valueIndex = StringUtil.indexOf(labels, paramCombo.getDefault_value());
                        }
                        if (aliasIndex < 0) {
                            aliasIndex = StringUtil.indexOf(labels, paramCombo.getDefault_alias());
                        }

                        if (valueIndex < 0)
                            valueIndex = aliasIndex;

                        if (aliasIndex < 0)
                            aliasIndex = valueIndex;

                        if (valueIndex < 0)
                            valueIndex = 0;

                        if (aliasIndex < 0)
                            aliasIndex = 0;
                        // For multi-select, each row contributes, joined by commas with no
                        // trailing comma; rows with values 1 and 2 and names A and B give "1,2"
                        // and "A,B". Values go through cellDataToString without the integer
                        // normalisation of the single-value case.
                        if (paramBO.isMultSelect()) {
                            value = "";
                            displayValue = "";
                            for (int i = 0; i < gridData.getRowsCount(); i++) {
                                CellData cd = gridData.get(i, valueIndex);
                                DBType dbType = paramBO.getDataSource().getDriverType();
                                if ((dbType.equals(DBType.ORACLE) || dbType.equals(DBType.ORACLE_OCI)) &&
                                        paramBO.getType().equals(ValueType.INTEGER)
                                        && cd.getType().equals(ValueType.DOUBLE)) {
                                    cd.setType(paramBO.getType());
                                }
                                value += ClientReportService.getInstance().cellDataToString(cd);

                                displayValue += gridData.get(i, aliasIndex).getDisplayValue();
                                if (i != gridData.getRowsCount() - 1) {
                                    value += ",";
                                    displayValue += ",";
                                }
                            }
                        } else {
                            // A single selection uses the first row only.
                            CellData c = gridData.get(0, valueIndex);

                            CellData aliasCell = gridData.get(0, aliasIndex);
                            if (paramBO.getType() == ValueType.INTEGER
                                    && (c.getType() == ValueType.INTEGER || c.getType() == ValueType.DOUBLE)) {
                                value = Integer.toString(c.getIntValue());
                            } else {
                                value = ClientReportService.getInstance().cellDataToString(c);
                            }

                            displayValue = gridData.get(0, aliasIndex).getDisplayValue();

                            // Here the display text is parsed as a double and truncated, so
                            // "1,234.0" becomes 1234 and, when it matches the cell, is shown as
                            // "1234"; the list methods require integer text instead.
                            if (paramBO.getType() == ValueType.INTEGER
                                    && (aliasCell.getType() == ValueType.INTEGER || aliasCell.getType() == ValueType.DOUBLE)) {
                                try {
                                    Double displayValue2Double = Double.parseDouble(StringUtil.replace(displayValue, ",", ""));
                                    Integer displayValue2Int = displayValue2Double.intValue();
                                    if (displayValue2Int == aliasCell.getIntValue())

                                        displayValue = Integer.toString(aliasCell.getIntValue());

                                } catch (Exception e) {
                                }
                            } else if (paramBO.getComponentType().equals(ComponentType.MULTICALENDAR)) {
                                // Multi-calendar parameters, reached only when the integer display
                                // rule above does not apply, are formatted by MultiCalendarFormat.
                                // For the DATE calendar type, a cell holding a date is retyped to
                                // DATE before conversion, and a value containing '-' is replaced
                                // by getStandardDateValue's result unless that result is empty.
                                MultiCalendarFormat mcf = new MultiCalendarFormat(param);
                                if (MultiCalendarFormat.CalendarTypeEnum.DATE.toString().equals(mcf.getType())) {
                                    if (c.getDateValue() != null)
                                        c.setType(ValueType.DATE);
                                    value = ClientReportService.getInstance().cellDataToString(c);

                                    if (value.indexOf('-') != -1) {
                                        String temValue = mcf.getStandardDateValue(value);
                                        if (!StringUtil.isNullOrEmpty(temValue))
                                            value = temValue;
                                    }
                                }
                                // The display is derived from the value only when the value and
                                // alias are the same column.
                                if (aliasIndex == valueIndex) displayValue = mcf.format(value);
                            }
                        }
                    }

                }

            }
		} else{
			// An empty default expression yields empty strings instead of null.
			value="";
			displayValue="";
		}
    	// The returned list always has two elements in this order: value, then display.
    	data.add(value);
        data.add(displayValue);
        return data;
	}
	
	/**
	 * Fetches the distinct values of a field addressed by a ^C_ tag, through the output list of
	 * the business view that owns the field. The part before " where " holds the tag and the part
	 * after it is the filter. Returns the first page sorted ascending, or null when the field is
	 * not an output of that view or when anything fails, which is logged.
	 */
	private GridData getDataFromView(String dsId,String v){
    	String where = null;
		String select = v;
		// " where " is matched case-sensitively with its surrounding spaces, and only its first
		// occurrence splits. Example: "^C_F1^ where ^C_F2^>1" gives the select "^C_F1^" and the
		// where "^C_F2^>1".
		if(v.indexOf(" where ") != -1){
			where = v.substring(v.indexOf(" where ") + 7);
			select = v.substring(0, v.indexOf(" where "));
		}
		// The field id is the text between the leading "^C_" and the last '^' of the select part,
		// so "^C_F1^" gives "F1".
		String fieldId = select.substring("^C_".length(), select.lastIndexOf("^"));
		AbstractFieldBO calcFieldBO = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		BusinessViewBO originalView = MetaDataRuntimeContext.getInstance().searchBusinessView(calcFieldBO.getBusinessViewId());
		String viewDsId = originalView.getDataSourceID();
		
    	ClientReportService reportService = ClientReportService.getInstance();
    	IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		
		// If the session holds a combined client for the original view, the where expression of
		// its main query is read and then set to empty before the temporary query runs.
		String clientId = (String) stateModule.getSessionAttribute("combined-"+ originalView.getId());
		String backupWhere = null;
		if (clientId != null) {
			backupWhere = BusinessViewService.getInstance().getWhereExpression(
					clientId, originalView.getMainQuery().getId());
			BusinessViewService.getInstance().setWhereExpression(clientId,
					originalView.getMainQuery().getId(), "");
		}
		
		String outputFieldId = null;
    	// The output field is matched by its own id or by the id it references; the first match is
    	// used, and no match returns null without creating anything.
    	for(BusinessViewOutputFieldBO fieldBO:originalView.getOutputFieldList()){
    		if(StringUtil.equals(fieldId, fieldBO.getReferencedFieldId()) || StringUtil.equals(fieldId, fieldBO.getId())){
    			 outputFieldId = fieldBO.getId();
    			 break;
    		}
    	}
    	
    	if(outputFieldId != null){
	    	// The temporary view is registered in the session under its own id. The finally block
	    	// removes its temp id, closes the temporary report query, removes the report's session
	    	// entry and closes the view, whether the query succeeded or not.
	    	BusinessViewBO view = new BusinessViewBO();
			String viewId = view.getBusinessViewId();
			String reportId = null;
			stateModule.setSessionAttribute(viewId, view);
    		try{
	    		view.setDataSourceID(viewDsId);
	    		// A distinct main query selects that one output field, with the owning view added
	    		// as a table and the optional where text applied.
	    		SQLQuery sqlQuery = view.createSQLQuery();
	    		sqlQuery.setQueryRelation(QueryRelationType.MAIN);
	    		sqlQuery.setDistinct(true);
	    		sqlQuery.createSelectField(outputFieldId);
	    		sqlQuery.refreshRelationGraph();
                sqlQuery.getLinksBO().addTable(calcFieldBO.getBusinessViewId(), null);
	    		if(!StringUtil.isNullOrEmpty(where)){
	    			sqlQuery.setWherePartExpressionText(where);
	    		}
	    		
	    		// The panel's current values, not copies, are applied to the query's parameter
	    		// references.
	    		sqlQuery.getExpression().setParametersValue(
						panel.getParamValues());
	    		
	    		// A temporary report is created and fetched back from the session by its client
	    		// id; its parameter panel is linked to this panel as parent before the report is
	    		// initialised from the temporary view.
	    		ClientReportView clientReportView = reportService.createSimpleReport();
				reportId = clientReportView.getClientId();
				SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
                tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());
				reportService.initFromBizViewInternal(reportId, viewId);
				
				//PARAM_SV_MAXROW
				String paramSvMaxRow = SystemConfigService.getInstance().getValue("PARAM_SV_MAXROW");
				int maxRow = 10000;
				if (!StringUtil.isNullOrEmpty(paramSvMaxRow)){
					try{
						maxRow = Integer.parseInt(paramSvMaxRow);
					}catch(NumberFormatException x){
					}
				}
				tmpReport.setRowsPerPage(maxRow);
				
				List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view.getOutputFieldList();
				if(businessViewOutputFieldBOList!=null && businessViewOutputFieldBOList.size()>0){
					// Sorted ascending on the first output field when it has a non-blank id.
					BusinessViewOutputFieldBO businessViewOutputFieldBO = businessViewOutputFieldBOList.get(0);
					String businessViewOutputFieldId = businessViewOutputFieldBO.getId();
					if(StringUtils.isNotBlank(businessViewOutputFieldId)){
						tmpReport.setOrderBy(businessViewOutputFieldId, OrderByType.ASC.toString());
					}
				}
				
				return tmpReport.getGridData(0);
			} catch(Exception e){
				log.error(e.getMessage(),e);
				return null;
			} finally{
				view.removeTempID();
				if (reportId != null) {
					reportService.closeQuery(reportId);
				}
				stateModule.removeSessionAttribute(reportId);
				BusinessViewService.getInstance().closeBusinessView(viewId);
			}
    	}
    	
    	return null;
    }
	
	 /**
     * 按关键字统计字段取值的行数，解析标签格式
     */
	private int getDataTatolFromViewByCondition(String dsId,String value,String keywords){
        // Unlike getDataFromView, the field id is the select part without "^C_" and its final
        // character, so "^C_F1^" gives "F1", and no combined-client where expression is cleared.
        // For a non-blank keyword, each output field gets two OR-grouped like conditions, keyword%
        // and %keyword; keyword "ab" gives the patterns "ab%" and "%ab". Errors are logged and
        // count as 0.
        int totalRows = 0;
    	String where = null;
		String select = value;
		if(value.indexOf(" where ") != -1){
			where = value.substring(value.indexOf(" where ") + 7);
			select = value.substring(0, value.indexOf(" where "));
		}
		String fieldId = select.substring("^C_".length(), select.length()-1);
		AbstractFieldBO calcFieldBO = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		BusinessViewBO originalView = MetaDataRuntimeContext.getInstance().searchBusinessView(calcFieldBO.getBusinessViewId());
		String viewDsId = originalView.getDataSourceID();
		
		String outputFieldId = null;
    	for(BusinessViewOutputFieldBO fieldBO:originalView.getOutputFieldList()){
    		if(StringUtil.equals(fieldId, fieldBO.getReferencedFieldId()) || StringUtil.equals(fieldId, fieldBO.getId())){
    			 outputFieldId = fieldBO.getId();
    			 break;
    		}
    	}
    	
    	if(outputFieldId != null){
    		ClientReportService reportService = ClientReportService.getInstance();
	    	IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
    	
	    	BusinessViewBO view = new BusinessViewBO();
			String viewId = view.getBusinessViewId();
			String reportId = null;
			stateModule.setSessionAttribute(viewId, view);
    		try{
	    		view.setDataSourceID(viewDsId);
	    		SQLQuery sqlQuery = view.createSQLQuery();
	    		sqlQuery.setQueryRelation(QueryRelationType.MAIN);
	    		sqlQuery.setDistinct(true);
	    		sqlQuery.createSelectField(outputFieldId);
	    		sqlQuery.refreshRelationGraph();
                sqlQuery.getLinksBO().addTable(calcFieldBO.getBusinessViewId(), null);
	    		if(!StringUtil.isNullOrEmpty(where)){
	    			sqlQuery.setWherePartExpressionText(where);
	    		}
	    		
	    		sqlQuery.getExpression().setParametersValue(
						panel.getParamValues());
	    		
	    		ClientReportView clientReportView = reportService.createSimpleReport();
				reportId = clientReportView.getClientId();
				SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
                tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());
				reportService.initFromBizViewInternal(reportId, viewId);
				
				List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view.getOutputFieldList();
				if(businessViewOutputFieldBOList!=null && businessViewOutputFieldBOList.size()>0){
					for(BusinessViewOutputFieldBO bo : businessViewOutputFieldBOList){
						if(StringUtils.isNotBlank(keywords)){
							tmpReport.addAutoCondition(bo.getId(),ConditionGroupType.OR, " like ", keywords+"%"," like ","%"+keywords);
						}
					}
				}
				// The total is the report's own row count with the keyword conditions applied.
				totalRows = tmpReport.getTotalRows();
			} catch(Exception e){
				log.error(e.getMessage(),e);
			} finally{
				view.removeTempID();
				if (reportId != null) {
					reportService.closeQuery(reportId);
				}
				stateModule.removeSessionAttribute(reportId);
				BusinessViewService.getInstance().closeBusinessView(viewId);
			}
			return totalRows;
    	}
    	
    	return 0;
    }
    /**
     * Keyword variant of getDataFromView. It uses the same id extraction as the counting helper,
     * adds keyword conditions on each output field, and reads page 0 sorted ascending, with a page
     * size that defaults to 100 when PARAM_SV_MAXROW is missing or invalid. Errors are logged and
     * give null.
     */
    private GridData getDataFromViewByKeyWords(String dsId,String value,String keywords){
    	String where = null;
		String select = value;
		if(value.indexOf(" where ") != -1){
			where = value.substring(value.indexOf(" where ") + 7);
			select = value.substring(0, value.indexOf(" where "));
		}
		String fieldId = select.substring("^C_".length(), select.length()-1);
		AbstractFieldBO calcFieldBO = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		BusinessViewBO originalView = MetaDataRuntimeContext.getInstance().searchBusinessView(calcFieldBO.getBusinessViewId());
		String viewDsId = originalView.getDataSourceID();
		
		String outputFieldId = null;
    	for(BusinessViewOutputFieldBO fieldBO:originalView.getOutputFieldList()){
    		if(StringUtil.equals(fieldId, fieldBO.getReferencedFieldId()) || StringUtil.equals(fieldId, fieldBO.getId())){
    			 outputFieldId = fieldBO.getId();
    			 break;
    		}
    	}
    	
    	if(outputFieldId != null){
    		ClientReportService reportService = ClientReportService.getInstance();
	    	IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
    	
	    	BusinessViewBO view = new BusinessViewBO();
			String viewId = view.getBusinessViewId();
			String reportId = null;
			stateModule.setSessionAttribute(viewId, view);
    		try{
	    		view.setDataSourceID(viewDsId);
	    		SQLQuery sqlQuery = view.createSQLQuery();
	    		sqlQuery.setQueryRelation(QueryRelationType.MAIN);
	    		sqlQuery.setDistinct(true);
	    		sqlQuery.createSelectField(outputFieldId);
	    		sqlQuery.refreshRelationGraph();
                sqlQuery.getLinksBO().addTable(calcFieldBO.getBusinessViewId(), null);
	    		if(!StringUtil.isNullOrEmpty(where)){
	    			sqlQuery.setWherePartExpressionText(where);
	    		}
	    		
	    		sqlQuery.getExpression().setParametersValue(
						panel.getParamValues());
	    		
	    		ClientReportView clientReportView = reportService.createSimpleReport();
				reportId = clientReportView.getClientId();
				SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
                tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());
				reportService.initFromBizViewInternal(reportId, viewId);
				
				//PARAM_SV_MAXROW
				String paramSvMaxRow = SystemConfigService.getInstance().getValue("PARAM_SV_MAXROW");
				int maxRow = 100;
				if (!StringUtil.isNullOrEmpty(paramSvMaxRow)){
					try{
						maxRow = Integer.parseInt(paramSvMaxRow);
					}catch(NumberFormatException x){
					}
				}
				tmpReport.setRowsPerPage(maxRow);
				
				List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view.getOutputFieldList();
				if(businessViewOutputFieldBOList!=null && businessViewOutputFieldBOList.size()>0){
					BusinessViewOutputFieldBO businessViewOutputFieldBO = businessViewOutputFieldBOList.get(0);
					String businessViewOutputFieldId = businessViewOutputFieldBO.getId();
					if(StringUtils.isNotBlank(businessViewOutputFieldId)){
						tmpReport.setOrderBy(businessViewOutputFieldId, OrderByType.ASC.toString());
					}
					for(BusinessViewOutputFieldBO bo : businessViewOutputFieldBOList){
						if(StringUtils.isNotBlank(keywords)){
							tmpReport.addAutoCondition(bo.getId(),ConditionGroupType.OR, " like ", keywords+"%"," like ","%"+keywords);
						}
					}
				}
				return tmpReport.getGridData(0);
			} catch(Exception e){
				log.error(e.getMessage(),e);
				return null;
			} finally{
				view.removeTempID();
				if (reportId != null) {
					reportService.closeQuery(reportId);
				}
				stateModule.removeSessionAttribute(reportId);
				BusinessViewService.getInstance().closeBusinessView(viewId);
			}
    	}
    	
    	return null;
    }


    /**
     *
     * 解析标签格式取参数的值
     * @param v 参数脚本
     */
	private GridData getDataFromObject(String dsId, String v) {
		
		// Calculated-field tags go through the view-based helper.
		if(v.startsWith("^C_BizViewCalcField")){
    		return this.getDataFromView(dsId,v);
		}
		
		String oriViewId = null;
		// For an output-field tag, the id is the text minus "^C_" and its last character. A field
		// absent from the business view field table falls back to the view-based helper; a present
		// one has its business view id looked up for the complex-SQL check below.
		if (v.startsWith("^C_BizViewOutField")) {
			String fieldId = v.substring("^C_".length(), v.length() - 1);
			oriViewId = TableFieldUtil.getBusinessViewIdByFieldId(fieldId);
			if (FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId) == null) {
				return this.getDataFromView(dsId, v);
			}
		}
		
		ClientReportService reportService = ClientReportService.getInstance();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

		// Filter enforcement is switched off on the temporary view, which is registered in the
		// session and cleaned up in the finally block.
		BusinessViewBO view = new BusinessViewBO();
		view.setEnforceFilter(false);
		String viewId = view.getBusinessViewId();
		String reportId = null;
		stateModule.setSessionAttribute(viewId, view);
		try {
			view.setDataSourceID(dsId);
			
			String themeId = null;
			// If the first tag's id starts with BIZATTR, the theme of that business attribute is
			// used to create the query; a missing attribute leaves the theme null.
			int index = v.indexOf("^C_");
			if(index >= 0){
				index = index + "^C_".length();
				int endIndex = v.indexOf('^', index);
    			String fieldId = v.substring(index, endIndex);
    			if(fieldId.startsWith("BIZATTR")){
    				BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(fieldId);
    				if(attr!=null)
    					themeId = attr.getTheme().getId();
    			}
    		}
			
			index = v.indexOf("^C_");
			SQLQuery sqlQuery = view.createSQLQuery(themeId);
			sqlQuery.setQueryRelation(QueryRelationType.MAIN);
			sqlQuery.setDistinct(true);
			String where = null;
			// The where split uses the first " where ", as in the view helpers, and v is cut down
			// to the select part.
			if (v.indexOf(" where ") != -1) {
				where = v.substring(v.indexOf(" where ") + 7);
				v = v.substring(0, v.indexOf(" where "));
			}
			// Each ^C_id^ tag in the select part becomes a select field, in order, and column
			// keeps the last id. Example: "^C_A^,^C_B^" selects A, then B, and leaves column "B".
			index = v.indexOf("^C_");
			String column = "";
			while (index >= 0) {
				index = index + "^C_".length();
				int endIndex = v.indexOf('^', index);
				column = v.substring(index, endIndex);
				sqlQuery.createSelectField(column);
				index = v.indexOf("^C_", index);
			}
			
			if(where!=null){
				sqlQuery.setWherePartExpressionText(where);
			}
			
			// If the last id is a business attribute, the theme id is "THEME" plus the text
			// between "BIZATTR" and the last '.', so "BIZATTR12.NAME" gives "THEME12".
			if(column.startsWith("BIZATTR")){
				String bizThemeid = "THEME"+column.substring("BIZATTR".length(), column.lastIndexOf("."));
				sqlQuery.setBizThemeId(bizThemeid);
			}

			ClientReportView clientReportView = reportService.createSimpleReport();
			reportId = clientReportView.getClientId();
			SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
            tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());

			//如果是复杂SQL查询 外部公式引用的业务视图Id将是外部生成的业务视图
			boolean isRawComplexSql = false;
			// When the view found for the field runs a complex RawSqlQuery, the temporary report
			// is initialised from that original view instead of the temporary one.
			if(oriViewId!=null){
				BusinessViewBO originalView = MetaDataRuntimeContext.getInstance().searchBusinessView(oriViewId);
				if(originalView!=null&&originalView.getMainQuery()!=null&&originalView.getMainQuery() instanceof RawSqlQuery){
					RawSqlQuery rawSqlQuery = (RawSqlQuery)originalView.getMainQuery();
					if(rawSqlQuery.isComplexQuery()){
						isRawComplexSql = true;
					}
				}
			}

			reportService.initFromBizViewInternal(reportId, isRawComplexSql?oriViewId:viewId);

			// PARAM_SV_MAXROW
			String paramSvMaxRow = SystemConfigService.getInstance().getValue(
					"PARAM_SV_MAXROW");
			// Page size from PARAM_SV_MAXROW, with a default of 10000.
			int maxRow = 10000;
			if (!StringUtil.isNullOrEmpty(paramSvMaxRow)) {
				try {
					maxRow = Integer.parseInt(paramSvMaxRow);
				} catch (NumberFormatException x) {
				}
			}
			tmpReport.setRowsPerPage(maxRow);
			List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view	.getOutputFieldList();
			if (businessViewOutputFieldBOList != null	&& businessViewOutputFieldBOList.size() > 0) {

				BusinessViewOutputFieldBO businessViewOutputFieldBO = businessViewOutputFieldBOList.get(0);
				String businessViewOutputFieldId = businessViewOutputFieldBO.getId();
				if (StringUtils.isNotBlank(businessViewOutputFieldId)) {
					tmpReport.setOrderBy(businessViewOutputFieldId,	OrderByType.ASC.toString());
				}
			}
			// The first page passes through toClean. Unlike the view helpers, failures propagate:
			// a QuararixException as is, anything else wrapped as UNKOWN_ERROR.
			return tmpReport.getGridData(0).toClean();
		}catch(Exception e){
			if (e instanceof QuararixException)
				throw (QuararixException)e;
			else
				throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
		} finally {
			view.removeTempID();
			if (reportId != null) {
				reportService.closeQuery(reportId);
			}
			stateModule.removeSessionAttribute(reportId);
			BusinessViewService.getInstance().closeBusinessView(viewId);
		}
	}
    
	/**
     * 
     * 解析标签格式取参数的值
     * @param value 参数脚本
     * @param keywords 查询关键字
     * @param pageNum 页码 
     * @param perpage 每页显示多少条数据
     */
	private GridData getDataFromObject(String dsId, String value,int pageNum,int perpage,String keywords) {
		
		// Calculated-field tags, and output fields missing from the field table, use
		// getDataFromViewByKeyWords, which ignores pageNum and perpage. Otherwise the query is
		// built as in the other overload, with perpage as the page size and pageNum as the page
		// read. There is no PARAM_SV_MAXROW, toClean or complex-SQL step, and failures are logged
		// and give null.
		if(value.startsWith("^C_BizViewCalcField")){
    		return this.getDataFromViewByKeyWords(dsId,value,keywords);
    	}else if(value.startsWith("^C_BizViewOutField")){
			 String fieldId = value.substring("^C_".length(),  value.length()-1);
			 if (FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId) == null) {
				 return this.getDataFromViewByKeyWords(dsId,value,keywords);
			 }
		}
		
		ClientReportService reportService = ClientReportService.getInstance();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

		BusinessViewBO view = new BusinessViewBO();
		view.setEnforceFilter(false);
		String viewId = view.getBusinessViewId();
		String reportId = null;
		stateModule.setSessionAttribute(viewId, view);
		try {
			view.setDataSourceID(dsId);
			
			String themeId = null;
			int index = value.indexOf("^C_");
			if(index >= 0){
				index = index + "^C_".length();
				int endIndex = value.indexOf('^', index);
    			String fieldId = value.substring(index, endIndex);
    			if(fieldId.startsWith("BIZATTR")){
    				BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(fieldId);
    				if(attr!=null)
    					themeId = attr.getTheme().getId();
    			}
    		}
			
			index = value.indexOf("^C_");
			SQLQuery sqlQuery = view.createSQLQuery(themeId);
			sqlQuery.setQueryRelation(QueryRelationType.MAIN);
			sqlQuery.setDistinct(true);
			String where = null;
			if (value.indexOf(" where ") != -1) {
				where = value.substring(value.indexOf(" where ") + 7);
				value = value.substring(0, value.indexOf(" where "));
			}
			index = value.indexOf("^C_");
			String column = "";
			while (index >= 0) {
				index = index + "^C_".length();
				int endIndex = value.indexOf('^', index);
				column = value.substring(index, endIndex);
				sqlQuery.createSelectField(column);
				index = value.indexOf("^C_", index);
			}
			
			if(where!=null){
				sqlQuery.setWherePartExpressionText(where);
			}
			
			if(column.startsWith("BIZATTR")){
				String bizThemeid = "THEME"+column.substring("BIZATTR".length(), column.lastIndexOf("."));
				sqlQuery.setBizThemeId(bizThemeid);
			}

			ClientReportView clientReportView = reportService.createSimpleReport();
			reportId = clientReportView.getClientId();
			SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
            tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());
			reportService.initFromBizViewInternal(reportId, viewId);
		
			tmpReport.setRowsPerPage(perpage);
			List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view	.getOutputFieldList();
			if (businessViewOutputFieldBOList != null	&& businessViewOutputFieldBOList.size() > 0) {
				BusinessViewOutputFieldBO businessViewOutputFieldBO = businessViewOutputFieldBOList.get(0);
				String businessViewOutputFieldId = businessViewOutputFieldBO.getId();
				if (StringUtils.isNotBlank(businessViewOutputFieldId)) {
					tmpReport.setOrderBy(businessViewOutputFieldId,	OrderByType.ASC.toString());
				}
				for(BusinessViewOutputFieldBO bo : businessViewOutputFieldBOList){
					if(StringUtils.isNotBlank(keywords)){
						tmpReport.addAutoCondition(bo.getId(),ConditionGroupType.OR, " like ", keywords+"%"," like ","%"+keywords);
					}
				}
			}
			return tmpReport.getGridData(pageNum);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			view.removeTempID();
			if (reportId != null) {
				reportService.closeQuery(reportId);
			}
			stateModule.removeSessionAttribute(reportId);
			BusinessViewService.getInstance().closeBusinessView(viewId);
		}
	}

    /**
     * Public form of the child lookup for callers holding an IParameter; the cast throws
     * ClassCastException for other implementations.
     */
    public ArrayList<ArrayList<String>> getParamChildValue(IParameter parameter,
            String parentField, String parentId) {
        return this.getParamChildValue((ReportParameterBO) parameter, parentField, parentId);
    }

    /**
     * Lists the ids of the report's other parameters whose expressions reference any child of this
     * parameter's output parameter. A parameter not backed by an OutputParameter gives an empty
     * list. A missing report raises REPORT_NOT_EXIST, a deleted business view gives an empty list,
     * and a parameter missing from the report raises REPORT_PARAM_NOT_EXIST.
     */
    public List<String> getRelatedOutputParameterIdList(IParameter parameter) {
        List<String> ret = new ArrayList<String>();
        ReportParameterBO paramBO = (ReportParameterBO)parameter;
        SimpleReportBO simpleReportBO = paramBO._getReport();
        if (simpleReportBO == null) {
            throw new QuararixException(
                    FreeQueryErrorCode.REPORT_NOT_EXIST);
        }
        
        ReportParameterBO parameterBO;
        try {
            parameterBO = simpleReportBO.getParamById(paramBO
                    .getId());
        } catch (QuararixException e) {
            if (e.getErrorCode() == FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED) {
                return new ArrayList<String>();
            }else{
                throw e;
            }
        }
        if (parameterBO == null) {
            throw new QuararixException(
                    FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST).setDetail(paramBO.getId());
        }
        if (parameterBO.getReferencedParameter() instanceof OutputParameter) {
            OutputParameter sourceParameter = (OutputParameter) parameterBO
                    .getReferencedParameter();
            // The report's parameter list is cached as a request attribute keyed by report id, so
            // repeated calls in one request load it once.
            List<ReportParameterBO> tmpParams = (List<ReportParameterBO>) FreeQueryModule.getInstance().getStateModule().getRequestAttribute("TMP_SIMPLEREPORT_ALL_PARAMS_" + simpleReportBO.getId());
            if (tmpParams == null) {
                tmpParams = simpleReportBO.getAllParams();
                FreeQueryModule.getInstance().getStateModule().setRequestAttribute("TMP_SIMPLEREPORT_ALL_PARAMS_" + simpleReportBO.getId(), tmpParams);
            }
            List<ReportParameterBO> newParams = new ArrayList<ReportParameterBO>();
            // The parameter itself is left out of the candidates.
            for (ReportParameterBO param : tmpParams) {
                if (!param.getId().equals(paramBO.getId())) 
                    newParams.add(param);
            }
            tmpParams=newParams;
            for (ReportParameterBO param : tmpParams) {// 通用参数
                // Each candidate's referenced ids are cached per request under its id; the empty
                // set is stored before it is filled, and later calls in the same request reuse it.
                Set<String> refParams = (Set<String>) FreeQueryModule.getInstance().getStateModule().getRequestAttribute("TMP_TEXT_QUERY_REF_PARAM_"+param.getId());
                if (refParams == null) {
                    refParams = new HashSet<String>();
                    FreeQueryModule.getInstance().getStateModule().setRequestAttribute("TMP_TEXT_QUERY_REF_PARAM_"+param.getId(),refParams);
                    ArrayList<String> sqlList = new ArrayList<String>();
                    // SQL-typed standby, default and root expressions are gathered for parsing;
                    // the root type may be null, while the other two are compared directly.
                    if (param.getStandByType().equals(ParamExprType.SQL)) {
                        sqlList.add(param.getStandByValue());
                    }
                    if (param.getDefaultType().equals(ParamExprType.SQL)) {
                        sqlList.add(param.getDefaultValue());
                    }
                    if (param.getRootType()!=null && param.getRootType().equals(ParamExprType.SQL)){
                        sqlList.add(param.getRootValue());
                    }
                    // If any of the three expressions is a function, the extension text is parsed
                    // too, and the comma-separated funcLinkage ids from the component definition
                    // are added as references; "p1,p2" adds p1 and p2.
                    if(ParamExprType.FUNC.equals(param.getStandByType())||
                            ParamExprType.FUNC.equals(param.getDefaultType())||
                            ParamExprType.FUNC.equals(param.getRootType())){
                        sqlList.add(param.getExtension());
                        String defind = param.getComponentDefine();
                        if(!StringUtil.isNullOrEmpty(defind)&&!paramBO.getId().equals(param.getId())){
                            JSONObject obj = new JSONObject(defind);
                            String funcLinkage = obj.optString("funcLinkage");
                            if(!StringUtil.isNullOrEmpty(funcLinkage)){
                                String[] ids = funcLinkage.split(",");
                                for(String string:ids){
                                    refParams.add(string);
                                }
                            }
                        }
                    }
                    // A RawSqlQuery on the report's business view extracts the parameter ids
                    // referenced by each non-empty text.
                    RawSqlQuery tmpTextQuery = new RawSqlQuery(simpleReportBO.getBusinessView());
                    for(String sqlText:sqlList){
                        if(StringUtil.isNullOrEmpty(sqlText))
                            continue;
                        tmpTextQuery.setExpressionText(sqlText);
                        java.util.Set<String> idList = tmpTextQuery.getParameterIDList();
                        refParams.addAll(idList);
                    }
                    // For OBJECT standby values the where part is scanned for ^P_id^ tokens with a
                    // non-greedy match, so "where ^C_F^=^P_p1^ and ^C_G^=^P_p2^" adds p1 and p2.
                    if (param.getStandByType().equals(ParamExprType.OBJECT)) {
                        String standByValue = param.getStandByValue();
                        if (standByValue != null && standByValue.contains(" where ")) {
                            String where = standByValue.substring(standByValue.indexOf(" where ") + 7);
                            Pattern p = Pattern
                                    .compile("\\^P_(.+?)\\^");
                            Matcher m = p.matcher(where);
                            while (m.find()) {
                                if (m.groupCount() > 0) {
                                    String paramId = m.group(1);
                                    refParams.add(paramId);
                                }
                            }
                        }
                    }
                    
                }
                
                // A candidate is listed once, as soon as one child id of the output parameter is
                // among its references.
                for (String srcParamId : sourceParameter.getChildren()) {
                    if (refParams.contains(srcParamId)) {
                        ret.add(param.getId());
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter param) {
        // OLAP default values are not produced by this provider.
        return null;
    }

    @Override
    public void setParamCurrentValueFromDefaultValue(IParameter param) {
        // The first element becomes the value and the second the display text.
        ArrayList<String> value = getParamDefaultValue(param);
        param.setValue(value.get(0), value.get(1));
    }

    /**
     * Searches a tree parameter's standby values for a keyword and returns [value, display] rows.
     * Non-tree types raise PARAM_TYPE_ERROR; unsupported standby types or a null grid give null.
     */
    @Override
    public ArrayList<ArrayList<String>> searchTreeParamValueByKeyword(IParameter param,
            String parentField, String keyword) {
        ReportParameterBO paramBO=(ReportParameterBO)param;
        SimpleReportBO simpleReportBO = paramBO._getReport();
        boolean isTreeParam = paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)
                 || paramBO.getComponentType().equals(ComponentType.TREEDIALOG);
        if (!isTreeParam) 
            throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR);
        if (keyword != null)
            keyword = keyword.replaceAll("%", "\\%");
        GridData gridData = null;
        switch (paramBO.getStandByType()) {
        case SQL:
            String standBy = paramBO.getStandByValue();
            // Each {[ ... ]} block in the standby text is replaced by 1=1 before resolution.
            // Example: "select * from t where {[a=^P_x^]}" becomes "select * from t where 1=1".
            int index = standBy.indexOf("{[");
            if (index >= 0) {
                StringBuilder b = new StringBuilder();
                int lastIndex = 0;
                while (index >= 0) {
                    b.append(standBy, lastIndex, index).append("1=1");
                    lastIndex = standBy.indexOf("]}", index) + "]}".length();
                    index = standBy.indexOf("{[", lastIndex);
                } 
                b.append(standBy, lastIndex, standBy.length());
                standBy = b.toString();
            }
            // Resolved with runTextQuery and the panel's own values, not copies.
            String sql = simpleReportBO.getBusinessView().runTextQuery(panel.getParamValues(), standBy);
            JSONObject json = new JSONObject(paramBO.getComponentDefine());
            ParamComboBean paramCombo = (ParamComboBean) JSONObject.toBean(json, ParamComboBean.class);
            gridData = getSqlTreeParamGridData(paramBO, paramCombo, parentField, keyword, sql);
            break;
        case CONSTLIST:
            gridData = new ConstParamValue(paramBO.getStandByValue());
            // Constant lists and function results are filtered in memory by substring on columns 0
            // and 1.
            gridData = filterCellDataByKeyword(gridData,keyword);
            break;
        case FUNC:
            try {
                ParamFunction pf = (ParamFunction) FreeQueryModule
                        .getInstance().getDaoModule().loadClass("quararix.freequery.expression.function."+paramBO.getStandByValue()).newInstance();
                //生客户端rarmcombo需要的griddata
                gridData = pf.getGridData(paramBO,panel);
                gridData = filterCellDataByKeyword(gridData,keyword);
            } catch (Exception e) {
                throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
            }
            break;
        default:
            return null;
        }
        if (gridData == null) {
            return null;
        }
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        // Same component types as the tree list; when no name matches, the value is column 0 and
        // the alias column 1.
        if (paramBO.getComponentType().equals(ComponentType.COMBOBOX)||
                paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)||
                paramBO.getComponentType().equals(ComponentType.LISTDIALOG)||
                paramBO.getComponentType().equals(ComponentType.LISTPANEL)||
                paramBO.getComponentType().equals(ComponentType.TREEDIALOG)){
            JSONObject json = new JSONObject(paramBO.getComponentDefine());
            ParamComboBean paramCombo=(ParamComboBean) JSONObject.toBean(json,ParamComboBean.class);
            List<String> tmpHeaders = gridData.getStringHeaders();
            int aliasIndex = -1;
            int valueIndex = -1;
            for (int i = 0; i < tmpHeaders.size(); i++) {
                String tmpHeader = tmpHeaders.get(i);
                if(tmpHeader!=null){
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_alias()))
                        aliasIndex = i;
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_value()))
                        valueIndex = i;
                }
            }
            if(valueIndex < 0)
                valueIndex = aliasIndex;
            if (valueIndex < 0) {
                valueIndex = 0;
                aliasIndex = 1;
            }
            int rows = gridData.getRowsCount();
            for (int i = 0; i < rows; i++) {
                ArrayList<String> c_data = new ArrayList<String>();
                CellData cd = gridData.get(i,valueIndex);
                DBType dbType = paramBO.getDataSource().getDriverType();
                // Oracle retype as in the other lists; the value is written with cellDataToString
                // and no integer normalisation.
                if ((dbType.equals(DBType.ORACLE)||dbType.equals(DBType.ORACLE_OCI))&& paramBO.getType().equals(ValueType.INTEGER)&& cd.getType().equals(ValueType.DOUBLE)) {
                    cd.setType(paramBO.getType());
                }
                c_data.add(ClientReportService.getInstance().cellDataToString(cd));
                c_data.add(gridData.get(i,aliasIndex).getDisplayValue());
                data.add(c_data);
            }
        }
        return data;
    }
    
    /**
     * Runs a keyword search on the resolved standby SQL in one of three dialect forms and keeps
     * the rows connected to the tree's roots. Root values come from getParamRootValue, using the
     * first element of each root row, and without roots the result is null. The keyword is written
     * into LIKE '%...%' patterns after its single quotes are doubled.
     */
    private GridData getSqlTreeParamGridData(ReportParameterBO paramBO, ParamComboBean paramCombo,
            String parentField, String keyword,
            String sql) {
        boolean isStr = paramBO.getType() == ValueType.STRING;
        DBType dbType = paramBO.getDataSource().getDriverType();
        // 关键字直接拼入SQL，先转义单引号
        String likeKeyword = keyword == null ? null : keyword.replace("'", "''");
        StringBuilder sb = new StringBuilder();
        ArrayList<ArrayList<String>> rootValue = getParamRootValue(paramBO);
        Set<String> rootValues = new HashSet<String>();
        if (rootValue != null) {
            for (ArrayList<String> values : rootValue) {
                rootValues.add(values.get(0));
            }
        }
        if (rootValues.size() == 0) {
            return null;
        }
        // Informix: the filtered rows are stored in the temporary table FQIfxTemp and read back as
        // value, alias and parent, then filtered by whether they reach a root.
        if (dbType.equals(DBType.INFORMIX)) {
            sb.append(sql);
            sb.append(" where ");
            sb.append(paramCombo.getStandby_value());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" or ").append(paramCombo.getStandby_alias());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" into temp FQIfxTemp;");
            sb.append("select ");
            sb.append(paramCombo.getStandby_value()).append(",");
            sb.append(paramCombo.getStandby_alias()).append(",");
            sb.append(parentField);
            sb.append(" from FQIfxTemp");
            GridData gridData = getSQLResult(paramBO, sb.toString());
            return filterCellDataByRootValue(paramBO, paramCombo, parentField, sql,
                    gridData, rootValues);
        }
        else if (dbType.equals(DBType.ORACLE) || dbType.equals(DBType.ORACLE_OCI)) {
            // Oracle: a hierarchical query starts at rows whose parent or value equals a root and
            // follows prior value = parent. Example: numeric roots 1 and 2, parent PID and value
            // ID give "start with (PID=1 or ID=1 or PID=2 or ID=2) connect by prior ID=PID". The
            // counter only decides where the " or " separators go.
            sb.append("select ");
            sb.append(paramCombo.getStandby_value()).append(",");
            sb.append(paramCombo.getStandby_alias());
            sb.append(" from (").append(sql).append(") T where ");
            sb.append(paramCombo.getStandby_value());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" or ").append(paramCombo.getStandby_alias());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" start with (");
            int c = 0;
            for (String rtValue : rootValues) {
                if (c > 0)
                    sb.append(" or ");
                sb.append(parentField).append("=");
                if (isStr)
                    sb.append("'");
                sb.append(rtValue);
                if (isStr)
                    sb.append("'");
                c++;
                sb.append(" or ");

                sb.append(paramCombo.getStandby_value()).append("=");
                if (isStr)
                    sb.append("'");
                sb.append(rtValue);
                if (isStr)
                    sb.append("'");
                c++;
            }
            sb.append(") connect by prior ");
            sb.append(paramCombo.getStandby_value()).append("=");
            sb.append(parentField);
            // Oracle results skip the in-memory root filter and carry only the value and alias
            // columns.
            return getSQLResult(paramBO, sb.toString());
        }
        else {
            // Other databases: value, alias and parent of the matching rows, ordered by parent,
            // then filtered by whether they reach a root; DBType.ALIYUN_MAX_COMPUTE also gets a
            // limit of Integer.MAX_VALUE.
            sb.append("select ");
            sb.append(paramCombo.getStandby_value()).append(",");
            sb.append(paramCombo.getStandby_alias()).append(",");
            sb.append(parentField);
            sb.append(" from (").append(sql).append(") T where ");
            sb.append(paramCombo.getStandby_value());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" or ").append(paramCombo.getStandby_alias());
            sb.append(" like '%").append(likeKeyword).append("%'");
            sb.append(" order by ").append(parentField);
            if (dbType == DBType.ALIYUN_MAX_COMPUTE)
                sb.append(" limit ").append(Integer.MAX_VALUE);
            GridData gridData = getSQLResult(paramBO, sb.toString());
            return filterCellDataByRootValue(paramBO, paramCombo, parentField, sql,
                    gridData, rootValues);
        }
    }

    /**
     * Removes rows that cannot be traced up to a root and trims the parent column. With customPid
     * set, the grid is returned unchanged. Column 0 holds the value and column 2 the parent, as
     * selected by getSqlTreeParamGridData; the valid and invalid sets are shared across rows, so a
     * parent chain is queried once.
     */
    private GridData filterCellDataByRootValue(ReportParameterBO paramBO,
            ParamComboBean paramCombo, String parentField,
            String sql,
            GridData gridData,
            Set<String> rootValues) {
        int rows;
        if (gridData != null && gridData.getData() != null) {
            JSONObject json = new JSONObject(paramBO.getComponentDefine());
            String customPid = null;
            boolean isCustomPid = false;
            if (json.has("customPid"))
                customPid = json.getString("customPid");
            if ((customPid != null && customPid.equalsIgnoreCase("true")))
                isCustomPid = true;
            if (isCustomPid) {
                return gridData;
            }
            List<List<CellData>> cellData = gridData.getData();
            rows = cellData.size();
            Set<String> validValues = new HashSet<String>();
            Set<String> invalidValues = new HashSet<String>();
            // Rows are walked from the end, so removing by index leaves the unvisited indexes
            // valid; a row whose own value is a root is kept without a lookup.
            for (int i = rows - 1; i > -1; i--) {
                if (!rootValues.contains(cellData.get(i).get(0).getDisplayValue())) {
                    String value = cellData.get(i).get(2).getDisplayValue();
                    boolean valid = isValidValue(paramBO, paramCombo.getStandby_value(),
                            parentField, sql, value, rootValues, validValues,
                            invalidValues);
                    if (!valid)
                        cellData.remove(i);
                }
            }

            gridData.setData(cellData);
            rows = gridData.getRowsCount();
            // The column bound passed to getSubGridData is the column count minus one, which is 2
            // for the three selected columns.
            int cols = gridData.getColumnsCount() - 1;
            return gridData.getSubGridData(0, rows, 0, cols);
        }
        return gridData;
    }

    /**
     * Decides whether a value leads up to a root by following parent links one query at a time. It
     * stops with true at a root or a known-valid value, and with false at a known-invalid value, a
     * missing row or a null parent. Each value visited is then added to validValues or
     * invalidValues. Example: with roots {1}, a row whose parent is 3, and row 3 having parent 1,
     * it visits 3 then 1, returns true and caches both as valid.
     */
    private boolean isValidValue(ReportParameterBO paramBO, String valueField,
            String parentField,
            String sql,
            String value,
            Set<String> rootValues,
            Set<String> validValues,
            Set<String> invalidValues) {
        if (value == null)
            return false;
        if (validValues.contains(value))
            return true;
        if (invalidValues.contains(value))
            return false;
        StringBuilder sb;
        boolean result = false;
        boolean isStr = paramBO.getType() == ValueType.STRING;
        GridData gridData;
        ArrayList<String> valueList = new ArrayList<String>();
        while (value != null && !result) {
            valueList.add(value);
            if (rootValues.contains(value) || validValues.contains(value)) {
                result = true;
                break;
            }
            if (invalidValues.contains(value)) {
                break;
            }
            
            // Two forms of the lookup are built: one quoting the value only for STRING parameters,
            // and one quoting it in all cases, used as a retry if the first query throws. Example:
            // INTEGER value 3 gives "...where ID=3", then "...where ID='3'".
            sb = new StringBuilder();
            StringBuilder strValueBuff = new StringBuilder();
            // Informix stages the matching row in FQIfxTemp and selects the value and parent from
            // it; other databases wrap the SQL as a derived table T.
            if (paramBO.getDataSource().getDriverType().equals(DBType.INFORMIX)) {
                sb.append(sql);
                sb.append(" where ");
                sb.append(valueField);
                sb.append("=");
                if (isStr)
                    sb.append("'");
                sb.append(quoteLiteral(value));
                if (isStr)
                    sb.append("'");
                sb.append(" into temp FQIfxTemp;");
                sb.append("select ");
                sb.append(valueField).append(",");
                sb.append(parentField);
                sb.append(" from FQIfxTemp");
                
                strValueBuff.append(sql);
                strValueBuff.append(" where ");
                strValueBuff.append(valueField);
                strValueBuff.append("=");
                strValueBuff.append("'");
                strValueBuff.append(quoteLiteral(value));
                strValueBuff.append("'");
                strValueBuff.append(" into temp FQIfxTemp;");
                strValueBuff.append("select ");
                strValueBuff.append(valueField).append(",");
                strValueBuff.append(parentField);
                strValueBuff.append(" from FQIfxTemp");
            }
            else {

                sb.append("select ");
                sb.append(valueField).append(",");
                sb.append(parentField);
                sb.append(" from (").append(sql).append(") T where ");
                sb.append(valueField);
                sb.append("=");
                if (isStr)
                    sb.append("'");
                sb.append(quoteLiteral(value));
                if (isStr)
                    sb.append("'");
                
                strValueBuff.append("select ");
                strValueBuff.append(valueField).append(",");
                strValueBuff.append(parentField);
                strValueBuff.append(" from (").append(sql).append(") T where ");
                strValueBuff.append(valueField);
                strValueBuff.append("=");
                strValueBuff.append("'");
                strValueBuff.append(quoteLiteral(value));
                strValueBuff.append("'");
            }
            gridData = null;
            try {
            gridData = getSQLResult(paramBO, sb.toString());
            }catch(Exception e) {
                gridData = getSQLResult(paramBO, strValueBuff.toString());
            }
            if (gridData == null || gridData.getRowsCount() == 0) {
                break;
            }
            // The parent is column 1 of the first returned row and becomes the next value tested.
            value = ClientReportService.getInstance().cellDataToString(
                    gridData.get(0, 1));
        }

        // Caching the whole visited path lets later rows that share any part of it finish without
        // a query.
        if (result)
            validValues.addAll(valueList);
        else
            invalidValues.addAll(valueList);
        return result;
    }

    /**
     * Keeps rows whose column 0 or column 1 display text contains the keyword as a case-sensitive
     * substring; rows are removed from the end backwards, and the same grid object is returned.
     */
    private GridData filterCellDataByKeyword(GridData gridData,String keyword) {
        int rows;
        if (gridData != null && gridData.getData() != null) {
            List<List<CellData>> cellData = gridData.getData();
            rows = cellData.size();
            for (int i = rows - 1; i > -1; i--) {
                List<CellData> cells = cellData.get(i);
                String realValue = cells.get(0).getDisplayValue();
                String dispValue = cells.get(1).getDisplayValue();
                int c = 0;
                if (realValue != null&&realValue.indexOf(keyword) > -1)
                    c++;
                if (dispValue != null&&dispValue.indexOf(keyword) > -1)
                    c++;
                if (c == 0)
                    cellData.remove(i);
            }
            gridData.setData(cellData);
            return gridData;
        }
        return gridData;
    }

    @Override
    public ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param, Object filter,
            int from, int size) {
        // OLAP search is not provided here.
        return null;
    }

    @Override
    public List<List<String>> getOlapParamMemberChildren(IParameter param, String hierarchyId,
            String memberName, int from,
            int count) {
        // OLAP member children are not provided here.
        return null;
    }

    @Override
    public List<List<String>> getOlapParamHierarchyRootMembers(IParameter param,
            String hierarchyId,
            String levelName, int from,
            int count) {
        // OLAP hierarchy root members are not provided here.
        return null;
    }

    @Override
    public List<List<String>> getOlapParamLevelMembers(IParameter param, String hierarchyId,
            String levelName, int from, int count) {
        // OLAP level members are not provided here.
        return null;
    }

    /**
     * Returns one page of [value, display] candidates matching a keyword. SQL sources are filtered
     * and paged in SQL, FUNC sources return the whole function grid unfiltered, OBJECT sources use
     * the paged tag query, and constant lists or other types give null. The row mapping follows
     * getParamStandbyValue.
     */
    @Override
    public ArrayList<ArrayList<String>> getParamStandbyKeyWords(IParameter iParameter, int pageNum, int perpage, String queryKey) {
        ReportParameterBO paramBO=(ReportParameterBO)iParameter;
        SimpleReportBO simpleReportBO = paramBO._getReport();
        String charset = paramBO.getDataSource().getDbCharset();
        String toCharset = paramBO.getDataSource().getDbToCharset();
        GridData gridData = null;
        ClientReportService reportService = ClientReportService.getInstance();
        switch (paramBO.getStandByType()) {
            case SQL:
                Map<String, ParamValue> paramValues = panel.getParamValues();
                Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
                String sql = "";
                try {
                    String standValue = paramBO.getStandByValue();
                    if (StringUtils.isNotBlank(standValue)) {
                        StringBuffer hql = new StringBuffer();
                        // The filter column is the text from the character before the first ^C_
                        // through the closing '^'. The expression gets " WHERE 1 = 1 ", then, for
                        // a keyword, " AND col LIKE '%key' OR col LIKE 'key%' ", and finally an
                        // ascending ORDER BY on that column. Example: keyword "ab" gives LIKE
                        // '%ab' and LIKE 'ab%'.
                        int startIndex = standValue.indexOf("^C_");
                        if(startIndex >= 0){
                            int endIndex = standValue.indexOf('^', startIndex + "^C_".length());
                            String fieldId = standValue.substring(startIndex - 1, endIndex+1);
                            hql.append(standValue).append(" WHERE 1 = 1 ");
                            if (StringUtils.isNotBlank(queryKey)) {
                                // The trimmed keyword has its single quotes doubled before it is
                                // inserted.
                                String likeKey = quoteLiteral(queryKey.trim());
                                hql.append(" AND ").append(fieldId).append(" LIKE '%").append(likeKey).append("' ");
                                hql.append(" OR ").append(fieldId).append(" LIKE ").append("'").append(likeKey).append("%' ");
                            }
                            hql.append(" ORDER BY ").append(fieldId).append(" ASC ");
                        }
                        standValue = hql.toString();
                    }
                    sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues, standValue);
                    if (!StringUtil.isNullOrEmpty(toCharset)) {
                        sql = StringUtil.changeCharsetFromTo(sql, toCharset, charset);
                    } else {
                        sql = StringUtil.changeCharsetTo(sql, charset);
                    }
                    StringBuffer sqlStr = new StringBuffer();
                    // The resolved SQL is wrapped as a derived table with LIMIT perpage OFFSET
                    // pageNum * perpage, so pageNum counts from 0: page 2 with 20 rows per page
                    // reads from offset 40.
                    sqlStr.append(" SELECT * FROM ( ").append(sql).append(" ) T ").append(" LIMIT ")
                            .append(perpage).append(" OFFSET  ").append(pageNum * perpage);
                    gridData = SQLExecutor.execute(paramBO.getDataSource().getId(),
                            sqlStr.toString(), perpage, 0);
                }catch (QuararixException ex){
                    // A missing parameter value is reported with a localised message naming the
                    // parameter. The id is the text between the first '(' and the first ')' of the
                    // detail, cut after its last '.', so "(R.P1)" gives "P1". Other errors are
                    // rethrown unchanged.
                    if(ex.getErrorCode().name().equals("EXPR_PARAME_NULL_VALUE")){
                        String id = ex.getDetail().substring(ex.getDetail().indexOf("(")+1,ex.getDetail().indexOf(")"));
                        id = id.substring(id.lastIndexOf(".")+1);
                        throw new QuararixException(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE)
                                .setDetail(StringUtil.getLanguageValue("Interrelatedparameter")+"("+id+")"+StringUtil.getLanguageValue("Mustalsobesetasacommonparameter"));
                    }
                    throw ex;
                }

                break;
            case FUNC:
                try {
                    ParamFunction pf = (ParamFunction) FreeQueryModule
                            .getInstance()
                            .getDaoModule()
                            .loadClass(
                                    "quararix.freequery.expression.function."
                                            + paramBO.getStandByValue())
                            .newInstance();
                    // Function sources are neither paged nor filtered by the keyword.
                    gridData = pf.getGridData(paramBO,panel);

                } catch (Exception e) {
                    throw new QuararixException(
                            FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
                }
                break;
            case OBJECT:
                String value = paramBO.getStandByValue();
                if (!StringUtil.isNullOrEmpty(value)){
                    // Tag expressions go to the paged overload, which applies the keyword and the
                    // page itself.
                    gridData = this.getDataFromObject(paramBO.getDataSource().getId(), value,pageNum,perpage,queryKey);
                }
                break;
           default:
                return null;
        }
        if (gridData == null) {
            return null;
        }

        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        if (paramBO.getComponentType().equals(ComponentType.COMBOBOX)||
                paramBO.getComponentType().equals(ComponentType.DROPDOWNTREE)||
                paramBO.getComponentType().equals(ComponentType.LISTDIALOG)||
                paramBO.getComponentType().equals(ComponentType.LISTPANEL)||
                paramBO.getComponentType().equals(ComponentType.TREEDIALOG)||
                paramBO.getComponentType().equals(ComponentType.OTHER)){
            JSONObject json = new JSONObject(paramBO.getComponentDefine());
            ParamComboBean paramCombo=(ParamComboBean) JSONObject.toBean(json,ParamComboBean.class);

            List<String> tmpHeaders = gridData.getStringHeaders();
            int aliasIndex = -1;
            int valueIndex = -1;
            int headerLen = tmpHeaders.size();
            for (int i = 0; i < headerLen; i++) {
                String tmpHeader = tmpHeaders.get(i);
                if(tmpHeader!=null){
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_alias()))
                        aliasIndex = i;
                    if (tmpHeader.equalsIgnoreCase(paramCombo.getStandby_value()))
                        valueIndex = i;
                }

            }

            // Same column fallbacks, Oracle retype and display normalisation as
            // getParamStandbyValue.
            if(valueIndex < 0)
                valueIndex = aliasIndex;
            if(valueIndex < 0){
                valueIndex = 0;
                aliasIndex = Math.min(1, headerLen - 1);
            }
            if(aliasIndex < 0)
                aliasIndex= 0;

            int rows = gridData.getRowsCount();

            for (int i = 0; i < rows; i++) {
                ArrayList<String> c_data = new ArrayList<String>();

                CellData cd = gridData.get(i, valueIndex);
                DBType dbType = paramBO.getDataSource().getDriverType();
                if ((dbType.equals(DBType.ORACLE)||dbType.equals(DBType.ORACLE_OCI))&& paramBO.getType().equals(ValueType.INTEGER)&& cd.getType().equals(ValueType.DOUBLE)) {
                    cd.setType(paramBO.getType());
                }
                CellData aliasCell = gridData.get(i,aliasIndex);
                String value = null;
                String displayValue = null;
                if (paramBO.getType() == ValueType.INTEGER
                        && (cd.getType() == ValueType.INTEGER || cd.getType() == ValueType.DOUBLE)) {
                    value = Integer.toString(cd.getIntValue());
                } else {
                    value = reportService.cellDataToString(cd);
                }

                displayValue = aliasCell.getDisplayValue();

                if (paramBO.getType() == ValueType.INTEGER
                        && (aliasCell.getType() == ValueType.INTEGER || aliasCell.getType() == ValueType.DOUBLE)) {
                    try {
                        if(Integer.parseInt(StringUtil.replace(displayValue, ",",
                                "")) == aliasCell.getIntValue())
                            displayValue = Integer.toString(aliasCell.getIntValue());
                    }
                    catch(Exception e){}
                }
                c_data.add(value);
                c_data.add(displayValue);
                data.add(c_data);
            }
        }
        return data;
    }

    @Override
    public ArrayList<ArrayList<String>> searchOlapParamByKeywords(IParameter param, Object filter,
            int from, int size, int pageNum, String keywords) {
        // OLAP keyword search is not provided here.
        return null;
    }

    /**
     * Counts the standby rows matching a keyword, for paging. The SQL filter is built as in
     * getParamStandbyKeyWords but without ORDER BY and is counted with SELECT COUNT(*). FUNC
     * counts all function rows, OBJECT uses getDataTatolFromObject, and other types give 0.
     */
    @Override
    public int getParamStandTotalRowsByConditions(IParameter iParameter, String queryKey) {
        ReportParameterBO paramBO=(ReportParameterBO)iParameter;
        SimpleReportBO simpleReportBO = paramBO._getReport();
        String charset = paramBO.getDataSource().getDbCharset();
        String toCharset = paramBO.getDataSource().getDbToCharset();
        int totalNum = 0;
        switch (paramBO.getStandByType()) {
            case SQL:
                Map<String, ParamValue> paramValues = panel.getParamValues();
                Map<String, ParamValue> pValues = getModifiedParamValues(paramBO,paramValues);
                String sql = "";
                try {
                String standValue = paramBO.getStandByValue();
                if (StringUtils.isNotBlank(standValue)) {
                    StringBuffer hql = new StringBuffer();
                    int startIndex = standValue.indexOf("^C_");
                    if(startIndex >= 0){
                        int endIndex = standValue.indexOf('^', startIndex + "^C_".length());
                        String fieldId = standValue.substring(startIndex - 1, endIndex+1);
                        hql.append(standValue).append(" WHERE 1 = 1 ");
                        if (StringUtils.isNotBlank(queryKey)) {
                            String likeKey = quoteLiteral(queryKey.trim());
                            hql.append(" AND ").append(fieldId).append(" LIKE '%").append(likeKey).append("' ");
                            hql.append(" OR ").append(fieldId).append(" LIKE ").append("'").append(likeKey).append("%' ");
                        }
                    }
                    standValue = hql.toString();
                }
                sql = simpleReportBO.getBusinessView().runRawSqlQuery(pValues, standValue);
                if (!StringUtil.isNullOrEmpty(toCharset)) {
                    sql = StringUtil.changeCharsetFromTo(sql, toCharset, charset);
                } else {
                    sql = StringUtil.changeCharsetTo(sql, charset);
                }

                    StringBuffer querySQL = new StringBuffer();
                    querySQL.append("SELECT COUNT(*) FROM ( ").append(sql).append(" ) temp ");
                    GridData gridData = this.getSQLResult(paramBO, querySQL.toString());
                    if (gridData != null ) {
                        // The count is read as an integer from the first cell; a null grid or cell
                        // counts as 0.
                        CellData cellData =  gridData.get(0,0);
                        totalNum = cellData!=null  ? cellData.getIntValue(): 0;
                    }
                }catch (QuararixException ex){
                    // Same translation of missing-parameter errors as the paged search.
                    if(ex.getErrorCode().name().equals("EXPR_PARAME_NULL_VALUE")){
                        String id = ex.getDetail().substring(ex.getDetail().indexOf("(")+1,ex.getDetail().indexOf(")"));
                        id = id.substring(id.lastIndexOf(".")+1);
                        throw new QuararixException(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE)
                                .setDetail(StringUtil.getLanguageValue("Interrelatedparameter")+"("+id+")"+StringUtil.getLanguageValue("Mustalsobesetasacommonparameter"));
                    }
                    throw ex;
                }
                break;
            case FUNC:
                try {
                    ParamFunction pf = (ParamFunction) FreeQueryModule
                            .getInstance()
                            .getDaoModule()
                            .loadClass(
                                    "quararix.freequery.expression.function."
                                            + paramBO.getStandByValue())
                            .newInstance();
                    // The function grid is counted whole, without the keyword.
                    totalNum = pf.getGridData(paramBO,panel).getRowsCount();
                } catch (Exception e) {
                    throw new QuararixException(
                            FreeQueryErrorCode.PARAM_VALUE_ERROR, e);
                }
                break;
            case OBJECT:
                String value = paramBO.getStandByValue();
                if (!StringUtil.isNullOrEmpty(value)) {
                    totalNum = getDataTatolFromObject(paramBO.getDataSource().getId(), value, queryKey);
                }
                break;
            default:
                return totalNum;
        }

        return totalNum;
    }
    
    /**
     * Counts the distinct values of a tag expression that match a keyword, building the same
     * temporary view, query and report as the paged getDataFromObject. Calculated-field tags, and
     * output fields missing from the field table, go through getDataTatolFromViewByCondition.
     * Failures are logged and give 0, and the temporary objects are released in the finally block.
     */
    public int getDataTatolFromObject(String dsId, String value,String keywords ){
        
        if(value.startsWith("^C_BizViewCalcField")){
            return getDataTatolFromViewByCondition(dsId,value,keywords);
        }else if(value.startsWith("^C_BizViewOutField")){
             String fieldId = value.substring("^C_".length(),  value.length()-1);
             if (FreeQueryDAOFactory.getBusinessViewFieldDAO().load(fieldId) == null) {
                 return getDataTatolFromViewByCondition(dsId,value,keywords);
             }
        }
        
        ClientReportService reportService = ClientReportService.getInstance();
        IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();

        BusinessViewBO view = new BusinessViewBO();
        view.setEnforceFilter(false);
        String viewId = view.getBusinessViewId();
        String reportId = null;
        stateModule.setSessionAttribute(viewId, view);
        int totalRows = 0;
        try {
            view.setDataSourceID(dsId);
            
            String themeId = null;
            int index = value.indexOf("^C_");
            if(index >= 0){
                index = index + "^C_".length();
                int endIndex = value.indexOf('^', index);
                String fieldId = value.substring(index, endIndex);
                if(fieldId.startsWith("BIZATTR")){
                    BusinessAttribute attr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(fieldId);
                    if(attr!=null)
                        themeId = attr.getTheme().getId();
                }
            }
            
            index = value.indexOf("^C_");
            SQLQuery sqlQuery = view.createSQLQuery(themeId);
            sqlQuery.setQueryRelation(QueryRelationType.MAIN);
            sqlQuery.setDistinct(true);
            String where = null;
            if (value.indexOf(" where ") != -1) {
                where = value.substring(value.indexOf(" where ") + 7);
                value = value.substring(0, value.indexOf(" where "));
            }
            index = value.indexOf("^C_");
            String column = "";
            while (index >= 0) {
                index = index + "^C_".length();
                int endIndex = value.indexOf('^', index);
                column = value.substring(index, endIndex);
                sqlQuery.createSelectField(column);
                index = value.indexOf("^C_", index);
            }
            
            if(where!=null){
                sqlQuery.setWherePartExpressionText(where);
            }
            
            if(column.startsWith("BIZATTR")){
                String bizThemeid = "THEME"+column.substring("BIZATTR".length(), column.lastIndexOf("."));
                sqlQuery.setBizThemeId(bizThemeid);
            }

            ClientReportView clientReportView = reportService.createSimpleReport();
            reportId = clientReportView.getClientId();
            SimpleReportBO tmpReport = (SimpleReportBO) stateModule.getSessionAttribute(reportId);
            tmpReport.getParameterPanel().setParentPanelClientId(panel.getClientId());
            reportService.initFromBizViewInternal(reportId, viewId);
            List<BusinessViewOutputFieldBO> businessViewOutputFieldBOList = view.getOutputFieldList();
            if (businessViewOutputFieldBOList != null && businessViewOutputFieldBOList.size() > 0) {
                for (BusinessViewOutputFieldBO bo : businessViewOutputFieldBOList) {
                    if (StringUtils.isNotBlank(keywords)) {
                        tmpReport
                                .addAutoCondition(bo.getId(),
                                        ConditionGroupType.OR,
                                        " like ",
                                        keywords + "%",
                                        " like ",
                                        "%" + keywords);
                    }
                }
            }
            // The total is the report's row count with the keyword conditions applied.
            totalRows = tmpReport.getTotalRows();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            
        } finally {
            view.removeTempID();
            if (reportId != null) {
                reportService.closeQuery(reportId);
            }
            stateModule.removeSessionAttribute(reportId);
            BusinessViewService.getInstance().closeBusinessView(viewId);
        }
        
        
        return totalRows;
    }
}
