/*
 * Base for fields placed in query expressions. Each field turns its SQL text into a select item,
 * wrapped in the chosen aggregate and named by a session temp ID, either as plain SQL or as an
 * Expression that holds the field itself. Alias, description, data format and transform rule are
 * optional overrides; when unset, the getters read them from the field returned by getField. Basic
 * attributes are written to and read from a field XML element, and two fields count as equal when
 * their ids are equal.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.repository.IField;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.DBType;
import quararix.util.JSONFields;

/**
 * 抽象字段BO对象类
 *
 */
@JSONFields(fields = {"id","name", "alias","desc", "dataFormat","dataType", "fieldType","aggregateMethod", "transformRule","maskingRule","originalMaskingRule"})
public abstract class AbstractFieldBO implements IExpressionItem,IField{
	// NULL leaves the select SQL unwrapped.
	protected AggregateMethod aggregateMethod = AggregateMethod.NULL;	
	protected String alias;

	protected String desc;
	
	 
	protected String dataFormat;

	protected String name;

	protected String transformRule;
	
	protected String maskingRule;	//脱密规则
	protected String originalMaskingRule;	//原脱密规则
	
	public final static String ATTR_NAME = "name";
	public final static String EL_FIELD="field";
	public final static String ATTR_ID="id";
	public final static String ATTR_ALIAS="alias";
	public final static String ATTR_DESC="desc";
	public final static String ATTR_TYPE="type";
	public final static String ATTR_DATA_FORMAT="data-format";
	public final static String ATTR_AGGREGATE_METHOD="aggregate-method";
	public final static String ATTR_DATA_TYPE="data-type";
	public final static String ATTR_MASKING_RULE_ID="masking-rule-id";
	public final static String ATTR_EXPRESSION_TEXT="expr-text";
	// Quote string placed around the alias, but only in getSelectPartExpression. The setter turns
	// null into an empty string, which means no quoting.
	private String  dbQuoteString ="";
	
	public String getDbQuoteString() {
		return dbQuoteString;
	}

	public void setDbQuoteString(String dbQuoteString) {
		this.dbQuoteString = (dbQuoteString == null ? "" : dbQuoteString);
	}

	public String toString(){
		return getSQLPart().getSqlStr();
	}
	
	public abstract IField getField();

	// Compares ids only, ignoring alias, aggregate and every other setting. The other object's id
	// is the one dereferenced, so it must not be null.
	public boolean equals(Object o){
		if(o!=null&&o instanceof AbstractFieldBO && ((AbstractFieldBO)o).getId().equals(this.getId()))
			return true;
		else
			return false;
	}
	
	public AggregateMethod getAggregateMethod() {
		return aggregateMethod;
	}

	public void setAggregateMethod(AggregateMethod aggregateMethod) {
		this.aggregateMethod = aggregateMethod;
	}
	public abstract String getId();
	
	// A null alias means the value is inherited. getAlias, getDesc and getDataFormat then need
	// getField to be non-null, whereas getTransformRule returns null when there is no field.
	public String getAlias(){
		if(this.alias==null)
			return getField().getAlias();
		else
			return this.alias;
	}

	public String getDesc(){
		if(this.desc==null){
			return getField().getDesc();
		}else
			return this.desc;
	}

	public String getDataFormat(){
		if(this.dataFormat==null)
			return getField().getDataFormat();
		else
			return this.dataFormat;
	}

	public String getTransformRule() {
		if(transformRule==null&&getField()!=null)
			return getField().getTransformRule();
		else
			return transformRule;
	}
	
	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	
	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
	
	// An explicit temp field id takes precedence over getId(). Either one is passed through
	// SessionUUIDGenerator to form the column alias used in select SQL.
	public String getTempID(){
		return SessionUUIDGenerator.buildFieldTempID((this.tempFieldId == null ? getId() : this.tempFieldId));
	}

