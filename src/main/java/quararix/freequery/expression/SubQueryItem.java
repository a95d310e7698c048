/*
 * Lets a saved query act as a parenthesized subquery inside an expression. The query is looked up
 * by id on first use and cached, and its expression's SQL is wrapped and retyped as a subquery
 * part.
 */
package quararix.freequery.expression;

import quararix.freequery.expression.ast.SubQueryNode;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.SQLPartType;

public class SubQueryItem implements IExpressionItem {
	private AbstractQuery query;
	private String queryId;
	public String getQueryId() {
		return queryId;
	}
	@SuppressWarnings("unused")
	private SubQueryItem(){
		
	}
	public SubQueryItem(String queryId){
		this.queryId=queryId;
	}
	public SubQueryItem(SubQueryNode node) {
		this.queryId=node.getSubQueryId();
	}
	public AbstractQuery getQuery(){
		if(query==null){
			query = MetaDataRuntimeContext.getInstance().searchQuery(queryId); 
		}
		return query;
	}
	public SQLPart getSQLPart() {
		SQLPart rtn=getQuery().getExpression().getSQLPart();
		// Wrapping keeps it a single operand, so "select a from t" becomes "(select a from t)".
		rtn.setSqlStr("(" + rtn.getSqlStr() +")");//子查询加括号
		rtn.setType(SQLPartType.SQLSUBQUERY);
		return rtn;
	}
	public String getBusinessViewId(){
		// Loads the query on demand; the result is null if no query with that id is found.
		getQuery();
		return this.query==null ? null :this.query.getViewId();
	}
}
