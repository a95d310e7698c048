package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.FilterNode;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.Node;
import quararix.freequery.expression.ast.ParamIgnoreAreaNode;
import quararix.freequery.expression.ast.ParamNode;
import quararix.freequery.expression.ast.RAWSQLQueryNode;
import quararix.freequery.expression.ast.SubQueryNode;
import quararix.freequery.expression.ast.UserPropNode;
import quararix.freequery.expression.function.Function;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.FilterBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLPartList;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.SQLPartType;
import quararix.util.StringUtil;

/**
 * 表达式：由表达式项（文本、字段、表、参数、函数、过滤条件、子查询、用户属性、可忽略参数区域……）组成的序列。
 * <p>
 * 表达式文本中，项写作 ^C_字段ID^、^T_表ID^、^P_参数ID^、^I_过滤条件ID^、^F_函数名(参数,...)^、^S_查询ID^、
 * ^A_用户属性名^、^R_原生SQL视图ID^，其余为文本；ExpressionBuilder 把文本解析成语法树，这里把树的节点变成表达式项。
 * getSQLPart 把各项的SQL依次拼接；参数项取 setParametersValue 给出的参数值，没有值时报 EXPR_PARAME_NULL_VALUE。
 * <p>
 * 由多条语句组成的表达式（文本SQL、原生SQL视图）用 outputSql 标出查询语句所在的项：它前面的项是准备语句，
 * 后面的项是清理语句，getSQLPart 把它们放在 SQLPart 的 prepare/cleanup 部分。
 */
public class Expression implements IExpressionItem {

	/**
	 * 参数ID到“可忽略”的映射：参数只出现在可忽略参数区域中时为 true，可以没有值。由 getParameterIDs 等遍历填写，
	 * 每个请求开始时由业务视图清空一次。
	 */
	public static ThreadLocal<Map<String, Boolean>> ignorableParamMap = new ThreadLocal<Map<String, Boolean>>() {
		// Each thread gets its own map, so requests running at once do not mix their flags.
		// Nothing here clears it, so entries stay until the business view clears them.
		@Override
		protected Map<String, Boolean> initialValue() {
			return new HashMap<String, Boolean>();
		}
	};

	/**
	 * A keyword matches only with blanks on both sides, so one at the very start or next to a
	 * bracket stays in place. The original case and inner blanks of "group  by" are kept.
	 */
	private static final Pattern FORMAT_KEYWORDS = Pattern.compile(
			"\\s+(from|where|group\\s+by|having|order\\s+by|union(\\s+all)?)\\s+", Pattern.CASE_INSENSITIVE);

	private final List<IExpressionItem> expressionItems = new ArrayList<IExpressionItem>();
	private String bizViewId;
	/**
	 * -1 means a single-statement expression with no prepare or clean-up items.
	 */
	private int outputSql = -1;
	private String checkTalbeLinkMsg;

	/**
	 * Parses the expression text; an empty text gives an empty expression.
	 */
	public Expression(String expressionText, String bizViewId) {
		this.bizViewId = bizViewId;
		// A null or empty text gives an expression with no items.
		if (!StringUtil.isNullOrEmpty(expressionText)) {
			ExpressionNode root = ExpressionBuilder.parseExpression(expressionText);
			addNodeChildren(root);
		}
	}

	/**
	 * Builds the items of a syntax tree node: the children of an expression or function parameter
	 * node, or the node itself.
	 */
	public Expression(Node node, String bizViewId) {
		this.bizViewId = bizViewId;
		if (node == null)
			return;
		switch (node.getNodeType()) {
		case EXPRESSION:
		case FUNCTION_PARAM:
			addNodeChildren(node);
			break;
		default:
			expressionItems.add(buildItem(node));
		}
	}

	/**
	 * Reads an "expression" element as getXmlNode writes it.
	 */
	public Expression(Element node, String bizViewId) {
		// The DOM gives an empty string for a missing attribute, so a missing attribute also gives
		// an empty expression.
		this(node == null ? "" : node.getAttribute(AbstractQuery.ATTR_EXPRESSION_TEXT), bizViewId);
	}

	private void addNodeChildren(Node parent) {
		Node child = parent.getFirstChild();
		while (child != null) {
			expressionItems.add(buildItem(child));
			child = child.getNextSibling();
		}
	}

