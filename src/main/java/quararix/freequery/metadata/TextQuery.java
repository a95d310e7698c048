/*
 * Represents a business view query written as SQL text and keeps it as three expressions: the
 * statements before the last one that begins with select, sel or with (prepare), that statement
 * itself (output), and the statements after it (cleanup). Text comes in through the XML
 * constructor or setExpressionText, both of which resplit it with splitExp. It goes back out
 * joined in prepare, output, cleanup order through getExpressionText, getSQLPart, getExpression
 * and getXmlNode. Select fields and the recursion check look only at the output expression, and
 * the identifier quote used to strip column names is looked up once from the parent view's data
 * source and then cached.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.TextQueryColumnParser;
import quararix.freequery.repository.DataSource;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SQLPartType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 自由查询视图的查询对象 - SQL语句类型
 *
 */
public class TextQuery extends AbstractQuery {
	
	/**
	 * Statements before the output statement, each followed by ";\n"; null when there are none.
	 */
	private Expression prepareExp;
	/**
	 * Null only after setExpressionText with blank text; splitExp always sets it, to an empty
	 * expression when no output statement is found.
	 */
	private Expression outputExp;
	private Expression cleanUpExp;
	/**
	 * Null means not looked up yet; an empty string means the data source had no quote, which
	 * stops the lookup from repeating.
	 */
	private String identityQuote = null;
	
	public TextQuery(BusinessViewBO par) {
		setPar(par);
	}
	
	@Override
	public String getId() {
		// The id is generated on first use, such as "TextQuery.<view id>.<uuid>", with the literal
		// "null" as the view id when there is no parent.
		if(id == null || "".equals(id.trim())) {
			id = "TextQuery." + getBizViewId() + "." + UUIDGenerator.generate();
		}
		return id;
	}
	
	private String getBizViewId() {
		String bvId = null;
		if (getPar() == null) {
			bvId = "null";
		} else {
			bvId = getPar().getId();
		}
		return bvId;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.TEXT;
	}
	
	public TextQuery(Element queryNode, BusinessViewBO par) {
		setPar(par);
		id = queryNode.getAttribute("id");
		name = queryNode.getAttribute("name");
		alias = queryNode.getAttribute("alias");
		desc = queryNode.getAttribute("desc");
        // Enum.valueOf throws IllegalArgumentException when the attribute is missing or is not a
        // constant name.
        queryRelation = QueryRelationType.valueOf(queryNode.getAttribute("query-relation"));
		Element tmpNode = (Element)(queryNode.getElementsByTagName("expression").item(0));
		String sql = tmpNode.getAttribute("TextValue");
		splitExp(sql);
	}
	
	protected String filterIndentityQuote(String str) {
		if(!StringUtil.isNullOrEmpty(str)){
			if(identityQuote == null) {
				String bizViewId = getBizViewId();
				// The view is fetched by id through the service, not taken directly from the
				// parent, and its data source gives the quote.
				BusinessViewBO bizView = BusinessViewService.getInstance().getBusinessViewBOById(bizViewId);
				DataSource ds = bizView.getDataSource();
				if(ds != null) {
					identityQuote = ds.getIdentifierQuoteString();
				}
				if(identityQuote == null){
					identityQuote = "";
				}
			}
			if(!StringUtil.isNullOrEmpty(identityQuote)) {
				String identity = identityQuote;
				// One leading and one trailing quote are removed only when both are present: with
				// quote " the text "NAME" becomes NAME, while "NAME stays unchanged.
				if(str.matches("^"+identity+".*"+identity+"$")) {
					str = str.replaceFirst("^"+identity, "").replaceFirst(identity+"$", "");
				}
			}
		}
		return str;
	}
	
