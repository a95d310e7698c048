/*
 * Translates between the caret-delimited text form of an expression and a flat list of NodeData
 * entries. In the text form, a letter prefix marks the kind of reference: ^C_id^ for fields,
 * ^T_id^ for tables, ^P_id^ for parameters, and so on. getExprNodeSequence parses the text with
 * ExpressionBuilder and walks the resulting tree. Along the way it looks each reference up in the
 * metadata context or a DAO to get a label: the alias if one exists, otherwise the name, or a
 * Deleted* marker when the lookup finds nothing. getExpressText goes the other way, choosing each
 * entry's text from its type string. It also turns TEXT and BR entries back into spaces and line
 * breaks.
 */
package quararix.freequery.client.expression;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ExpressionBuilder;
import quararix.freequery.expression.ast.ColumnNode;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.FilterNode;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.Node;
import quararix.freequery.expression.ast.ParamNode;
import quararix.freequery.expression.ast.RAWSQLQueryNode;
import quararix.freequery.expression.ast.SubQueryNode;
import quararix.freequery.expression.ast.TableNode;
import quararix.freequery.expression.ast.UserPropNode;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCustomParameter;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.NodeType;
import quararix.util.StringUtil;

/**
 * 表达式字典服务
 * 
 * 
 */
public class ExpressionService implements IModule {
	@Override
	public void activate() {

	}

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ExpressionService _instance = null;

	public static ExpressionService getInstance() {
		if (null == _instance) {
			_instance = new ExpressionService();
		}
		return _instance;
	}

	protected ExpressionService() {

	}

	// 从物理字段id得到表达式指定的词法结构
	public String getTextExprFromBaseFieldId(String fieldId) {
		// For example, "42" becomes "^C_42^", the same text getExpressText emits for a FIELD entry
		// with that id.
		return "^C_" + fieldId + "^";
	}

	// 得到文本表达式中的节点
	public ArrayList<NodeData> getExprNodeSequence(String textExpr) {

		ExpressionNode root = ExpressionBuilder.parseExpression(textExpr);
		ArrayList<NodeData> nodeSequence = new ArrayList<NodeData>();
		// Entries are appended in the order the tree is walked, so list order matches the
		// left-to-right order of the text.
		parseExpressionNode(root, nodeSequence);

		return nodeSequence;
	}

	// 从一组节点Data得到文本表达式
	public String getExpressText(List<NodeData> nodeDatas) {
		// Concatenates each entry's text in list order. An empty list yields "".
		StringBuffer sb = new StringBuffer();
		for (NodeData data : nodeDatas) {
			sb.append(getExpressText(data));
		}
		return sb.toString();
	}

	public String getExpressText(NodeData nodeData) {
		String result = "";

		// All of these display kinds share the table marker. Any type not matched below, including
		// a null type, yields "".
		if (StringUtil.equals("BASETABLE", nodeData.getType()) || StringUtil.equals("BASETABLE_REF", nodeData.getType()) || StringUtil.equals("KEYTABLE", nodeData.getType()) || StringUtil.equals("BASEVIEW", nodeData.getType()) || StringUtil.equals("BASEVIEW_REF", nodeData.getType())
				|| StringUtil.equals("BUSINESS_VIEW", nodeData.getType()) || StringUtil.equals("TEXT_BUSINESS_VIEW", nodeData.getType())) {
			result = "^T_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("FIELD", nodeData.getType()) || StringUtil.equals("JAVA_QUERY_DEFINE_FIELD", nodeData.getType()) || StringUtil.equals("BV_CALC_FIELD", nodeData.getType())
				|| StringUtil.equals("OUTPUT_FIELD", nodeData.getType()) || StringUtil.equals("BUSINESS_ATTRIBUTE", nodeData.getType()) || StringUtil.equals("CALC_FIELD", nodeData.getType())
				|| StringUtil.equals("BUSINESS_VIEW_FIELD", nodeData.getType()) || StringUtil.equals("THEME_ATTR", nodeData.getType())) {
			result = "^C_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("FILTER", nodeData.getType())) {
			result = "^I_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("CUSTOM_PARAMETER", nodeData.getType()) || StringUtil.equals("PARAM", nodeData.getType())) {
			result = "^P_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("FUNCTION", nodeData.getType())) {
			// No closing caret here: FUNCTION_LB adds "(" and FUNCTION_RB adds ")^". For example,
			// SUM, "(", FIELD 7, ")" rebuild as "^F_SUM(^C_7^)^".
			result = "^F_" + nodeData.getName();
		} else if (StringUtil.equals("FUNCTION_LB", nodeData.getType())) {
			result = nodeData.getName();
		} else if (StringUtil.equals("FUNCTION_RB", nodeData.getType())) {
			result = nodeData.getName() + "^";
		} else if (StringUtil.equals("QUERY", nodeData.getType())) {
			result = "^S_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("USER_PROP", nodeData.getType()) || StringUtil.equals("USER_PROPERTY", nodeData.getType())) {
			// User properties are written by name, not id; parsing emits type USER_PROPERTY.
			result = "^A_" + nodeData.getName() + "^";
		} else if (StringUtil.equals("RAWSQL_BUSINESS_VIEW", nodeData.getType())) {
			result = "^R_" + nodeData.getId() + "^";
		} else if (StringUtil.equals("TEXT", nodeData.getType())) {
			// Reverses the space to &nbsp; swap done when TEXT nodes are parsed.
			result = StringUtil.replace(nodeData.getLabel(), "&nbsp;", " ");
		} else if (StringUtil.equals("BR", nodeData.getType()))
			result = "\n";
		return result;
	}

