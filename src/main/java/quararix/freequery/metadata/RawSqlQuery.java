/*
 * Holds a business view's free-text SQL query and turns it into up to three expressions: prepare
 * statements, one output statement and clean-up statements. parseExpression keeps the raw text and
 * replaces each nested raw-SQL query item with its SQL. splitExp then splits the result into
 * statements and picks the output statement. getSQLPart joins the three parts back into one SQL
 * string, and getSelectFields reads the result columns from the output part only. The raw text is
 * what getXmlNode saves, and the constructor re-parses and re-splits it when reading it back.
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
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.RAWSQLQueryItem;
import quararix.freequery.expression.TextQueryColumnParser;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.QueryRelationType;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SQLPartUtil;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class RawSqlQuery extends AbstractQuery {
	private Expression prepareExp;
	private Expression outputExp;
	private Expression cleanUpExp;
	/**
	 * Raw text as entered, before nested queries are expanded; getPreviewSql, getXmlNode and
	 * getExprNodeSequence all start from it.
	 */
	private String expressionText="";
	public RawSqlQuery(BusinessViewBO par) {
		super();
		this.setPar(par);
	}
	
	/**
	 * A blank id is filled once as "TextQuery.<view id>.<uuid>" and then kept, so repeated calls
	 * return the same value.
	 */
	public String getId() {
		if (this.id==null || "".equals(this.id.trim())) {
			this.id="TextQuery."+getBizViewId()+"."+UUIDGenerator.generate();
		}
		return this.id;
	}
	
	private String getBizViewId(){
		String bvId=null;
		if(getPar()==null){
			// The literal "null" stands in for the view id when there is no parent view.
			bvId="null";
		}else{
			bvId=getPar().getId();
		}
		return bvId;
	}
	
	public QueryType getQueryType() {
		return QueryType.RAWSQL;
	}
	
	public RawSqlQuery(Element queryNode,BusinessViewBO par) {
		super();
		this.setPar(par);
		this.id=queryNode.getAttribute("id");
		this.name=queryNode.getAttribute("name");
		this.alias=queryNode.getAttribute("alias");
		this.desc=queryNode.getAttribute("desc");
		// Enum valueOf throws IllegalArgumentException unless the attribute names a
		// QueryRelationType constant exactly.
		this.queryRelation=QueryRelationType.valueOf(queryNode.getAttribute("query-relation")); 
		Element tmpNode=(Element)queryNode.getElementsByTagName("expression").item(0);
		String sql=tmpNode.getAttribute("TextValue");
		// Parsing must come before splitting, because parsing also stores the raw text that
		// getXmlNode writes back.
		sql=parseExpression(sql);
		splitExp(sql);
	}

	public String parseExpression(String expText) {
		this.expressionText=expText;
		Expression exp=new Expression(expText,getBizViewId());
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<exp.getExpressionItems().size();i++ ) {
			IExpressionItem item=exp.getExpressionItems().get(i);
			// Nested raw-SQL query items become their own SQL; every other item is copied as its
			// source text span.
			if(item instanceof RAWSQLQueryItem){
				String sqlStr=item.getSQLPart().getSqlStr();
				sb.append(sqlStr);
			}else{
				sb.append(exp.getExpressionText(i,i+1));
			}
		}
		return sb.toString();
	}
	/**
	* @return SQL语句的预览
	*/
	public String getPreviewSql(int deep) {
		Expression exp=new Expression(this.expressionText,getBizViewId());
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<exp.getExpressionItems().size();i++ ) {
			IExpressionItem item=exp.getExpressionItems().get(i);
			if(item instanceof RAWSQLQueryItem){
				RAWSQLQueryItem rawSQLItem=(RAWSQLQueryItem)item;
				// Each nested query is framed by marker lines of dashes, its view alias and a
				// localized start or end label, and its own preview is built one level deeper.
				sb.append(generalRemark(deep)+rawSQLItem.getQuery().getPar().getAlias() + "  "+StringUtil.getLanguageValue("Start1")+"\n");
				String sqlStr=rawSQLItem.getPreviewSql(deep+1);
				// Strips every trailing ";" or ";\n", so "x;\n;" becomes "x"; a single ";\n" is
				// then added unless the text already ends with a nested end marker.
				while(sqlStr.endsWith(";\n")||sqlStr.endsWith(";")){
					if(sqlStr.endsWith(";\n")){
						sqlStr=sqlStr.substring(0,sqlStr.length()-2);
					}
					else if(sqlStr.endsWith(";")){
						sqlStr=sqlStr.substring(0,sqlStr.length()-1);
					}
				}
				sb.append(sqlStr);
				if (!sb.toString().endsWith(StringUtil.getLanguageValue("End") + "\n")) {
					sb.append(";\n");
				}
				sb.append(generalRemark(deep)+rawSQLItem.getQuery().getPar().getAlias() + "  "+StringUtil.getLanguageValue("End")+"\n");
			}else{
				String expText=exp.getExpressionText(i,i+1).trim();
				// A final literal item holding only a semicolon is dropped from the preview.
				if(i==exp.getExpressionItems().size()-1&&(StringUtil.equals(expText, ";\n")||StringUtil.equals(expText, ";"))){

				}else{
					sb.append(exp.getExpressionText(i,i+1));
				}
			
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Writes deep+1 groups of four dashes: deep 0 gives "----", deep 2 gives twelve dashes, and a
	 * negative depth gives an empty string.
	 */
	private String generalRemark(int deep){
		StringBuffer sb=new StringBuffer();
		int tempDeep=deep;
		while(tempDeep>=0){
			sb.append("----");
			tempDeep--;
		}
		return sb.toString();
	}
	public String getParsedExpressionText() {
		return parseExpression(getExpressionText());
	}
	/**
	 * 语句分段
	 */
	
	private void splitExp(String sql){
		// isComplexSql becomes true if any statement is complex SQL, not only the output
		// statement.
		String[]sqlList=sql.split(SQLSplitRegex.SPLIT_REGEX_STRING);
		this.isComplexSql=false;
		this.isComplexQuery=false;
		for(String sqlSplit:sqlList){
			if(SQLPartUtil.isComplexSql(sqlSplit)){
				this.isComplexSql=true;
				break;
			}
		}
		String elemType=null;
		if(getPar()!=null) {
			String dsId = getPar().getDataSourceID();
			ICatalogElement elem = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(dsId);
			if(elem != null) {
				elemType = elem.getType();
			}
		}
		boolean isScriptDatasource=StringUtil.equals(CatalogElementType.SCRIPTDATASOURCE.toString(), elemType);
		// Scans back from the last statement, skipping empty ones and ones SQLPartUtil calls
		// complex queries. The first remaining one is the output statement. With pieces A, B, C
		// where C is empty, B is the output, A goes to prepare and C goes to clean-up.
		int len = sqlList.length-1;
		if(len>0){
			while(len>=0 && (StringUtil.isNullOrEmpty(sqlList[len]) || SQLPartUtil.isComplexQuery(sqlList[len]))){
				len--;
				//查询语句至少是一条.
				if(len<0&&!isScriptDatasource)	throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL);
			}
		}else if(!isScriptDatasource&&SQLPartUtil.isComplexQuery(sql)){
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SELECT_FIELD_NULL);
		}

		prepareExp=null;
		cleanUpExp=null;
		// Only a script data source can reach this case; every statement goes into prepare and the
		// output expression is empty.
		if (len < 0) {
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < sqlList.length; i++)
				buff.append(sqlList[i]).append(";\n");
			this.prepareExp = new Expression(buff.toString(), getBizViewId());
			this.outputExp = new Expression("", getBizViewId());
		} else {
			// 添加前面的Prepare段
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < len; i++)
				buff.append(sqlList[i]).append(";\n");
			if (buff.length() > 0)
				this.prepareExp = new Expression(buff.toString(), getBizViewId());
			// 添加中间部分的查询段,只允许有一段查询段
			// 脚本数据源输出段最后可以不要加“;”
			if(isScriptDatasource && sqlList[len] != null && !sqlList[len].endsWith(";"))
				this.outputExp = new Expression(sqlList[len] + ";", getBizViewId());
			else
				this.outputExp = new Expression(sqlList[len], getBizViewId());
			if (SQLPartUtil.isComplexSql(sqlList[len])) {
				this.isComplexQuery = true;
			}
			
			// Rejects SQL whose output statement references a view that can reach the parent view
			// again.
			if (this.isReachable(getPar().getId())) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_REFERENCE_RECURSIVELY);
			}

			// 添加后面的CleanUp段
			buff.setLength(0);
			for (int i = len + 1; i < sqlList.length; i++)
				buff.append(sqlList[i]).append(";\n");
			if (buff.length() > 0)
				this.cleanUpExp = new Expression(buff.toString(), getBizViewId());
		}
		// Clears the runtime context's shared request-parameter counter map before the output
		// parameters are converted under the parent view's id.
		MetaDataRuntimeContext.getInstance().getRequestParamIndexCounterMap().clear();
		this.outputExp.changeParamToOutputParam(getPar().getId(), new HashMap<String,String>());
	}

	public Element getXmlNode(Document doc){
		Element rtn = doc.createElement("query");
		rtn.setAttribute("id",this.id);
		rtn.setAttribute("name",this.name);
		rtn.setAttribute("alias",this.alias);
		rtn.setAttribute("desc",this.desc);
		rtn.setAttribute("type",QueryType.RAWSQL.toString());
		rtn.setAttribute("query-relation", this.queryRelation.toString());
		// A query cleared through setExpressionText cannot be saved and raises
		// BUSINESSVIEW_SQL_EMPTY.
		if(this.outputExp==null) throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_SQL_EMPTY);
		Element exprElement = doc.createElement("expression");
		exprElement.setAttribute("TextValue",getExpressionText());
		rtn.appendChild(exprElement);
		return rtn;
	}

	public SQLPart getSQLPart() {
		if(this.outputExp == null) return new SQLPart(SQLPartType.SQLQUERY, "");
		StringBuilder buff = new StringBuilder();
		if(this.prepareExp != null) buff.append(this.prepareExp.getSQLPart().getSqlStr());
		String outputSql = this.outputExp.getSQLPart().getSqlStr();
		buff.append(outputSql);
		// the output statement of a script data source ends with ";" already
		if(this.cleanUpExp != null) buff.append(outputSql.endsWith(";") ? "" : ";\n").append(this.cleanUpExp.getSQLPart().getSqlStr());
		return new SQLPart(SQLPartType.SQLQUERY, buff.toString());
	}
	
	
	public java.util.Set<String> getParameterIDList() {
		// The set merges parameter ids from all three parts, so an id used in several parts
		// appears once.
		java.util.Set<String>  all = new HashSet<String>();
		if(this.prepareExp != null) all.addAll(this.prepareExp.getParameterIDs());
		if(this.outputExp != null) all.addAll(this.outputExp.getParameterIDs());
		if(this.cleanUpExp != null) all.addAll(this.cleanUpExp.getParameterIDs());
		return all;
	}
	
	
	public void	setExpressionText(String expText) {
		// Marks the select fields as stale whether or not the text is blank. A blank text clears
		// only the output, which makes getSQLPart return empty SQL.
		setSelectFieldsChanged(true);
		if(expText == null || "".equals(expText.trim())){
			this.outputExp = null;
		}else{
			splitExp(parseExpression(expText));
		}
	}
	
	public String getExpressionText() {
		return this.expressionText;
	}

	public Expression getExpression () {
		Expression exp = new Expression("", getBizViewId());
		if(this.prepareExp != null) exp.addExpressionItem(this.prepareExp);
		exp.addExpressionItem(this.outputExp);
		if(this.cleanUpExp != null) exp.addExpressionItem(this.cleanUpExp);
		return exp;
	}
	public List<AbstractFieldBO> getSelectFieldsWithIdentifierQuoteString(String identifierQuoteString) {
		// Clears the stale flag that setExpressionText sets.
		setSelectFieldsChanged(false);
		if(this.outputExp==null){
			return new ArrayList<AbstractFieldBO>();
		}
		List<String[]> tmpList=TextQueryColumnParser.parseExpression(this.outputExp.getExpressionText());
		List<AbstractFieldBO> rtn=new ArrayList<>();
		if(tmpList == null){
			return rtn;
		}
		for(String[] tmp:tmpList){
			String name=tmp[0];
			String alias=tmp[1];
			// 去掉字段名和别名两端的标识符引用符
			if (name.startsWith(identifierQuoteString)&&name.endsWith(identifierQuoteString)) {
				name = name.replace(identifierQuoteString, "");
			}
			if (alias.startsWith(identifierQuoteString)&&alias.endsWith(identifierQuoteString)) {
				alias = alias.replace(identifierQuoteString, "");
			}
			TextFieldBO tmpField=new TextFieldBO(name);
			tmpField.setAlias(alias);
			rtn.add(tmpField);
		}

		return rtn;
	}
	public List<AbstractFieldBO> getSelectFields() {
		return getSelectFieldsWithIdentifierQuoteString("");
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

	public boolean isReachable(String bizViewId){
		// Checks only business views that appear directly in the output expression; prepare and
		// clean-up parts are not searched.
		for(IExpressionItem exprItem : outputExp.getExpressionItems()){
			if(exprItem instanceof BusinessViewBO){
				BusinessViewBO bizViewBO = (BusinessViewBO)exprItem;
				if (bizViewBO.isReachable(bizViewId)) return true;
			}
		}
		return false;
	}

	public List<NodeData> getExprNodeSequence(){
		ExpressionService es = ExpressionService.getInstance();
		return es.getExprNodeSequence(getExpressionText());
	}

	/**
	 * Both flags are reset and set again by splitExp. isComplexQuery is true only when the chosen
	 * output statement is complex SQL.
	 */
	private boolean isComplexSql = false;
	public boolean isComplexSql(){
		return this.isComplexSql;
	}

	private boolean isComplexQuery = false;
	public boolean isComplexQuery(){
		return this.isComplexQuery;
	}


}