	private IExpressionItem buildItem(Node node) {
		// The id is trimmed for the lookups, but a TEXT item keeps its text exactly, blanks
		// included.
		String id = node.getText() == null ? "" : node.getText().trim();
		switch (node.getNodeType()) {
		case TEXT:
			return new TextExpressionItem(node.getText());
		case PARAM:
			return new ParamItem(((ParamNode) node).getParamId());
		case COLUMN: {
			// A field id the context does not know throws EXPR_PARSE_ITEM_LOST with the id as
			// detail. The same happens for tables below.
			AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
			if (field == null)
				throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail(id);
			return field;
		}
		case TABLE: {
			AbstractTable table = MetaDataRuntimeContext.getInstance().searchInnerTable(id);
			if (table == null)
				throw new QuararixException(FreeQueryErrorCode.EXPR_PARSE_ITEM_LOST).setDetail(id);
			return table;
		}
		case FILTER:
			return new FilterBO((FilterNode) node);
		case FUNCTION:
			return Function.buildFrom((FunctionNode) node, bizViewId);
		case USER_PROP:
			return new UserPropertyItem((UserPropNode) node);
		case SUBQUERY:
			return new SubQueryItem((SubQueryNode) node);
		case PARAM_IGNORE_AREA:
			return new ParamIgnoreAreaItem((ParamIgnoreAreaNode) node, bizViewId);
		case RAWSQLQUERY:
			return new RAWSQLQueryItem((RAWSQLQueryNode) node);
		case EXPRESSION:
		case FUNCTION_PARAM:
			return new Expression(node, bizViewId);
		default:
			throw new QuararixException(FreeQueryErrorCode.EXPR_UNKNOWN_NODE_TYPE).setDetail(String.valueOf(node
					.getNodeType()));
		}
	}

	public List<IExpressionItem> getExpressionItems() {
		return expressionItems;
	}

	public void addExpressionItem(IExpressionItem item) {
		expressionItems.add(item);
	}

	public void addAllExpressionItems(List<? extends IExpressionItem> items) {
		expressionItems.addAll(items);
	}

	public String getBusinessViewId() {
		return bizViewId;
	}

	/**
	 * Index of the item that holds the query statement of a multi-statement expression, or -1.
	 */
	public int getOutputSql() {
		return outputSql;
	}

	public void setOutputSql(int outputSql) {
		this.outputSql = outputSql;
	}

	/**
	 * True when the expression is made of prepare statements, one query and clean-up statements.
	 */
	public boolean isMutilSql() {
		return outputSql >= 0;
	}

	/**
	 * Message about the table links of the query, for the business view to show.
	 */
	public String getCheckTalbeLinkMsg() {
		return checkTalbeLinkMsg;
	}

	public void setCheckTalbeLinkMsg(String checkTalbeLinkMsg) {
		this.checkTalbeLinkMsg = checkTalbeLinkMsg;
	}

	/**
	 * Hands the parameter values to every item that holds parameters: parameter items, nested
	 * expressions, ignore areas, functions, fields and business views used as tables.
	 */
	public void setParametersValue(Map<String, ParamValue> parametersValue) {
		// Parameter items share the very map passed in, so later changes to it show in their SQL.
		// Fields get a copy of their own. Text, table, user property and subquery items get
		// nothing, and neither does a filter without an expression.
		for (IExpressionItem item : expressionItems) {
			if (item instanceof ParamItem)
				((ParamItem) item).values = parametersValue;
			else if (item instanceof Expression)
				((Expression) item).setParametersValue(parametersValue);
			else if (item instanceof ParamIgnoreAreaItem)
				((ParamIgnoreAreaItem) item).getExpression().setParametersValue(parametersValue);
			else if (item instanceof Function)
				((Function) item).setParametersValue(parametersValue);
			else if (item instanceof FilterBO && ((FilterBO) item).getExpression() != null)
				((FilterBO) item).getExpression().setParametersValue(parametersValue);
			else if (item instanceof AbstractFieldBO)
				((AbstractFieldBO) item).setParametersValue(parametersValue == null ? null
						: new HashMap<String, ParamValue>(parametersValue));
			else if (item instanceof BusinessViewBO)
				((BusinessViewBO) item).setParametersValue(parametersValue);
		}
	}

