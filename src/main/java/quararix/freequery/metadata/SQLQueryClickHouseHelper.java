/*
 * Rewrites a query expression whose FROM part joins several tables into per-table subqueries
 * joined with ALL ... USING, for ClickHouse. getExpression first reads the join conditions in the
 * FROM part and gives the two fields of each equality one shared link name. It then gathers the
 * fields each table contributes to the expression and gives a numeric suffix to repeated names
 * that are not link fields. rebuildExpression walks the expression, replacing field references
 * with link or suffixed names, and hands the FROM item to rebuildFrom, which runs a small state
 * machine over tables, join keywords and conditions. trimLinks normalises condition token lists
 * for both passes, and a malformed join ends in a CLICK_HOUSE_JOIN_FAIL exception.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.util.SessionUUIDGenerator;

public class SQLQueryClickHouseHelper {

	/**
	 * States of the FROM rewrite in rebuildFrom: before the first table, after a left table, after
	 * a join keyword, after the right table, after the text that follows it (replaced by using),
	 * and after a condition.
	 */
	private enum CLICK_HOUSE_EXPR_STATUS {
		NOT_INIT, LEFT, JOIN, RIGHT, ON, EXPR
	};

	/**
	 * 输入fromPart是SELECT子句中的表达式标准化过程中的中间值
	 * @param rtn 输入输出参数
	 * @param fromPart
	 * @param fromPartIndex
	 */
	public void getExpression(Expression rtn, Expression fromPart, int fromPartIndex) {
		// Maps each field named in a join condition to the shared name used for it in the
		// rewritten SQL; collectExpressionTables fills it and every later step reads it.
		Map<BasicField, String> linkFields = new HashMap<BasicField, String>();
		int tableCount = collectExpressionTables(fromPart, linkFields);
		// With zero or one table there is no join to rewrite, so rtn is left unchanged.
		if (tableCount <= 1) {
			return;
		}
		//收集表达式中用到的各表字段
		Map<BasicTable, Set<BasicField>> tableFields = new HashMap<BasicTable, Set<BasicField>>();
		// Fields are grouped by table and taken from rtn, so a table contributes only the columns
		// the expression uses; rebuildFrom fails for a table with none.
		collectExpressionFields(rtn, tableFields);

		//FROM子句的SQL转换为 ( select `ORDERDATE`,`FST_ID`,`NUM`,`ID` from `F_ORDER` ) `TempView_Table0Temp`
		Map<String, Integer> fieldNames = new HashMap<String, Integer>();
		Map<BasicField, Integer> fieldSuffixMap = new HashMap<BasicField, Integer>();
		for (Map.Entry<BasicTable, Set<BasicField>> e : tableFields.entrySet()) {
			for (BasicField f : e.getValue()) {
				if (linkFields.containsKey(f)) {
					continue;
				}
				// put returns the previous suffix recorded for this name, so the first field with
				// a name keeps it and later ones get the next free suffix. E.g. two non-link
				// fields NUM from different tables: the first put returns null, the second returns
				// 0, so i becomes 1 and, if no field named NUM1 was recorded, that field is
				// written as NUM1. Link fields are skipped because they take their link name
				// instead.
				Integer i = fieldNames.put(f.getName(), 0);
				if (i != null) {
					i = i + 1;
					while (fieldNames.get(f.getName() + i) != null) {
						i = i + 1;
					}
					fieldNames.put(f.getName(), i);
					fieldSuffixMap.put(f, i);
				}
			}
		}
		//select切换成 select sum(`AMOUNT`) from (select `ORDERDATE`,`FST_ID`,`NUM` from `F_ORDER`)

		List<BasicFieldBO> fieldBOs = new ArrayList<BasicFieldBO>();
		// fieldBOs covers every used field, link fields included, and serves only to find field
		// SQL inside plain text items in rebuildExpression.
		List<BasicField> fields = new ArrayList<BasicField>();
		for (Set<BasicField> fs : tableFields.values()) {
			fields.addAll(fs);
		}
		for (BasicField f : fields) {
			BasicFieldBO fieldBO = new BasicFieldBO(f.getId());
			fieldBOs.add(fieldBO);
		}
		rebuildExpression(rtn, linkFields, tableFields, fieldSuffixMap, fromPartIndex, fieldBOs);
	}

	/**
	 * Rewrites expr's items in place. Field references become their link name or their
	 * unqualified, possibly suffixed name. Nested and calculated expressions are rebuilt
	 * recursively, and the item at fromPartIndex is handed to rebuildFrom. Recursive calls pass
	 * -1, so only a top-level item can be treated as the FROM part.
	 */
	@SuppressWarnings("unchecked")
	private void rebuildExpression(Expression expr, Map<BasicField, String> linkFields, Map<BasicTable, Set<BasicField>> tableFields,
			Map<BasicField, Integer> fieldSuffixMap, int fromPartIndex, List<BasicFieldBO> fieldBOs) {
		List<IExpressionItem> items = expr.getExpressionItems();
		for (int i = 0; i < items.size(); i++) {
			IExpressionItem item = items.get(i);
			if (item instanceof BasicFieldBO) {
				BasicField field = (BasicField) ((BasicFieldBO) item).getField();
				String linkName = linkFields.get(field);
				if (linkName != null) {
					items.set(i, new TextExpressionItem(linkName));
				} else {
					String sql = item.getSQLPart().getSqlStr();
					Integer suffix = fieldSuffixMap.get(field);
					if (suffix != null) {
						// Assumes the field SQL ends with a closing backtick, which is replaced by
						// the suffix and a new backtick, e.g. `NUM` with suffix 1 becomes `NUM1`.
						sql = sql.substring(0, sql.length() - 1) + suffix + "`";
					}
					// Keeps the text from the first backtick on and drops anything before it.
					items.set(i, new TextExpressionItem(sql.substring(sql.indexOf('`'))));
				}
			} else if (item instanceof Expression) {
				// A new Expression with the same items takes the nested item's place and is the
				// one rewritten.
				Expression newExpr = new Expression("", item.getBusinessViewId());
				newExpr.getExpressionItems().addAll(((Expression) item).getExpressionItems());
				items.set(i, newExpr);
				List<IExpressionItem> subs = newExpr.getExpressionItems();
				if (i == fromPartIndex) {
					rebuildFrom(linkFields, tableFields, fieldSuffixMap, subs);
				} else {
					rebuildExpression(newExpr, linkFields, tableFields, fieldSuffixMap, -1, fieldBOs);
				}
			} else if (item instanceof BusinessViewCalcFieldBO) {
				// A calculated field is replaced by its own expression, rebuilt the same way, so
				// its fields appear inline under their renamed forms.
				Expression calcExpr = ((BusinessViewCalcFieldBO) item).getExpression();
				Expression newCalcExpr = new Expression("", calcExpr.getBusinessViewId());
				newCalcExpr.getExpressionItems().addAll(calcExpr.getExpressionItems());
				rebuildExpression(newCalcExpr, linkFields, tableFields, fieldSuffixMap, -1, fieldBOs);
				items.set(i, newCalcExpr);
			} else if (item instanceof CalcFieldBO) {
				Expression calcExpr = ((CalcFieldBO) item).getExpression();
				Expression newCalcExpr = new Expression("", calcExpr.getBusinessViewId());
				newCalcExpr.getExpressionItems().addAll(calcExpr.getExpressionItems());
				rebuildExpression(newCalcExpr, linkFields, tableFields, fieldSuffixMap, -1, fieldBOs);
				items.set(i, newCalcExpr);
			} else if (item instanceof BusinessAttributeBO) {
				Expression calcExpr = ((BusinessAttributeBO) item).getExpression();
				Expression newCalcExpr = new Expression("", calcExpr.getBusinessViewId());
				newCalcExpr.getExpressionItems().addAll(calcExpr.getExpressionItems());
				rebuildExpression(newCalcExpr, linkFields, tableFields, fieldSuffixMap, -1, fieldBOs);
				items.set(i, newCalcExpr);
			} else if (item instanceof ParamIgnoreAreaItem) {
				ParamIgnoreAreaItem paramIgnoreAreaItem = (ParamIgnoreAreaItem) item;
				Expression calcExpr = ((ParamIgnoreAreaItem) item).getExpression();
				Expression newCalcExpr = new Expression("", calcExpr.getBusinessViewId());
				newCalcExpr.getExpressionItems().addAll(calcExpr.getExpressionItems());
				rebuildExpression(newCalcExpr, linkFields, tableFields, fieldSuffixMap, -1, fieldBOs);
				// The rebuilt area keeps the original node but carries the rewritten expression.
				ParamIgnoreAreaItem newItem = new ParamIgnoreAreaItem(paramIgnoreAreaItem.getNode());
				newItem.setExpression(newCalcExpr);
				items.set(i, newItem);
			} else if (item instanceof TextExpressionItem) {
				TextExpressionItem textExp = (TextExpressionItem) item;
				String sql = textExp.getSQLPart().getSqlStr();
				// Only text containing a dot can hold a table-qualified field reference, so other
				// text is left as is.
				if (!sql.contains(".")) {
					continue;
				}
				// Each used field whose SQL appears in the text is replaced by its link name, or
				// else by its suffixed form starting at the first backtick.
				for (BasicFieldBO fieldBO : fieldBOs) {
					String fieldSQL = fieldBO.getSQLPart().getSqlStr();
					if (!sql.contains(fieldSQL)) {
						continue;
					}
					BasicField field = (BasicField) fieldBO.getField();
					Integer suffix = fieldSuffixMap.get(field);
					if (suffix != null) {
						fieldSQL = fieldSQL.substring(0, fieldSQL.length() - 1) + suffix + "`";
					}
					fieldSQL = fieldSQL.substring(fieldSQL.indexOf('`'));
					String linkName = linkFields.get(field);
					if (linkName != null) {
						fieldSQL = linkName;
					}
					// Each replacement builds on the previous one, so every matching field is
					// rewritten in the text stored in items.
					sql = sql.replace(fieldBO.getSQLPart().getSqlStr(), fieldSQL);
					items.set(i, new TextExpressionItem(sql));
				}
			}
		}
	}

	/**
	 * 重建FROM子句
	 * @param linkFields
	 * @param tableFields
	 * @param fieldSuffixMap
	 * @param subs
	 */
	private void rebuildFrom(Map<BasicField, String> linkFields, Map<BasicTable, Set<BasicField>> tableFields,
			Map<BasicField, Integer> fieldSuffixMap, List<IExpressionItem> subs) {
		// Builds the replacement item list for the FROM part and at the end swaps it into subs.
		// Each table becomes a subquery over its used fields, each join keyword gets an all
		// prefix, and each ON condition becomes a comma list of link names after using.
		List<IExpressionItem> newSubs = new ArrayList<IExpressionItem>();
		int j = 0;
		CLICK_HOUSE_EXPR_STATUS status = CLICK_HOUSE_EXPR_STATUS.NOT_INIT;
		List<BasicTable> selecteds = new ArrayList<BasicTable>();
		BasicTable rightTable = null;
		for (; j < subs.size(); j++) {
			IExpressionItem sub = subs.get(j);
			StringBuilder buff = new StringBuilder();
			if (sub instanceof BasicTableBO) {
				BasicTable table = ((BasicTableBO) sub).getTable();
				selecteds.add(table);
				Set<BasicField> fields = tableFields.get(table);
				// A table whose fields the expression never uses cannot form a subquery select
				// list, so this is a join failure.
				if (fields == null || fields.size() == 0) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
							.getSqlStr());
				}

				buff.setLength(0);
				// Each field is aliased to the name rebuildExpression writes, e.g. a link field
				// FST_ID with link name `F_ORDER.FST_ID` and NUM with suffix 1 give `FST_ID`
				// `F_ORDER.FST_ID`,`NUM` `NUM1`.
				buff.append("( select ");
				for (BasicField field : fields) {
					buff.append('`').append(field.getName()).append('`');
					String linkName = linkFields.get(field);
					if (linkName != null) {
						buff.append(' ').append(linkName);
					} else {
						Integer suffix = fieldSuffixMap.get(field);
						if (suffix != null) {
							buff.append(" `").append(field.getName());
							buff.append(suffix).append('`');
						}
					}
					buff.append(',');
				}
				buff.setCharAt(buff.length() - 1, ' ');//最后个逗号修改成空格
				buff.append("from ");
				buff.append(sub.getSQLPart().getSqlStr()).append(" ) ");
				// The subquery is aliased by the temp ID built from the table's id.
				buff.append(SessionUUIDGenerator.buildTableTempID(table.getId()));
				newSubs.add(new TextExpressionItem(buff.toString()));

				// A table is valid only as the first item or right after a join keyword; anywhere
				// else it throws.
				switch (status) {
				case NOT_INIT:
					status = CLICK_HOUSE_EXPR_STATUS.LEFT;
					break;
				case JOIN:
					status = CLICK_HOUSE_EXPR_STATUS.RIGHT;
					rightTable = table;
					break;
				default:
					//之前一定是JOIN
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(status + "/"
							+ table.getId());
				}
			} else if (sub instanceof TextExpressionItem) {
				String text = ((TextExpressionItem) sub).getTextNode().getText();
				// Single-space text items are separators and do not advance the state.
				if (text.equals(" ")) {
					continue;
				}
				switch (status) {
				case LEFT:
					// The first text after the left table is taken as the join keyword and given
					// an all prefix.
					newSubs.add(new TextExpressionItem(" all " + text));
					status = CLICK_HOUSE_EXPR_STATUS.JOIN;
					break;
				case RIGHT:
					// The text after the right table, whatever it says, is replaced by using,
					// because the condition is rewritten as a using list.
					newSubs.add(new TextExpressionItem(" using "));
					status = CLICK_HOUSE_EXPR_STATUS.ON;
					break;
				case EXPR:
					//( SELECT  `F_ORDER_SUM_BYDAY`.`BILLCODE` FROM  (  SELECT  `F_ORDER`.`ORDERDATE` FROM  `F_ORDER` ) `F_ORDER_SUM_BYDAY` INNER JOIN  (  SELECT  `F_ORDER`.`FST_ID` FROM  `F_ORDER` ) `F_PURCHASINGORDER_SUM` ON ( `F_ORDER`.`BILLCODE` ) = ( `F_PURCHASINGORDER`.`PURCHASING_ORDER_ID` ) ) `F_PROVIDER`.`STATE` 
					//( SELECT  `F_CUSTOMER`.`REGION` FROM  (  SELECT  `F_ORDER`.`ORDERDATE`,`F_ORDER`.`FST_ID` FROM  `F_ORDER` ) `F_ORDER0Temp` ALL INNER JOIN  (  SELECT  `F_CUSTOMER`.`ID`,`F_CUSTOMER`.`REGION` FROM  `F_CUSTOMER` ) `F_CUSTOMER1Temp` ON  `F_ORDER0Temp`.`FST_ID` = `F_CUSTOMER1Temp`.`ID` ) `F_CUSTOMER0Temp`.`ID`
					//需要把之前多余的语句加上
					buff.setLength(0);
					// A further join after a condition: the chain built so far is wrapped as a
					// subquery that selects every used field of every table seen, by the same
					// names as in the inner subqueries, before the next join keyword is added.
					buff.append("(select ");
					for (BasicTable selected : selecteds) {
						Set<BasicField> fields = tableFields.get(selected);
						for (BasicField field : fields) {
							String linkName = linkFields.get(field);
							if (linkName != null) {
								buff.append(linkName);
							} else {
								Integer suffix = fieldSuffixMap.get(field);
								if (suffix != null) {
									buff.append('`').append(field.getName()).append(suffix).append('`');
								} else {
									buff.append('`').append(field.getName()).append('`');
								}
							}
							buff.append(',');
						}
					}
					buff.setCharAt(buff.length() - 1, ' ');//最后个逗号修改成空格
					buff.append("from ");
					// Inserting at index 0 places this select before every item built so far, and
					// the closing parenthesis goes after them.
					newSubs.add(0, new TextExpressionItem(buff.toString()));
					newSubs.add(new TextExpressionItem(")"));

					newSubs.add(new TextExpressionItem(" all " + text));
					status = CLICK_HOUSE_EXPR_STATUS.JOIN;
					break;
				default:
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(status + "/"
							+ sub.getSQLPart().getSqlStr());
				}
			} else if (sub instanceof Expression) {
				// The condition must be one parenthesised Expression holding a single inner
				// Expression of field = field terms.
				List<IExpressionItem> subItems = ((Expression) sub).getExpressionItems();
				if (subItems.size() != 1) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
							.getSqlStr());
				}
				IExpressionItem s = subItems.get(0);
				if (!(s instanceof Expression)) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
							.getSqlStr());
				}
				subItems = ((Expression) s).getExpressionItems();
				subItems = trimLinks(subItems);
				Set<String> ons = new HashSet<String>();
				// trimLinks yields field, operator, field per term with AND between terms, so n
				// terms give 4n - 1 items and any other size is malformed.
				if (subItems.size() % 4 != 3) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
							.getSqlStr());
				}
				for (int idx = 0; idx < subItems.size(); idx += 4) {
					// ( `F_ORDER`.`BILLCODE` ) = ( `F_PURCHASINGORDER`.`PURCHASING_ORDER_ID` )
					BasicFieldBO left = (BasicFieldBO) subItems.get(idx);
					// Only the left field of each term is read, because collectExpressionTables
					// has already given it the same link name as the right field; a field without
					// a link name throws.
					String linkName = linkFields.get(left.getField());
					if (linkName == null) {
						throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
								.getSqlStr());
					}
					// Each link name may appear only once in a using list.
					if (!ons.add(linkName)) {
						throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(sub.getSQLPart()
								.getSqlStr());
					}
					if (idx != 0) {
						newSubs.add(new TextExpressionItem(","));
					}
					newSubs.add(new TextExpressionItem(linkName));
				}
				// Any text after this point starts another join, which the EXPR case handles.
				status = CLICK_HOUSE_EXPR_STATUS.EXPR;
			}
		}
		// Ending just after a right table means that join had no condition to turn into using.
		if (status == CLICK_HOUSE_EXPR_STATUS.RIGHT) {
			throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail("No Join Fields:"
					+ rightTable.getName());
		}

		// subs is the item list of the Expression that rebuildExpression placed, so the rewritten
		// FROM takes effect there.
		subs.clear();
		subs.addAll(newSubs);
	}

	/**
	 * 收集里边的linkFields, 去掉linkFields里边的字段带来的冲突
	 * @param fromPart
	 * @param linkFields
	 */
	private int collectExpressionTables(Expression fromPart, Map<BasicField, String> linkFields) {
		// Counts the table items in fromPart and, for each table after the first, reads the next
		// Expression as its join condition. It fills linkFields so that both sides of every =
		// share one name, then returns the table count.
		int tableCount = 0;
		Iterator<IExpressionItem> it = fromPart.getExpressionItems().iterator();
		while (it.hasNext()) {
			IExpressionItem item = it.next();
			if (!(item instanceof BasicTableBO)) {
				continue;
			}
			tableCount++;
			if (tableCount == 1) {
				continue;
			}
			// This inner loop consumes the iterator up to the next Expression, so the outer loop
			// resumes after that condition.
			while (it.hasNext()) {
				IExpressionItem next = it.next();
				if (!(next instanceof Expression)) {
					continue;
				}
				Expression nextExpr = (Expression) next;

				List<IExpressionItem> nextItems = nextExpr.getExpressionItems();
				//(( a.ID) = (b.ID) )
				if (nextItems.size() == 1 && nextItems.get(0) instanceof Expression) {
					// A condition wrapped in one extra level of parentheses is unwrapped once.
					nextExpr = (Expression) nextItems.get(0);
					nextItems = nextExpr.getExpressionItems();
				}

				nextItems = trimLinks(nextItems);
				// After trimming, n terms give 4n - 1 items, so the size must leave 3 modulo 4.
				if (nextItems.size() % 4 != 3) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
							.getExpressionText());
				}
				// ( `F_ORDER`.`BILLCODE` ) = ( `F_PURCHASINGORDER`.`PURCHASING_ORDER_ID` )
				try {
					for (int i = 0; i < nextItems.size(); i += 4) {
						BasicFieldBO left = (BasicFieldBO) nextItems.get(i);
						TextExpressionItem cond = (TextExpressionItem) nextItems.get(i + 1);
						BasicFieldBO right = (BasicFieldBO) nextItems.get(i + 2);
						TextExpressionItem and = null;
						if (i + 3 < nextItems.size()) {
							and = (TextExpressionItem) nextItems.get(i + 3);
						}
						// Only equality conditions can be written as using.
						if (!cond.getTextNode().getText().trim().equals("=")) {
							throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
									.getExpressionText());
						}
						if (and != null) {
							String andText = and.getTextNode().getText().trim();
							// An empty separator is accepted as well as AND.
							if (!andText.equalsIgnoreCase("and") && !andText.equals("")) {
								throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
										.getExpressionText());
							}
						}
						BasicField leftF = (BasicField) left.getField();
						BasicField rightF = (BasicField) right.getField();
						// Link names are merged. If neither side has one, both get a name made
						// from the left field SQL with its backticks removed and re-quoted as one
						// identifier, e.g. `F_ORDER`.`FST_ID` gives `F_ORDER.FST_ID`. If only one
						// side has a name, the other side takes it.
						String linkName = linkFields.get(leftF);
						if (linkName == null) {
							linkName = linkFields.get(rightF);
							if (linkName == null) {
								linkName = left.getSQLPart().getSqlStr();
								linkName = "`" + linkName.replace("`", "") + "`";
								linkFields.put(leftF, linkName);
								linkFields.put(rightF, linkName);
							} else {
								linkFields.put(leftF, linkName);
							}
						} else {
							String rightLinkName = linkFields.get(rightF);
							if (rightLinkName == null) {
								linkFields.put(rightF, linkName);
							} else if (!linkName.equals(rightLinkName)) {
								// Two sides already named differently cannot share one using
								// column, so this fails.
								throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
										.getExpressionText());
							}
						}
					}
				} catch (ClassCastException e) {
					// Items of the wrong type or a missing operand surface as cast or index errors
					// and are reported as join failures.
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
							.getExpressionText());
				} catch (IndexOutOfBoundsException e) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(nextExpr
							.getExpressionText());
				}
				// Only the first Expression after a table is read as its condition.
				break;
			}
		}
		return tableCount;
	}

	/**
	 * 清理Join条件的一些无用Token: 空格
	 * @param items
	 * @return
	 */
	private List<IExpressionItem> trimLinks(List<IExpressionItem> items) {
		// Returns the items with blank text tokens removed, after checking that they run field,
		// operator, field, optionally followed by AND and another term. E.g. [' ', F1, ' = ', F2]
		// gives [F1, the ' = ' item, F2]. A non-text item outside a field position, non-blank text
		// where a field is expected, or a list with no first field throws.
		int index = -1;
		// expr is built only to supply the original text for error details.
		Expression expr = new Expression("", "");
		expr.getExpressionItems().addAll(items);
		List<IExpressionItem> list = new ArrayList<IExpressionItem>();
		// baseSize is the list length at the start of the current term: 0, 4, 8 and so on.
		int baseSize = 0;
		do {
			// ( `F_ORDER`.`BILLCODE` ) = ( `F_PURCHASINGORDER`.`PURCHASING_ORDER_ID` )
			while (++index < items.size()) {
				IExpressionItem left = items.get(index);
				if (left instanceof BasicFieldBO) {
					list.add(left);
					break;
				} else if (!(left instanceof TextExpressionItem)) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr
							.getExpressionText());
				}
				if (!((TextExpressionItem) left).getTextNode().getText().trim().equals("")) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr
							.getExpressionText());
				}
			}
			if (list.size() != baseSize + 1) {
				throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
			}

			// The operator is the first non-blank text after the left field, and its content is
			// not checked here.
			while (++index < items.size()) {
				IExpressionItem cond = items.get(index);
				if (cond instanceof TextExpressionItem) {
					if (((TextExpressionItem) cond).getTextNode().getText().trim().equals("")) {
						continue;
					}
					list.add(cond);
					break;
				} else {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
				}
			}
			if (list.size() != baseSize + 2) {
				throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
			}
			while (++index < items.size()) {
				IExpressionItem right = items.get(index);
				if (right instanceof BasicFieldBO) {
					list.add(right);
					break;
				} else if (!(right instanceof TextExpressionItem)) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr
							.getExpressionText());
				}
				if (!((TextExpressionItem) right).getTextNode().getText().trim().equals("")) {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr
							.getExpressionText());
				}
			}
			if (list.size() != baseSize + 3) {
				throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
			}
			// Only AND may join terms; if the items run out first, index passes the end and the
			// check below stops the loop.
			while (++index < items.size()) {
				IExpressionItem join = items.get(index);
				if (join instanceof TextExpressionItem) {
					String text = ((TextExpressionItem) join).getTextNode().getText().trim();
					if (text.equals("")) {
						continue;
					}
					if (!text.equalsIgnoreCase("AND")) {
						throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr
								.getExpressionText());
					}
					list.add(join);
					break;
				} else {
					throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
				}
			}
			// Stops once no items remain, so a list that ends in AND returns 4n items, which both
			// callers reject by size.
			if (index + 1 >= items.size()) {
				//最后一个Expr没有AND的
				break;
			}
			if (list.size() != baseSize + 4) {
				throw new QuararixException(FreeQueryErrorCode.CLICK_HOUSE_JOIN_FAIL).setDetail(expr.getExpressionText());
			}
			baseSize += 4;
		} while (index + 1 < items.size());

		return list;
	}

	/**
	 * Adds every BasicFieldBO field found in expr to the set for its table, at any nesting depth
	 * and inside calculated field, attribute and parameter-area expressions; the sets drop
	 * repeats.
	 */
	private void collectExpressionFields(Expression expr, Map<BasicTable, Set<BasicField>> tableFields) {
		for (IExpressionItem item : expr.getExpressionItems()) {
			if (item instanceof Expression) {
				collectExpressionFields((Expression) item, tableFields);
			} else if (item instanceof BasicFieldBO) {
				BasicField field = (BasicField) ((BasicFieldBO) item).getField();
				Set<BasicField> set = tableFields.get(field.getTable());
				if (set == null) {
					set = new HashSet<BasicField>();
					tableFields.put(field.getTable(), set);
				}
				set.add(field);
			} else if (item instanceof BusinessViewCalcFieldBO) {
				collectExpressionFields(((BusinessViewCalcFieldBO) item).getExpression(), tableFields);
			} else if (item instanceof CalcFieldBO) {
				collectExpressionFields(((CalcFieldBO) item).getExpression(), tableFields);
			} else if (item instanceof BusinessAttributeBO) {
				collectExpressionFields(((BusinessAttributeBO) item).getExpression(), tableFields);
			} else if (item instanceof ParamIgnoreAreaItem) {
				collectExpressionFields(((ParamIgnoreAreaItem) item).getExpression(), tableFields);
			}
		}
	}
}
