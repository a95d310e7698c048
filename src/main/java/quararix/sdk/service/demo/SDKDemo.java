/*
 * Connects to a server through ClientConnector and then runs four service calls in turn, logging
 * each result at debug level: a catalog access check, opening a simple report, a department
 * lookup, and a listing of system configuration entries. The URL, credentials and most ids come
 * from system properties, with defaults. All four service objects share the one connector, so they
 * run only after open returns true. Any exception is caught and its stack trace printed.
 */
package quararix.sdk.service.demo;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.simplereport.SimpleReportService;
import quararix.sdk.service.systemconfig.SystemConfig;
import quararix.sdk.service.systemconfig.SystemConfigService;
import quararix.sdk.service.user.UserManagerService;
import quararix.user.IDepartment;

public class SDKDemo {
	
	public void conn() {
		// Each "quararix.*" system property overrides its default in the same way, so -D options
		// on the command line change the URL, user, password, element id and report id.
		String connectorURL = System.getProperty("quararix.url", "http://localhost:8080/quararix");
		
		ClientConnector conn = new ClientConnector(connectorURL);
		
		try {
			// open reports success as a boolean rather than throwing, and the service calls below
			// only run when it is true.
			boolean ret = conn.open(System.getProperty("quararix.user", "admin"), System.getProperty("quararix.password", "manager"));
			
			if(ret) {
				//资源目录服务
				//1.判断资源目录元素是否能被当前登录的用户访问
				CatalogService catalogService = new CatalogService(conn);
				String elementId = System.getProperty("quararix.elementId", "I2c9490741d4647ab011d4b92363f2061"); //元素Id
				String elementType = "SIMPLE_REPORT";
				boolean result = catalogService.isCatalogElementAccessible(elementId, elementType);
				Logger.getLogger(getClass()).debug(result);
				
				//简单报表服务
				//1.打开简单报表
				SimpleReportService simpleReportService = new SimpleReportService(conn);
				String reportId = System.getProperty("quararix.reportId", "I2c9490741d2370a8011d2df3b1fd1fa0");
				Report report = simpleReportService.openReport(reportId);
				Logger.getLogger(getClass()).debug(report.getCurrentReportName());
				
				//用户部门管理服务
				//1.通过部门Id获取部门对象
				UserManagerService userManagerService = new UserManagerService(conn);
				// Unlike the element and report ids, the department id is fixed and no system
				// property can change it.
				String departmentId = "DEPARTMENT"; //部门Id
				IDepartment department = userManagerService.getDepartmentById(departmentId);
				Logger.getLogger(getClass()).debug(department.getName());
				
				//系统设置服务
				//1.获取系统设置信息
				SystemConfigService systemConfigService = new SystemConfigService(conn);
				List<SystemConfig> configs = systemConfigService.getSystemConfigs();
				// The counter only labels each config entry's block in the log, starting at 0.
				int i = 0;
				for (Iterator<SystemConfig> iterator = configs.iterator(); iterator.hasNext();) {
					SystemConfig config = iterator.next();
					Logger.getLogger(getClass()).debug("*******" + i + "*******");
					Logger.getLogger(getClass()).debug("key: " + config.getKey());
					Logger.getLogger(getClass()).debug("longValue: " + config.getLongValue());
					Logger.getLogger(getClass()).debug("value: " + config.getValue());
					i++;
				}
			}
			// This sits inside the try, so it is reached only when no call above throws.
			conn.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Takes no arguments, because all settings come from system properties.
	 */
	public static void main(String[] args) {
		SDKDemo sdk = new SDKDemo();
		sdk.conn();
	}

}
