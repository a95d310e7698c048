/*
 * Tests the chart service module from end to end: a test server is started once, the "chart"
 * module is taken from the framework, and a session backed by a plain map is installed so chart
 * objects opened under a client id live as session attributes. Tests build definitions with
 * define() and a three-row dataset with data(). The first test stores, reopens, copies, exports
 * and deletes charts by report, committing through the DAO module after each write before lookups
 * by report. The others check the options, sorting and images drawn from the data.
 */
package quararix.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.helpers.AttributesImpl;

import quararix.TestServer;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.ChartDefine;
import quararix.framework.Framework;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.state.StateModule;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * The chart module of the framework (t_chart made by its upgrade): charts opened in the session,
 * stored with their report, read back, drawn and exported.
 */
public class ChartServiceTest {
	/**
	 * Shared by all tests and set once in start().
	 */
	private static IChartService service;

	@BeforeClass
	public static void start() throws Exception {
		// The server is started before the module lookup so that the framework can hand out the
		// "chart" module.
		TestServer.start();
		service = (IChartService) Framework.getInstance().getModule("chart");
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// The proxy answers only getAttribute, setAttribute and removeAttribute from the map.
		// Every other HttpSession method returns null, which the proxy turns into a
		// NullPointerException for methods with a primitive return type.
		StateModule.getInstance().setSession((HttpSession) Proxy.newProxyInstance(ChartServiceTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						return attributes.put((String) args[0], args[1]);
					case "removeAttribute":
						return attributes.remove(args[0]);
					default:
						return null;
					}
				}));
	}

	/**
	 * The chart type is always "column" here. The JSON may name its own chartType, as DEFINE does
	 * with dualycombination.
	 */
	private static ChartDefine define(String id, String resId, String json) {
		ChartDefine define = new ChartDefine();
		define.setId(id);
		define.setResId(resId);
		define.setChartType("column");
		define.setChartDefine(json);
		return define;
	}

	/** Month (category), sales and profit: three rows. */
	static BaseChartData data() {
		// F_MONTH is the only string field. Sales holds integers and profit holds 2.5, null
		// (February) and -1 (March), so null cells and negative values are both exercised.
		BaseChartData data = new BaseChartData();
		String[][] fields = { { "F_MONTH", "Month" }, { "F_SALES", "Sales" }, { "F_PROFIT", "Profit" } };
		for (String[] f : fields) {
			ChartDataField field = new ChartDataField(new DataFormat(f[0].equals("F_MONTH") ? ValueType.STRING : ValueType.DOUBLE));
			field.setId(f[0]);
			field.setAlias(f[1]);
			data.getFields().add(field);
		}
		Object[][] rows = { { "Jan", 10, 2.5 }, { "Feb", 30, null }, { "Mar", 20, -1 } };
		for (Object[] r : rows) {
			List<ChartCellData> row = new java.util.ArrayList<ChartCellData>();
			for (Object v : r) {
				ChartCellData cell = new ChartCellData();
				cell.setValue(v);
				// A null value gets an empty display text rather than "null".
				cell.setDisplayValue(v == null ? "" : v.toString());
				row.add(cell);
			}
			data.getData().add(row);
		}
		return data;
	}

	/**
	 * Four fields, where GONE is absent from data(), so it tests fields missing from the data.
	 * CT_dark and VR1 are the ids that the theme and interval-colour lookups must find. Width 320
	 * and height 200 are the default image size.
	 */
	static final String DEFINE = "{chartType:'dualycombination',chart:{caption:'Sales',width:320,height:200},"
			+ "chartex:{chartThemeId:'CT_dark'},chartDatas:{fieldList:["
			+ "{id:'F_MONTH',axisType:'categories'},{id:'F_SALES',axisType:'yAxis',chartType:'column',"
			+ "seriesOptions:{systemValueRangeId:'VR1'}},{id:'F_PROFIT',axisType:'syAxis',chartType:'line'},{id:'GONE',axisType:'yAxis'}]}}";

	@Test
	public void aChartIsStoredWithItsReportAndOpenedAgain() throws Exception {
		// Creating from a definition returns a client id, and the chart object is kept in the
		// session under that id.
		String clientId = service.createChartBO(define("C1", "R1", DEFINE));
		IChartBO chart = service.getChartBO(clientId);
		assertSame(chart, StateModule.getInstance().getSessionAttribute(clientId));
		chart.save();
		// Without the commit, getChartIdList would not see the saved chart.
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList("C1"), service.getChartIdList("R1"));
		assertEquals(Arrays.asList("CT_dark"), service.getChartThemesIdList("R1"));
		assertEquals(Arrays.asList("VR1"), service.getMapIntervalColorsIdList("R1"));

		// opened again from the repository, under another client id
		IChartBO again = service.getChartBO(service.createChartBO("C1"));
		// Creating from a stored id loads the chart again under a fresh client id, and an unknown
		// id gives null.
		assertNotEquals(clientId, again.getClientId());
		assertEquals("Sales", again.getChartDefine().getChartDefineJSONObject().getJSONObject("chart").getString("caption"));
		assertNull(service.createChartBO("NONE"));

		// another report gets a copy under a new id; this chart then stands for it
		again.saveAs("R2");
		DAOModule.getInstance().doCommit();
		// saveAs gives R2 a copy under a new id, and "again" now carries that new id.
		assertEquals(1, service.getChartIdList("R2").size());
		assertNotEquals("C1", again.getChartDefine().getId());
		// After both calls, the test expects R3 to list C1 first plus one more chart, and R1 to
		// list none.
		chart.saveAsInner("R3", true);
		chart.saveAsInner("R3", false);
		DAOModule.getInstance().doCommit();
		assertEquals(Arrays.asList("C1"), service.getChartIdList("R3").subList(0, 1));
		assertEquals(2, service.getChartIdList("R3").size());
		assertEquals(0, service.getChartIdList("R1").size());

		// The export writes SAX events into a string. The surrounding report element gives the
		// document a single root, so the chart element can be found and its text compared with
		// DEFINE unchanged.
		StringWriter out = new StringWriter();
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement("", "", "report", new AttributesImpl());
		service.exportCharts("R2", handler);
		handler.endElement("", "", "report");
		handler.endDocument();
		Element exported = XmlUtility.getChildElementByTagName(XmlUtility.parse(out.toString()).getDocumentElement(), "chart");
		assertEquals("R2", exported.getAttribute("resId"));
		assertEquals(DEFINE, XmlUtility.getTextContent(exported));

		// deleteChartBO drops the session entry, so getChartBO then returns null.
		service.deleteCharts("R3");
		chart.delete();
		service.deleteChartBO(clientId);
		DAOModule.getInstance().doCommit();
		assertEquals(0, service.getChartIdList("R3").size());
		assertNull(service.getChartBO(clientId));
	}

	@Test
	public void theOptionsCarryTheDataOfTheDefinitionsFields() {
		// The theme's borderWidth 2 fills in a value the definition lacks, while the definition's
		// caption "Sales" wins over the theme's "theme".
		IChartBO chart = service.getChartBO(service.createChartBO(define("C2", "R9", DEFINE)));
		JSONObject theme = new JSONObject("{colors:['#ff0000'],chart:{caption:'theme',borderWidth:2}}");
		chart.setPageThemeChartOptions(theme);
		// Width 500 overrides the defined 320, and height -1 keeps the defined 200.
		JSONObject options = new JSONObject(chart.getChartOptionsFromView(data(), 500, -1));
		assertEquals("Sales", options.getJSONObject("chart").getString("caption"));
		assertEquals(2, options.getJSONObject("chart").getInt("borderWidth"));
		assertEquals(500, options.getJSONObject("chart").getInt("width"));
		assertEquals(200, options.getJSONObject("chart").getInt("height"));
		assertEquals("[\"Jan\",\"Feb\",\"Mar\"]", options.getJSONArray("categories").toString());
		JSONArray series = options.getJSONArray("series");
		// the field that is not in the data is left out
		assertEquals(2, series.length());
		assertEquals("Sales", series.getJSONObject(0).getString("name"));
		assertEquals("column", series.getJSONObject(0).getString("type"));
		// F_PROFIT sits on syAxis, which becomes the second y axis, index 1.
		assertEquals(1, series.getJSONObject(1).getInt("yAxis"));
		assertEquals("line", series.getJSONObject(1).getString("type"));
		// The null February profit becomes JSONNull in the series data.
		assertSame(JSONNull.getInstance(), series.getJSONObject(1).getJSONArray("data").opt(1));
		// The definition has no chartDataRows in chartex, so -1 comes back here; compare 50 in the
		// sort test.
		assertEquals(-1, chart.getChartDataRows(true, false));
	}

	@Test
	public void sortAndTopNCutTheRows() {
		// Pie chart sorting on F_PROFIT in descending order, keeping the top 2 rows.
		String json = "{chartType:'pie',chartex:{chartDataRows:50},chartDatas:{fieldList:[{id:'F_MONTH',axisType:'categories'},"
				+ "{id:'F_PROFIT',axisType:'yAxis'}]},dataProcessing:{sort:{enableSort:true,sortType:'DESC',sortField:'F_PROFIT',topN:2}}}";
		IChartBO chart = service.getChartBO(service.createChartBO(define("C3", "R9", json)));
		// Profits 2.5 (Jan), null (Feb) and -1 (Mar) sort as Jan, Mar, Feb, and topN 2 keeps Jan
		// and Mar.
		JSONObject options = new JSONObject(chart.getChartOptionsFromView(data(), -1, -1));
		// the row with no profit sorts last and is cut
		assertEquals("[\"Jan\",\"Mar\"]", options.getJSONArray("categories").toString());
		assertEquals(50, chart.getChartDataRows(true, false));
	}

	@Test
	public void theImagesHaveTheSizeAskedFor() throws Exception {
		// The same definition and data are rendered under each chart type, with caption and size
		// unchanged.
		for (String type : new String[] { "dualycombination", "bar", "pie", "donut", "area" }) {
			IChartBO chart = service.getChartBO(service.createChartBO(define("C4", "R9", DEFINE.replace("dualycombination", type))));
			String svg = chart.getSvg(data());
			assertTrue(svg, svg.contains("<svg") && svg.contains(">Sales</text>"));
			// Without a size, the PNG takes width 320 and height 200 from the definition. The JPG
			// takes the 160 by 90 asked for.
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(chart.getPng(data()).toByteArray()));
			assertArrayEquals(new int[] { 320, 200 }, new int[] { png.getWidth(), png.getHeight() });
			BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(chart.getJpg(data(), 160, 90).toByteArray()));
			assertArrayEquals(new int[] { 160, 90 }, new int[] { jpg.getWidth(), jpg.getHeight() });
		}
	}
}
