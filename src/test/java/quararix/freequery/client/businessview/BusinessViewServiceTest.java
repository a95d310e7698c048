/*
 * Builds each kind of business view the service offers on the sample data source: text, raw SQL,
 * procedure, Java, visual, and one made from a dataset handed in through ISQLDatasetProvider. Each
 * view is saved, then reopened or run, and its fields and rows are checked. A view is edited in a
 * session named by a client id, which create and open calls return and later calls pass back.
 * Saving turns that session into a stored view id, which run, openBusinessView, openLoadDataView
 * and delete take. Expected counts and values, such as five OPEN orders and 24 joined rows, depend
 * on the fixed sample data behind SampleData.DS.
 */
package quararix.freequery.client.businessview;

import static org.junit.Assert.*;
import static quararix.freequery.SampleData.call;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.freequery.metadata.ISQLDatasetProvider;
import quararix.freequery.metadata.QuararixXDatasetQuery;
import quararix.freequery.util.AggregateMethod;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.RemoteException;
import quararix.util.ValueType;

/**
 * Business views through RMI on the sample data: each kind is made, saved, opened again and run.
 */
public class BusinessViewServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		SampleData.connector();
	}

	@Test
	public void textQuery() {
		String clientId = SampleData.textView("select order_id, status from orders where status = 'OPEN'");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		// Output fields follow the select list, so index 1 is status.
		assertEquals("status", fields.getJSONObject(1).getString("name"));
		String id = SampleData.save(clientId, "open_orders");

		// openBusinessView returns an array whose element 0 is a new client id and element 1 the
		// view's data source id.
		JSONArray opened = (JSONArray) call("BusinessViewService", "openBusinessView", id);
		assertEquals(SampleData.DS, opened.getString(1));
		// The text comes back with a semicolon and a newline appended, so the expected string is
		// not the input word for word.
		assertEquals("select order_id, status from orders where status = 'OPEN';\n",
				call("BusinessViewService", "getTextQueryValue", opened.getString(0)));
		// run returns [metadata, rows]; totalRowCount in element 0 is 5, the number of OPEN orders
		// in the sample data.
		JSONArray result = SampleData.run(id, 10);
		assertEquals(5, result.getJSONObject(0).getInt("totalRowCount"));
		assertEquals("OPEN", result.getJSONArray(1).getJSONArray(0).getString(1));
	}

	@Test
	public void rawSqlQuery() {
		// Creates and saves in one call and returns the stored id, so there is no client id to
		// manage or close.
		String id = (String) call("BusinessViewService", "createRawSqlQueryBusinessViewAndSave", SampleData.DS,
				"select name, city from customers order by name", "customer_list", "Customers", "", SampleData.folder("BUSINESSVIEWS"));
		JSONArray result = SampleData.run(id, 10);
		assertEquals(JSONArray.fromString("[\"name\",\"city\"]").toString(), result.getJSONObject(0).getJSONArray("fieldNames").toString());
		assertTrue(result.getJSONArray(1).length() > 0);
		// Field types come from the database columns: name and city are strings.
		assertEquals("name STRING|city STRING|", outputFields(id));
		// the view's SQL changed: its fields are the new SQL's columns, typed as the database gives them
		call("BusinessViewService", "updateRawSqlQueryBusinessView", id, "select customer_id, joined from customers");
		assertEquals("customer_id INTEGER|joined DATE|", outputFields(id));
	}

	/** The saved view's output fields, each as its name and type. */
	private static String outputFields(String viewId) {
		// Opens an editing session only to read the fields and closes it before building the
		// string; the fields name and city give "name STRING|city STRING|", with a trailing bar.
		String clientId = ((JSONArray) call("BusinessViewService", "openBusinessView", viewId)).getString(0);
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		call("BusinessViewService", "closeBusinessView", clientId);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fields.length(); i++)
			s.append(fields.getJSONObject(i).getString("name")).append(' ').append(fields.getJSONObject(i).getString("dataType")).append('|');
		return s.toString();
	}

	/**
	 * A procedure view: the procedure's parameter bound to a parameter of the view, its result set's fields.
	 */
	@Test
	public void procedureQuery() {
		// The ids of the procedure, its fields (PROCFIELD) and its parameter (PROCPARAM) all share
		// the path sample.null.sampledb.orders_of_status.
		String procId = "PROC.sample.null.sampledb.orders_of_status";
		JSONObject proc = (JSONObject) call("DataSourceService", "getProcedure", procId);
		// The dataSource key is dropped from the fetched procedure before it is sent back through
		// updateProcedure.
		proc.remove("dataSource");
		// The detected parameters go into params, and the array ["OPEN"] below gives each a value
		// when the result set is probed.
		JSONArray params = (JSONArray) call("DataSourceService", "autoDetectProcedure", procId);
		proc.put("params", params);
		// Element 0 of the probe result is the field list of the first result set.
		JSONArray fields = ((JSONArray) call("DataSourceService", "autoDetectProcedureResultSet", proc, new JSONArray().put("OPEN"))).getJSONArray(0);
		// the client numbers the columns of the result set (the field's JSON has no index)
		for (int i = 0; i < fields.length(); i++)
			fields.getJSONObject(i).put("index", i + 1);
		JSONObject resultSet = new JSONObject();
		resultSet.put("name", "rs1");
		resultSet.put("alias", "rs1");
		resultSet.put("fields", fields);
		// One result set, rs1, holding the numbered fields; updateProcedure stores it before any
		// view is built on the procedure.
		proc.put("resultSets", new JSONArray().put(resultSet));
		call("DataSourceService", "updateProcedure", proc);

		String clientId = ((JSONArray) call("BusinessViewService", "createBusinessView", SampleData.DS, false)).getString(0);
		String queryId = ((JSONObject) call("BusinessViewService", "createProcedureQuery", clientId, procId)).getString("id");
		String prefix = "PROCFIELD.sample.null.sampledb.orders_of_status.";
		// Selects two of the result set's fields, so each row is [order_id, order_date].
		call("BusinessViewService", "updateProcSelectFields", clientId, queryId, new JSONArray().put(prefix + "order_id").put(prefix + "order_date"));
		// A TEXTINPUT parameter of the view named status; its returned id is bound to the
		// procedure's p_status parameter next.
		String param = (String) call("BusinessViewService", "createCustomParam", clientId, SampleData.DS, "status", "Status", "", "STRING", "CONSTLIST", "",
				"CONSTLIST", "", true, false, "TEXTINPUT", "{}", null, "", null, "", false, "false");
		call("BusinessViewService", "bindParamToProcParam", clientId, queryId, "PROCPARAM.sample.null.sampledb.orders_of_status.p_status", param);
		String id = SampleData.save(clientId, "orders_of_status");

		// The parameter value is sent as JSON whose id is OutputParameter.<view id>.status, so the
		// procedure runs with OPEN.
		JSONObject meta = (JSONObject) call("BusinessViewService", "openLoadDataView", id,
				"[{\"id\":\"OutputParameter." + id + ".status\",\"value\":\"OPEN\"}]", 10, true);
		assertEquals(5, meta.getInt("totalRowCount"));
		JSONArray rows = (JSONArray) call("BusinessViewService", "loadViewData", meta.getString("clientId"), 0);
		// Values come back as strings, the date column with a time of day added.
		assertEquals("[\"3\",\"2023-02-05 00:00:00\"]", rows.getJSONArray(0).toString());
	}

	/**
	 * A Java query view: the fields of a CSV file that a Java data source defines.
	 */
	@Test
	public void javaQuery() throws Exception {
		// A temporary CSV with a header row and two data rows; deleteOnExit removes it when the
		// JVM exits.
		File csv = File.createTempFile("regions", ".csv");
		csv.deleteOnExit();
		Files.write(csv.toPath(), "region,units\nNorth,3\nSouth,4.5\n".getBytes(StandardCharsets.UTF_8));
		String ds = (String) call("DataSourceService", "createJavaDataSource", "DATASOURCES", "javads", "javads", "");
		JSONObject configs = new JSONObject();
		configs.put("FileName", csv.getPath());
		configs.put("Encoding", "UTF-8");
		// The query define points the class quararix.CSVJavaQuery at the file through its FileName
		// and Encoding configs.
		String define = (String) call("DataSourceService", "createJavaQueryDefine", ds, "regions", "regions", "", "quararix.CSVJavaQuery", configs);

		String clientId = ((JSONArray) call("BusinessViewService", "createBusinessView", ds, false)).getString(0);
		String queryId = ((JSONObject) call("BusinessViewService", "createJavaQuery", clientId, define)).getString("id");
		// Java field ids have the form JAVAFIELD.<data source>.<define>.<column>.
		call("BusinessViewService", "updateJavaSelectFields", clientId, queryId,
				new JSONArray().put("JAVAFIELD.javads.regions.region").put("JAVAFIELD.javads.regions.units"));
		String id = SampleData.save(clientId, "regions");
		JSONArray result = SampleData.run(id, 10);
		// units reads 3.0 where the file has 3, so the column is not kept as the file's text.
		assertEquals("[[\"North\",\"3.0\"],[\"South\",\"4.5\"]]", result.getJSONArray(1).toString());
	}

	/**
	 * The tables of the selected fields are joined along the table links of the data source.
	 */
	@Test
	public void visualQueryJoinsAlongTheTableLinks() {
		String pane = (String) call("RelationPaneService", "createRelationPane", SampleData.DS);
		call("RelationPaneService", "addTable", pane, "TAB.sample.null.orders", "BASIC_TABLE");
		call("RelationPaneService", "addTable", pane, "TAB.sample.null.customers", "BASIC_TABLE");
		// Exactly one link must be found between orders and customers from their column names.
		assertEquals(1, ((JSONArray) call("RelationPaneService", "autoAddLinksByColumnsName", pane)).length());
		// Saving the pane stores the link for the data source; the visual query below joins along
		// it.
		call("RelationPaneService", "save", pane, "", "links", "links", "", false);

		JSONArray bv = (JSONArray) call("BusinessViewService", "createBusinessView", SampleData.DS, false);
		String clientId = bv.getString(0);
		String queryId = bv.getJSONObject(1).getString("id");
		call("BusinessViewService", "createSelectField", clientId, queryId, "FIELD.sample.null.orders.order_id");
		call("BusinessViewService", "createSelectField", clientId, queryId, "FIELD.sample.null.customers.name");
		// Fields from two tables make the generated SQL join them, and the text must contain inner
		// join customers.
		assertTrue(((String) call("BusinessViewService", "getSqlString", clientId)).contains("inner join customers"));
		String id = SampleData.save(clientId, "orders_and_customers");
		JSONArray result = SampleData.run(id, 10);
		// The joined query counts 24 rows in all, more than the 10 asked for.
		assertEquals(24, result.getJSONObject(0).getInt("totalRowCount"));
	}

	/**
	 * A view's own calculated field and warning are kept with the view.
	 */
	@Test
	public void calculatedFieldAndWarningOfAView() {
		String clientId = SampleData.textView("select order_id, status from orders where order_id = 11");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", clientId);
		// referencedFieldId, not the output field's own id, is what goes inside the ^C_...^ tokens
		// of the calculated field and the warning.
		String statusField = fields.getJSONObject(1).getString("referencedFieldId");
		call("BusinessViewService", "createBusinessViewCalcField", clientId, "status_lower", "Status", "STRING", "", "",
				"lower(^C_" + statusField + "^)", "", "NO", true);
		// A warning takes a name, a condition and a JSON format string; its returned id is used to
		// read it back after reopening.
		String warning = (String) call("BusinessViewService", "createWarning", clientId, "shipped", "^C_" + statusField + "^ = 'SHIPPED'",
				"{\"color\":\"red\"}");
		String id = SampleData.save(clientId, "order11");

		// Reopening gives a new session, and the checks on it show both the warning and the
		// calculated field were stored with the view.
		String opened = ((JSONArray) call("BusinessViewService", "openBusinessView", id)).getString(0);
		JSONObject bean = (JSONObject) call("BusinessViewService", "getWarning", opened, warning);
		assertEquals("shipped", bean.getString("name"));
		assertEquals("{\"color\":\"red\"}", bean.getString("format"));
		assertEquals(1, ((JSONArray) call("BusinessViewService", "getWarnings", opened)).length());
		JSONArray calcFields = (JSONArray) call("BusinessViewService", "getBusinessViewCalcFieldList", opened);
		assertEquals("status_lower", calcFields.getJSONObject(0).getString("name"));
	}

	/**
	 * A view set to be extracted gets its task and schedule; two views can't extract into one table.
	 */
	@Test
	public void extractedViewGetsItsTaskAndSchedule() {
		String clientId = SampleData.textView("select order_id from orders");
		// An empty extractSettings object is enough to mark the view for extraction; saving then
		// creates catalog elements with the ids <view id>_TASK and <view id>_SCHEDULE.
		call("BusinessViewService", "setClientConfig", clientId, "{\"extractSettings\":{}}");
		String id = SampleData.save(clientId, "extracted");
		assertEquals("TASK", ((JSONObject) call("CatalogService", "getCatalogElementById", id + "_TASK")).getString("type"));
		assertEquals("SCHEDULE", ((JSONObject) call("CatalogService", "getCatalogElementById", id + "_SCHEDULE")).getString("type"));

		String opened = ((JSONArray) call("BusinessViewService", "openBusinessView", id)).getString(0);
		// Claims the table name t_extracted for this view.
		call("BusinessViewService", "setClientConfig", opened, "{\"extractSettings\":{\"tableName\":\"t_extracted\"}}");
		String other = ((JSONArray) call("BusinessViewService", "openBusinessView", SampleData.save(SampleData.textView("select 1 as x"), "other"))).getString(0);
		// The same table name on a second view is refused with EXTRACT_TABLE_NAME_EXIST.
		try {
			call("BusinessViewService", "setClientConfig", other, "{\"extractSettings\":{\"tableName\":\"t_extracted\"}}");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("EXTRACT_TABLE_NAME_EXIST"));
		}
		// the table name goes with the deleted view
		call("BusinessViewService", "closeBusinessView", opened);
		call("BusinessViewService", "delete", id);
		// After the delete this same setting must succeed, so the call is expected not to throw.
		call("BusinessViewService", "setClientConfig", other, "{\"extractSettings\":{\"tableName\":\"t_extracted\"}}");
	}

	/** A dataset of the QuararixX product, which hands its datasets in through the provider. */
	private static class Dataset implements ISQLDatasetProvider.ISQLDataSet {
		public String getDatasourceId() {
			return SampleData.DS;
		}

		public List<ISQLDatasetProvider.IField> getFields() {
			// The field order here sets the order of the view's output fields, as quararixXDataset
			// checks with region first.
			return Arrays.asList(field("region", ValueType.STRING), field("customer_id", ValueType.INTEGER));
		}

		public String getSQL() {
			return "select region, customer_id from customers";
		}

		public String getDataSetQuote() {
			return "`";
		}

		public String getCached() {
			// Returned as the string false, not a boolean.
			return "false";
		}
	}

	/**
	 * Builds a field whose id is SMARTBIX_DATASET_FIELD.ds1.<name>, matching the dataset id ds1
	 * the test asks for; name doubles as alias, with an empty description and format and no
	 * masking rule.
	 */
	private static ISQLDatasetProvider.IField field(final String name, final ValueType type) {
		return new ISQLDatasetProvider.IField() {
			public String getId() {
				return "SMARTBIX_DATASET_FIELD.ds1." + name;
			}

			public String getName() {
				return name;
			}

			public String getAlias() {
				return name;
			}

			public String getDesc() {
				return "";
			}

			public String getDataFormat() {
				return "";
			}

			public ValueType getDataType() {
				return type;
			}

			public AggregateMethod getAggregateMethod() {
				return AggregateMethod.NULL;
			}

			public String getMaskingRule() {
				return null;
			}
		};
	}

	@Test
	public void quararixXDataset() {
		// Registers through a static setter a provider that returns a new Dataset whatever id it
		// is asked for.
		QuararixXDatasetQuery.setSQLDatasetProvider(new ISQLDatasetProvider() {
			public ISQLDataSet getDataset(String id) {
				return new Dataset();
			}
		});
		// ds1 is the dataset id passed to the provider and view1 the view's name; element 0 of the
		// result is the client id.
		JSONArray bv = (JSONArray) call("BusinessViewService", "createBusinessViewWithQuararixXDataSetId", "ds1", "view1");
		JSONArray fields = (JSONArray) call("BusinessViewService", "getOutputFieldList", bv.getString(0));
		// the fields in the dataset's order, each with its type
		assertEquals("region", fields.getJSONObject(0).getString("name"));
		assertEquals("INTEGER", fields.getJSONObject(1).getString("dataType"));
		// The generated SQL draws on the dataset's getSQL, so it names customers.
		assertTrue(((String) call("BusinessViewService", "getSqlString", bv.getString(0))).contains("from customers"));
	}
}
