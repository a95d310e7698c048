/*
 * Abstract base for holding a query's results. It keeps the business view id and its
 * BusinessViewState, the statements that cancenQuery can cancel, and row counts; the abstract
 * methods run the query and build pages. getGridData fetches a page through getGridDataInternal,
 * then, for non-admin users, blanks each column whose field the current user may not reference.
 * closeDBObject is shared cleanup for a ResultSet, Statement and Connection; first, it commits an
 * open transaction when the data source has an isolation level set.
 */
package quararix.freequery.querydata.store;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 对一个查询命令的结果进行存储并维护状态，提供分页功能。<br>
 * 典型的使用方法：<br>
 * 1.根据${RQL}/${SQL}/业务主题创建查询对象并执行查询以取得结果数据<br>
 * 2.调用 getGridData 方法获得结果<br>
 * 3.根据用户的需求调用 getDistinctValue 等方法<br>
 * 4.根据用户的需求再次调用 getGridData 方法获得新的结果<br>
 *
 */

public abstract class SQLResultStore {
    protected String bizViewId;

    protected int dataRows = -1;

    protected BusinessViewState viewState;    
        
    /**
     * cancenQuery cancels this statement when it is non-null; runningCountStat is handled the same
     * way.
     */
    protected Statement runningStat;
    
    protected Statement runningCountStat;

    protected int rowsCount;

    /**
     * Set by cancenQuery and never reset in this class.
     */
    protected boolean isCancel = false;

    /**
     * Empty until something assigns it; getUpdateRowCountInfo returns it as is.
     */
    protected String updateRowCountInfo = "";

    public SQLResultStore(String bizViewId, BusinessViewState viewState) {
        this.bizViewId = bizViewId;
        this.viewState = viewState;
    }
    
    public String getUpdateRowCountInfo() 
    {
        return updateRowCountInfo;
    }

    public BusinessViewBO getView() {
       // Looks the view up in the MetaDataRuntimeContext singleton on every call rather than
       // caching it.
       return MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
    }

    public BusinessViewState getBusinessViewState() {
        return viewState;
    }

    public BusinessViewState getViewState() {
        return viewState;
    }
    
    public int getRowsPerPage()
    {
        // Unlike setRowsPerPage, this reads viewState with no null check, so viewState must be
        // set.
        return viewState.getRowsPerPage();
    }    
    
    public void setRowsPerPage(int rowsPerPage)
    {
        if (viewState != null)
            viewState.setRowsPerPage(rowsPerPage);
    }
    
    public int getRetrieveCountSettingValue()
    {
        // Returns -1 when there is no view state.
        if (viewState != null)
            return viewState.getRetrieveCountSettingValue();
        else
            return -1;
    }
    
    public abstract GridData explain();

    // 用于格式化拖放的过程中取得所有的字段的名称
    public abstract Set<String> getFieldNamesBySql();

    // 用于格式化拖放的过程中取得所有的字段的类型
    public abstract List<ValueType> getFieldTypesBySql();
    
    // 取得查询结果的数据,不经过权限处理
    protected abstract GridData getGridDataInternal(int pageNum);

    // 取得查询结果的数据,不经过权限处理
    protected abstract GridData getGridDataInternal(int pageNum, boolean useFormat);

    // 获得某个列属性的所有不同的值
    public abstract List<CellData> getDistinctValue(String fieldName, int maxCount);

    // 查询出来的结果集太多无法取得真正的行数
    public abstract boolean isTooMuchRows();

