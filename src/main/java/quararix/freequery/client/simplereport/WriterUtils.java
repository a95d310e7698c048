/*
 * Helpers used when writing simple reports: one loads a page fragment as localized text, and the
 * others read or replace one attribute or one inline style property inside a single HTML tag
 * string with regular expressions.
 */
package quararix.freequery.client.simplereport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import quararix.GbkJsp;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

public class WriterUtils {
	/**
	 * Looks up the resource in the application's resource locator first and then in the servlet
	 * context. It reads the content as UTF-8 and swaps language markers for the user's locale, and
	 * returns an empty string when neither source has the file.
	 */
	public static String loadFile(HttpServletRequest req, String fileName) throws IOException {
		InputStream stream = null;

		if(GbkJsp.resourceLocator != null) {
    		stream = GbkJsp.resourceLocator.getResourceAsStream(fileName);
		}

		if(stream == null) {
    		stream = req.getSession().getServletContext().getResourceAsStream(fileName);
    	}

		if(stream != null) {
			String content = StringUtil.readFromStream(stream, "UTF-8");
			// 替换多语言控件
			Locale locale = CommonUtil
	            .getInstance().getUserLocale(req);
	        content = StringUtil.replaceLanguage(content, locale);
	        return content;
		} else {
			return "";
		}
	}

	private static String P_ATTRIBUTE = " *= *\"([^\"]*)\"";
	/**
	 * Example: for html <td width = "80"> and name width, this returns 80. It returns null if
	 * there is no match. The name is placed into the regex unchanged.
	 */
	public static String getAttributeValue(String html, String name) {
		String value = null;
		String patternString = name + P_ATTRIBUTE;
		Pattern pattern = Pattern.compile(patternString);
	    Matcher matcher = pattern.matcher(html);
	    boolean found = matcher.find();
	    if(found) {
	    	value = matcher.group(1);
	    }
	    return value;
	}

	public static String setAttributeValue(String html, String name, String value) {
		String newValue = null;
		String patternString = name + P_ATTRIBUTE;
		Pattern pattern = Pattern.compile(patternString);
	    Matcher matcher = pattern.matcher(html);
	    boolean found = matcher.find();
	    if(found) {
	    	newValue = html.substring(0,matcher.start(1));
	    	newValue += value;
	    	newValue += html.substring(matcher.end(1), html.length());
	    } else {
	    	// 补充属性
	    	newValue = html.substring(0, html.length()-1 /*去掉 >*/);
	    	newValue += " " + name + "=\"" + value + "\"";
	    	newValue += ">";
	    }
	    return newValue;
	}

	/**
	 * Only the start of the string, a space or a semicolon may come before the name, so width does
	 * not match inside min-width.
	 */
	private static String PREFIX_STYLE = "(^|[ ;])";
	/**
	 * The value runs up to a space, '|', '^' or ';', and group 2 holds it because group 1 is the
	 * prefix.
	 */
	private static String SUFFIX_STYLE = " *: *([^ |^;]*) *(;|$)";

	public static String getStyleValue(String html, String name) {
		String value = null;
		String patternString = PREFIX_STYLE + name + SUFFIX_STYLE;
		Pattern pattern = Pattern.compile(patternString);
	    Matcher matcher = pattern.matcher(html);
	    boolean found = matcher.find();
	    if(found) {
	    	value = matcher.group(2);
	    }
	    return value;
	}


	public static String setStyleValue(String html, String name, String value) {
		String newValue = null;
		String patternString = PREFIX_STYLE + name + SUFFIX_STYLE;
		Pattern pattern = Pattern.compile(patternString);
	    Matcher matcher = pattern.matcher(html);
	    boolean found = matcher.find();
	    if(found) {
	    	newValue = html.substring(0,matcher.start(2));
	    	newValue += value;
	    	newValue += html.substring(matcher.end(2), html.length());
	    } else {
	    	// A missing property is put in front. Example: color:red with width and 80px becomes
	    	// width:80px;color:red.
	    	newValue = name + ":"+value+";";
	    	// 补充
	    	newValue += html;
	    }
	    return newValue;
	}

}
