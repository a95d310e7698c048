package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class StringUtilTest {

	@After
	public void resetLocale() {
		MessageHelper.setCurrentLocale(null);
	}

	@Test
	public void languageTextsComeFromTheBundleAndAMissingKeyIsItself() {
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		assertEquals("Export failed", StringUtil.getLanguageValue("Exportfailed"));
		assertEquals("NoSuchKey", StringUtil.getLanguageValue("NoSuchKey", Locale.CHINA));
		assertEquals(" Succeeded. x NoSuchKey-",
				StringUtil.replaceLanguage(" ${Successful}${Period} x ${NoSuchKey}-", Locale.ENGLISH));
		assertEquals("Export failed: a$b", StringUtil.replaceLanguage("${Exportfailed}${Colon} a$b", null));
	}

	@Test
	public void nullSafeComparisons() {
		assertTrue(StringUtil.isNullOrEmpty(null) && StringUtil.isNullOrEmpty(""));
		assertFalse(StringUtil.isNullOrEmpty(" "));
		assertEquals("", StringUtil.nullToEmpty(null));
		assertTrue(StringUtil.equals(null, null));
		assertFalse(StringUtil.equals(null, "") || StringUtil.equals("a", null));
		assertTrue(StringUtil.equalsIgnoreNull(null, ""));
		assertTrue(StringUtil.equalsIgnoreCase("Ab", "aB"));
		assertTrue(StringUtil.compareTo(null, "a") < 0 && StringUtil.compareTo("b", "a") > 0);
		assertTrue(StringUtil.isInArray("logout", new String[] { "login", "logout" }));
		assertEquals(-1, StringUtil.indexOf(Arrays.asList("a", "b"), "c"));
	}

	@Test
	public void replaceAndSplitTakeTheTextLiterally() {
		// the DB2 paging SQL: "?+1" first, then every "?"
		String sql = StringUtil.replace("fetch ? rows from ?+1 to ?", "?+1", "20");
		assertEquals("fetch 10 rows from 20 to 10", StringUtil.replace(sql, "?", "10"));
		assertEquals("a\\\\b", StringUtil.replace("a\\b", "\\", "\\\\"));
		assertEquals(Arrays.asList("id", "alias"), StringUtil.split("id!@#$%alias", "!@#$%"));
		assertEquals(Arrays.asList("a", "", "b", ""), StringUtil.split("a,,b,", ","));
		assertEquals("  x", StringUtil.trimEnd("  x \t"));
		assertEquals(255, StringUtil.limit255(new String(new char[300])).length());
		assertEquals("ab", StringUtil.suppressZero("a\0b\0"));
		assertEquals("name2", StringUtil.addSuffixToString("name", new HashSet<String>(Arrays.asList("name", "name1"))));
		assertEquals(7, StringUtil.parseIntWithDefault("x", 7));
	}

	@Test
	public void htmlAndXmlEscaping() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", StringUtil.replaceHTML("<a href=\"x\">&'"));
		assertEquals("List&lt;String&gt; &amp;", StringUtil.replaceHTML2("List<String> &"));
		assertEquals("a<br>&lt;b&gt;", StringUtil.replaceHTML3("a\n<b>"));
		assertEquals("f&lt;x&gt;", StringUtil.replaceLTGTHTML("f<x>"));
		assertEquals("ab", StringUtil.stripNonValidXMLCharacters("a\u0001b"));
		assertEquals("<div><p align=\"center\">a &amp; b<br/></p></div>",
				StringUtil.parseHtmlToXml("<div><P align=center>a &amp; b<br></div>"));
	}

	@Test
	public void htmlToXmlClosesWhatItOpens() {
		// a cell without its row: the implied tr is neither opened nor closed
		assertEquals("<table><td>x</td></table>", StringUtil.parseHtmlToXml("<table><td>x</td></table>"));
		assertEquals("<html><body><p>x</p></body></html>", StringUtil.parseHtmlToXml("<html><body><p>x</p></body></html>"));
	}

	@Test
	public void charsetsHexAndNumbers() throws Exception {
		String raw = new String("\u4e2d\u6587".getBytes("GBK"), "ISO-8859-1");
		assertEquals("\u4e2d\u6587", StringUtil.changeCharsetFrom(raw, "GBK"));
		assertEquals(raw, StringUtil.changeCharsetTo("\u4e2d\u6587", "GBK"));
		assertEquals("x", StringUtil.changeCharsetFrom("x", null));
		String hex = StringUtil.strToHexStr("\u62a5\u8868.xls");
		assertTrue(hex.matches("[0-9A-F]+"));
		assertEquals("\u62a5\u8868.xls", StringUtil.hexStrToStr(hex));
		assertEquals("user-logs.zip", StringUtil.hexStrToStr("user-logs.zip"));
		assertEquals("1", StringUtil.formatDoubleValue(1.0));
		assertEquals("15000000000.5", StringUtil.formatDoubleValue(1.50000000005E10));
		assertEquals(new Color(0xE6EBFF), StringUtil.parseToColor("#E6EBFF"));
		assertEquals(new Color(1, 2, 3), StringUtil.parseToColor("rgb(1, 2, 3)"));
		assertNull(StringUtil.parseToColor("none"));
	}
}
