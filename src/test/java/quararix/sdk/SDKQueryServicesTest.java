package quararix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.service.businessview.BusinessViewService;
import quararix.sdk.service.businessview.ViewMetaData;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.datasource.BasicField;
import quararix.sdk.service.datasource.DataSourceService;
import quararix.sdk.service.datasource.JDBCTable;
import quararix.sdk.service.datasource.JDBCTableType;
import quararix.sdk.service.datasource.SDKGridData;
import quararix.sdk.service.demo.SDKDemo;
import quararix.sdk.service.oltpmetadata.CalcField;
import quararix.sdk.service.oltpmetadata.OltpMetadataService;
import quararix.sdk.service.oltpmetadata.TableField;
import quararix.sdk.service.parameter.ParameterService;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.simplereport.ReportData;
import quararix.sdk.service.simplereport.SimpleReportService;
import quararix.sdk.service.systemconfig.SystemConfig;
import quararix.sdk.service.systemconfig.SystemConfigService;

/**
 * The SDK's data source, business view, parameter, simple report and system services against the
 * server, on the sample database; the report demos as programs.
 */
public class SDKQueryServicesTest {
	private static ClientConnector conn;
	private static String dsId;
	private static String paramId;
	private static String viewId;

	private static Object call(String service, String method, Object... args) {
		return conn.remoteInvoke(service, method, args).getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		conn = new ClientConnector(TestServer.url());
		assertTrue(conn.open("admin", TestServer.ADMIN_PASSWORD));
		CatalogService catalog = new CatalogService(conn);
		for (String folder : new String[] { "DATASOURCES", "DEFAULT_TREENODE" })
			if (catalog.getCatalogElementById(folder) == null)
				catalog.createFolderById(null, folder, folder, folder, null, folder, false);
		dsId = new DataSourceService(conn).createDataSource("sdk", "quararix", "quararix", 5, "mysql", "org.mariadb.jdbc.Driver",
				"jdbc:mariadb://localhost:3306/sampledb");
		paramId = (String) call("ParamService", "createParam", dsId, dsId, "region", "Region", "", "STRING", "SQL",
				"select distinct region from customers order by region", "CONSTLIST", "[[\"North\",\"North\"]]", true, false,
				"COMBOBOX", "{}", null, null, null, null, false, null, null);
		viewId = new BusinessViewService(conn).createRawSqlQueryBusinessViewAndSave(dsId,
				"select customer_id, name from customers where region = ^P_" + paramId + "^ order by customer_id", "customers",
				"Customers", "", "DEFAULT_TREENODE");
	}

	@Test
	public void dataSourceQueriesAndTables() {
		DataSourceService service = new DataSourceService(conn);
		assertEquals("jdbc:mariadb://localhost:3306/sampledb", service.getDataSource(dsId).getUrl());
		assertEquals("sdk", new OltpMetadataService(conn).getDataSource(dsId).getName());
		SDKGridData grid = service.executeNoCacheable(dsId, "select customer_id, name from customers where customer_id <= 2 order by 1");
		assertEquals(2, grid.getRowsCount());
		assertEquals(2, grid.get(1, 0).getIntValue());

		JDBCTable table = new JDBCTable();
		table.setSchema("sampledb");
		table.setName("customers");
		table.setType(JDBCTableType.TABLE);
		service.addTablesToDataSource(dsId, Arrays.asList(table));
		String tableId = "TAB." + "sdk" + ".sampledb.customers";
		List<BasicField> fields = service.getFields(tableId);
		assertTrue(fields.size() > 2);
		assertEquals(3, service.getSampleTableData(tableId, 3).getRowsCount());
		TableField field = new OltpMetadataService(conn).getFieldAttribute(fields.get(0).getId());
		assertEquals(fields.get(0).getName(), field.getName());
		assertTrue(field.getColumnSize() > 0);
		String calcId = (String) call("CalcFieldService", "createCaclField", dsId, dsId, "twice", "Twice", "INTEGER", "", "", "2*1", "",
				"AUTO", true);
		CalcField calc = new OltpMetadataService(conn).getCalcFieldById(calcId);
		assertEquals("2*1", calc.getExpression());
		assertEquals("INTEGER", calc.getDataType());
		assertTrue(calc.getIsBuildSql());
	}

