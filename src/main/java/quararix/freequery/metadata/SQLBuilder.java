package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.client.orderrule.OrderRuleBO;
import quararix.freequery.client.orderrule.OrderRuleService;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * 由业务视图的表表达式（"(视图SQL) T..."）和报表的查询状态生成报表执行的SQL：输出字段、聚合、快捷过滤、
 * 关联报表传递的条件、分组和排序。
 */
public class SQLBuilder {

	private SQLBuilder() {
	}

	/**
	 * Gives the expression the state's parameter values. A value given for an output parameter also
	 * stands under the ids of the parameters it holds (its children), as the expression names them.
	 */
	public static void setParametersValue(Expression expr, BusinessViewState state) {
		// A copy, so the child ids put in below never reach the state's own map.
		Map<String, ParamValue> values = new HashMap<String, ParamValue>();
		if (state.getParamValues() != null)
			values.putAll(state.getParamValues());
		if (state.getOutputParameters() != null) {
			for (OutputParameter param : state.getOutputParameters()) {
				ParamValue value = values.get(param.getId());
				// An output parameter with no value of its own gives its children nothing.
				if (value == null)
					continue;
				for (String childId : param.getChildren()) {
					// A value given for the child itself wins over the one it would take from its
					// parent.
					if (!values.containsKey(childId))
						values.put(childId, value);
				}
			}
		}
		expr.setParametersValue(values);
	}

	/** The label of a warning's column: this prefix and the warning's id. */
	public static final String WARNING_COLUMN = "W";

	/**
	 * The report's query over the table expression:
	 * <pre>select [distinct] fields from table [where quick filter and passed condition] [group by ...] [order by ...]</pre>
	 * A field with an aggregate method is aggregated and the others are grouped. Prepare and clean-up
	 * statements of the table are not part of the result.
	 */
	public static String getSQL(Expression tableExpression, BusinessViewState state) {
		// The values go onto the table expression itself, before its SQL is read.
		setParametersValue(tableExpression, state);
		return getSQL(tableExpression.getSQLPart().getSqlStr(), state, true);
	}

	private static String getSQL(String table, BusinessViewState state, boolean withOrder) {
		DBType dbType = state.getDbType();
		List<ReportField> fields = new ArrayList<ReportField>();
		// A distinct query selects the distinct field alone; the output fields are not used.
		boolean distinct = state.getDistinctField() != null;
		if (distinct) {
			fields.add(state.getDistinctField());
		} else if (state.getOutputFields() != null) {
			fields.addAll(state.getOutputFields());
		}

		StringBuilder sql = new StringBuilder("select ");
		if (distinct)
			sql.append("distinct ");
		List<String> groupBy = new ArrayList<String>();
		boolean aggregated = false;
		for (int i = 0; i < fields.size(); i++) {
			ReportField field = fields.get(i);
			String column = getColumn(field);
			AggregateMethod method = method(field, state);
			// Null, NULL and NONE all mean no aggregate, and the column joins the group by.
			if (method == null || method == AggregateMethod.NULL || method == AggregateMethod.NONE) {
				groupBy.add(column);
			} else {
				aggregated = true;
			}
			if (i > 0)
				sql.append(", ");
			// Each column is named by the field's temp id. getTotalAllSQL reads the columns back
			// by these names as T_TOTAL.<tempId>.
			sql.append(aggregate(column, method, dbType)).append(" as ").append(field.getTempId());
		}
		// a column a warning: 1 where its expression holds (for a group: in one of its rows), read back as the row's warning
		if (!distinct && state.getWarnings() != null) {
			// When no field came before, the text still ends in "select ", so no comma goes in.
			// The result is "select case when ... end as W<id>".
			for (WarningBO warning : state.getWarnings()) {
				Expression expr = warning.getExpression();
				setParametersValue(expr, state);
				// Under a group by, max() makes the column 1 when any row of the group meets the
				// condition, so the column stays legal next to the grouped ones.
				String when = "case when (" + expr.getSQLPart().getSqlStr() + ") then 1 else 0 end";
				sql.append(sql.charAt(sql.length() - 1) == ' ' ? "" : ", ").append(aggregated ? "max(" + when + ")" : when).append(" as ")
						.append(WARNING_COLUMN).append(warning.getId());
			}
		}
		sql.append(" from ").append(table);

		List<String> conditions = new ArrayList<String>();
		if (state.getSimpleFilter() != null) {
			Expression filter = state.getSimpleFilter().getExpression(dbType);
			if (filter != null) {
				setParametersValue(filter, state);
				String filterSql = filter.getSQLPart().getSqlStr();
				// A filter whose SQL is blank adds no condition.
				if (!StringUtil.isNullOrEmpty(filterSql.trim()))
					conditions.add("(" + filterSql + ")");
			}
		}
		// Keeps the rows whose related field takes one of the values in col1 of the passed temp
		// table. It applies only when both the field and the table name are given.
		if (state.getTransmitRelatedField() != null && !StringUtil.isNullOrEmpty(state.getTransmitTempTableName())) {
			conditions.add(getColumn(state.getTransmitRelatedField()) + " in (select col1 from "
					+ state.getTransmitTempTableName() + ")");
		}
		for (int i = 0; i < conditions.size(); i++)
			sql.append(i == 0 ? " where " : " and ").append(conditions.get(i));

		// A group by goes in only when some field is aggregated. With every field aggregated the
		// query gives one row; with none it gives the plain rows.
		if (aggregated && !groupBy.isEmpty()) {
			sql.append(" group by ");
			for (int i = 0; i < groupBy.size(); i++)
				sql.append(i > 0 ? ", " : "").append(groupBy.get(i));
		}

		// The count and total queries leave out the order by.
		String orderBy = withOrder ? getOrderBy(state, fields) : "";
		if (orderBy.length() > 0)
			sql.append(" order by ").append(orderBy);
		return sql.toString();
	}