	String tempFieldId = null;

	
	public String getTempFieldId() {
		return tempFieldId;
	}
	public void setTempFieldID(String tempFieldId) {
		this.tempFieldId = tempFieldId;
	}
	/**将基本的字段属性写到DOM中
	 * 
	 * @param doc	生成Field对象的父节点
	 * @return 生成的字段节点
	 */
	protected Element getBasicXmlNode(Document doc){
		// Writes the raw override fields rather than the getters' results, so inherited values are
		// not copied into the XML.
		Element rtn = doc.createElement(EL_FIELD);
		rtn.setAttribute(ATTR_ID, getId());
		rtn.setAttribute(ATTR_TYPE, getFieldType().toString());
		rtn.setAttribute(ATTR_ALIAS, this.alias);
		rtn.setAttribute(ATTR_DESC, this.desc);
		rtn.setAttribute(ATTR_DATA_FORMAT, this.dataFormat);
		rtn.setAttribute(ATTR_AGGREGATE_METHOD, this.aggregateMethod.toString());
		return rtn;
	}
	/**从DOM中读取基本的字段属性
	 * 
	 * @param node	生成对象的需要的字段节点
	 */
	protected void loadBasicInfoFromXml(Element node){
        this.name = node.getAttribute(ATTR_NAME);
		// Empty attributes become null so the getters fall back to getField again. name is kept as
		// read, even when empty.
		this.alias = getAttributeOrNull(node, ATTR_ALIAS);
		this.desc = getAttributeOrNull(node, ATTR_DESC);
		this.dataFormat = getAttributeOrNull(node, ATTR_DATA_FORMAT);
		// DOM returns an empty string for an absent attribute, so a missing or unknown
		// aggregate-method makes valueOf throw IllegalArgumentException.
		this.aggregateMethod = AggregateMethod.valueOf(node.getAttribute(ATTR_AGGREGATE_METHOD));
	}
	private static String getAttributeOrNull(Element node, String attr){
		String value = node.getAttribute(attr);
		return (value == null || value.length() == 0) ? null : value;
	}
	public SQLPart getSelectSqlPart(DBType dBType){
		String sqlStr = getSelectSqlWithoutAlias(dBType);
		// For example, DISTINCT_COUNT over t.id gives COUNT(DISTINCT t.id) as the temp ID, or NDV(
		// t.id) on Impala. dbQuoteString is not applied here.
		sqlStr =sqlStr+" as " + getTempID();
		return new SQLPart(SQLPartType.SQLFIELD,sqlStr);
	}
	public String getSelectSqlWithoutAlias(DBType dBType){
		String sqlStr = getSQLPart().getSqlStr();
		if ( !AggregateMethod.NULL.equals(aggregateMethod)){
			if (aggregateMethod.equals(AggregateMethod.DISTINCT_COUNT)){
				if (DBType.IMPALA == dBType) {
					sqlStr = "NDV( " +sqlStr + ")"; 
				}else{
					sqlStr = "COUNT(DISTINCT "+sqlStr+")";
				}
			}
			else{
				// Other aggregates use the enum's toString as the SQL function name.
				sqlStr = aggregateMethod.toString()+"("+sqlStr+")";
			}
		}
		return sqlStr;
	}
	
	
	public Expression getSelectPartExpression(DBType dBType){
		return getSelectPartExpression(null, true, dBType);
	}
	
	public Expression getSelectPartExpression(String tempId,boolean includeAs, DBType dBType){
		// The field itself is added as an item instead of its SQL text, and the expression is tied
		// to getBusinessViewId().
		Expression rtn = new Expression("",getBusinessViewId());
		TextExpressionItem tmp;
		if (!AggregateMethod.NULL.equals(aggregateMethod)){
			if (aggregateMethod.equals(AggregateMethod.DISTINCT_COUNT)){
				String distinctCount = "COUNT(DISTINCT ";
				if (dBType == DBType.IMPALA) {
					distinctCount = "NDV( ";
				}
				tmp = new TextExpressionItem(distinctCount);
				rtn.addExpressionItem(tmp);
				rtn.addExpressionItem(this);
				tmp = new TextExpressionItem(")");
				rtn.addExpressionItem(tmp);
			}
			else{
				tmp = new TextExpressionItem(aggregateMethod.toString()+"(");
				rtn.addExpressionItem(tmp);
				rtn.addExpressionItem(this);
				tmp = new TextExpressionItem(")");				
				rtn.addExpressionItem(tmp);
			}
		}else{
			rtn.addExpressionItem(this);		//没有AggregateMethod, 只有单项
		}
		
		//需要时追加 as 别名
		if(includeAs){
			StringBuilder sb = new StringBuilder(" as ");
			// A given tempId replaces the generated temp ID, and the quote string is written on
			// both sides of whichever is used.
			String asColumn = (tempId==null? getTempID() : tempId);
			sb.append(dbQuoteString).append(asColumn).append(dbQuoteString);
			tmp = new TextExpressionItem(sb.toString());
			rtn.addExpressionItem(tmp);
		}
		
		return rtn;
	}
	
	abstract public Set<String> getParameterIDs() ;
	
	abstract public void setParametersValue(HashMap<String,ParamValue> parametersValue);
	
	abstract public Set<AbstractFieldBO> getRelatedFields();	//求此字段的相关字段
	
	abstract public Set<String> getTableIDs();
	
	// Returns the first id in the set's iteration order, which depends on the Set that getTableIDs
	// returns, or null when there are no tables.
	public String getFirstTableID(){
		Set<String> tabs = getTableIDs();
		Iterator<String> it = tabs.iterator();
		if(it.hasNext())
			return it.next();
		return null;
	}
	
	abstract public AbstractTable getTable();
	/**将本对象输出成DOM对象，供序列化时调用
	 * 
	 * @param doc	本对象DOM的父DOM，可用来调用createElement等方法
	 * @return 
	 */
	abstract public Element getXmlNode(Document doc);
	
	/**获取字段的类型，判定此字段是否为普通字段，表达式字段，聚集对象字段。
	 * 
	 * @return	字段的类型
	 */
	abstract public FieldType getFieldType();

	public String getMaskingRule() {
		return maskingRule;
	}

	public void setMaskingRule(String maskingRule) {
		this.maskingRule = maskingRule;
	}

	public String getOriginalMaskingRule() {
		return originalMaskingRule;
	}

	public void setOriginalMaskingRule(String originalMaskingRule) {
		this.originalMaskingRule = originalMaskingRule;
	}
}
