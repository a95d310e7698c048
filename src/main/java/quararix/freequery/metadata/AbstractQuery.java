/*
 * Base for queries over a business view. It holds naming data, parameter values, filter states and
 * a few flags, while subclasses supply the query type, expression, select fields, parameter ids
 * and XML form. The business view is kept only as an id and is looked up from
 * MetaDataRuntimeContext each time getPar is called.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.util.JSONFields;

@JSONFields(fields = {"id","name", "alias","desc","queryRelation","queryType"})
public abstract class AbstractQuery {
	//用于生成xml文件使用的静态变量
	public static final String ATTR_ID="id";
	public static final String ATTR_NAME="name";
	public static final String ATTR_ALIAS="alias";
	public static final String ATTR_DESC="desc";
	public static final String EL_FIELD="field";
	public static final String ATTR_TYPE="type";
	public static final String ATTR_DATA_FORMAT="data-format";
	public static final String ATTR_AGGREGATE_METHOD="aggregate-method";
	public static final String ATTR_DATA_TYPE="data-type";
	public static final String ATTR_EXPRESSION_TEXT="expr-text";
	public static final String EL_THE_SELECT = "the-select";
	public static final String EL_THE_FROM = "the-from";
	public static final String EL_THE_WHERE = "the-where";
	public static final String EL_THE_HAVING = "the-having";
	public static final String ATTR_QUERY_RELATION = "query-relation";
	public static final String ATTR_DISTINCT = "distinct";
	public static final String EL_RELATION_GRAPH = "relation-graph";
	public static final String EL_EXPRESSION = "expression";
	public static final String EL_QUERY ="query";
	
	// Stays UNDEFINE until setQueryRelation is called.
	protected QueryRelationType queryRelation =QueryRelationType.UNDEFINE;
	
	// Not initialised here. filters stays null until setFiltersState, which stores the caller's
	// map itself.
	protected HashMap<String,ParamValue> parametersValue;
	protected HashMap<String,Boolean> filters;
	
	public QueryRelationType getQueryRelation() {
		return queryRelation;
	}

	public void setQueryRelation(QueryRelationType type) {
		this.queryRelation = type;
	}
	
	protected String bizViewId;
	protected String id;
	// Name, alias and description start empty rather than null, so getAlias falls back to getName
	// only after setAlias(null). An empty alias is returned as it is.
	protected String name="";
	protected String alias="";
	protected String desc="";
	protected org.w3c.dom.Document doc;
		
	public AbstractQuery(){
	}

	public abstract QueryType getQueryType();
	
	public abstract String getId();
	
	public abstract Expression getExpression();
	
	public abstract org.w3c.dom.Element getXmlNode(Document doc);
	
	public abstract Set<String> getParameterIDList();
	
	
	public void setFiltersState(HashMap<String,Boolean> filters) {
		this.filters=filters;
	}

	// Starts true. This class only stores the flag, which callers read and change through its
	// accessors.
	protected boolean selectFieldsChanged =true;
	
	public abstract List<AbstractFieldBO> getSelectFields();
	
	// The default ignores identifierQuoteString and returns getSelectFields unchanged.
	public List<AbstractFieldBO> getSelectFieldsWithIdentifierQuoteString(String identifierQuoteString){
		return this.getSelectFields();
	}
	
	public boolean isSelectFieldsChanged() {
		return selectFieldsChanged;
	}

	public void setSelectFieldsChanged(boolean selectFieldsChanged) {
		this.selectFieldsChanged = selectFieldsChanged;
	}
	
	public String getAlias(){
		if(alias==null)
			return getName();
		else
			return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public abstract boolean isReachable(String tableId);	//是不是可以使用指定的ID的表
	
	public String getViewId(){
		return bizViewId;
	}

	protected void setPar(BusinessViewBO par){
		bizViewId = par.getId();
	}
	
	// Looks the view up on every call, so the result reflects whatever view the context currently
	// holds for the stored id.
	protected BusinessViewBO getPar(){
		return MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
	}
	
	// Starts true; this class only stores it for subclasses to read.
	protected boolean needOrderBy = true;
	public void setNeedOrderBy(boolean flag){
		needOrderBy = flag;
	}
	
}
