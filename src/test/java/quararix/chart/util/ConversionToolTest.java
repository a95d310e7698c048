/*
 * Tests ConversionTool.convert, which turns old XML chart definitions of the DP, AP and TP kinds
 * into the JSON definition. Each test feeds a small XML and checks where its elements and
 * attributes land: under chart, chartex, chartDatas, dataProcessing, colors and trendLines. It
 * also checks the results for unsupported chart types and kinds, and that main() converts a file
 * but rejects an empty argument list.
 */
package quararix.chart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import quararix.chart.define.ChartTypeEnum;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * Old chart definitions (XML of the DP, AP and TP kinds) converted to the new JSON definition.
 */
public class ConversionToolTest {

	/**
	 * A column chart with an x field and a y field on parent axis S drawn as Line_Chart. It has a
	 * range of chart attributes, one series colour with alpha 50, and one trend line on parent
	 * axis P.
	 */
	static final String DP = "<chart><chartType>Column_Chart</chartType><width>400</width><height>300</height>"
			+ "<fields><field id='F1' alias='Month' type='x'/><field id='F2' alias='Sales' type='yAxis' parentYAxis='S' subChartType='Line_Chart'/></fields>"
			+ "<attributes xAxisUnit='5' yLimitType='AUTO' smallerPercent='10' largerPercent='20%' legendPosition='NONE' isSpline='1'"
			+ " chartLeftMargin='3' sortValue='true' sortingAxis='X' showPercentAfter='1' caption_fontsize='14'/>"
			+ "<dataSeries><series color='#ff0000' alpha='50'/></dataSeries>"
			+ "<trendLines><trendLine color='00ff00' displayValue='goal' value='10' parentYAxis='P'/></trendLines></chart>";

	@Test
	public void aDPDefinitionIsConverted() throws Exception {
		JSONObject json = ConversionTool.convert(DP, "DP");
		assertEquals("column", json.getString("chartType"));
		JSONObject chart = json.getJSONObject("chart");
		assertEquals(400, chart.getInt("width"));
		// five x units have four division lines between them
		assertEquals(4, chart.getInt("numVDivLines"));
		// Only the spelling with a capital L may appear.
		assertFalse(chart.has("numVDivlines"));
		// smallerPercent 10 gains a percent sign and becomes "10%". largerPercent already ends in
		// "%" and stays "20%", and both source attributes are left out of chart.
		assertEquals("10%", chart.getString("yAxisMinValue"));
		assertEquals("20%", chart.getString("yAxisMaxValue"));
		// legendPosition NONE turns the legend off.
		assertEquals("0", chart.getString("showLegend"));
		// A chartLeftMargin of 3 comes out as "8".
		assertEquals("8", chart.getString("chartLeftMargin"));
		assertFalse(chart.has("smallerPercent"));
		JSONObject chartex = json.getJSONObject("chartex");
		// isSpline 1 becomes the spline line effect, and caption_fontsize moves to
		// chartex.style.font.caption.size as the number 14.
		assertEquals("spline", chartex.getString("lineEffect"));
		assertEquals(14, chartex.getJSONObject("style").getJSONObject("font").getJSONObject("caption").getInt("size"));
		JSONArray fields = json.getJSONObject("chartDatas").getJSONArray("fieldList");
		assertEquals("categories", fields.getJSONObject(0).getString("axisType"));
		// parentYAxis S maps to the syAxis axis type, and the subChartType Line_Chart maps to
		// "line".
		assertEquals("syAxis", fields.getJSONObject(1).getString("axisType"));
		assertEquals("line", fields.getJSONObject(1).getString("chartType"));
		JSONObject sort = json.getJSONObject("dataProcessing").getJSONObject("sort");
		// sortValue true with sortingAxis X sorts on the x field, F1.
		assertEquals("F1", sort.getString("sortField"));
		assertEquals(true, sort.getBoolean("enableSort"));
		assertEquals("after", json.getJSONObject("dataProcessing").getJSONObject("percent").getString("showPercentPosition"));
		// Hex ff0000 with alpha 50 becomes rgba with opacity 0.5.
		assertEquals("rgba(255,0,0,0.5)", json.getJSONArray("colors").getString(0));
		JSONObject line = json.getJSONObject("trendLines").getJSONArray("line").getJSONObject(0);
		assertEquals("goal", line.getString("displayValue"));
		assertEquals("P", line.getString("parentYAxis"));
	}