    protected void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
        // Each close is wrapped separately, so a failure on the ResultSet does not stop the
        // Statement or Connection from closing.
        try {
            if (rs != null){
                rs.close();
            }
        } catch (Exception e) {
        }
        try {
            if (stat != null){
                stat.close();
            }
        } catch (Exception e) {
        }
        try {
            if (dbConn != null) {
            	// The commit step needs viewState. It runs only when the data source loaded by
            	// this id has a nonzero transaction isolation and the connection supports
            	// transactions.
            	String dsId = viewState.getDsId();
            	
            	if (!StringUtil.isNullOrEmpty(dsId)) {
	        		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
	
	        		if (ds != null && ds.getTransactionIsolation() != 0 && DbUtil.supportsTransactions(dbConn)){
	        			
	        			if (ds.getDriverType() == DBType.XINGHUAN) {
	        				// 星环数据源设置为无事务查询
		        			stat = dbConn.createStatement();
		        			stat.execute("set transaction.type=inceptor");
		        			stat.close();
	        			}
	        		    // When auto-commit is off, the open transaction is committed and
	        		    // auto-commit restored before closing. Any failure is logged, and the
	        		    // connection still closes in finally.
	        		    if (!dbConn.getAutoCommit()){
	                		// 对于那些不支持的JDBC驱动commit语句可能出错
	                		dbConn.commit();
	            			dbConn.setAutoCommit(true);
	                	}
	        		}
            	}
            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass()).error(e.getMessage(), e);
        } finally {
            // Closes stat again, which is the Xinghuan statement if one was created, then closes
            // the connection, ignoring errors.
            try {
                if (stat != null)
                    stat.close();
            } catch (Exception e) {
            }
            try {
                if (dbConn != null)
                    dbConn.close();
            } catch (Exception e) {
            }
        }
    }

    @Deprecated
    public void setNeedRefresh() {
    }

    // 取得查询结果的数据
    public GridData getGridData(int pageNum) {
        return getGridData(pageNum, true);
    }
    // 取得查询结果的数据
    public GridData getGridData(int pageNum, boolean useFormat) {
        IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
        GridData data = null;
        
        // The subclass builds the page without permission checks. The masking below edits the
        // returned object in place, so data must be non-null.
        data = getGridDataInternal(pageNum, useFormat); 
        
        IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
        ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
        // 判断如果是管理员则不需要进行权限判断
        if(!userManagerModule.isAdmin(stateModule.getCurrentUser().getId())){
        	if(data.getHeaders() != null){
	            // Header i describes column i of every row, which is why the same index picks
	            // cells in the row loop.
	            for (int i = 0; i < data.getHeaders().size(); i++) {
	                ReportField field = data.getHeaders().get(i);
	                ICatalogElement element  = catalogTreeModule.getCatalogElementById(field.getId());
	                boolean isAccessible = false;
	                // A catalog element found by the field id is checked directly. A field with
	                // neither a catalog element nor a resource node is checked through the
	                // resource node of its refId, and counts as accessible if that node is missing
	                // too. A field with only a resource node is checked by its own id. Every check
	                // uses PurviewType.REF.
	                if (element != null){
	                	isAccessible = catalogTreeModule.isAccessible(element.getId(), PurviewType.REF);
	                } else if (null == catalogTreeModule.getResourceNodeById(field.getId())) { // 为环境变量时，没有catalog显示，需要getRefId判断权限
	                	// 如果field 为环境变量时，getCatalogElementById返回null。
	                	// 环境变量没有直接的权限，而是用其引用了的节点的权限。
	                    // 如果field为数据项，用它的RefId获取权限
	                    element  = catalogTreeModule.getResourceNodeById(field.getRefId());
	                    if (element != null){
		                	isAccessible = catalogTreeModule.isAccessible(element.getId(), PurviewType.REF);
		                }else{
		                	isAccessible = true;
		                }
	                }else{
	                	isAccessible = catalogTreeModule.isAccessible(field.getId(), PurviewType.REF);
	                }
	    
	                if (!isAccessible) {  
	                    // Each cell of a denied column keeps its type but gets '--' as display
	                    // text and zero or null values; a numeric cell, for example, shows '--'
	                    // with 0.0.
	                    for(int z = 0; z < data.getRowsCount(); z++) {
	                        CellData cell = data.getData().get(z).get(i);
	                        // 未授权时 单元格所有内容都要清空
	                        cell.setDisplayValue("--");
	    					cell.setDateValue(cell.getType(), null);
	                        cell.setDoubleValue(0.0);
	                        cell.setIntValue(0);
	                        cell.setStringValue(null);
	                    }
	                }
	            }
        	}        		
        }

        return data;
    }

    public void cancenQuery() throws SQLException {
        // The flag is set before cancelling. Each statement is cancelled in its own try, so a
        // failure on one still lets the other be cancelled, and exceptions are swallowed.
        this.isCancel = true;
        if (runningStat != null) {
            try {
            	runningStat.cancel();
            }
            catch (Exception ex) {
            	
            }
        }
        if (runningCountStat != null) {
            try {
            	runningCountStat.cancel();
            }
            catch (Exception ex) {
            	
            }
        }        
    }

    public abstract void close();
    
    public int getRowsCount()
    {
        return rowsCount;
    }

    public abstract int getAllDataRowCount();
    
    public abstract String getExecuteSql();
    
    public abstract GridData getGridDataFromDatabase();
    
    public abstract List<GridData> getProcdureGridData(int pageNum);

    public abstract Map<String, ValueType> getFieldsBySql();

    public abstract List<CellData> getTotalAllCellData(boolean useFormat);
    
    public abstract void setSimpleReportBO(SimpleReportBO simpleReportBO);
}
