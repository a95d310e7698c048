/*
 * Defines a query whose rows come from a stored procedure. It holds the select fields and an
 * ordered map from procedure parameter ids to query parameter ids. It can be built empty or from a
 * "query" XML element, and getXmlNode writes the same structure back. getExpression turns the
 * mapped parameter ids into a tree of parameter nodes. The select-field mutators set the
 * selectFieldsChanged flag to true, and getSelectFields resets it to false. setProcedureId clears
 * the bindings, so it must run before bindParamToProcParam.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.ParamIgnoreAreaNode;
import quararix.freequery.expression.ast.ParamNode;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.net.sf.json.JSONObject;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

@JSONFields(fields = { "id", "name", "alias", "desc", "queryRelation",
		"queryType", "procParams", "procedureId", "selectExprNodeSequence" })
public class ProcedureQuery extends AbstractQuery {

	private static final String ATTR_PROC_ID = "procedureId";

	private static final String EL_PARAM_MAP = "paramMap";

	private static final String EL_PARAM_MAP_ITEM = "map";

	private static final String ATTR_PROC_PARAM_ID = "procParam";

	private static final String ATTR_PARAM_ID = "param";

	// Select fields in output order; this order is also the order in the-select in XML and in the
	// select expression text.
	private List<AbstractFieldBO> theSelect = new ArrayList<AbstractFieldBO>();

	private String procedureId;

	// Keys are procedure parameter ids and values are parameter ids. The LinkedHashMap keeps
	// insertion order, which fixes the order of nodes in getExpression and of map elements in XML.
	// Re-binding a key replaces its value but keeps its original position.
	private Map<String, String> paramMap = new LinkedHashMap<String, String>();

	public ProcedureQuery(BusinessViewBO par) {
		this.setPar(par);
	}

	public ProcedureQuery(Element queryNode, BusinessViewBO par) {
		this.setPar(par);
		this.id = queryNode.getAttribute("id");
		this.name = queryNode.getAttribute("name");
		this.alias = queryNode.getAttribute("alias");
		this.desc = queryNode.getAttribute("desc");
		this.queryRelation = QueryRelationType.valueOf(queryNode
				.getAttribute("query-relation"));
		// This call clears paramMap, which is harmless only because paramMap is filled afterwards
		// on the lines below; parsing the map first would lose it.
		this.setProcedureId(queryNode.getAttribute(ATTR_PROC_ID));
		NodeList tmpNodeList;
		Element theSelectNode;

		// getAttribute yields "" rather than null for an absent attribute, so the empty check does
		// the real work: with queryIndex 3 the name becomes "query3".
		if (name == null || "".equals(name))
			name = "query" + this.getPar().queryIndex;
		if (alias == null || "".equals(alias))
			alias = StringUtil.getLanguageValue("Query") + this.getPar().queryIndex;

		// Assumes a the-select element exists; without one, item(0) is null and the next line
		// throws NullPointerException.
		theSelectNode = (Element) queryNode.getElementsByTagName("the-select")
				.item(0);

		tmpNodeList = theSelectNode.getElementsByTagName("field");
		this.theSelect = this.parseAbstractFieldList(tmpNodeList);
		this.paramMap = this.parseParamMap(XmlUtility.getChildElementByTagName(
				queryNode, EL_PARAM_MAP));

	}

	// A null element yields an empty map. Items whose procParam no longer loads through the DAO
	// are dropped, and a repeated procParam keeps the value of its last occurrence.
	private Map<String, String> parseParamMap(Element paramMapNode) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (paramMapNode != null) {
			NodeList nl = paramMapNode.getElementsByTagName(EL_PARAM_MAP_ITEM);
			for (int i = 0; i < nl.getLength(); i++) {
				Element item = (Element) nl.item(i);
				String procParamId = item.getAttribute(ATTR_PROC_PARAM_ID);
				// 只将还存在的存储过程参数情况添加进来
				if (FreeQueryDAOFactory.getBasicProcedureParamDAO().load(
						procParamId) != null)
					result.put(procParamId, item.getAttribute(ATTR_PARAM_ID));
			}
		}
		return result;
	}

	// Only PROC_FIELD entries become fields; other types are skipped silently. An unknown or empty
	// type attribute makes FieldType.valueOf throw IllegalArgumentException.
	private List<AbstractFieldBO> parseAbstractFieldList(NodeList nodeList) {
		ArrayList<AbstractFieldBO> rtn = new ArrayList<AbstractFieldBO>();
		Element tmpNode;
		FieldType tmpFieldType;
		int count = nodeList.getLength();
		for (int i = 0; i < count; i++) {
			tmpNode = (Element) nodeList.item(i);
			tmpFieldType = FieldType.valueOf(tmpNode.getAttribute("type"));
			switch (tmpFieldType) {
			case PROC_FIELD:
				rtn.add(new BasicProcedureFieldBO(tmpNode));
				break;
			default:
				break;
			}
		}
		return rtn;
	}

	@Override
	public String getId() {
		// Generates an id lazily when none is set, for example "ProcQuery.bv1.<uuid>". It is
		// stored, so later calls and the XML keep the same id.
		if (id == null || "".equals(id.trim())) {
			id = "ProcQuery." + this.getBizViewId() + '.'
					+ UUIDGenerator.generate();
		}
		return id;
	}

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
		return QueryType.PROC;
	}

	@Override
	public Expression getExpression() {
		ExpressionNode root = new ExpressionNode();
		// Walks bound parameter ids in map order; a parameter bound to two procedure parameters
		// produces two nodes.
		for (String paramId : this.paramMap.values()) {
			ParamNode node = new ParamNode();
			node.setText(paramId);
			//需要根据参数Id，检查参数定义，来确定是否需要用可忽略区域进行包装
			Parameter p = FreeQueryDAOFactory.getParameterDAO().load(paramId);
			// Ids with the custom-parameter prefix are resolved from the workspace, replacing any
			// DAO result.
			if (paramId.startsWith("BusinessViewCustomParameter.")) {
				p = getPar().getWorkspace().getCustomParam(paramId);
			}
			if (p != null) {
				JSONObject define = JSONObject.fromString(p.getComponentDefine());
				// A component definition with noNull set to true wraps the node in a
				// ParamIgnoreAreaNode. An unknown parameter, or a definition without that flag,
				// adds the bare node.
				if (define.has("noNull") && define.getBoolean("noNull")) {
					ParamIgnoreAreaNode ignoreNode = new ParamIgnoreAreaNode();
					ignoreNode.addChild(node);
					root.addChild(ignoreNode);
					continue;
				}
				root.addChild(node);
			} else
				root.addChild(node);
		}
		return new Expression(root, this.getBizViewId());
	}

	@Override
	public Set<String> getParameterIDList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<AbstractFieldBO> getSelectFields() {
		// 返回值为只读
		this.setSelectFieldsChanged(false);
		return Collections.unmodifiableList(this.theSelect);
	}

	/**
	 * 获得Select语句的表达式文本。
	 * <p>
	 * 这个方法返回当前Query的selecet列的表达式文本,它主要用于UI更新查询表达式<br>
	 * <li>表达式文本均为唯一字段Id</li>
	 * <li>字段之间用逗号分割，并且两边无空格</li>
	 * </p>
	 * 
	 * @return String 当前Query中的select部分对应的表达式。
	 */
	public String getSelectPartExpressionText() {
		List<AbstractFieldBO> fields = this.getSelectFields();
		Expression expression = new Expression("", this.getBizViewId());
		for (AbstractFieldBO field : fields) {
			expression.addExpressionItem(field);
		}

		return expression.getExpressionText();
	}

	public List<NodeData> getSelectExprNodeSequence() {
		ExpressionService es = ExpressionService.getInstance();
		// Parses the comma-joined field id text back into a sequence of nodes for the client.
		return es.getExprNodeSequence(this.getSelectPartExpressionText());
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element queryNode = doc.createElement("query");
		// getId may generate and store a new id at this point. The attributes match what the
		// element constructor reads, while "type" is written for readers elsewhere.
		queryNode.setAttribute("id", this.getId());
		queryNode.setAttribute("type", QueryType.PROC.toString());
		queryNode.setAttribute("name", this.name);
		queryNode.setAttribute("alias", this.alias);
		queryNode.setAttribute("desc", this.desc);
		queryNode.setAttribute("query-relation", this.queryRelation.toString());
		queryNode.setAttribute(ATTR_PROC_ID, this.getProcedureId());

		Element theSelectNode;

		theSelectNode = doc.createElement("the-select");
		queryNode.appendChild(theSelectNode);
		AbstractFieldBO tmpField;
		int count = this.theSelect.size();
		for (int i = 0; i < count; i++) {
			tmpField = this.theSelect.get(i);
			theSelectNode.appendChild(tmpField.getXmlNode(doc));
		}

		Element paramMapElement = doc.createElement(EL_PARAM_MAP);
		queryNode.appendChild(paramMapElement);
		// Each binding becomes a map element with procParam and param attributes, which
		// parseParamMap reads back only if that procedure parameter still loads.
		Iterator<Map.Entry<String, String>> it = this.paramMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> element = it.next();

			Element mapElement = doc.createElement(EL_PARAM_MAP_ITEM);
			mapElement.setAttribute(ATTR_PROC_PARAM_ID, element.getKey());
			mapElement.setAttribute(ATTR_PARAM_ID, element.getValue());
			paramMapElement.appendChild(mapElement);
		}
		return queryNode;
	}

	/**
	 * 查找该ID的Field在指定的List中是否存在，如果存在，那么返回这个Field，<br>
	 * 如果这个Field不存在,那么返回null
	 * 
	 * @param fieldID
	 *            需要查找的Field的ID
	 */
	private AbstractFieldBO searchAbstractFieldInList(
			List<AbstractFieldBO> fieldList, String fieldID) {
		// Null entries are skipped and the first match wins; a null fieldID throws
		// NullPointerException on equals.
		for (AbstractFieldBO tmp : fieldList) {
			if (tmp != null && fieldID.equals(tmp.getId()))
				return tmp;
		}
		return null;
	}

	/**
	 * 根据运行期产生的Field创建Field。这个方法只创建存在的Field。
	 * <p>
	 * 注意！这个查询可能导致查询语句不符合要求，你需要 <br>
	 * 1.检查生成的查询语句是否存在字段的歧义<br>
	 * 2.检查生成的查询语句所用的实体，它们之间维度路径是否能够到达
	 * </p>
	 * 
	 * @param fieldID
	 *            现在已经存在的Field
	 */
	public IField createSelectField(String fieldID) {
		// The flag is set before the duplicate check, so it stays true even when the exception
		// below is thrown.
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = this.searchAbstractFieldInList(this.theSelect,
				fieldID);

		if (tmp != null)
			throw new QuararixException(
					FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_EXSIST);
		AbstractFieldBO rtn = MetaDataRuntimeContext.getInstance()
				.searchAbstractFieldBO(fieldID);
		this.theSelect.add(rtn);
		return rtn;
	}

	/**
	 * 在select语句中添加指定的Field
	 * 
	 * @param field
	 */
	public void addSelectField(AbstractFieldBO field) {
		this.setSelectFieldsChanged(true);
		// Unlike createSelectField, this does not check for duplicates, so the same field can
		// appear twice.
		this.theSelect.add(field);
	}

	/**
	 * 从select语句中将指定的field移除出去(将从select域列表直接删除)
	 * 
	 * @param fieldID
	 */
	public void removeSelectField(String fieldID) {
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = this.searchAbstractFieldInList(this.theSelect,
				fieldID);
		// Removes only the first field with that id.
		if (tmp != null)
			this.theSelect.remove(tmp);
	}

	/**
	 * 从this中删除所有select域的字段
	 */
	public void removeAllSelectField() {
		this.setSelectFieldsChanged(true);
		this.theSelect.clear();
	}

	/**
	 * 设置Select列相关的用户定义信息。
	 * 
	 * @param fieldID
	 *            Field标识，如果其不在select域中那么什么都不发生
	 * @param alias
	 *            Field在select域中的别名
	 * @param format
	 *            该字段的现实格式，是否在UI中现实由该字段的type完成。Format现在沿用旧
	 *            系统Field作为载体，为以列屏显对齐服务。
	 */
	public void setSelectFieldInfo(String fieldID, String alias, String format) {
		// The changed flag is set even when no field matches and nothing is updated.
		this.setSelectFieldsChanged(true);
		AbstractFieldBO tmp = this.searchAbstractFieldInList(this.theSelect,
				fieldID);
		if (tmp != null) {
			tmp.setAlias(alias);
			tmp.setDataFormat(format);
		}
	}

	/**
	 * @return the procedureId
	 */
	public String getProcedureId() {
		return procedureId;
	}

	/**
	 * 设置存储过程Id，同时清空参数映射
	 * 
	 * @param procId
	 *            the procedureId to set
	 */
	public void setProcedureId(String procId) {
		this.procedureId = procId;
		// Existing bindings refer to the previous procedure's parameters, so they are discarded.
		this.paramMap.clear();
	}

	/**
	 * 绑定BasicProcedureParam到Parameter
	 * 
	 * @param basicProcParamId
	 *            BasicProcedureParam Id
	 * @param paramId
	 *            Parameter Id
	 */
	public void bindParamToProcParam(String basicProcParamId, String paramId) {
		// Overwrites any earlier binding for the same procedure parameter; neither id is checked
		// here.
		this.paramMap.put(basicProcParamId, paramId);
	}

	/**
	 * 获取ProcParamId到paramId的映射
	 */
	public Map<String, String> getParamMap() {
		// Returns the live map, so changes made by callers affect getExpression and getXmlNode.
		return this.paramMap;
	}

	// Reverse lookup, in binding order; returns an empty list when the parameter is unbound, and a
	// null paramId throws NullPointerException.
	public List<String> getBasicProcParamIdByParamId(String paramId) {
		List<String> result = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> it = this.paramMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (paramId.equals(entry.getValue())) {
				result.add(entry.getKey());
			}
		}

		return result;
	}

	public List<BasicProcedureParam> getProcParams() {
		// Loads the procedure through the DAO on every call, so the result reflects the
		// repository, not a cached copy.
		return FreeQueryDAOFactory.getBasicProcedureDAO()
				.load(procedureId).getParams();
	}

	@Override
	public boolean isReachable(String bizViewId) {
		// TODO 暂时没实现
		return false;
	}

}
