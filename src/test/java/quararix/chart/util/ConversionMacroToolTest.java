package quararix.chart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Behaviour scripts of old charts rewritten for the new chart object.
 */
public class ConversionMacroToolTest {

	@Test
	public void theTPMenuItemAndItsEventBlockAreCut() throws Exception {
		String script = "addChartLink();\nvar chartMenuItem = cme.addMenuItem(\"t\",function(){},choose); chartMenuItem.x=1;\n"
				+ "if (simpleReport.charts)\nif (chartMenuItem.checked) {\ncme.doOpenOlap();\n} else {\ncme.undoOpenOlap();\n}\ndone();";
		assertEquals("addChartLink();\nx=1;\n\ndone();", ConversionMacroTool.convert(script, "TP"));
		// a script of the new kind stays
		assertEquals("main();", ConversionMacroTool.convert("main();", "TP"));
		assertNull(ConversionMacroTool.convert("main();", "TP_newMacro"));
		assertEquals("main();", ConversionMacroTool.convert("main();", "OTHER"));
	}

	@Test
	public void aDPScriptGetsTheChartAndPointArguments() throws Exception {
		String script = "function main(popupMenu){ popupMenu.addMenuItem(\"Open\", \"img\", callback); }\n"
				+ "function callback(meterReport,page,pageContext){ meterReport.getCurrentFieldValue(); }";
		String converted = ConversionMacroTool.convert(script, "DP");
		assertTrue(converted, converted.contains("chart.addMenuItem(\"Open\", callback)"));
		assertTrue(converted, converted.contains("function callback(chart,point){\n    var meterReport = chart.getContext();"));
		assertTrue(converted, converted.contains("point.getCurrentPointValueObj()"));
	}

	@Test
	public void theMainConvertsTheFileItIsGiven() throws Exception {
		File file = File.createTempFile("macro", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "main();".getBytes(StandardCharsets.UTF_8));
		ConversionMacroTool.main(new String[] { file.getPath() });
	}
}
