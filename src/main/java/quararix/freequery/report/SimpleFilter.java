/*
 * Wraps an XML filter element holding a tree of condition groups and turns it into a SQL filter
 * Expression. The constructor makes sure a root condition group exists, and the mutating calls
 * record changes on one Modifier that getModifyCount reports and that each ConditionGroup handed
 * out shares. makeFilterSQL walks the tree recursively: it wraps each child in parentheses, joins
 * siblings with the group's logical word and formats literal values by field data type and
 * database dialect. Auto conditions are condition-group elements matched by field id; they can be
 * removed, or detached and later re-attached through fieldElement and parentElement.
 */
package quararix.freequery.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.ConditionGroupType;
import quararix.util.DBType;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class SimpleFilter extends XmlObject implements Serializable {
	/**
	 * Builds the copy by serialising to XML and parsing it again, so the copy wraps a freshly
	 * parsed document and gets its own Modifier.
	 */
	public SimpleFilter clone() {
		String s = this.toXml();
		Document doc = XmlUtility.parse(s);
		return new SimpleFilter(doc.getDocumentElement());
	}

	Element elem_condition_group;

	Modifier modifier;

	public SimpleFilter(Element elem) {
		super(elem);
		modifier = new Modifier();
		// An existing element's first child is taken as the root group; an empty element gets a
		// new condition-group appended, so getConditionGroup has a root either way.
		if (elem.getChildNodes().getLength() > 0) {
			this.elem_condition_group = (Element) elem.getChildNodes().item(0);
		} else {
			this.elem_condition_group = elem.getOwnerDocument().createElement("condition-group");
			elem.appendChild(elem_condition_group);
		}
		modifier.modify();
	}

	public ConditionGroup getConditionGroup() {
		// Each call creates a new wrapper over the same root element; passing the shared Modifier
		// lets edits made through the wrapper show up in getModifyCount.
		ConditionGroup rtn = new ConditionGroup(elem_condition_group);
		rtn.setModifier(modifier);
		return rtn;
	}

	public void removeAutoCondition(String fieldId) {
		this.modifier.modify();
		// getElementsByTagName searches all descendants, so matching auto groups are found at any
		// depth, and each is removed from its own parent rather than from the root.
		NodeList nodes = this.elem.getElementsByTagName("condition-group");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element tmpElem = (Element) nodes.item(i);
			ConditionGroup tmpConditionGroup = new ConditionGroup(tmpElem);
			if (fieldId.equals(tmpConditionGroup.getFieldId())) {
				Node parentNode = tmpElem.getParentNode();
				parentNode.removeChild(tmpElem);
			}
		}
	}

	public ConditionGroup getAutoConditionGroup(String fieldId) {
		ConditionGroup ret = null;
		// Returns the first match in document order, or null when no group carries this field id.
		NodeList nodes = this.elem.getElementsByTagName("condition-group");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element tmpElem = (Element) nodes.item(i);
			ConditionGroup tmpConditionGroup = new ConditionGroup(tmpElem);
			if (fieldId.equals(tmpConditionGroup.getFieldId())) {
				ret = tmpConditionGroup;
				break;
			}
		}
		return ret;
	}

	public int getModifyCount() {
		return modifier.getModifyCount();
	}

	public Expression getExpression(DBType dbType) {
		// An empty root group yields null, so callers get no filter at all instead of an empty
		// expression.
		if (this.getConditionGroup() == null || this.getConditionGroup().size() == 0) {
			return null;
		}
		Expression expr = new Expression("", null);
		makeFilterSQL(expr, this.getConditionGroup(), dbType);
		return expr;
	}

	@SuppressWarnings("unchecked")
	private void makeFilterSQL(Expression expr, ConditionGroup group, DBType dbType) {
		if (group.size() == 0) {
			return;
		}
		// start marks where this call's items begin, so the cleanup at the end removes only items
		// this call appended.
		int start = expr.getExpressionItems().size();
		if (group.getGroupType() == ConditionGroupType.NOT_AND
				|| group.getGroupType() == ConditionGroupType.NOT_OR) {
			expr.addExpressionItem(new TextExpressionItem(" not "));
		}
		for (Conditionable cond : group.toList()) {
			expr.addExpressionItem(new TextExpressionItem(" ( "));

			if (cond instanceof ConditionGroup) {
				// If the recursive call appends nothing, every condition in the nested group was
				// skipped; the " ( " just pushed is removed and no joining word is added.
				int size = expr.getExpressionItems().size();
				makeFilterSQL(expr, (ConditionGroup) cond, dbType);
				if (expr.getExpressionItems().size() == size) {
					expr.getExpressionItems().remove(size - 1);
					continue; // 组内的条件都已被跳过
				}
			} else {
				Condition condition = (Condition) cond;
				BusinessViewOutputFieldBO field = (BusinessViewOutputFieldBO) MetaDataRuntimeContext
						.getInstance().searchAbstractFieldBO(condition.getFieldId());
				// A transform rule on the field rewrites the condition value in place before it is
				// formatted below.
				String transformRuleId = field != null ? field.getTransformRule() : null;
				if (transformRuleId != null) {
					// 需要通过转换规则转换过滤条件的值
					TransformRuleBO tfr = new TransformRuleBO();
					condition.setValue(tfr.transformString4Expr(condition.getValue(), transformRuleId, null));
				}

				// "sql" conditions are inserted verbatim as raw text, with no quoting.
				if (condition.getType().equals("sql")) {
					expr.addExpressionItem(new TextExpressionItem(condition.getValue()));
				} else if (condition.getType().equals("simple")) {
					// Removes the " ( " pushed for this condition so the missing field leaves no
					// trace in the expression.
					if (field == null) {
						expr.getExpressionItems().remove(expr.getExpressionItems().size() - 1);
						continue; // 该字段已经被删除
					}
					expr.addExpressionItem(field); // 添加一个字段
					// A null value always becomes "is null", whatever operator the condition
					// holds.
					if (condition.getValue() == null) {
						expr.addExpressionItem(new TextExpressionItem(" is null "));
					} else {
						ValueType type = field.getDataType();
						String op = condition.getOperator();
						expr.addExpressionItem(new TextExpressionItem(op));
						if (op.equals(" in ") || op.equals(" not in ")) {
							StringBuilder buff = new StringBuilder();
							String valueString = condition.getValue();
							// For strings, one outer pair of parentheses is stripped, the rest is
							// split on commas and each part quoted with quotes doubled: "(a,b'c)"
							// gives "('a','b''c')". Other types are appended as given and wrapped
							// only when not already in parentheses: "1,2" gives "(1,2)".
							if (type == ValueType.STRING && valueString.startsWith("(") && valueString.endsWith(")")) {
								valueString = valueString.substring(1, valueString.length() - 1);
							}
							if (!(valueString.startsWith("(") && valueString.endsWith(")"))) {
								buff.append("(");
							}
							if (type == ValueType.STRING) {
								String[] values = valueString.split(",");
								int index = 0;
								for (String value : values) {
									if (index != 0) {
										buff.append(",");
									}
									buff.append("'").append(value.replace("'", "''")).append("'");
									index++;
								}
							} else {
								buff.append(condition.getValue());
							}
							if (!(valueString.startsWith("(") && valueString.endsWith(")"))) {
								buff.append(")");
							}
							expr.addExpressionItem(new TextExpressionItem(buff.toString()));
						} else if (op.equals(" is null ") || op.equals(" is not null ")) {
							// 运算符本身已完整，无需追加值
						} else {
							StringBuilder buff = new StringBuilder();
							// Each single quote is doubled inside the quoted literal, so O'Neil
							// becomes 'O''Neil'.
							if (type == ValueType.STRING) {
								buff.append('\'');
								String valueString = condition.getValue();
								for (int i = 0; i < valueString.length(); i++) {
									if (valueString.charAt(i) == '\'')
										buff.append('\'');
									buff.append(valueString.charAt(i));
								}
								buff.append('\'');
								expr.addExpressionItem(new TextExpressionItem(buff.toString()));
							} else if (type == ValueType.DATE || type == ValueType.DATETIME
									|| type == ValueType.TIME) {
								// Quotes are doubled once here and the escaped value is reused by
								// the dialect branches below.
								String dateValue = condition.getValue().replace("'", "''");
								if (dbType == DBType.ORACLE || dbType == DBType.TIMESTEN) {
									buff.append("to_date('").append(dateValue)
											.append("','yyyy-MM-dd HH24:MI:SS')");
								} else if (dbType == DBType.GBASE8T) {
									buff.append("to_date('").append(dateValue).append("')");
								} else if (dbType == DBType.GBASE8S_V84) {
									buff.append("to_date('").append(dateValue)
											.append("','%Y-%m-%d')");
								} else if (dbType == DBType.ACCESS) {
									// Access date literals are delimited by # and take the value
									// as stored in the condition.
									buff.append('#').append(condition.getValue()).append('#');
								} else if (dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12) {
									switch (type) {
									case DATE:
										buff.append("cast('").append(dateValue)
												.append("' as date format 'YYYY-MM-DD')");
										break;
									case DATETIME:
										buff.append("cast('").append(dateValue)
												.append("' as timestamp format 'YYYY-MM-DDBHH:MI:SS')");
										break;
									case TIME:
										buff.append("cast('").append(dateValue)
												.append("' as time format 'HH:MI:SS')");
										break;
									}
								} else if (dbType == DBType.PRESTO) {
									// The JVM default time zone ID is appended inside the Presto
									// literal, and DATE values also become TIMESTAMP literals.
									java.util.TimeZone tz = Calendar.getInstance().getTimeZone();
									String tzstring = tz.getID();
									switch (type) {

									case DATE:
										buff.append("TIMESTAMP '").append(dateValue).append(" ")
												.append(tzstring).append("'");
										break;
									case DATETIME:
										buff.append("TIMESTAMP '").append(dateValue).append(" ")
												.append(tzstring).append("'");
										break;

									case TIME:
										buff.append("TIME '").append(dateValue).append(" ")
												.append(tzstring).append("'");
										break;

									}
								} else if (dbType == DBType.HANA) {
									switch (type) {
									case DATE:
										String value = dateValue;
										// HANA dates drop their dashes, so a value in yyyy-MM-dd
										// form becomes yyyyMMdd.
										value = value.replace("-", "");
										buff.append('\'').append(value).append('\'');
										break;
									default:
										buff.append('\'').append(dateValue).append('\'');
										break;
									}
								} else {
									// Dialects not listed above get the date as a plain quoted
									// string.
									buff.append('\'').append(dateValue).append('\'');
								}
								expr.addExpressionItem(new TextExpressionItem(buff.toString()));
							} else {
								// Non-string, non-date values such as numbers go in unquoted.
								expr.addExpressionItem(new TextExpressionItem(condition.getValue()));
							}
						}
					}
				}
			}
			expr.addExpressionItem(new TextExpressionItem(" ) "));

			// A joining word follows every child, including the last; the cleanup after the loop
			// removes that trailing one.
			if (group.getGroupType() == ConditionGroupType.AND
					|| group.getGroupType() == ConditionGroupType.OR) {
				expr.addExpressionItem(new TextExpressionItem(group.getGroupType().toString()));
			} else if (group.getGroupType() == ConditionGroupType.NOT_AND) {
				expr.addExpressionItem(new TextExpressionItem("and"));
			} else if (group.getGroupType() == ConditionGroupType.NOT_OR) {
				expr.addExpressionItem(new TextExpressionItem("or"));
			}
		}
		// 去除多余的逻辑符号（没有条件时去除 not）
		if (expr.getExpressionItems().size() > start) {
			expr.getExpressionItems().remove((expr.getExpressionItems().size() - 1));
		}
	}

	/**
	 * OLTP过滤表达式
	 */
	public Expression getExpression(DBType dbType, BusinessViewState viewState) {
		if (this.getConditionGroup() == null || this.getConditionGroup().size() == 0) {
			return null;
		}
		Expression expr = new Expression("", null);
		makeFilterSQL(expr, this.getConditionGroup(), dbType, viewState);
		return expr;
	}

	/**
	 * Prunes the group against the view's output fields, then builds the SQL with the ordinary
	 * overload.
	 */
	private void makeFilterSQL(Expression expr, ConditionGroup group, DBType dbType,
			BusinessViewState viewState) {
		if (group.size() == 0) {
			return;
		}

		// 删除查询中不存在字段过滤条件
		group = getFilterConditionGroup(group, viewState);

		makeFilterSQL(expr, group, dbType);

	}

	/**
	 * 获取需要过滤的字段过滤条件
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ConditionGroup getFilterConditionGroup(ConditionGroup group, BusinessViewState viewState) {
		if (group.size() == 0) {
			return group;
		}
		// Collects the ids of the view's output fields; only conditions on these fields survive
		// the pruning.
		List<ReportField> outPutFileds = viewState.getOutputFields();
		List<String> filedIds = new ArrayList<String>();
		for (ReportField reportField : outPutFileds) {
			filedIds.add(reportField.getId());
		}
		// group.size() is read on every pass and i is stepped back after a removal, so the child
		// that shifts into slot i is still checked.
		for (int i = 0; i < group.size(); i++) {
			Conditionable cond = group.toList().get(i);
			// Nested groups are kept or dropped whole by their own field id; the conditions inside
			// them are not checked one by one.
			if (cond instanceof ConditionGroup) {
				ConditionGroup condGroup = (ConditionGroup) cond;
				String fieldId = condGroup.getFieldId();
				if (!filedIds.contains(fieldId)) {
					group.remove(i);
					i--;
				}
			} else {
				Condition condition = (Condition) cond;
				BusinessViewOutputFieldBO fieldBO = (BusinessViewOutputFieldBO) MetaDataRuntimeContext
						.getInstance().searchAbstractFieldBO(condition.getFieldId());
				// A condition is dropped when its field no longer exists or is not among the
				// view's output fields.
				if (fieldBO == null || !filedIds.contains(fieldBO.getId())) {
					group.remove(i);
					i--;
				}
			}
		}
		return group;
	}

	/**
	 * Hold the one auto group detached by disabledAutoCondition and the parent it came from; a
	 * later disable overwrites both.
	 */
	Element fieldElement = null;
	Element parentElement = null;

	/**
	 * 注释掉自动条件，而不是删除 自动条件包含的查询条件
	 */
	public void disabledAutoCondition(String fieldId) {
		this.modifier.modify();
		NodeList nodes = this.elem.getElementsByTagName("condition-group");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element tmpElem = (Element) nodes.item(i);
			ConditionGroup tmpConditionGroup = new ConditionGroup(tmpElem);
			// Only the first matching group is detached; the break stops the scan there.
			if (fieldId.equals(tmpConditionGroup.getFieldId())) {
				this.fieldElement = tmpElem;
				this.parentElement = (Element) tmpElem.getParentNode();
				this.parentElement.removeChild(tmpElem);
				break;
			}
		}
	}

	/**
	 * 将注释掉的自动条件还原回来
	 */
	public void enabledAutoCondition() {
		// Does nothing unless a group is currently detached.
		if (this.parentElement == null) {
			return;
		}
		this.modifier.modify();
		// The group is re-attached as the parent's last child, so its position among siblings can
		// differ from where it was.
		this.parentElement.appendChild(fieldElement);
		// Clearing parentElement makes a second call a no-op until another group is detached.
		this.parentElement = null;
	}

}
