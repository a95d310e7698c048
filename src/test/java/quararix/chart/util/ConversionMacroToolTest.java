/*
 * Tests ConversionMacroTool, which rewrites old chart behaviour scripts by kind. For TP, a chart
 * menu item and its open/undo block are cut. For DP, the popup menu and callback signature are
 * rewritten to use chart and point. main() reads a script file and logs the converted result.
 * Expected strings are compared exactly, so whitespace and line breaks in the output matter.
 */
package quararix.chart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import org.junit.Test;

import quararix.util.MessageHelper;

/**
 * Behaviour scripts of old charts rewritten for the new chart object.
 */
public class ConversionMacroToolTest {

	@Test
	public void theTPMenuItemAndItsEventBlockAreCut() throws Exception {
		// The declaration "var chartMenuItem = ...; chartMenuItem." is cut, leaving "x=1;", and
		// the whole if/else block on chartMenuItem is cut, leaving an empty line.
		String script = "addChartLink();\nvar chartMenuItem = cme.addMenuItem(\"t\",function(){},choose); chartMenuItem.x=1;\n"
				+ "if (simpleReport.charts)\nif (chartMenuItem.checked) {\ncme.doOpenOlap();\n} else {\ncme.undoOpenOlap();\n}\ndone();";
		assertEquals("addChartLink();\nx=1;\n\ndone();", ConversionMacroTool.convert(script, "TP"));
		// a script of the new kind stays
		assertEquals("main();", ConversionMacroTool.convert("main();", "TP"));
		// The TP_newMacro kind gives null, while an unknown kind returns the script untouched.
		assertNull(ConversionMacroTool.convert("main();", "TP_newMacro"));
		assertEquals("main();", ConversionMacroTool.convert("main();", "OTHER"));
	}

	@Test
	public void aDPScriptGetsTheChartAndPointArguments() throws Exception {
		// The image argument of addMenuItem is dropped. The callback's parameters become chart and
		// point, with meterReport read back through chart.getContext(), and getCurrentFieldValue
		// becomes a point call.
		String script = "function main(popupMenu){ popupMenu.addMenuItem(\"Open\", \"img\", callback); }\n"
				+ "function callback(meterReport,page,pageContext){ meterReport.getCurrentFieldValue(); }";
		String converted = ConversionMacroTool.convert(script, "DP");
		assertTrue(converted, converted.contains("chart.addMenuItem(\"Open\", callback)"));
		assertTrue(converted, converted.contains("function callback(chart,point){\n    var meterReport = chart.getContext();"));
		assertTrue(converted, converted.contains("point.getCurrentPointValueObj()"));
	}

	@Test
	public void theMainLogsTheConvertedScriptOfTheFileItIsGiven() throws Exception {
		File file = File.createTempFile("macro", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), ("var me = this.menuItem;\nvar chartMenuItem = me.addChartLink({alias:\"Sales\"}, callback);\n"
				+ "function callback(simpleReport,simpleReportContext,page,pageContext){\nvar sales = simpleReport.getCurrentFieldValue();\n"
				+ "show(sales);\n}\nvar cme = {}; cme.chartMenuItem}\ndone();\n}\n").getBytes(StandardCharsets.UTF_8));
		StringWriter log = new StringWriter();
		// The "%m" layout writes only the message, so the captured log equals the converted
		// script.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m"), log);
		Logger.getLogger(ConversionMacroTool.class).addAppender(appender);
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		try {
			// The old addChartLink alias "Sales" becomes the menu item "Sales_Chart" in a new
			// main, and the old callback's body follows the new callback header.
			ConversionMacroTool.main(new String[] { file.getPath() });
		} finally {
			MessageHelper.setCurrentLocale(null);
			Logger.getLogger(ConversionMacroTool.class).removeAppender(appender);
		}
		// the new main registers the old alias; the old callback's body moves into the new callback
		assertEquals("var jmUtils = use(\"system.utils.JMClientUtils\");\nfunction main(chart,point) {\n\tif(!chart || !point)\n\t\treturn;\n"
				+ "\tvar aotuCmd = false;\n \tchart.addMenuItem(\"Sales_Chart\",callback,aotuCmd);\n}\n\n"
				+ "function callback(chart,point) {\n\tvar simpleReport = chart.getContext();\n\tvar simpleReportContext = simpleReport.queryNavigator;\n"
				+ "\tif(typeof(page) == 'object'){var pageContext = page.getContext();}\n\n\nvar sales = point.getCurrentPointValueObj();\n"
				+ "show(sales);\ndone();\n}\n", log.toString());
	}
}