	/**
	 * The items' SQL joined in order. In a multi-statement expression the items before the query
	 * become the prepare part and those after it the clean-up part. Prepare and clean-up parts of the
	 * items (business views with statements of their own) are gathered into the result.
	 */
	public SQLPart getSQLPart() {
		// With no items, the result is an empty SQL string of type SQLUnknown.
		StringBuilder prepare = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		StringBuilder cleanup = new StringBuilder();
		SQLPartType type = SQLPartType.SQLUnknown;
		for (int i = 0; i < expressionItems.size(); i++) {
			SQLPart part = expressionItems.get(i).getSQLPart();
			if (isMutilSql() && i < outputSql) {
				prepare.append(part.getSqlStr());
			} else if (isMutilSql() && i > outputSql) {
				cleanup.append(part.getSqlStr());
			} else {
				sql.append(part.getSqlStr());
				// The part type is kept only for a lone item or the query item of a
				// multi-statement expression. A mix of items has no single type.
				type = expressionItems.size() == 1 || isMutilSql() ? part.getType() : SQLPartType.SQLUnknown;
			}
			if (!StringUtil.isNullOrEmpty(part.getPrepareSqlStr()))
				prepare.append(part.getPrepareSqlStr());
			if (!StringUtil.isNullOrEmpty(part.getCleanupSqlStr()))
				cleanup.insert(0, part.getCleanupSqlStr());
		}
		SQLPart rtn = new SQLPart(type, sql.toString());
		if (prepare.length() > 0)
			rtn.setPrepareSqlStr(prepare.toString());
		if (cleanup.length() > 0)
			rtn.setCleanupSqlStr(cleanup.toString());
		return rtn;
	}

	/**
	 * The SQL of each item, one part per item.
	 */
	public SQLPartList getSQLPartList() {
		// Unlike getSQLPart, the prepare and clean-up parts stay inside each item's part and are
		// not gathered.
		SQLPartList rtn = new SQLPartList();
		for (IExpressionItem item : expressionItems)
			rtn.add(item.getSQLPart());
		return rtn;
	}

	/**
	 * The expression in its text form, as the constructor reads it.
	 */
	public String getExpressionText() {
		// Gives back text that the constructor parses into the same items. Functions and ignore
		// areas are written from their syntax nodes.
		return getExpressionText(0, expressionItems.size());
	}

	/**
	 * Text form of the items from (inclusive) to (exclusive).
	 */
	public String getExpressionText(int from, int to) {
		// from and to must lie within the items, or List.get throws.
		StringBuilder buff = new StringBuilder();
		for (int i = from; i < to; i++)
			buff.append(itemText(expressionItems.get(i)));
		return buff.toString();
	}

	private static String itemText(IExpressionItem item) {
		if (item instanceof TextExpressionItem)
			return ((TextExpressionItem) item).getTextNode().getText();
		if (item instanceof ParamItem)
			return "^P_" + ((ParamItem) item).paramId + "^";
		if (item instanceof AbstractFieldBO)
			return "^C_" + ((AbstractFieldBO) item).getId() + "^";
		if (item instanceof AbstractTable)
			return "^T_" + ((AbstractTable) item).getId() + "^";
		if (item instanceof FilterBO)
			return "^I_" + ((FilterBO) item).getId() + "^";
		if (item instanceof Function)
			return ((Function) item).getFunctionNode().getExpressionText();
		if (item instanceof UserPropertyItem)
			return "^A_" + ((UserPropertyItem) item).getPropertyName() + "^";
		if (item instanceof SubQueryItem)
			return "^S_" + ((SubQueryItem) item).getQueryId() + "^";
		if (item instanceof RAWSQLQueryItem)
			return "^R_" + ((RAWSQLQueryItem) item).getQueryId() + "^";
		if (item instanceof ParamIgnoreAreaItem)
			return ((ParamIgnoreAreaItem) item).getNode().getExpressionText();
		if (item instanceof Expression)
			return ((Expression) item).getExpressionText();
		// Every item kind must have a case here, or getExpressionText throws for it.
		throw new QuararixException(FreeQueryErrorCode.EXPR_NOT_SUPPORTED_ITEM_TYPE).setDetail(item.getClass()
				.getName());
	}

	/**
	 * The SQL as it runs: prepare statements, the query and clean-up statements, with parameter
	 * values put in; a parameter without a value stays in its text form.
	 */
	public String getPreviewText() {
		StringBuilder prepare = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		StringBuilder cleanup = new StringBuilder();
		for (int i = 0; i < expressionItems.size(); i++) {
			IExpressionItem item = expressionItems.get(i);
			StringBuilder target = isMutilSql() && i < outputSql ? prepare
					: (isMutilSql() && i > outputSql ? cleanup : sql);
			// Only parameters placed directly here or in nested expressions show as ^P_id^ when
			// they have no value. Other items go through getSQLPart.
			if (item instanceof ParamItem && !((ParamItem) item).hasValue()) {
				target.append(itemText(item));
			} else if (item instanceof Expression) {
				// A nested expression's prepare and clean-up text lands in the current target, not
				// in the outer prepare and clean-up.
				target.append(((Expression) item).getPreviewText());
			} else {
				SQLPart part = item.getSQLPart();
				target.append(part.getSqlStr());
				if (!StringUtil.isNullOrEmpty(part.getPrepareSqlStr()))
					prepare.append(part.getPrepareSqlStr());
				if (!StringUtil.isNullOrEmpty(part.getCleanupSqlStr()))
					cleanup.insert(0, part.getCleanupSqlStr());
			}
		}
		// The three parts are joined with no separator between them.
		return prepare.append(sql).append(cleanup).toString();
	}

