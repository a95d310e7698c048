/*
 * Non-interactive report example that connects with credentials from system properties and opens
 * the report whose id comes from quararix.reportId. It runs the report with 20 rows per page,
 * fetches page index 0 and logs it, then closes the connector. The calls follow the order open,
 * execute, getPage.
 */
package quararix.freequery.sdk.demo;

import org.apache.log4j.Logger;

import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.simplereport.ReportData;
import quararix.sdk.ClientConnector;

/**
 * Demo的报表查询部分
 * 
 *  
 */
public class ReportDemo
{
    private static final String FREEQUERY_URL = System.getProperty("quararix.url", "http://localhost:8080/quararix");
    
    private static final String USERNAME      = System.getProperty("quararix.user", "admin");
    
    private static final String PASSWORD      = System.getProperty("quararix.password", "manager");
    
    /**
     * Can be overridden with -Dquararix.reportId to query another report.
     */
    private static final String REPORT_ID = System.getProperty("quararix.reportId", "I2c9090e312e74bd80112f4d95f0d01a9");
    
    public static void main(String[] args)
    {
        /*创建连接客户端*/
        ClientConnector connector = new ClientConnector(FREEQUERY_URL);
        
        connector.open(USERNAME, PASSWORD);
        
        Report report = new Report(connector);
        
        // 打开报表
        report.open(REPORT_ID);
        
        // 执行查询
        report.execute(20);
        
        // 获取第1页数据
        ReportData data = report.getPage(0);
        
        // log4j renders the ReportData through its toString.
        Logger.getLogger(ReportDemo.class).info(data);
        
        connector.close();
    }
}