	/**
	 * Order of the report's order-by settings (ascending, descending or an order rule); without them the
	 * order of the view fields' own settings, by level. Fields not in the query are skipped. With a
	 * subtotal the fields of its X axis come first (ascending where not ordered otherwise): the
	 * subtotal is taken over consecutive rows.
	 */
	private static String getOrderBy(BusinessViewState state, List<ReportField> fields) {
		// Keeps the order in which the fields were first given. A field given twice keeps its
		// first place and takes its last type.
		Map<String, String> orders = new LinkedHashMap<String, String>();
		if (state.getOrderBys() != null) {
			for (OrderBy orderBy : state.getOrderBys()) {
				if (isOrder(orderBy.getOrderByType()) && findField(fields, orderBy.getFieldId()) != null)
					orders.put(orderBy.getFieldId(), orderBy.getOrderByType());
			}
		}
		// The view's own orders apply only when the report gives none and the query is not
		// distinct.
		if (orders.isEmpty() && state.getOutputFields() != null && state.getDistinctField() == null) {
			for (ReportField field : state.getAllOrderRuleField()) {
				String type = field.getBusinessViewField().getOrderby();
				if (isOrder(type) && findField(fields, field.getId()) != null)
					orders.put(field.getId(), type);
			}
		}
		if (isSubtotaled(state)) {
			Map<String, String> grouped = new LinkedHashMap<String, String>();
			// For example, X axis [A] and orders {B: DESC} give "A ASC, B DESC". Orders {B: DESC,
			// A: DESC} give "A DESC, B DESC".
			for (String id : state.getSubtotal().getXAxis()) {
				if (findField(fields, id) != null)
					grouped.put(id, orders.containsKey(id) ? orders.get(id) : "ASC");
			}
			grouped.putAll(orders);
			orders = grouped;
		}
		StringBuilder buff = new StringBuilder();
		for (Map.Entry<String, String> order : orders.entrySet())
			buff.append(buff.length() > 0 ? ", " : "").append(orderColumn(findField(fields, order.getKey()), state, order.getValue()));
		return buff.toString();
	}

	/** ASC, DESC or the id of an order rule (OrderRuleBO). */
	private static boolean isOrder(String type) {
		return "ASC".equals(type) || "DESC".equals(type) || OrderRuleBO.isValidCustomOrderRule(type);
	}

	/** Whether the store's SubtotalCalculator aggregates the rows (DBSQLResultStore.finish): the query gives them unaggregated. */
	public static boolean isSubtotaled(BusinessViewState state) {
		SubtotalSetting subtotal = state.getSubtotal();
		// Expects both axis lists to be non-null, even when empty.
		return subtotal != null && (subtotal.getXAxis().size() > 0 || subtotal.getYAxis().size() > 0);
	}

	/** The field's aggregate method in the query: none for a distinct query or where the subtotal aggregates. */
	private static AggregateMethod method(ReportField field, BusinessViewState state) {
		// With a subtotal the query gives the raw rows, so the store can aggregate them itself.
		return state.getDistinctField() != null || isSubtotaled(state) ? AggregateMethod.NULL : field.getAggregateMethod();
	}

	private static ReportField findField(List<ReportField> fields, String id) {
		for (ReportField field : fields) {
			if (field.getId().equals(id))
				return field;
		}
		return null;
	}

