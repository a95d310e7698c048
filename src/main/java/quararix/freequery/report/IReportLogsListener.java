package quararix.freequery.report;

import java.io.InputStream;

/**
 * FreeQuery业务logs监听器。
 * FreeQuery模块有数据的相关增、删、改、导时需要记录业务logs。
 *
 */
public interface IReportLogsListener {
    
    /**
     * 触发导入树资源操作
     * 
     * @param name
     * @param resourceTreeXml 导入的内容，不能为null
     * @param description 操作日志描述内容
     */
    public void recordImportResourceTreeXml(String name, InputStream resourceTreeXml, String description) ;
}
