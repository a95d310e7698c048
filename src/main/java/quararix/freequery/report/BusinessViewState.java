/*
 * Holds the settings of one query over a business view: parameter values, page size, output
 * fields, order-bys, filter, distinct field, subtotal, database type, charsets, transmit field and
 * temp table, row limit and flags. From these it derives string keys for cached results;
 * getCacheIdentity and getCacheIdentityUseParamName each build their key on first use and keep it.
 * equals compares two states setting by setting. Some setters store clone() results or copied
 * collections, so later changes to the caller's list or map do not alter this state; the plain
 * setters keep the given reference.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.freequery.client.orderrule.OrderRuleBO;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class BusinessViewState {

	/**
	 * Keys are parameter names that may carry a dotted prefix; the cache keys use only the part
	 * after the last dot.
	 */
	private Map<String, ParamValue> paramValues;
	/**
	 * At least 1 once set through setRowsPerPage; 0 until then.
	 */
	private int rowsPerPage;
	
	private List<ReportField> outputFields;
	private List<OrderBy> orderBys;
	private SimpleFilter simpleFilter;
	private ReportField distinctField;
	
	private DBType dbType;
	private String charset = null;
	private String toCharset = null;

	private SubtotalSetting subtotal;

	/** the view's warnings: each marks the rows its expression holds for */
	private List<WarningBO> warnings;
	

	
    private List<OutputParameter> outputParameters;

    private ReportField transmitRelatedField;
    private String transmitTempTableName; //所要取的子数据集的临时表名
    
    //获取最大条数配置值
    private int retrieveCountSettingValue;
    
    /**
     * When this is true, equals does not compare output fields.
     */
    private boolean isRawSQL;
    
    //数据源id
    private String dsId;
    
    //预览模式
    private boolean isPreview = false;
    
    /**
     * Compared in equals but not included in either cache key string.
     */
    private Object javaQueryKey = null;

	/**
	 * Built on the first getCacheIdentity call and kept; setter calls made after that do not
	 * rebuild it.
	 */
	private String cacheIdentity = null;
	/**
	 * Built on the first getFieldOrder call and kept afterwards.
	 */
	private String fieldOrder = null;

	public String getCacheIdentity() {
		// paramValues and outputFields must be set before the first call; if either is null, a
		// NullPointerException is thrown. Order-bys, the simple filter and the target charset are
		// not part of this key.
		if (cacheIdentity==null) {
			StringBuffer buf = new StringBuffer();
			Map<String, ParamValue> pValues = new HashMap<String, ParamValue>();
			for(String key: this.paramValues.keySet())
			{
				ParamValue value = this.paramValues.get(key);
				// lastIndexOf > 0 shortens only keys that have a dot after the first character.
				// Example: 'ds.p.region' becomes 'region', while '.x' and 'region' stay whole. Two
				// keys with the same short name keep only one value, chosen by map iteration
				// order.
				int lastIndexOf = key.lastIndexOf(".");
				if (lastIndexOf > 0) {
					pValues.put(key.substring(lastIndexOf+1), value);
				}else {
					pValues.put(key, value);
				}
			}
			List<String> paramKeys = new ArrayList<String>(pValues.keySet());
			// Sorting makes the key independent of HashMap order. Example: keys b and a always
			// give text starting 'a:' + value + ';b:' + value + ';'.
			Collections.sort(paramKeys); //按字典序排序
			for(int i=0;i<paramKeys.size();i++)
			{
				buf.append(paramKeys.get(i)).append(":").append(pValues.get(paramKeys.get(i))).append(";");
			}
			// rowsPerPage is appended with no separator, so it runs straight into the first
			// field's identity.
			buf.append(this.rowsPerPage);
			for (int i = 0; i < this.outputFields.size(); i++) {
				buf.append(this.outputFields.get(i).getCacheIdentity()).append(";");
			}
			if (this.distinctField!=null) {
				buf.append(this.distinctField.getCacheIdentity()).append(";");
			}
			buf.append(this.dbType).append(";");
			buf.append(this.charset).append(";");
			if (this.subtotal!=null)
			{
				buf.append(this.subtotal.getCacheIdentity()).append(";");
			}
			if(this.outputParameters != null)
			{
				// Only the number of output parameters goes into the key, not their contents.
				buf.append(this.outputParameters.size()).append(";");
			}
			if(this.transmitRelatedField!=null)
			{
				buf.append(this.transmitRelatedField.getCacheIdentity()).append(";");
			}
			// retrieveCountSettingValue, isRawSQL and isPreview are joined with no separators,
			// e.g. '1000falsetrue'.
			buf.append(this.transmitTempTableName).append(";").append(this.retrieveCountSettingValue).append(this.isRawSQL);
			buf.append(this.isPreview);
			
			cacheIdentity = buf.toString();
		}
		return cacheIdentity;
	}
	
	/**
	 * Joins the part after the last dot of each output field's identity, each followed by ';'.
	 * Example: 'v.a' and 'b' give 'a;b;'. split drops trailing empty strings, so an identity made
	 * only of dots yields an empty array, and the length check skips it.
	 */
	public String getFieldOrder() {
		if (fieldOrder==null){
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < this.outputFields.size(); i++) {
				String outputFieldString = this.outputFields.get(i).getCacheIdentity();
				String[] split = outputFieldString.split("\\.");
				if (split.length>=1){
					buf.append(split[split.length-1]).append(";");
				}
			}
			fieldOrder = buf.toString();
		}
		return fieldOrder;
	}
	
	private String cacheIdentityUseParamName = null;
	
	/**
	 * Builds the same text as getCacheIdentity and keeps it in a separate field, also built once.
	 * When there is no distinct field and at least one order-by exists, it appends each order-by's
	 * field id and order type, so the same query sorted differently gets a different key.
	 */
	public String getCacheIdentityUseParamName() {
		if (cacheIdentityUseParamName==null) {
			StringBuffer buf = new StringBuffer();
			Map<String, ParamValue> pValues = new HashMap<String, ParamValue>();
			for(String key: this.paramValues.keySet())
			{
				ParamValue value = this.paramValues.get(key);
				int lastIndexOf = key.lastIndexOf(".");
				if (lastIndexOf > 0) {
					pValues.put(key.substring(lastIndexOf+1), value);
				}else {
					pValues.put(key, value);
				}
			}
			List<String> paramKeys = new ArrayList<String>(pValues.keySet());
			Collections.sort(paramKeys); //按字典序排序
			for(int i=0;i<paramKeys.size();i++)
			{
				buf.append(paramKeys.get(i)).append(":").append(pValues.get(paramKeys.get(i))).append(";");
			}
			buf.append(this.rowsPerPage);
			for (int i = 0; i < this.outputFields.size(); i++) {
				buf.append(this.outputFields.get(i).getCacheIdentity()).append(";");
			}
			if (this.distinctField!=null) {
				buf.append(this.distinctField.getCacheIdentity()).append(";");
			}
			buf.append(this.dbType).append(";");
			buf.append(this.charset).append(";");
			if (this.subtotal!=null)
			{
				buf.append(this.subtotal.getCacheIdentity()).append(";");
			}
			if(this.outputParameters != null)
			{
				buf.append(this.outputParameters.size()).append(";");
			}
			if(this.transmitRelatedField!=null)
			{
				buf.append(this.transmitRelatedField.getCacheIdentity()).append(";");
			}
			buf.append(this.transmitTempTableName).append(";").append(this.retrieveCountSettingValue).append(this.isRawSQL);
			buf.append(this.isPreview);
			if (getDistinctField()==null&&getOrderBys()!=null&&getOrderBys().size()>0) {
				for(OrderBy tmp : getOrderBys()) {
					buf.append(tmp.getFieldId()).append(tmp.getOrderByType());
				}
			}
			cacheIdentityUseParamName = buf.toString();
		}
		return cacheIdentityUseParamName;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Settings not compared: charset, toCharset, dsId, warnings, resType, isExtract,
		// basicState and the masking data. Output parameters are compared only by count, and
		// isRawSQL is checked on this state alone.
		if (obj==null||!(obj instanceof BusinessViewState)) {
			return false;
		}
		BusinessViewState state = (BusinessViewState) obj;
		// Reduces exportType to 'true' or 'false': null, empty and 'refresh' count as not
		// exporting, any other value as exporting. Example: 'pdf' against null makes the states
		// unequal.
		String export = !StringUtil.isNullOrEmpty(this.exportType)&&!this.exportType.equals("refresh")?"true":"false";
		String oldExport = !StringUtil.isNullOrEmpty(state.getExportType())&&!state.getExportType().equals("refresh")?"true":"false";
		if (equalTo(paramValues, state.getParamValues())
				&&equalTo(rowsPerPage, state.getRowsPerPage())
				&&( isRawSQL || equalTo(outputFields, state.getOutputFields()))
				&&equalTo(orderBys, state.getOrderBys())
				&&equalTo(simpleFilter, state.getSimpleFilter())
				&&equalTo(distinctField, state.distinctField)
				&&equalTo(dbType, state.getDbType())
				&&equalTo(subtotal, state.getSubtotal())
				&&equalTo(getOutputParameters().size(), state.getOutputParameters().size())
				&&equalTo(transmitRelatedField, state.getTransmitRelatedField())
				&&equalTo(transmitTempTableName, state.getTransmitTempTableName())
				&&equalTo(retrieveCountSettingValue, state.getRetrieveCountSettingValue())
				&&(this.isPreview == state.isPreview())
				&&equalTo(export, oldExport) //集算器，导出不取缓存
				&&equalTo(javaQueryKey, state.getJavaQueryKey()) //集算器的  javaQueryKey 用以区分 sql 其余为 null
				) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Null-tolerant equality: two nulls are equal, exactly one null is not, and otherwise the
	 * first value's equals decides. int arguments are boxed, so they compare by value.
	 */
	public boolean equalTo(Object a, Object b) {
		if (a==null && b==null) {
			return true;
		}
		if (a!=null && b!=null) {
			if (a==b) {
				return true;
			}
			return a.equals(b);
		}
		return false;
	}
	
	public List<OrderBy> getOrderBys() {
		return orderBys;
	}
	public void setOrderBys(List<OrderBy> orderBys) {
		this.orderBys = orderBys;
	}
	public List<ReportField> getOutputFields() {
		return outputFields;
	}
	public void setOutputFields(List<ReportField> outputFields) {
		// Stores a new list holding f.clone() of each field, so adding to or removing from the
		// caller's list later has no effect here. A null list stays null.
		if(outputFields == null)
		{
			this.outputFields = null;
			return;
		}
		this.outputFields = new ArrayList<ReportField>();
		for(ReportField f : outputFields)
		{
			this.outputFields.add(f.clone());
		}
	}
	public Map<String, ParamValue> getParamValues() {
		return paramValues;
	}
	public void setParamValues(Map<String, ParamValue> paramValues) {
		if(paramValues == null)
		{
			this.paramValues = null;
			return;
		}
		// Copies the map and clones each value; a null value stays null. If a clone throws
		// CloneNotSupportedException, the error is logged and that key is left out of the copy.
		Map<String,ParamValue> tmpParamValues = new HashMap<String, ParamValue>();
		for(String key : paramValues.keySet())
		{
			ParamValue paramValue = paramValues.get(key);
			try {
				tmpParamValues.put(key, (paramValue == null)? null : paramValue.clone());
			} catch (CloneNotSupportedException e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}
		}
		this.paramValues = tmpParamValues;
	}
	
	public int getRowsPerPage() {
		return rowsPerPage;
	}
	public void setRowsPerPage(int rowsPerPage) {
		// Zero or a negative value becomes 1, so the page size used for paging is always positive.
		// Example: 0 is stored as 1.
		if(rowsPerPage<=0)
		{
			rowsPerPage = 1;
		}
		this.rowsPerPage = rowsPerPage;
	}
	
	
	public SimpleFilter getSimpleFilter() {
		return simpleFilter;
	}
	public void setSimpleFilter(SimpleFilter simpleFilter) {
		this.simpleFilter = (simpleFilter!=null) ? simpleFilter.clone() : null;
	}
	
	public void makeAddedCondition() {
	}
	
	public List<OutputParameter> getOutputParameters() {
		// Never returns null. When no list is set, a new empty list is returned on each call, so
		// adding to it stores nothing.
		if (this.outputParameters==null) {
			return new ArrayList<OutputParameter>();
		}
		return outputParameters;
	}

	public void setOutputParameters(List<OutputParameter> outputParameters) {
		this.outputParameters = outputParameters;
	}
		
	public DBType getDbType() {
		return dbType;
	}
	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getToCharset() {
		return toCharset;
	}
	public void setToCharset(String toCharset) {
		this.toCharset = toCharset;
	}
	public ReportField getDistinctField() {
		return distinctField;
	}
	public void setDistinctField(ReportField distinctField) {
		this.distinctField = distinctField;
	}
	
	public List<WarningBO> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<WarningBO> warnings) {
		this.warnings = warnings;
	}

	public SubtotalSetting getSubtotal() {
		return subtotal;
	}
	public void setSubtotal(SubtotalSetting subtotal) {
		// A null subtotal stays null; any other value is stored as its clone.
		this.subtotal = (subtotal!=null) ? subtotal.clone() : null;
	}
	
	/**
	 * 是否查询子数据项
	 */
	public void setTransmitRelatedField(ReportField transmitRelatedField) {
		this.transmitRelatedField = (transmitRelatedField!=null) ? transmitRelatedField.clone() : null;
	}
	public void setTransmitTempTableName(String transmitTempTableName) {
		this.transmitTempTableName = transmitTempTableName;
	}

	public String getTransmitTempTableName() {
		return transmitTempTableName;
	}

	public ReportField getTransmitRelatedField() {
		return transmitRelatedField;
	}
	
	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}
		
	public boolean isRawSQL() {
		return isRawSQL;
	}
	public void setRawSQL(boolean isRawSQL) {
		this.isRawSQL = isRawSQL;
	}
	
    public ReportField getReportFieldById(String fieldId){
    	// Linear search that returns the first output field whose id matches. Returns null when
    	// nothing matches or either input is null.
    	if (outputFields==null || fieldId==null) {
    		return null;
    	}
    	for(ReportField field : outputFields) {
    		if (fieldId.equals(field.getId())){
    			return field;
    		}
    	}
    	return null;
    }
    
    /**
     * 是否自定义排序规则
     */
    public boolean hasCustomOrderRule(){
    	// orderBys must be non-null here. Returns true at the first order type that
    	// OrderRuleBO.getOrderRule resolves to a rule.
    	for(OrderBy field : orderBys) {
    		String orderBy = field.getOrderByType();
			if(OrderRuleBO.getOrderRule(orderBy)!=null){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * 是否有排序的字段
     */
    public boolean hasOrderRule(){
    	for(OrderBy field : orderBys) {
    		String orderBy = field.getOrderByType();
			// An order-by counts unless its type is null, empty or 'NONE'.
			if(!StringUtil.equals(orderBy, "NONE") && !StringUtil.isNullOrEmpty(orderBy)){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * 返回所有有排序规则的字段，按排序级别排序
     */
    public List<ReportField> getAllOrderRuleField(){
    	// Takes the sort setting from each field's business view field, not from orderBys.
    	// outputFields must be non-null.
    	List<ReportField> list = new ArrayList<ReportField>();
    	for(ReportField field : outputFields) {
    		String orderBy = field.getBusinessViewField().getOrderby();
			if(!StringUtil.equals(orderBy, "NONE") && !StringUtil.isNullOrEmpty(orderBy)){
				list.add(field);
			}
		}
    	Comparator<ReportField> comparator = new Comparator<ReportField>() {
			public int compare(ReportField field1, ReportField field2) {
				return field1.getBusinessViewField().getOrderbyLevel() - field2.getBusinessViewField().getOrderbyLevel();
			}
		};
		// Sorts ascending by order-by level; for example, levels 3, 1, 2 come out as 1, 2, 3.
		// Collections.sort is stable, so fields with equal levels keep their output order.
		Collections.sort(list, comparator);
    	return list;
    }

    private String exportType; //导出方式 报告导出还是报表导出
	
	public String getExportType() {
		return exportType;
	}
	public void setExportType(String exportType) {
		this.exportType = exportType;
	}
	
	private boolean isRawSQLNeedLimit = false;

	public boolean isRawSQLNeedLimit() {
		return isRawSQLNeedLimit;
	}

	public Object getJavaQueryKey() {
		return javaQueryKey;
	}

	public void setRawSQLNeedLimit(boolean isRawSQLNeedLimit) {
		this.isRawSQLNeedLimit = isRawSQLNeedLimit;
	}

	public boolean isPreview() {
		return isPreview;
	}
	
	public void setPreview(boolean isPreview){
		this.isPreview = isPreview;
	}
	
	// 字段列索引 -> 字段对应规则列表
    private Map<Integer, List<MaskingRuleBO>> columnRuleMap = new HashMap<Integer, List<MaskingRuleBO>>(); 
    /**
     * There is no setter, so callers change this list through the one returned by
     * getUseMaskFieldIndexList.
     */
    private List<Integer> useMaskFieldIndexList = new ArrayList<Integer>();
    
	public Map<Integer, List<MaskingRuleBO>> getColumnRuleMap() {
		return columnRuleMap;
	}
	
	public List<Integer> getUseMaskFieldIndexList() {
		return useMaskFieldIndexList;
	}
	public void setColumnRuleMap(Map<Integer, List<MaskingRuleBO>> columnRuleMap) {
		this.columnRuleMap = columnRuleMap;
	}

	private CatalogElementType resType;

	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}
	
	private boolean isExtract; //抽样开关
	
	public boolean isExtract() {
		return isExtract;
	}

	public void setExtract(boolean isExtract) {
		this.isExtract = isExtract;
	}

	/**
	 * Neither compared in equals nor part of either cache key.
	 */
	private BasicState basicState;
    
	public BasicState getBasicState() {
		return basicState;
	}

	public void setBasicState(BasicState basicState) {
		this.basicState = basicState;
	}

	public void setJavaQueryKey(Object javaQueryKey) {
		this.javaQueryKey = javaQueryKey;
	}
}