	/**
	 * As getPreviewText; with format, each from, where, group by, having, order by and union
	 * starts a new line.
	 */
	public String getPreviewText(boolean format) {
		String text = getPreviewText();
		if (!format)
			return text;
		Matcher m = FORMAT_KEYWORDS.matcher(text);
		StringBuffer buff = new StringBuffer();
		// quoteReplacement makes sure any "$" or "\\" in the matched text is taken as it stands.
		// Example: "select a from t where x=1" becomes "select a\nfrom t\nwhere x=1".
		while (m.find())
			m.appendReplacement(buff, Matcher.quoteReplacement("\n" + m.group(1) + " "));
		m.appendTail(buff);
		return buff.toString();
	}

	/**
	 * Ids of the parameters the expression uses, in order of first use, including those of nested
	 * expressions, functions, fields, filters and business views used as tables. Records in
	 * ignorableParamMap whether each parameter stands only in ignore areas.
	 */
	public Collection<String> getParameterIDsByList() {
		// Same ids as getParameterIDs, copied into a list. getParameterIDs hands back the set
		// itself. Both fill ignorableParamMap along the way.
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		collectParameterIDs(ids, false);
		return new ArrayList<String>(ids);
	}

	public Set<String> getParameterIDs() {
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		collectParameterIDs(ids, false);
		return ids;
	}

	private void collectParameterIDs(Set<String> ids, boolean inIgnoreArea) {
		for (IExpressionItem item : expressionItems) {
			if (item instanceof ParamItem) {
				String id = ((ParamItem) item).paramId;
				ids.add(id);
				Map<String, Boolean> ignorable = ignorableParamMap.get();
				Boolean old = ignorable.get(id);
				// A parameter stays ignorable only while every use seen in this thread is inside
				// an area. Example: a use in an area gives true, and a later use outside makes it
				// false for good. Parameters of fields and business views are not recorded here.
				ignorable.put(id, old == null ? inIgnoreArea : old && inIgnoreArea);
			} else if (item instanceof Expression) {
				((Expression) item).collectParameterIDs(ids, inIgnoreArea);
			} else if (item instanceof ParamIgnoreAreaItem) {
				((ParamIgnoreAreaItem) item).getExpression().collectParameterIDs(ids, true);
			} else if (item instanceof Function) {
				FunctionNode fn = ((Function) item).getFunctionNode();
				for (int i = 0; i < fn.getNumberOfChildren(); i++)
					new Expression(fn.getChild(i), bizViewId).collectParameterIDs(ids, inIgnoreArea);
			} else if (item instanceof FilterBO && ((FilterBO) item).getExpression() != null) {
				((FilterBO) item).getExpression().collectParameterIDs(ids, inIgnoreArea);
			} else if (item instanceof AbstractFieldBO) {
				Set<String> fieldParams = ((AbstractFieldBO) item).getParameterIDs();
				if (fieldParams != null)
					ids.addAll(fieldParams);
			} else if (item instanceof BusinessViewBO) {
				// Only the items of this expression are looked at, so parameters reach the map
				// only through the branches above.
				ids.addAll(((BusinessViewBO) item).getParameterIDList());
			}
		}
	}

	/**
	 * Fields the expression uses, with those of nested expressions and functions.
	 */
	public Set<AbstractFieldBO> getRelatedFields() {
		// Fields inside filters and business views are not gathered. The set drops fields that are
		// equal.
		Set<AbstractFieldBO> rtn = new HashSet<AbstractFieldBO>();
		for (IExpressionItem item : expressionItems) {
			if (item instanceof AbstractFieldBO) {
				rtn.add((AbstractFieldBO) item);
			} else if (item instanceof Expression) {
				rtn.addAll(((Expression) item).getRelatedFields());
			} else if (item instanceof ParamIgnoreAreaItem) {
				rtn.addAll(((ParamIgnoreAreaItem) item).getExpression().getRelatedFields());
			} else if (item instanceof Function) {
				FunctionNode fn = ((Function) item).getFunctionNode();
				for (int i = 0; i < fn.getNumberOfChildren(); i++)
					rtn.addAll(new Expression(fn.getChild(i), bizViewId).getRelatedFields());
			}
		}
		return rtn;
	}

