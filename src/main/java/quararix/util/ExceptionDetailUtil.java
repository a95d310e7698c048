/*
 * Builds a localized no-permission message from StringUtil language entries, quoting the authority
 * text and ending with the resource ID.
 */
package quararix.util;

public class ExceptionDetailUtil {

	public static String noPermission(String resId, String resAlias, String authTxt){
		return " " + StringUtil.getLanguageValue("You") + " " + resAlias + " " + StringUtil.getLanguageValue("Thereisno") + 
		StringUtil.getLanguageValue("Leftdoublequote") + authTxt + StringUtil.getLanguageValue("Rightdoublequote") + StringUtil.getLanguageValue("Permission") + ", ID:" + resId;
	}
	
}