	@Test
	public void anAPDefinitionIsConverted() throws Exception {
		// The field with an empty type is dropped and the type y becomes yAxis, so two fields
		// remain.
		String ap = "<chart caption='Share' width='300' height='200'><chartType>Pie_Chart</chartType>"
				+ "<attributes chartPurpose='3DStacked' legendPosition='bottom' labelDirection='1'/>"
				+ "<fields><field id='F1' alias='A' type='x'/><field id='F2' alias='B' type=''/><field id='F3' alias='C' type='y'/></fields>"
				+ "<trendLines><trendLine color='00ff00' displayValue='goal' value='10' endValue='20'/></trendLines></chart>";
		JSONObject json = ConversionTool.convert(ap, "AP");
		assertEquals("pie", json.getString("chartType"));
		// pies show no legend
		assertEquals("0", json.getJSONObject("chart").getString("showLegend"));
		// labelDirection 1 becomes ROTATE.
		assertEquals("ROTATE", json.getJSONObject("chart").getString("labelDisplay"));
		// The chartPurpose 3DStacked sets both is3D and isStacked.
		assertEquals("1", json.getJSONObject("chartex").getString("is3D"));
		assertEquals("1", json.getJSONObject("chartex").getString("isStacked"));
		JSONArray fields = json.getJSONObject("chartDatas").getJSONArray("fieldList");
		assertEquals(2, fields.length());
		assertEquals("yAxis", fields.getJSONObject(1).getString("axisType"));
		// trend lines carry their text under the same name as those of DP definitions
		assertEquals("goal", json.getJSONObject("trendLines").getJSONArray("line").getJSONObject(0).getString("displayValue"));

		// Funnel_Chart and an unknown kind both give null, while Spiral_Chart makes convert throw.
		assertNull(ConversionTool.convert(ap.replace("Pie_Chart", "Funnel_Chart"), "AP"));
		assertNull(ConversionTool.convert(ap, "NONE"));
		try {
			ConversionTool.convert(ap.replace("Pie_Chart", "Spiral_Chart"), "AP");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void aTPDefinitionWithARightAxisIsADualYCombination() throws Exception {
		// A left and a right y field make a dual-y combination. The attribute
		// yCustomVlaueMinValue, spelled as it stands, feeds pyAxisMinValue, and showValues false
		// becomes "0".
		String tp = "<chart title='T' yCustomVlaueMinValue='5' showValues='false'><xAxis><x id='F1' alias='Month'/></xAxis>"
				+ "<yAxis><y id='F2' alias='Sales' type='DYLeft'/><y id='F3' alias='Profit' type='DYRight'/></yAxis></chart>";
		JSONObject json = ConversionTool.convert(tp, "TP");
		assertEquals(ChartTypeEnum.DUALYCOMBINATION.toString(), json.getString("chartType"));
		JSONArray fields = json.getJSONObject("chartDatas").getJSONArray("fieldList");
		assertEquals("column", fields.getJSONObject(1).getString("chartType"));
		assertEquals("syAxis", fields.getJSONObject(2).getString("axisType"));
		assertEquals("5", json.getJSONObject("chart").getString("pyAxisMinValue"));
		assertEquals("0", json.getJSONObject("chart").getString("showValues"));
		// is3D comes out as "1" although the input sets no 3D attribute.
		assertEquals("1", json.getJSONObject("chartex").getString("is3D"));
	}

	@Test
	public void theMainConvertsTheFileItIsGiven() throws Exception {
		File file = File.createTempFile("chart", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), DP.getBytes(StandardCharsets.UTF_8));
		ConversionTool.main(new String[] { file.getPath() });
		try {
			// With no file path, main throws IllegalArgumentException.
			ConversionTool.main(new String[0]);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
