package quararix.freequery.report;

import quararix.user.IUser;

/**
 * FreeQuery业务logs监听器。
 * FreeQuery模块有数据的相关增、删、改、导时需要记录业务logs。
 *
 */
public interface IReportListener {
    /**
     * 打开一个ad-hoc report
     * 
     * @param reportId
     */
    public void onSimpleReportOpen(String reportId) ;
    
    /**
     * 触发保存report操作
     * 
     * @param reportId
     */
    public void onReportSaved(String reportId) ;
    
    /**
     * 执行查询之前触发
     * 
     * @param reportId
     */
    public void onBeforeExecute(IUser user, String reportId, BusinessViewState cq);
        
    /**
     * 获取总行数之前触发
     * 
     * @param reportId
     */
    public void onBeforeGetTotalRows(IUser user, String reportId, BusinessViewState cq);

    /**
     * 触发导出报表操作
     * 
     * @param reportId
     */
    public void onBeforeExport(IUser user, String reportId, BusinessViewState cq);
        
    /**
     * 触发执行自由报表查询
     * 
     * @param reportId
     */
    public void onAfterExecute(IUser user, String reportId, BusinessViewState cq);
}