	/**
	 * The field's column (aggregated as in the query) in the order: ascending or descending, or by an
	 * order rule, its match values in the order of its order field, other values after them.
	 */
	private static String orderColumn(ReportField field, BusinessViewState state, String type) {
		String column = aggregate(getColumn(field), method(field, state), state.getDbType());
		if ("ASC".equals(type) || "DESC".equals(type))
			return column + " " + type;
		// For match values ["N", "S"] this gives "case col when 'N' then 0 when 'S' then 1 else 2
		// end". Numbers go in unquoted; other values are quoted and escaped.
		List<Object> values = OrderRuleService.getInstance().getOrderRuleMatchData(type);
		StringBuilder buff = new StringBuilder("case ").append(column);
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			buff.append(" when ").append(value instanceof Number ? value.toString() : "'" + ParamService.escapeSqlString(String.valueOf(value)) + "'")
					.append(" then ").append(i);
		}
		return buff.append(" else ").append(values.size()).append(" end").toString();
	}

	/**
	 * The column of the report field in the table expression, for example T3.F5.
	 */
	private static String getColumn(ReportField field) {
		return field.getBusinessViewField().getSQLPart().getSqlStr();
	}

	/**
	 * SUM(x), COUNT(DISTINCT x) (NDV(x) on Impala) and so on; the column itself without a method.
	 */
	private static String aggregate(String column, AggregateMethod method, DBType dbType) {
		if (method == null || method == AggregateMethod.NULL || method == AggregateMethod.NONE)
			return column;
		if (method == AggregateMethod.DISTINCT_COUNT)
			return DBType.IMPALA == dbType ? "NDV( " + column + ")" : "COUNT(DISTINCT " + column + ")";
		// The enum constant's name is used as the SQL function name.
		return method.toString() + "(" + column + ")";
	}

	/**
	 * The statement of a raw SQL view as it stands, with parameter values and without the derived
	 * table around it; prepare and clean-up statements are not part of it.
	 */
	public static String getRawSQL(Expression tableExpression, BusinessViewState state) {
		setParametersValue(tableExpression, state);
		Expression target = tableExpression;
		// For a multi-statement expression only the output statement is used, and only when it is
		// itself an expression.
		if (target.isMutilSql() && target.getExpressionItems().get(target.getOutputSql()) instanceof Expression)
			target = (Expression) target.getExpressionItems().get(target.getOutputSql());
		List<IExpressionItem> items = target.getExpressionItems();
		// Takes the shape "(", statement, ") T..." apart to the statement alone. Any other shape
		// gives the whole SQL.
		if (items.size() == 3 && items.get(0) instanceof TextExpressionItem
				&& "(".equals(items.get(0).getSQLPart().getSqlStr().trim())
				&& items.get(2) instanceof TextExpressionItem
				&& items.get(2).getSQLPart().getSqlStr().startsWith(") ")) {
			return items.get(1).getSQLPart().getSqlStr();
		}
		return target.getSQLPart().getSqlStr();
	}

	/**
	 * The whole SQL of the table expression with parameter values: prepare statements, the query and
	 * clean-up statements.
	 */
	public static String getFullRawSQL(Expression tableExpression, BusinessViewState state) {
		setParametersValue(tableExpression, state);
		SQLPart part = tableExpression.getSQLPart();
		StringBuilder buff = new StringBuilder();
		// Missing parts are skipped, and the parts are joined as they stand, with nothing between
		// them.
		if (part.getPrepareSqlStr() != null)
			buff.append(part.getPrepareSqlStr());
		buff.append(part.getSqlStr());
		if (part.getCleanupSqlStr() != null)
			buff.append(part.getCleanupSqlStr());
		return buff.toString();
	}

	/**
	 * Count of the rows the report's query gives.
	 */
	public static String getCountSQL(Expression tableExpression, BusinessViewState state) {
		setParametersValue(tableExpression, state);
		String sql = getSQL(tableExpression.getSQLPart().getSqlStr(), state, false);
		return "select count(*) from (" + sql + ") T_COUNT";
	}

	/**
	 * One row over all the rows of the report's query: each field of the subtotal's value axis with
	 * its aggregate method, the other fields null.
	 */
	public static String getTotalAllSQL(Expression tableExpression, BusinessViewState state) {
		setParametersValue(tableExpression, state);
		// Needs a subtotal and output fields. The inner query has no order by.
		String sql = getSQL(tableExpression.getSQLPart().getSqlStr(), state, false);
		SubtotalSetting subtotal = state.getSubtotal();
		StringBuilder buff = new StringBuilder("select ");
		List<ReportField> fields = state.getOutputFields();
		for (int i = 0; i < fields.size(); i++) {
			ReportField field = fields.get(i);
			AggregateMethod method = null;
			// When several value-axis entries name the field, the last one wins.
			for (SubtotalFieldDefine define : subtotal.getYAxis()) {
				if (define.getId().equals(field.getId()))
					method = define.getType();
			}
			buff.append(i > 0 ? ", " : "");
			if (method == null || method == AggregateMethod.NULL || method == AggregateMethod.NONE)
				buff.append("null");
			else
				buff.append(aggregate("T_TOTAL." + field.getTempId(), method, state.getDbType()));
			buff.append(" as ").append(field.getTempId());
		}
		buff.append(" from (").append(sql).append(") T_TOTAL");
		return buff.toString();
	}
}
