/*
 * Lets a raw-SQL query act as an expression term, identified by the id of its business view. The
 * view's main query is looked up on first use and cached, and SQL text and preview SQL are read
 * from it. A view that has been deleted is treated as absent, so the term then gives empty SQL.
 */
package quararix.freequery.expression;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ast.RAWSQLQueryNode;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.SQLPartType;

public class RAWSQLQueryItem implements IExpressionItem{
	private AbstractQuery query;
	private String bizViewId;
	/**
	 * Returns the business view id, the same value as getBusinessViewId.
	 */
	public String getQueryId() {
		return bizViewId;
	}
	@SuppressWarnings("unused")
	private RAWSQLQueryItem(){
		
	}
	public RAWSQLQueryItem(String bizViewId){
		this.bizViewId=bizViewId;
	}
	public RAWSQLQueryItem(RAWSQLQueryNode node) {
		bizViewId=node.getQueryId();
	}
	/**
	 * If the view is missing or deleted, query stays null, so each later call repeats the lookup.
	 */
	public AbstractQuery getQuery(){
		if(query==null){
			try{
			BusinessViewBO viewBO =MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId); 
			if(viewBO!=null)
				query=viewBO.getMainQuery();
			}catch(QuararixException e){
				// Only the deleted-view error is swallowed; any other error code is rethrown to
				// the caller.
				if(!e.getErrorCode().equals(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)){
					throw e;
				}
			}
		}
		return query;
	}
	public SQLPart getSQLPart() {
		// The cast throws ClassCastException if the view's main query is not a RawSqlQuery.
		RawSqlQuery query=(RawSqlQuery)getQuery();
		String expStr = "";
		if(query!=null){
			expStr=query.getParsedExpressionText();
		}
		return new SQLPart(SQLPartType.SQLQUERY, expStr);
	}
	
	public String getPreviewSql(int deep) {
		RawSqlQuery query=(RawSqlQuery)getQuery();
		String expStr = "";
		if(query!=null){
			expStr=query.getPreviewSql(deep);
		}
		return expStr;
		
	}
	public String getBusinessViewId() {
		return bizViewId;
	}
}
