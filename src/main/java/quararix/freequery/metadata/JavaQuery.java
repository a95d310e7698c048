/*
 * Models a query whose rows come from a pluggable IJavaQueryData class named by a JavaQueryDefine
 * record, and reads and writes it as a "query" XML element. The define id must be set first: it
 * fixes dsName for field prefixes, clears the parameter bindings, and is the key used to load the
 * define whenever the data instance is built. The data instance is created lazily by
 * initJavaQueryData or getJavaParams, or rebuilt while parsing fields, and closeJavaQueryData
 * discards it. The orderSupport and aggregateSupport flags are worked out only when an instance is
 * created there. Selected fields, the where expression and the bindings from define parameter to
 * view parameter become the query's Expression and its XML.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.ParamIgnoreAreaNode;
import quararix.freequery.expression.ast.ParamNode;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.oltp.FreeQueryModule;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

@JSONFields(fields={"id", "name", "alias", "desc", "queryRelation", "queryType", "javaParams",
		"javaQueryDefineId", "selectExprNodeSequence","whereExprNodeSequence", "supports"})
public class JavaQuery extends AbstractQuery {

	// Capability names returned by getSupports, one for each IJavaQueryData interface the data
	// class can implement.
	public static final String AGGREGATE_SUPPORT = "AGGREGATE";
	public static final String ORDER_SUPPORT = "ORDER";
	public static final String WHERE_SUPPORT = "WHERE";
	public static final String CALCULATEFIELD_SUPPORT = "CALCULATEFIELD";
	public static final String SIMPLECALCULATEFIELD_SUPPORT = "SIMPLECALCULATEFIELD";
	public static final String SIMPLEDATA_SUPPORT = "SIMPLEDATA";
	public static final String CATALOGFIELD_SUPPORT = "CATALOGFIELD";

	// XML names read by the constructor and written by getXmlNode; the attribute name is
	// case-sensitive, so stored documents must use exactly this spelling.
	private static final String ATTR_JAVA_QUERY_DEFINE_ID = "JAVA_QUERY_DEFINE_Id";
	// The paramMap element holds one "map" child per binding, with the define parameter id in
	// javaParam and the view parameter id in param.
	private static final String EL_PARAM_MAP = "paramMap";
	private static final String EL_PARAM_MAP_ITEM = "map";
	private static final String ATTR_JAVA_PARAM_ID = "javaParam";
	private static final String ATTR_PARAM_ID = "param";
	
	// Selected fields in display order; getXmlNode and searchAbstractFieldInList skip null
	// entries.
	private List<AbstractFieldBO> theSelect = new ArrayList<AbstractFieldBO>();
	private String javaQueryDefineId;
	// Name of the define's parent catalog element, set by setJavaQueryDefineId and used in field
	// prefixes of the form "JAVAFIELD.<dsName>.<defineName>.".
	private String dsName;
	// Both flags stay false until a data instance is created in parseAbstractFieldList or
	// getJavaParams.
	private boolean orderSupport;
	private boolean aggregateSupport;
	private Expression theWhere = new Expression("",null);
	// Key is the define parameter id, value the view parameter id; insertion order fixes the order
	// of parameter nodes in getExpression and of map elements in the XML.
	private Map<String, String> paramMap = new LinkedHashMap<String, String>();
	private IJavaQueryData javaQueryData;

	public JavaQuery(BusinessViewBO par) {
		setPar(par);
		this.setQueryRelation(QueryRelationType.MAIN);
	}

	@SuppressWarnings("unchecked")
	public JavaQuery(Element queryNode, BusinessViewBO par) {
		// The parent must be set first, because the default name and alias below use its
		// queryIndex.
		setPar(par);
		this.id = queryNode.getAttribute("id");
		this.name = queryNode.getAttribute("name");
		this.alias = queryNode.getAttribute("alias");
		this.desc = queryNode.getAttribute("desc");
		this.queryRelation = QueryRelationType.valueOf(queryNode
				.getAttribute("query-relation"));
		// Must come before field parsing, which needs dsName and loads the define by this id, and
		// before parseParamMap, because it clears paramMap.
		this.setJavaQueryDefineId(queryNode
				.getAttribute(ATTR_JAVA_QUERY_DEFINE_ID));
		// Blank names get defaults from the parent's query index, so index 3 gives "query3".
		if (name == null || "".equals(name))
			name = "query" + getPar().queryIndex;
		if (alias == null || "".equals(alias))
			alias = StringUtil.getLanguageValue("Query") + getPar().queryIndex;

		NodeList tmpNodeList;
		Element theSelectNode = (Element) queryNode.getElementsByTagName(
				"the-select").item(0);
		tmpNodeList = theSelectNode.getElementsByTagName("field");
		theSelect = parseAbstractFieldList(tmpNodeList);
		// Hands the freshly parsed selection to the data instance if it supports catalog fields.
		updateCatalogSelectedField();
		paramMap = parseParamMap(XmlUtility.getChildElementByTagName(queryNode,
				EL_PARAM_MAP));
		
		// Relation is MAIN whatever the query-relation attribute held.
		this.setQueryRelation(QueryRelationType.MAIN);
		
		// the-where条件解析
		Element theWhereNode = (Element) queryNode.getElementsByTagName(
		"the-where").item(0);
		// The where part is optional; without it theWhere keeps the empty expression it was given
		// at construction.
		if(theWhereNode != null)
		{
			tmpNodeList = theWhereNode.getElementsByTagName("expression");
			theWhere = new Expression((Element) tmpNodeList.item(0), getBizViewId());
			// Resets the runtime context's shared request-parameter index counters before the
			// where expression's parameters are converted against this view's id.
			MetaDataRuntimeContext.getInstance().getRequestParamIndexCounterMap().clear();
			theWhere.changeParamToOutputParam(getPar().getId(),new HashMap<>());
		}
	}

	// Returns an empty map for a null node; a repeated javaParam id keeps the value of the last
	// map element, and map elements are found at any depth below the node.
	private Map<String, String> parseParamMap(Element paramMapNode) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (paramMapNode != null) {
			NodeList nl = paramMapNode.getElementsByTagName(EL_PARAM_MAP_ITEM);
			for (int i = 0; i < nl.getLength(); i++) {
				Element item = (Element) nl.item(i);
				result.put(item.getAttribute(ATTR_JAVA_PARAM_ID), item.getAttribute(ATTR_PARAM_ID));
			}
		}
		return result;
	}

	// Any failure, including an unknown type attribute rejected by FieldType.valueOf or a failed
	// class load, is rethrown as JAVA_QUERY_DEFINE_CLASS_ERROR.
	private List<AbstractFieldBO> parseAbstractFieldList(NodeList nodeList) {
		ArrayList<AbstractFieldBO> rtn = new ArrayList<AbstractFieldBO>();
		int count = nodeList.getLength();
		// Drops any existing data instance, so the one built next comes from the current define.
		closeJavaQueryData();
		try {
			JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(javaQueryDefineId);
			this.initJavaQueryData();
			// Ordering is supported when the class implements IOrderSupport or ISimpleData, or is
			// ISimpleDataSupportable and reports isSimpleData; aggregation below follows the same
			// rule with IAggregateSupport.
			this.orderSupport = 
				javaQueryData instanceof IJavaQueryData.IOrderSupport ||
				javaQueryData instanceof IJavaQueryData.ISimpleData ||
				(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable)javaQueryData).isSimpleData()); 
			this.aggregateSupport =
				javaQueryData instanceof IJavaQueryData.IAggregateSupport ||
				javaQueryData instanceof IJavaQueryData.ISimpleData ||
				(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable)javaQueryData).isSimpleData());
			for (int i = 0; i < count; i++) {
				Element tmpNode = (Element) nodeList.item(i);
				FieldType tmpFieldType = FieldType.valueOf(tmpNode
						.getAttribute("type"));
				switch (tmpFieldType) {
				case JAVA_QUERY_DEFINE_FIELD: {
					boolean found = false;
					JavaQueryDefineField defineField = FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().load(tmpNode
							.getAttribute("id"));
					// 只添加存在的Field
					if(defineField != null)
					{
						JavaQueryFieldBO fieldBO = new JavaQueryFieldBO(defineField);
						// With dsName "sales" and define name "orders", the prefix is
						// "JAVAFIELD.sales.orders.".
						fieldBO.setPrefix("JAVAFIELD."+dsName+"."+define.getName()+".");
						found = true;
						rtn.add(fieldBO);
					}
					// 如果JavaQueryDefine的Field被删除了, 则在这儿创建一个特殊的Field来替代
					if(!found)
					{
						JavaQueryFieldBO fieldBO = new JavaQueryFieldBO(null);
						fieldBO.setId(tmpNode
								.getAttribute("id"));
						fieldBO.setAlias("Deleted Field");
						fieldBO.setDesc("Deleted Field");
						rtn.add(fieldBO);						
					}
					break;
				}
				case BUSINESSVIEW_CALC_FIELD: {
					String bizViewCalcFieldId = tmpNode.getAttribute("id");
					rtn.add(
							MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(bizViewCalcFieldId)
					);
					break;
				}
				// Other field types are dropped from the selection.
				default:break;
				}
			}
			return rtn;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR,e);
		} 
	}
	@Override
	public String getId() {
		// A missing or blank id is replaced once by "JavaQuery.<viewId>.<uuid>" and stored, so
		// later calls return the same value.
		if(id == null || "".equals(id.trim())){
			id = "JavaQuery." + getBizViewId() + "." + UUIDGenerator.generate();
		}
		return id;
	}

	// Returns the literal text "null" when there is no parent view.
	private String getBizViewId() {
		String bvId = null;
		if (this.getPar() == null)
			bvId = "null";
		else
			bvId = this.getPar().getId();
		return bvId;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.JAVA;
	}

	
	// Builds one parameter node per binding in map order, wrapping bindings of nullable parameters
	// in an ignore area, then appends the where expression's items. With parameters A (nullable)
	// and B and bindings A to p1, B to p2, C to p3, C is removed from paramMap and the root gets
	// ignore(p1) followed by p2.
	@Override
	public Expression getExpression() {
		Set<String> nullable = new HashSet<String>();
		Set<String> paramIds = new HashSet<String>();
		for (JavaQueryParameter p : getJavaParams()) {
			if(p.isNullable()){
				nullable.add(p.getId());
			}
			paramIds.add(p.getId());
		}
		// Iterates over a copy of the keys so that bindings can be removed from paramMap during
		// the loop.
		Set<String> mapParamIds = new HashSet<String>(paramMap.keySet());
		for (String key : mapParamIds) {
			if(!paramIds.contains(key)){
				paramMap.remove(key);
			}
		}
		ExpressionNode root = new ExpressionNode();
		for(Map.Entry<String, String> entry : paramMap.entrySet()){
			String paramId = entry.getValue();
			ParamNode node = new ParamNode();
			node.setText(paramId);
			if(nullable.contains(entry.getKey())){
				ParamIgnoreAreaNode ignore = new ParamIgnoreAreaNode();
				ignore.addChild(node);
				root.addChild(ignore);
			}else{
				root.addChild(node);
			}
			
		}
		
		Expression exp = new Expression(root,getBizViewId());
		if(theWhere != null){
			exp.addAllExpressionItems(theWhere.getExpressionItems());
		}
		return exp;
	}

	@Override
	public Set<String> getParameterIDList() {
		throw new UnsupportedOperationException();
	}
	

	// Reading the selection clears the changed flag; callers get a read-only view of the live
	// list.
	@Override
	public List<AbstractFieldBO> getSelectFields() {
		setSelectFieldsChanged(false);
		return Collections.unmodifiableList(theSelect);
	}

	// Joins the selected fields, in order, into one expression's text.
	public String getSelectPartExpressionText() {
		List<AbstractFieldBO> fields = getSelectFields();

		Expression expression = new Expression("", getBizViewId());
		for (AbstractFieldBO field : fields)
			expression.addExpressionItem(field);

		return expression.getExpressionText();
	}

	public List<NodeData> getSelectExprNodeSequence() {
		ExpressionService es = ExpressionService.getInstance();
		return es.getExprNodeSequence(getSelectPartExpressionText());

	}

	// getId may generate and store an id here; the constructor finds the-where, the-select and
	// paramMap by tag name, so their order in the output does not matter for reading back.
	@Override
	public Element getXmlNode(Document doc) {
		Element queryNode = doc.createElement("query");
		queryNode.setAttribute("id", getId());
		queryNode.setAttribute("type", QueryType.JAVA.toString());
		queryNode.setAttribute("name", name);
		queryNode.setAttribute("alias", alias);
		queryNode.setAttribute("desc", desc);
		queryNode.setAttribute("query-relation", queryRelation
				.toString());
		queryNode.setAttribute(ATTR_JAVA_QUERY_DEFINE_ID, getJavaQueryDefineId());
		

		Element theWhereNode = doc.createElement("the-where");
		queryNode.appendChild(theWhereNode);
		theWhereNode.appendChild(theWhere.getXmlNode(doc));
				
		Element theSelectNode = doc.createElement("the-select");
		queryNode.appendChild(theSelectNode);
		int count = theSelect.size();
		for (int i = 0; i < count; i++) {
			AbstractFieldBO tmpField = theSelect.get(i);
			if (tmpField != null)
				theSelectNode.appendChild(tmpField.getXmlNode(doc));
		}
		Element paramMapElement = doc.createElement(EL_PARAM_MAP);
		queryNode.appendChild(paramMapElement);
		Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> element = it.next();
			Element mapElement = doc.createElement(EL_PARAM_MAP_ITEM);
			mapElement.setAttribute(ATTR_JAVA_PARAM_ID, element.getKey());
			mapElement.setAttribute(ATTR_PARAM_ID, element.getValue());
			paramMapElement.appendChild(mapElement);
		}
		return queryNode;
	}

	// Returns the first non-null field whose id equals fieldID; fieldID must not be null.
	private AbstractFieldBO searchAbstractFieldInList(
			List<AbstractFieldBO> fieldList, String fieldID) {
		for (AbstractFieldBO tmp : fieldList)
			if (tmp != null && fieldID.equals(tmp.getId()))
				return tmp;
		return null;
	}

	// Rejects an id already selected; the changed flag is set even when that exception is thrown.
	public IField createSelectField(String fieldID) {
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = searchAbstractFieldInList(theSelect, fieldID);
		if (tmp != null)
			throw new QuararixException(
					FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_EXSIST);
		
		AbstractFieldBO rtn = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldID);
		// Sets the prefix on the object returned by the runtime context, loading the define again
		// for its name.
		if(rtn instanceof JavaQueryFieldBO){
			((JavaQueryFieldBO)rtn).setPrefix("JAVAFIELD."+dsName+"."+FreeQueryDAOFactory.getJavaQueryDefineDAO().load(javaQueryDefineId).getName()+".");
		}
		theSelect.add(rtn);
		this.updateCatalogSelectedField();
		return rtn;
	}

	// Unlike createSelectField, this does not check for a field with the same id.
	public void addSelectField(AbstractFieldBO field) {
		this.setSelectFieldsChanged(true);
		theSelect.add(field);
		this.updateCatalogSelectedField();
	}

	// An unknown id changes nothing but still marks the selection changed.
	public void removeSelectField(String fieldID) {
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = searchAbstractFieldInList(theSelect, fieldID);
		if (tmp != null){
			theSelect.remove(tmp);
			this.updateCatalogSelectedField();
		}
	}

	public void removeAllSelectField() {
		this.setSelectFieldsChanged(true);
		theSelect.clear();
		this.updateCatalogSelectedField();
	}

	// Creates the data instance if needed, without computing the support flags, and passes the
	// live theSelect list to a catalog-field-capable instance.
	private void updateCatalogSelectedField() {
		try {
			if(javaQueryData == null)
				initJavaQueryData();
			if(javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport)
				((IJavaQueryData.ICatalogFieldSupport)javaQueryData).setSelectedFields(theSelect);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR,e);
		} 
	}

	public void setSelectFieldInfo(String fieldID, String alias, String format) {
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = searchAbstractFieldInList(theSelect, fieldID);
		if (tmp != null) {
			tmp.setAlias(alias);
			tmp.setDataFormat(format);
			this.updateCatalogSelectedField();
		}
	}

	@Override
	public boolean isReachable(String bizViewId) {
		return false;
	}

	public String getJavaQueryDefineId() {
		return javaQueryDefineId;
	}

	// Drops all parameter bindings, so bindings must be made after the define id is set; a null or
	// empty id clears dsName.
	public void setJavaQueryDefineId(String javaQueryDefineId) {
		this.javaQueryDefineId = javaQueryDefineId;
		if(StringUtil.isNullOrEmpty(javaQueryDefineId))
			dsName = null;
		else
			dsName = FreeQueryModule.getInstance().getCatalogTreeModule().getParentCatalogElement(javaQueryDefineId).getName();
		paramMap.clear();
	}

	// A null or empty paramId removes the binding instead of storing it.
	public void bindParamToJavaParam(String basicJavaParamId, String paramId) {
		if(!StringUtil.isNullOrEmpty(paramId)){
			paramMap.put(basicJavaParamId,paramId);
		}else{
			paramMap.remove(basicJavaParamId);
		}
	}

	// Returns the live map, so changes by the caller alter this query's bindings.
	public Map<String, String> getParamMap() {
		return paramMap;
	}

	// Reverse lookup: several define parameters can be bound to one view parameter, and they come
	// back in map order.
	public List<String> getJavaQueryDefineParamIdByParamId(String paramId) {
		List<String> result = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> entry = it.next();
			if(paramId.equals(entry.getValue())){
				result.add(entry.getKey());
			}
		}
		return result;
	}

	// Creates the data instance and computes both support flags only when no instance exists yet;
	// errors are wrapped as JAVA_QUERY_DEFINE_CLASS_ERROR.
	public List<JavaQueryParameter> getJavaParams() {
		try {
			if(javaQueryData == null){
				initJavaQueryData();
				this.orderSupport = 
					javaQueryData instanceof IJavaQueryData.IOrderSupport ||
					javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable)javaQueryData).isSimpleData()); 
				this.aggregateSupport =
					javaQueryData instanceof IJavaQueryData.IAggregateSupport ||
					javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable)javaQueryData).isSimpleData());
			}
			return javaQueryData.getParameters();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR,e);
		}
	}

	// Does nothing if an instance exists; otherwise it instantiates the define's class, loads its
	// configs, passes the data source id and the define to instances that accept them, and calls
	// init last, after all setup.
	public void initJavaQueryData() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (javaQueryData == null) {
			JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(javaQueryDefineId);
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
			javaQueryData.loadConfigs(define.getConfigs());
			ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
			if(javaQueryData instanceof IJavaQueryData.IDataSourceAware){
				ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(javaQueryDefineId);
				((IJavaQueryData.IDataSourceAware)javaQueryData).setDataSourceId(catalogElement.getId());
			}
			
			if(javaQueryData instanceof IJavaQueryData.IDefineAware){
				((IJavaQueryData.IDefineAware)javaQueryData).setJavaQueryDefine(define);
			}
			
			javaQueryData.init();
		}
	}

	public boolean isOrderSupport() {
		return orderSupport;
	}

	public boolean isAggregateSupport() {
		return aggregateSupport;
	}
	
	// Replaces the where part by parsing the text against this view's id.
	public void setWherePartExpressionText(String expText) {
		theWhere = new Expression(expText, getBizViewId());
		
	}

	public Expression getTheWhere() {
		return theWhere;
	}

	// Returns null only if theWhere has been set to null.
	public List<NodeData> getWhereExprNodeSequence() {
		if(this.theWhere== null)
			return null;
		else{
			ExpressionService es = ExpressionService.getInstance();
			return es.getExprNodeSequence(this.theWhere.getExpressionText());
		}
	}
	
	// Checks the class without creating an instance, in fixed order; a class implementing
	// IWhereSupport and IOrderSupport gives [WHERE, ORDER]. Unlike the support flags, ISimpleData
	// adds only SIMPLEDATA here.
	public List<String> getSupports(){
		List<String> result = new ArrayList<String>();
		try {
			JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO()
					.load(javaQueryDefineId);
			Class clz = JavaQueryDataFactory.loadJavaQueryDataClass(define.getClassName());
			if(IJavaQueryData.IWhereSupport.class.isAssignableFrom(clz)) {
				result.add(WHERE_SUPPORT);
			}
			if(IJavaQueryData.ICalculateFieldSupport.class.isAssignableFrom(clz)) {
				result.add(CALCULATEFIELD_SUPPORT);
			}
			if(IJavaQueryData.IAggregateSupport.class.isAssignableFrom(clz)) {
				result.add(AGGREGATE_SUPPORT);
			}
			if(IJavaQueryData.IOrderSupport.class.isAssignableFrom(clz)) {
				result.add(ORDER_SUPPORT);
			}
			if(IJavaQueryData.ISimpleCalculateFieldSupport.class.isAssignableFrom(clz)) {
				result.add(SIMPLECALCULATEFIELD_SUPPORT);
			}
			if(IJavaQueryData.ISimpleData.class.isAssignableFrom(clz)) {
				result.add(SIMPLEDATA_SUPPORT);
			}
			if(IJavaQueryData.ICatalogFieldSupport.class.isAssignableFrom(clz)) {
				result.add(CATALOGFIELD_SUPPORT);
			}
			return result;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR,e);
		} 
	}
	
	// After this, the next initJavaQueryData, getJavaParams or field update builds a new instance.
	public void closeJavaQueryData(){
		if(javaQueryData != null)
			javaQueryData.close();
		javaQueryData = null;
	}
	
	public IJavaQueryData getJavaQueryData() {
		return javaQueryData;
	}
	
	// Closes and replaces the instance with one built from the given define; the data source id
	// still comes from the parent of the stored javaQueryDefineId, and the support flags are not
	// recomputed.
	public void setJavaQueryDataByDefine(JavaQueryDefine define) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if(javaQueryData != null)
			javaQueryData.close();
		javaQueryData = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
		javaQueryData.loadConfigs(define.getConfigs());
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		if(javaQueryData instanceof IJavaQueryData.IDataSourceAware){
			ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(javaQueryDefineId);
			((IJavaQueryData.IDataSourceAware)javaQueryData).setDataSourceId(catalogElement.getId());
		}
		javaQueryData.init();
	}
}
