/*
 * Logs in with settings from system properties, opens the simple report identified by REPORT_ID,
 * executes it and logs its first page of data. The connector is opened before Report is built, and
 * open and execute run before getPage.
 */
package quararix.sdk.demo;

import org.apache.log4j.Logger;

import quararix.sdk.ClientConnector;
import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.simplereport.ReportData;

/**
 * 查看简单报表<br/>
 * 当连接方式不同时，其它实现方法相同。<br/>
 * 1、使用HTTP连接方式时，使用 new ClientConnector(url)<br/>
 * 2、使用单机版连接方式时，使用 new ClientConnector()<br/>
 */
public class ReportDemo {

	/**
	 * 智能BI网站连接地址(请修改为自己的地址)
	 */
	private static final String URL = System.getProperty("quararix.url", "http://localhost:8080/quararix");

	/**
	 * 用户名(请修改为自己的用户名)
	 */
	private static final String USERNAME = System.getProperty("quararix.user", "admin");

	/**
	 * 用户密码(请修改为自己的密码)
	 */
	private static final String PASSWORD = System.getProperty("quararix.password", "manager");

	/**
	 * 简单报表的资源标识(请修改为自己的简单报表的资源标识)
	 */
	private static final String REPORT_ID = System.getProperty("quararix.reportId", "I2c9090e312e74bd80112f4d95f0d01a9");

	/**
	 * Each constant above can be overridden with its system property, e.g. -Dquararix.reportId for
	 * the report to open.
	 */
	public static void main(String[] args) {
		ClientConnector connector = new ClientConnector(URL);
		connector.open(USERNAME,PASSWORD);
		Report report = new Report(connector);
		report.open(REPORT_ID);
		report.execute(20);
		ReportData data = report.getPage(0);
		// The page object is passed to the logger unchanged, so its toString decides what gets
		// printed.
		Logger.getLogger(ReportDemo.class).info(data);
		connector.close();
	}

}