	private void splitExp(String sql) {
		String[] sqlList = sql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		int len = sqlList.length-1;
		String sqlStr = "";
		if (len >= 0) {
			sqlStr = sqlList[len].trim().toLowerCase();
		}
		// Scans backward for the last non-empty piece whose trimmed lowercase text starts with
		// select, sel or with followed by a space or newline; if the split gives [create t, select
		// * from t, drop t], len ends at 1.
		while (len>=0 && 
			    (StringUtil.isNullOrEmpty(sqlList[len]) ||
			    !(sqlStr.startsWith("select ") ||
			    sqlStr.startsWith("select\n") ||
			    sqlStr.startsWith("sel ") ||
			    sqlStr.startsWith("sel\n") ||
			    sqlStr.startsWith("with\n") ||
			    sqlStr.startsWith("with ")))) {
			if (--len>=0) {
				sqlStr = sqlList[len].trim().toLowerCase();
			} else {
				sqlStr = "";
			}
		}
		
		// Reset so a resplit keeps no prepare or cleanup part from earlier text.
		prepareExp = null;
		cleanUpExp = null;
		// With no output statement every piece is dropped, leaving only an empty output
		// expression.
		if (len < 0) {
			outputExp = new Expression("", getBizViewId());
		} else {
			StringBuilder buff = new StringBuilder();
			for (int i=0; i<len; i++) {
				buff.append(sqlList[i]).append(";\n");
			}
			if (buff.length() > 0) {
				prepareExp = new Expression(buff.toString(), getBizViewId());
			}
			outputExp = new Expression(sqlList[len], getBizViewId());
			// Must come after outputExp is assigned, because isReachable walks its items; it
			// throws when the parent view can be reached again through a view referenced in the
			// output SQL.
			if(isReachable(getPar().getId())) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_REFERENCE_RECURSIVELY);
			}
			buff.setLength(0);
			for (int i=len+1; i<sqlList.length; i++) {
				buff.append(sqlList[i]).append(";\n");
			}
			if (buff.length() > 0) {
				cleanUpExp = new Expression(buff.toString(), getBizViewId());
			}
		}
		
		// Requires a parent view: getPar() is dereferenced here, whereas getBizViewId tolerates
		// null.
		MetaDataRuntimeContext.getInstance().getRequestParamIndexCounterMap().clear();
		outputExp.changeParamToOutputParam(getPar().getId(), new HashMap<>());
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement("query");
		rtn.setAttribute("id", id);
		rtn.setAttribute("name", name);
		rtn.setAttribute("alias", alias);
		rtn.setAttribute("desc", desc);
		rtn.setAttribute("type", QueryType.TEXT.toString());
        rtn.setAttribute("query-relation", queryRelation.toString());
        // Fails here rather than inside getExpressionText, which needs a non-null output
        // expression.
        if (outputExp == null) {
        	throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SQL_EMPTY);
        }
		Element exprElement = doc.createElement("expression");
		exprElement.setAttribute("TextValue", getExpressionText());
		rtn.appendChild(exprElement);
		return rtn;
	}

	/**
	 * The SQL is joined in prepare, output, cleanup order. The output SQL gets a separator appended
	 * here only when a cleanup part follows it.
	 */
	public SQLPart getSQLPart() {
		if (outputExp==null) {
			return new SQLPart(SQLPartType.SQLQUERY, "");
		}
		StringBuilder buff = new StringBuilder();
		// Prepare text already ends with ";\n" after each statement, so no separator is added
		// before the output part.
		if (prepareExp != null) {
			buff.append(prepareExp.getSQLPart().getSqlStr());
		}
		buff.append(outputExp.getSQLPart().getSqlStr());
		if (cleanUpExp != null) {
			buff.append(";\n");
			buff.append(cleanUpExp.getSQLPart().getSqlStr());
		}
		return new SQLPart(SQLPartType.SQLQUERY, buff.toString());
	}

	@Override
	public Set<String> getParameterIDList() {
		// The set merges the same parameter id used in several parts.
		Set<String> all = new HashSet<String>();
		if(prepareExp != null) {
			all.addAll(prepareExp.getParameterIDs());
		}
		if(outputExp != null) {
			all.addAll(outputExp.getParameterIDs());
		}
		if(cleanUpExp != null) {
			all.addAll(cleanUpExp.getParameterIDs());
		}
		return all;
	}

	public void setExpressionText(String expText) {
		// The flag is set even for blank text; getSelectFields clears it.
		setSelectFieldsChanged(true);
		if (expText != null && !"".equals(expText.trim())) {
			splitExp(expText);
		} else {
			// Only the output part is cleared; prepare and cleanup keep their earlier values.
			outputExp = null;
		}
	}
	
	public String getExpressionText() {
		StringBuilder buff = new StringBuilder();
		if (prepareExp != null) {
			buff.append(prepareExp.getExpressionText());
		}
		// ";\n" always follows the output statement, so the text splits back into the same three
		// parts when reloaded from XML.
		buff.append(outputExp.getExpressionText()).append(";\n");
		if (cleanUpExp != null) {
			buff.append(cleanUpExp.getExpressionText());
		}
		return buff.toString();
	}
	@Override
	public Expression getExpression() {
		Expression exp = new Expression("", getBizViewId());
		if (prepareExp != null) {
			exp.addExpressionItem(prepareExp);
		}
		exp.addExpressionItem(outputExp);
		if (cleanUpExp != null) {
			exp.addExpressionItem(cleanUpExp);
		}
		return exp;
	}

	@Override
	public List<AbstractFieldBO> getSelectFields() {
		setSelectFieldsChanged(false);
		if (outputExp == null) {
			return new ArrayList<AbstractFieldBO>();
		}
		// Each parsed entry holds the column name at index 0 and the alias at index 1, and each is
		// stripped of identifier quotes.
		List<String[]> tmpList = TextQueryColumnParser.parseExpression(outputExp.getExpressionText());
		List<AbstractFieldBO> rtn = new ArrayList<AbstractFieldBO>();
		if (tmpList == null) {
			return rtn;
		}
		for (String[] tmp : tmpList) {
			TextFieldBO tmpField = new TextFieldBO(filterIndentityQuote(tmp[0]));
			tmpField.setAlias(filterIndentityQuote(tmp[1]));
			rtn.add(tmpField);
		}
		return rtn;
	}

	public Expression getPrepareExp() {
		return prepareExp;
	}

	public Expression getOutputExp() {
		return outputExp;
	}

	public Expression getCleanUpExp() {
		return cleanUpExp;
	}

	@Override
	public boolean isReachable(String bizViewId) {
		// Only the output expression's items are checked, not prepare or cleanup.
		for(IExpressionItem exprItem : outputExp.getExpressionItems()) {
			if(exprItem instanceof BusinessViewBO) {
				BusinessViewBO bizViewBO = (BusinessViewBO)exprItem;
				if(bizViewBO.isReachable(bizViewId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * 分析表达式
	 */
	public List<NodeData> getExprNodeSequence() {
		ExpressionService es = ExpressionService.getInstance();
		return es.getExprNodeSequence(getExpressionText()); 
	}
	
	/**
	 * 设置标识的引用符
	 */
	public void setIdentityQuote(String identityQuote) {
		// Setting a value before getSelectFields skips the data source lookup; setting null forces
		// a fresh lookup.
		this.identityQuote = identityQuote;
	}
	
	/**
	 * 与上面的setIdentityQuote成对使用
	 */
	public String getIdentityQuote() {
		return this.identityQuote;
	}
}
