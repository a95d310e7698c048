/*
 * A visual query that its parent business view keeps as a select list, where and having
 * expressions and the table links, read from XML by one constructor and written back by
 * getXmlNode. Each select-list mutator sets the select-fields-changed flag and getSelectFields
 * clears it. refreshRelationGraph brings the table links in line with the fields now used.
 * getExpression rebuilds the table graph from those links on each call, so it reflects any change
 * made before it. The from part records the tables it places, and the row-permission conditions
 * are then built from that record.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.permission.RowPermissionService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.graph.GraphNode;
import quararix.freequery.graph.Link;
import quararix.freequery.graph.MiniSpanTree;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.repository.TableLink;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.DBType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 自由查询视图的查询对象 - 可视化查询：选中的字段、where 和 having 条件、表关联图。
 * <p>
 * getExpression 生成查询语句：选中字段（有聚合方法的聚合，其余分组），用到的表按表关联图连接成 from 子句，
 * 连接不到一起的表之间用逗号分开，并在 checkTalbeLinkMsg 中给出提示。
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "queryRelation", "queryType", "distinct" })
public class SQLQuery extends AbstractQuery {
	// Written only when bizThemeId is set; an empty value reads back as null.
	private static final String ATTR_BIZ_THEME_ID = "biz-theme-id";

	// Output order of the query; the group by list follows the same order.
	private List<AbstractFieldBO> theSelect = new ArrayList<AbstractFieldBO>();
	// An expression with no items adds no where clause; setWherePartExpressionText or the XML
	// replace it.
	private Expression theWhere = new Expression("", null);
	private Expression theHaving = new Expression("", null);
	private boolean distinct;
	/**
	 * The business theme the query belongs to; read by the table links, which then use the theme's
	 * own links.
	 */
	String bizThemeId;
	// Stays null until the XML constructor, restoreLinksBO or the first getLinksBO call fills it.
	private BusinessViewTableLinksBO linksBO;

	public SQLQuery(BusinessViewBO par) {
		setPar(par);
	}

	/**
	 * Reads the query as getXmlNode writes it.
	 */
	public SQLQuery(Element queryNode, BusinessViewBO par) {
		// Must come first: getBizViewId, used below to build the where and having expressions,
		// reads the parent.
		setPar(par);
		id = queryNode.getAttribute(ATTR_ID);
		name = queryNode.getAttribute(ATTR_NAME);
		alias = queryNode.getAttribute(ATTR_ALIAS);
		desc = queryNode.getAttribute(ATTR_DESC);
		// An absent or unknown relation name makes valueOf throw.
		queryRelation = QueryRelationType.valueOf(queryNode.getAttribute(ATTR_QUERY_RELATION));
		// Only the exact text "true" turns distinct on.
		distinct = "true".equals(queryNode.getAttribute(ATTR_DISTINCT));
		bizThemeId = StringUtil.isNullOrEmpty(queryNode.getAttribute(ATTR_BIZ_THEME_ID)) ? null : queryNode
				.getAttribute(ATTR_BIZ_THEME_ID);

		Element selectNode = child(queryNode, EL_THE_SELECT);
		if (selectNode != null) {
			// Searches the whole subtree, not only direct children; fields that cannot be resolved
			// are skipped.
			NodeList fields = selectNode.getElementsByTagName(EL_FIELD);
			for (int i = 0; i < fields.getLength(); i++) {
				AbstractFieldBO field = parseField((Element) fields.item(i));
				if (field != null)
					theSelect.add(field);
			}
		}
		Element whereNode = child(queryNode, EL_THE_WHERE);
		if (whereNode != null)
			theWhere = new Expression(child(whereNode, EL_EXPRESSION), getBizViewId());
		Element havingNode = child(queryNode, EL_THE_HAVING);
		if (havingNode != null)
			theHaving = new Expression(child(havingNode, EL_EXPRESSION), getBizViewId());
		linksBO = new BusinessViewTableLinksBO(child(queryNode, EL_RELATION_GRAPH), this);
	}

	// First element with that tag anywhere below parent, in document order, or null.
	private static Element child(Element parent, String tagName) {
		NodeList list = parent.getElementsByTagName(tagName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * Fields that carry settings of their own are rebuilt from the element, the others are looked up
	 * by id.
	 */
	private AbstractFieldBO parseField(Element node) {
		String fieldId = node.getAttribute(ATTR_ID);
		// An unknown type name makes valueOf throw.
		switch (FieldType.valueOf(node.getAttribute(ATTR_TYPE))) {
		case BASIC_FIELD:
			return new BasicFieldBO(node);
		case CALC_FIELD:
			return new CalcFieldBO(node);
		case BUSINESS_ATTRIBUTE:
			return new BusinessAttributeBO(node);
		case BUSINESSVIEW_OUTPUT_FIELD:
			return new BusinessViewOutputFieldBO(node);
		default:
			// Other field kinds are shared definitions found by id; null when none exists, and the
			// constructor then drops it.
			return MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldId);
		}
	}

	@Override
	public String getId() {
		// A blank id counts as missing; the generated one is kept, so later calls return the same
		// id, e.g. "SQLQuery.V1.<uuid>" for parent V1.
		if (id == null || "".equals(id.trim()))
			id = "SQLQuery." + getBizViewId() + "." + UUIDGenerator.generate();
		return id;
	}

	private String getBizViewId() {
		// With no parent the text "null" goes into ids and expressions.
		return getPar() == null ? "null" : getPar().getId();
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.SQL;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void setBizThemeId(String bizThemeId) {
		this.bizThemeId = bizThemeId;
	}

	@Override
	public List<AbstractFieldBO> getSelectFields() {
		// Clears the flag each mutator sets; the returned list is a read-only view of the live
		// select list.
		setSelectFieldsChanged(false);
		return Collections.unmodifiableList(theSelect);
	}

	public AbstractFieldBO getSelectField(String fieldID) {
		for (AbstractFieldBO field : theSelect) {
			// First match wins; fieldID must not be null.
			if (fieldID.equals(field.getId()))
				return field;
		}
		return null;
	}

	/**
	 * Adds the field with this id to the select list; a field already selected is refused.
	 */
	public IField createSelectField(String fieldID) {
		// The flag is set even when the call then throws or finds no field.
		setSelectFieldsChanged(true);
		if (getSelectField(fieldID) != null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_EXSIST);
		AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(fieldID);
		// An unknown id adds nothing and returns null.
		if (field != null)
			theSelect.add(field);
		return field;
	}

	public void addSelectField(AbstractFieldBO field) {
		setSelectFieldsChanged(true);
		// Unlike createSelectField, does not check for a field already selected.
		theSelect.add(field);
	}

	public void removeSelectField(String fieldID) {
		setSelectFieldsChanged(true);
		AbstractFieldBO field = getSelectField(fieldID);
		if (field != null)
			theSelect.remove(field);
	}

	public void removeAllSelectField() {
		setSelectFieldsChanged(true);
		theSelect.clear();
	}

	/**
	 * Alias, aggregate method and format of a selected field; nothing happens for a field not
	 * selected.
	 */
	public void setSelectFieldInfo(String fieldID, String alias, AggregateMethod aggregateMethod, String format) {
		setSelectFieldsChanged(true);
		AbstractFieldBO field = getSelectField(fieldID);
		if (field != null) {
			field.setAlias(alias);
			field.setAggregateMethod(aggregateMethod);
			field.setDataFormat(format);
		}
	}

	public String getWherePartExpressionText() {
		return theWhere.getExpressionText();
	}

	public void setWherePartExpressionText(String expText) {
		// Replaces the whole condition, parsed against the parent view's id.
		theWhere = new Expression(expText, getBizViewId());
	}

	public String getHavingPartExpressionText() {
		return theHaving.getExpressionText();
	}

	public void setHavingPartExpressionText(String expText) {
		theHaving = new Expression(expText, getBizViewId());
	}

	public BusinessViewTableLinksBO getLinksBO() {
		if (linksBO == null)
			linksBO = new BusinessViewTableLinksBO(this);
		return linksBO;
	}

	/**
	 * Puts back table links saved with getLinksBO().getXmlNode.
	 */
	public void restoreLinksBO(Element node) {
		linksBO = new BusinessViewTableLinksBO(node, this);
	}

	/**
	 * Fields of the select list and of the where and having conditions.
	 */
	private LinkedHashSet<AbstractFieldBO> getRelatedFields() {
		// Each field appears once: select fields first, then those of where, then having.
		LinkedHashSet<AbstractFieldBO> rtn = new LinkedHashSet<AbstractFieldBO>(theSelect);
		rtn.addAll(theWhere.getRelatedFields());
		rtn.addAll(theHaving.getRelatedFields());
		return rtn;
	}

	/**
	 * Puts into the table links the tables that the fields need, through links where no direct one
	 * exists, and takes out the tables no longer needed. Returns [added table ids, removed table ids].
	 */
	@SuppressWarnings("rawtypes")
	public List refreshRelationGraph() {
		BusinessViewTableLinksBO links = getLinksBO();
		// Index 0 holds the table ids to add, index 1 those to remove.
		List rtn = links.execute(getRelatedFields());
		for (Object tableId : (List) rtn.get(0))
			links.addTable((String) tableId, null);
		for (Object tableId : (List) rtn.get(1))
			links.deleteTable((String) tableId);
		return rtn;
	}

	private TableLinksGraphBO buildGraph() {
		List<AbstractLinkBO> relations = new ArrayList<AbstractLinkBO>();
		// Links that are not AbstractLinkBO are wrapped as TableLinkBO so the graph sees one kind
		// of link.
		for (ITableLink link : getLinksBO().getAllLinks()) {
			if (link instanceof AbstractLinkBO)
				relations.add((AbstractLinkBO) link);
			else
				relations.add(new TableLinkBO((TableLink) link));
		}
		TableLinksGraphBO graph = new TableLinksGraphBO();
		graph.setAllRelations(relations);
		graph.setRelatedField(getRelatedFields());
		graph.execute();
		return graph;
	}

	/**
	 * select [distinct] fields from tables [where ...] [group by ...] [having ...]; null while no
	 * field is selected.
	 */
	@Override
	public Expression getExpression() {
		// With nothing selected there is no query, and getParameterIDList gives an empty set.
		if (theSelect.isEmpty())
			return null;
		String bizViewId = getBizViewId();
		// Null without a parent or data source; the ClickHouse step below is then skipped.
		DBType dbType = getPar() != null && getPar().getDataSource() != null ? getPar().getDataSource().getDriverType()
				: null;
		Expression rtn = new Expression("", bizViewId);

		Expression select = new Expression("", bizViewId);
		List<AbstractFieldBO> groupBy = new ArrayList<AbstractFieldBO>();
		boolean aggregated = false;
		for (int i = 0; i < theSelect.size(); i++) {
			AbstractFieldBO field = theSelect.get(i);
			if (i > 0)
				select.addExpressionItem(new TextExpressionItem(", "));
			select.addExpressionItem(field.getSelectPartExpression(dbType));
			AggregateMethod method = field.getAggregateMethod();
			// Example: A with SUM(B) gives group by A; A and B alone give no group by; SUM(B)
			// alone is aggregated but has nothing to group.
			if (method == null || method == AggregateMethod.NULL || method == AggregateMethod.NONE)
				groupBy.add(field);
			else
				aggregated = true;
		}
		rtn.addExpressionItem(new TextExpressionItem(distinct ? "select distinct " : "select "));
		rtn.addExpressionItem(select);
		rtn.addExpressionItem(new TextExpressionItem(" from "));
		// Three items precede the from part, so this is its index, which the ClickHouse helper
		// receives.
		int fromIndex = rtn.getExpressionItems().size();
		List<AbstractTable> tables = new ArrayList<AbstractTable>();
		// Fills tables as a side effect; the row-permission loop below reads that list.
		rtn.addExpressionItem(getFromPart(tables, rtn));

		Expression where = new Expression("", bizViewId);
		// Parentheses keep a user condition such as a=1 or b=2 from binding to the permission
		// conditions joined by and.
		if (!theWhere.getExpressionItems().isEmpty()) {
			where.addExpressionItem(new TextExpressionItem("("));
			where.addExpressionItem(theWhere);
			where.addExpressionItem(new TextExpressionItem(")"));
		}
		// each table's row permission (the theme's or the data source's, by priority) for the users in its range
		for (AbstractTable table : tables) {
			// Business-view tables and users outside the table's apply range get no condition.
			if (table instanceof BusinessViewBO || !RowPermissionService.getInstance().checkCurrentUserInApplyRange(table.getId(), bizThemeId))
				continue;
			Expression permission = table.getRowPermissionExp(bizThemeId);
			String sql = permission == null ? "" : permission.getSQLPart().getSqlStr();
			if (StringUtil.isNullOrEmpty(sql.trim()))
				continue;
			if (!where.getExpressionItems().isEmpty())
				where.addExpressionItem(new TextExpressionItem(" and "));
			// written as plain SQL, the condition names the table itself, which the query names by its alias
			sql = sql.replaceAll("(?i)(?<![\\w.])" + Pattern.quote(table.getName()) + "\\.",
					SessionUUIDGenerator.buildTableTempID(table.getId()) + ".");
			where.addExpressionItem(new TextExpressionItem("(" + sql + ")"));
		}
		if (!where.getExpressionItems().isEmpty()) {
			rtn.addExpressionItem(new TextExpressionItem(" where "));
			rtn.addExpressionItem(where);
		}
		// A group by is written only when aggregated and plain fields are mixed.
		if (aggregated && !groupBy.isEmpty()) {
			rtn.addExpressionItem(new TextExpressionItem(" group by "));
			for (int i = 0; i < groupBy.size(); i++) {
				if (i > 0)
					rtn.addExpressionItem(new TextExpressionItem(", "));
				rtn.addExpressionItem(groupBy.get(i));
			}
		}
		// Having is added whether or not there is a group by.
		if (!theHaving.getExpressionItems().isEmpty()) {
			rtn.addExpressionItem(new TextExpressionItem(" having "));
			rtn.addExpressionItem(theHaving);
		}
		// Runs last, after every clause is in place, with the from expression and its position.
		if (dbType == DBType.CLICK_HOUSE)
			new SQLQueryClickHouseHelper().getExpression(rtn, (Expression) rtn.getExpressionItems().get(fromIndex),
					fromIndex);
		return rtn;
	}

	/**
	 * The tables the fields need, joined along the spanning tree of the table links: a link from the
	 * table already placed keeps its direction (A left join B), a link the other way round turns
	 * left into right and right into left. Each unconnected group of tables is put after a comma.
	 */
	private Expression getFromPart(List<AbstractTable> tables, Expression query) {
		String bizViewId = getBizViewId();
		Expression from = new Expression("", bizViewId);
		TableLinksGraphBO graph = buildGraph();
		List<MiniSpanTree> trees = graph.getMiniSpanTrees();
		// Each spanning tree is one connected group: its root, then its joins depth-first.
		for (int i = 0; i < trees.size(); i++) {
			if (i > 0)
				from.addExpressionItem(new TextExpressionItem(", "));
			MiniSpanTree tree = trees.get(i);
			from.addExpressionItem(table(tree.getRoot().getKey(), tables));
			addJoins(from, tree, tree.getRoot(), tables);
		}
		// The message is looked for only when some tables cannot be joined to the others.
		if (trees.size() > 1) {
			String msg = graph.validateUnconnectedGraphNode(tables);
			if (!StringUtil.isNullOrEmpty(msg))
				query.setCheckTalbeLinkMsg(msg);
		}
		return from;
	}

	private void addJoins(Expression from, MiniSpanTree tree, GraphNode parent, List<AbstractTable> tables) {
		for (GraphNode child : tree.getChildren(parent)) {
			Link link = tree.getLink(parent, child);
			AbstractLinkBO relation = (AbstractLinkBO) link.getLinkInfo();
			// Example: a LeftJoin with source B and target A, reached from parent A, is not
			// forward and becomes A right join B, so B stays the kept side.
			boolean forward = relation.getSrcTableId().equals(parent.getKey());
			String join;
			switch (relation.getLinkType()) {
			case LeftJoin:
				join = forward ? " left join " : " right join ";
				break;
			case RightJoin:
				join = forward ? " right join " : " left join ";
				break;
			case FullJoin:
				join = " full join ";
				break;
			default:
				join = " inner join ";
			}
			from.addExpressionItem(new TextExpressionItem(join));
			from.addExpressionItem(table(child.getKey(), tables));
			from.addExpressionItem(new TextExpressionItem(" on "));
			from.addExpressionItem(relation.getLinkConditionExp());
			// Depth-first, so each child's own joins follow right after its join.
			addJoins(from, tree, child, tables);
		}
	}

	private AbstractTable table(String tableId, List<AbstractTable> tables) {
		// An unknown id throws TABLE_NOT_EXIST carrying the id; each table found is appended to
		// tables, in from order.
		AbstractTable table = MetaDataRuntimeContext.getInstance().searchInnerTable(tableId);
		if (table == null)
			throw new QuararixException(FreeQueryErrorCode.TABLE_NOT_EXIST).setDetail(tableId);
		tables.add(table);
		return table;
	}

	@Override
	public Set<String> getParameterIDList() {
		// Builds the whole query, graph included, just to collect its parameter ids.
		Expression expr = getExpression();
		return expr == null ? new LinkedHashSet<String>() : expr.getParameterIDs();
	}

	/**
	 * True when a table of the query is the business view with that id, or reaches it.
	 */
	@Override
	public boolean isReachable(String bizViewId) {
		// A direct id match is checked first; nested business views are then searched through
		// their own isReachable.
		for (String tableId : buildGraph().getAllRelatedTableID()) {
			if (tableId.equals(bizViewId))
				return true;
			AbstractTable table = MetaDataRuntimeContext.getInstance().searchInnerTable(tableId);
			if (table instanceof BusinessViewBO && ((BusinessViewBO) table).isReachable(bizViewId))
				return true;
		}
		return false;
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_QUERY);
		rtn.setAttribute(ATTR_ID, getId());
		rtn.setAttribute(ATTR_NAME, name);
		rtn.setAttribute(ATTR_ALIAS, alias);
		rtn.setAttribute(ATTR_DESC, desc);
		rtn.setAttribute(ATTR_TYPE, QueryType.SQL.toString());
		rtn.setAttribute(ATTR_QUERY_RELATION, queryRelation.toString());
		rtn.setAttribute(ATTR_DISTINCT, String.valueOf(distinct));
		if (bizThemeId != null)
			rtn.setAttribute(ATTR_BIZ_THEME_ID, bizThemeId);

		Element selectNode = doc.createElement(EL_THE_SELECT);
		rtn.appendChild(selectNode);
		for (AbstractFieldBO field : theSelect)
			selectNode.appendChild(field.getXmlNode(doc));
		Element whereNode = doc.createElement(EL_THE_WHERE);
		// Where and having are always written, even empty, so the constructor reads them back.
		whereNode.appendChild(theWhere.getXmlNode(doc));
		rtn.appendChild(whereNode);
		Element havingNode = doc.createElement(EL_THE_HAVING);
		havingNode.appendChild(theHaving.getXmlNode(doc));
		rtn.appendChild(havingNode);
		// Creates the links if none exist, so the element always has a relation graph.
		rtn.appendChild(getLinksBO().getXmlNode(doc));
		return rtn;
	}
}