	public boolean isBlank(String input) {
		// Only ordinary spaces are removed, so a string of tabs or newlines counts as not blank. A
		// null input throws NullPointerException.
		String replaceStr = input.replace(" ", "");
		return StringUtil.isNullOrEmpty(replaceStr);
	}

	/**
	 * Walks the sibling chain starting at node, appending one or more entries for each node. It
	 * recurses into child chains for containers. alias, label and data are reused from one node to
	 * the next.
	 */
	private void parseExpressionNode(Node node, ArrayList<NodeData> nodeSequence) {
		String alias = null;
		String label = null;
		NodeData data = null;

		while (node != null) {
			switch (node.getNodeType()) {
			case EXPRESSION:
			case FUNCTION_PARAM:
				// For a container, its first child's chain is walked and the method returns, so
				// siblings after the container are not visited in this call. The FUNCTION case
				// steps through its parameters itself.
				parseExpressionNode(node.getFirstChild(), nodeSequence);
				return;
			case TEXT:
				data = new NodeData();
				// Single line breaks become BR entries so the editor can show them; any other text
				// keeps its spaces as &nbsp;.
				if (node.getText().equals("\n") || node.getText().equals("\r") || node.getText().equals("\n\r")) {
					data.setType("BR");
				} else {
					data.setType("TEXT");
					data.setLabel(StringUtil.replace(node.getText(), " ", "&nbsp;"));
				}
				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case PARAM:
				ParamNode pNode = (ParamNode) node;
				// Parameters are looked up by id. If nothing is found, the next branches decide
				// the label.
				Parameter param = FreeQueryDAOFactory.getParameterDAO().load(pNode.getParamId());
				data = new NodeData();

				if (null != param) {
					alias = StringUtil.nullToEmpty(param.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(param.getName()) : alias;
				} else if (pNode.getParamId().startsWith("BusinessViewCustomParameter")) {// 自定义参数
					BusinessViewBO viewBO = null;
					try {
						String[] ids = pNode.getParamId().split("\\.");
						if (ids.length > 1) {
							viewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(ids[1]);
							BusinessViewCustomParameter customParam = viewBO.getWorkspace().getCustomParam(pNode.getParamId());
							if (customParam != null) {
								alias = StringUtil.nullToEmpty(customParam.getAlias());
								label = alias.equals("") ? StringUtil.nullToEmpty(customParam.getName()) : alias;
							} else {
								alias = "DeletedParam";
								label = "DeletedParam";
							}
						}
					} catch (QuararixException e) {
						// Only a deleted-view error is tolerated here; any other error code is
						// rethrown to the caller.
						if (!e.getErrorCode().equals(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)) {
							throw e;
						}
					}
				} else {
					alias = "DeletedParam";
					label = "DeletedParam";
				}

				data.setType("PARAM");
				data.setId(pNode.getParamId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case COLUMN:
				ColumnNode cNode = (ColumnNode) node;
				// The column id is resolved against runtime metadata. A miss labels the entry
				// DeletedField, but its id is kept so the text form stays unchanged.
				AbstractFieldBO field = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(cNode.getColumnId());
				data = new NodeData();

				if (null != field) {
					alias = StringUtil.nullToEmpty(field.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(field.getName()) : alias;
				} else {
					alias = "DeletedField";
					label = "DeletedField";
				}

				data.setType("FIELD");
				data.setId(cNode.getColumnId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case FUNCTION:
				FunctionNode fNode = (FunctionNode) node;
				// The node text is stored as both name and label, because getExpressText builds
				// ^F_ from the name.
				label = fNode.getText();
				data = new NodeData();

				data.setType("FUNCTION");
				data.setId(fNode.getFunctionId());
				data.setName(label);
				data.setLabel(label);

				nodeSequence.add(data);

				data = new NodeData();
				data.setType("FUNCTION_LB");
				data.setName("(");
				data.setLabel("(");

				nodeSequence.add(data);

				Node fpNode = node.getFirstChild();
				while (null != fpNode) {
					// Each parameter is parsed in turn. For a FUNCTION_PARAM, the recursive call
					// handles only that parameter's own children.
					parseExpressionNode(fpNode, nodeSequence);

					fpNode = fpNode.getNextSibling();
					// 避免最后一个参数后面出现空格，出现这个空格因为表达式中多个参数的情况，参数是FunctionParamNode类型并且最后一个参数为空格，这时多存入了一个逗号
					if (null == fpNode || (fpNode.getNodeType() == NodeType.TEXT && isBlank(fpNode.getText()))) {
						continue;
					} else if (fpNode.getNodeType() == NodeType.FUNCTION_PARAM) {
						Node paramFirstChild = fpNode.getFirstChild();
						if (paramFirstChild.getNodeType() == NodeType.TEXT && isBlank(paramFirstChild.getText())) {
							continue;
						}
						// 构造逗号分隔符
						data = new NodeData();
						data.setType("TEXT");
						data.setLabel(",");

						nodeSequence.add(data);
						continue;
					}

					// 构造逗号分隔符
					data = new NodeData();
					data.setType("TEXT");
					data.setLabel(",");

					nodeSequence.add(data);
				}

				data = new NodeData();
				// The closing bracket entry is added after all parameters, even when the function
				// has none.
				data.setType("FUNCTION_RB");
				data.setName(")");
				data.setLabel(")");

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case TABLE:
				TableNode tNode = (TableNode) node;
				AbstractTable table = null;
				try {
					table = MetaDataRuntimeContext.getInstance().searchInnerTable(tNode.getTableId());
				} catch (QuararixException e) {
					// A table in a deleted business view is treated like a missing table and
					// labelled DeletedTable. Any other error is rethrown.
					if (e.getErrorCode() == FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)
						table = null;
					else
						throw e;
				}
				data = new NodeData();

				if (null != table) {
					alias = StringUtil.nullToEmpty(table.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(table.getName()) : alias;
				} else {
					alias = "DeletedTable";
					label = "DeletedTable";
				}

				// Every table node becomes BASETABLE, whatever its source kind, and getExpressText
				// writes it back as ^T_id^.
				data.setType("BASETABLE");
				data.setId(tNode.getTableId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case SUBQUERY:
				SubQueryNode sNode = (SubQueryNode) node;
				// A missing subquery is labelled DeletedQuery, and its id is kept for the round
				// trip.
				AbstractQuery query = MetaDataRuntimeContext.getInstance().searchQuery(sNode.getSubQueryId());
				data = new NodeData();
				if (null != query) {
					alias = StringUtil.nullToEmpty(query.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(query.getName()) : alias;
				} else {
					alias = "DeletedQuery";
					label = "DeletedQuery";
				}

				data.setType("QUERY");
				data.setId(sNode.getSubQueryId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case PARAM_IGNORE_AREA:
				data = new NodeData();

				data.setType("TEXT");
				// The content of this area is wrapped in literal "{[" and "]}" TEXT entries, which
				// getExpressText copies back unchanged.
				data.setLabel("{[");

				nodeSequence.add(data);

				parseExpressionNode(node.getFirstChild(), nodeSequence);

				data = new NodeData();

				data.setType("TEXT");
				data.setLabel("]}");

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case USER_PROP:
				UserPropNode aNode = (UserPropNode) node;
				// User properties are matched by name, not id. When none is found, the id is set
				// to "DeletedProp" but the original name is kept, so the text rebuilds as the same
				// ^A_name^.
				UserProperty prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(aNode.getPropName());

				data = new NodeData();

				if (null != prop) {
					alias = StringUtil.nullToEmpty(prop.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(prop.getName()) : alias;

					data.setId(prop.getId());
					data.setName(prop.getName());
				} else {
					alias = "DeletedProp_" + aNode.getPropName();
					label = "DeletedProp_" + aNode.getPropName();

					data.setId("DeletedProp");
					data.setName(aNode.getPropName());
				}

				data.setType("USER_PROPERTY");
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case FILTER:
				FilterNode iNode = (FilterNode) node;
				// Filters are loaded by id; a miss gives the DeletedFilter label.
				Filter filter = FreeQueryDAOFactory.getFilterDAO().load(iNode.getFilterId());
				data = new NodeData();

				if (null != filter) {
					alias = StringUtil.nullToEmpty(filter.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(filter.getName()) : alias;
				} else {
					alias = "DeletedFilter";
					label = "DeletedFilter";
				}

				data.setType("FILTER");
				data.setId(iNode.getFilterId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;

			case RAWSQLQUERY:
				RAWSQLQueryNode rNode = (RAWSQLQueryNode) node;
				BusinessViewBO viewBO = null;
				try {
					viewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(rNode.getQueryId());
				} catch (QuararixException e) {
					// As with custom parameters, only a deleted-view error is tolerated, and
					// viewBO then stays null, giving the DeletedQuery label.
					if (!e.getErrorCode().equals(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)) {
						throw e;
					}
				}

				data = new NodeData();
				if (null != viewBO) {
					alias = StringUtil.nullToEmpty(viewBO.getAlias());
					label = alias.equals("") ? StringUtil.nullToEmpty(viewBO.getName()) : alias;
				} else {
					alias = "DeletedQuery";
					label = "DeletedQuery";
				}

				// This type maps back to the ^R_ marker in getExpressText.
				data.setType("RAWSQL_BUSINESS_VIEW");
				data.setId(rNode.getQueryId());
				data.setLabel(label);

				nodeSequence.add(data);

				node = node.getNextSibling();
				break;
			default:
				// 未处理的节点类型直接跳过
				node = node.getNextSibling();
				break;
			}
		}

	}
}