	/**
	 * Ids of the tables of the fields the expression uses and of the tables it names.
	 */
	public Set<String> getRelatedTableIDs() {
		Set<String> rtn = new HashSet<String>();
		for (AbstractFieldBO field : getRelatedFields()) {
			Set<String> tableIds = field.getTableIDs();
			if (tableIds != null)
				rtn.addAll(tableIds);
		}
		// Only tables named directly in this expression count, not tables in nested expressions.
		for (IExpressionItem item : expressionItems) {
			if (item instanceof AbstractTable)
				rtn.add(((AbstractTable) item).getId());
		}
		return rtn;
	}

	/**
	 * Relates every parameter of the expression to the output parameter that the business view
	 * gives it: the output parameter id (OutputParameter.viewId.name) is recorded in changed under
	 * the parameter id, and a value given under the output parameter id is used for the parameter.
	 * Parameters of one name get numbered output ids (name, name1, ...) by the request's parameter
	 * index counter.
	 */
	public void changeParamToOutputParam(String bizViewId, Map<String, String> changed) {
		// The counter is shared by the whole request, so output ids stay unique across all
		// expressions of one request.
		Map<String, Integer> counter = MetaDataRuntimeContext.getInstance().getRequestParamIndexCounterMap();
		changeParamToOutputParam(bizViewId, changed, counter);
	}

	private void changeParamToOutputParam(String bizViewId, Map<String, String> changed, Map<String, Integer> counter) {
		for (IExpressionItem item : expressionItems) {
			if (item instanceof ParamItem) {
				ParamItem param = (ParamItem) item;
				// A parameter id already in changed keeps its output id, so repeated uses share
				// one output parameter.
				String outputId = changed.get(param.paramId);
				if (outputId == null) {
					Parameter p = MetaDataRuntimeContext.getInstance().searchParameter(param.paramId);
					// Without a stored parameter, the name is the text after the last '.' of the
					// id, or the whole id if it has no '.'. Example: "v1.region" gives "region".
					String name = p != null ? p.getName() : param.paramId.substring(param.paramId.lastIndexOf('.') + 1);
					Integer index = counter.get(name);
					counter.put(name, index == null ? 1 : index + 1);
					// The first use of a name gets the name itself, the second name1, the third
					// name2. The counter then holds 1, 2, 3.
					outputId = OutputParameter.makeOutputParamID(bizViewId, index == null ? name : name + index);
					changed.put(param.paramId, outputId);
				}
				// Set on every parameter item, even when it already had an output id. Parameters
				// inside functions and filters are not reached.
				param.outputParamId = outputId;
			} else if (item instanceof Expression) {
				((Expression) item).changeParamToOutputParam(bizViewId, changed, counter);
			} else if (item instanceof ParamIgnoreAreaItem) {
				((ParamIgnoreAreaItem) item).getExpression().changeParamToOutputParam(bizViewId, changed, counter);
			}
		}
	}

	/**
	 * An "expression" element holding the expression text.
	 */
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(AbstractQuery.EL_EXPRESSION);
		rtn.setAttribute(AbstractQuery.ATTR_EXPRESSION_TEXT, getExpressionText());
		return rtn;
	}

	@Override
	public String toString() {
		return getExpressionText();
	}

	/**
	 * A parameter in an expression. Its SQL is the SQL form of the parameter's value, looked up
	 * under the parameter id and then under the output parameter id.
	 */
	static class ParamItem implements IExpressionItem {
		final String paramId;
		String outputParamId;
		Map<String, ParamValue> values;

		ParamItem(String paramId) {
			this.paramId = paramId;
		}

		/**
		 * With no map, there is no value. The parameter id is tried before the output id.
		 */
		ParamValue getValue() {
			if (values == null)
				return null;
			ParamValue value = values.get(paramId);
			if (value == null && outputParamId != null)
				value = values.get(outputParamId);
			return value;
		}

		boolean hasValue() {
			return getValue() != null;
		}

		public SQLPart getSQLPart() {
			ParamValue value = getValue();
			if (value == null) {
				Parameter p = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
				// The error names the parameter by its alias if it has one, else by its name, else
				// by the raw id.
				String name = p == null ? paramId : (StringUtil.isNullOrEmpty(p.getAlias()) ? p.getName() : p.getAlias());
				throw new QuararixException(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE).setDetail(name);
			}
			return SQLPartBuilder.getSQLPart(value);
		}

		public String getBusinessViewId() {
			return null;
		}

		@Override
		public String toString() {
			return "^P_" + paramId + "^";
		}
	}
}
