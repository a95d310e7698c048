/*
 * Pool key for one SQL result set. The constructor resolves the business view, picks its database
 * credentials and renders the full SQL from the view's table expression and the given state.
 * equals and hashCode let the pool match keys by content, and the two identity strings are built
 * once and serve the named caches; HSQLDBFileManager hashes the HSQL one into its file cache keys.
 */
package quararix.pool;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.SimpleFilter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.util.StringUtil;

public class DBSQLResultStoreKey {
    String bizViewId;
    BusinessViewState businessViewState;
    String expression;
    String dbUserName;
    String dbPassword;
    SimpleFilter simpleFilter;  //是否存在快捷过滤条件
    boolean isTotalRow = false;
	private String cacheIdentity;
	private String hsqlUseFileCacheIdentity;

    public DBSQLResultStoreKey(String businessViewId, BusinessViewState state){
        this(businessViewId,state,false);
    }
    public DBSQLResultStoreKey(String businessViewId, BusinessViewState state, boolean isTotalRow){
        this.bizViewId = businessViewId;
        // The id must resolve to a view here, since its table expression is read below in every
        // case.
        BusinessViewBO businessViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(businessViewId);
        // With no data source both credentials stay null; DYNAMIC authentication takes the dynamic
        // user and password, and any other type takes the fixed ones.
        if (businessViewBO.getDataSource() != null) {
            String authType = businessViewBO.getDataSource().getAuthenticationType();
            if (StringUtil.equals(authType, "DYNAMIC")) {
                dbUserName = businessViewBO.getDataSource().getDynamicUser();
                dbPassword = businessViewBO.getDataSource().getDynamicPassword();
            } else {
                dbUserName = businessViewBO.getDataSource().getUser();
                dbPassword = businessViewBO.getDataSource().getPassword();
            }
        }
        this.expression = SQLBuilder.getFullRawSQL(businessViewBO.getTableExpression(), state);
        this.simpleFilter = state.getSimpleFilter();
        this.businessViewState = state;
        this.isTotalRow = isTotalRow;
    }

    public boolean equals(Object obj){
        if (obj!= null && obj instanceof DBSQLResultStoreKey) {
            DBSQLResultStoreKey key = (DBSQLResultStoreKey) obj;
            if (key == this) {
                return true;
            }


            // Keys match only when view, rendered SQL, state, credentials, total-row flag and
            // quick filter all agree; the filter may be null on either side.
            if (key.bizViewId.equals(this.bizViewId) &&
                key.expression.equals(this.expression) &&
                key.businessViewState.equals(this.businessViewState) &&
                StringUtil.equals(key.dbUserName, this.dbUserName) &&
                StringUtil.equals(key.dbPassword, this.dbPassword) &&
                key.isTotalRow == isTotalRow &&
                (key.simpleFilter == null ? this.simpleFilter == null : key.simpleFilter.equals(this.simpleFilter))) {
                return true;
            }

        }
        return false;
    }

    public int hashCode(){
        // Hashing on the view id alone stays consistent with equals, since equal keys share that
        // id; every key of one view lands in the same bucket.
        return this.bizViewId.hashCode();
    }

    public String getCacheIdentity() {
    	// Built on first call and then reused, so later changes to the package-visible fields do
    	// not reach it.
    	if(cacheIdentity == null)
    		cacheIdentity = new StringBuffer().append(bizViewId)
					            .append(this.businessViewState.getCacheIdentity())
					            .append(expression)
					            .append(dbUserName)
					            .append(dbPassword)
					            .append(isTotalRow)
					            .append(simpleFilter).toString();
    	return cacheIdentity;
    }

    public String toString(){
        return expression;
    }
    
    public String getHsqlUseFileCacheIdentity() {
        // The comma after the view id lets HSQLDBFileManager.hashKeyIdentity keep the id as a
        // prefix, e.g. BV1,... hashes to BV1 plus 32 hex digits, which clearInvalidateByBizViewId
        // matches; isTotalRow is left out, so total and detail keys share one identity.
        if (hsqlUseFileCacheIdentity == null)
            hsqlUseFileCacheIdentity = new StringBuffer()
                    .append(bizViewId).append(',')
                    .append(businessViewState.getCacheIdentityUseParamName())
                    .append(expression)
                    .append(dbUserName)
                    .append(dbPassword)
                    .append(simpleFilter).toString();
        return hsqlUseFileCacheIdentity;
    }
}