	@Test
	public void businessViewDataAndParameterSql() {
		BusinessViewService service = new BusinessViewService(conn);
		ViewMetaData meta = service.openLoadDataView(viewId, "[{\"id\":\"OutputParameter." + viewId + ".region\",\"value\":\"West\"}]", 10, true);
		assertEquals(Arrays.asList("customer_id", "name"), meta.getFieldNames());
		assertEquals(2, meta.getTotalRowCount());
		assertEquals("Paul Martin", service.loadViewData(meta.getClientId(), 0).get(1).get(1));
		service.closeLoadDataView(meta.getClientId());
		assertTrue(service.getSqlString(viewId).contains("from customers"));
		assertEquals("select distinct region from customers order by region", new ParameterService(conn).getParameterStandbySQLById(paramId));
	}

	@Test
	public void rawSqlOutputFieldsOfAnOpenView() {
		BusinessViewService service = new BusinessViewService(conn);
		String clientId = service.openBusinessView(viewId).getString(0);
		assertEquals("name", service.getRawSqlOutputField(clientId).getJSONObject(1).getString("name"));
		service.closeBusinessView(clientId);
	}

	@Test
	public void aReportIsOpenedSetAndRead() {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		String reportId = (String) call("ClientReportService", "saveAs", clientId, "sdkReport", "SDK report", "", "DEFAULT_TREENODE");

		Report report = new SimpleReportService(conn).openReport(reportId);
		assertEquals("SDK report", report.getCurrentReportName());
		Parameter param = (Parameter) report.getParameters().get(0);
		assertEquals("North", param.getValue());
		List<NameValuePair> choices = report.getParamStandbyValue(param.getId());
		assertEquals("[East, North, South, West]", Arrays.toString(choices.stream().map(NameValuePair::getValue).toArray()));
		report.setParamValue(param.getId(), "West");
		assertEquals(2, report.execute(1));
		ReportData page = report.getPage(1);
		assertEquals("Paul Martin", page.getCellData(0, 1).getStringValue());
		report.close();

		System.setProperty("quararix.url", TestServer.url());
		System.setProperty("quararix.password", TestServer.ADMIN_PASSWORD);
		System.setProperty("quararix.reportId", reportId);
		quararix.sdk.demo.ReportDemo.main(new String[0]);
		quararix.freequery.sdk.demo.ReportDemo.main(new String[0]);
		System.setProperty("quararix.elementId", reportId);
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		try {
			SDKDemo.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("", errors.toString());
	}

	@Test
	public void theOlderClientsReadAReportAndFolders() {
		String clientId = ((JSONObject) call("ClientReportService", "createSimpleReport")).getString("clientId");
		call("ClientReportService", "initFromBizViewEx", clientId, viewId, false);
		String reportId = (String) call("ClientReportService", "saveAs", clientId, "oldReport", "Old report", "", "DEFAULT_TREENODE");
		quararix.freequery.sdk.simplereport.Report report = new quararix.freequery.sdk.simplereport.ReportService(conn).openReport(reportId);
		String id = ((Parameter) report.getParameters().get(0)).getId();
		assertEquals("West", ((NameValuePair) report.getParamStandbyValue(id).get(3)).getName());
		report.setParamValue(id, "West");
		assertEquals(2, report.execute(1));
		assertEquals("Paul Martin", report.getPage(1).getCellData(0, 1).getStringValue());
		report.close();

		String folderId = new quararix.freequery.sdk.catalog.CatalogService(conn).createFolder("DEFAULT_TREENODE", "oldFolder", "Old folder", "", "");
		quararix.sdk.catalog.CatalogService catalog = new quararix.sdk.catalog.CatalogService(conn);
		String folders = "";
		for (quararix.sdk.catalog.CatalogElement element : catalog.getRootElements())
			folders += element.getId().equals("DEFAULT_TREENODE") ? element.getName() + element.isHasChild() : "";
		for (quararix.sdk.catalog.CatalogElement element : catalog.getChildElements("DEFAULT_TREENODE"))
			folders += element.getId().equals(folderId) ? "," + element.getAlias() + element.isHasChild() : "";
		assertEquals("DEFAULT_TREENODEtrue,Old folderfalse", folders);
	}

	@Test
	public void systemConfigsAndPools() {
		SystemConfigService service = new SystemConfigService(conn);
		SystemConfig first = service.getSystemConfigs().get(0);
		assertEquals(first.getValue(), service.getSystemConfig(first.getKey()).getValue());
		assertNull(service.getSystemConfig("NO_SUCH_KEY"));
		service.clearCache();
		new quararix.sdk.service.pool.PoolService(conn).clearAllPools();
	}
}
