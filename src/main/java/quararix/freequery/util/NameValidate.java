package quararix.freequery.util;

import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * 名称检查
 */
public class NameValidate {
	
	/**
	 * 替换名称中的特殊字符，仅对HANA数据库生效
	 * @param name 对象名称
	 * @param type 数据库类型，dbtype
	 * @return 替换后的名称
	 */
	public static String replaceSpecialChar(String name,DBType type){
		if(StringUtil.isNullOrEmpty(name)){
			return name;
		}
		if(type!=DBType.HANA){
			return name;
		}
		// Removes backslash, slash, quotes, pipe, *, ?, %, dot, angle brackets, =, :, ; and all
		// brackets. For example, "a.b(c)" becomes "abc".
		name=name.replaceAll("[\\\\/'|\"*?%.><=:;()\\[\\]]", "");
		return name;
	}
}
