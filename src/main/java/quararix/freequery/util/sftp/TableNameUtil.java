/*
 * Builds dotted, quoted table names, leaving out any catalog or schema that isNull treats as
 * absent.
 */
package quararix.freequery.util.sftp;

public class TableNameUtil {

	public static String getPrefix(String catalog, String schema,String preQuote,String postQuote) {
		StringBuffer sb = new StringBuffer();
		if(!isNull(catalog)){
			sb.append(preQuote).append(catalog).append(postQuote).append(".");
		}
		if(!isNull(schema)){
			sb.append(preQuote).append(schema).append(postQuote).append(".");
		}
		// Removes the trailing dot left by the last appended part.
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public static String getPrefix(String catalog,String schema, String quote) {
		return getPrefix(catalog, schema, quote, quote);
	}

	public static boolean isNull(String value){
		// Besides null and the empty string, the text null in any case, whether bare or wrapped in
		// double or single quotes, counts as absent.
		if(value == null || "".equals(value) || "null".equalsIgnoreCase(value) || "\"null\"".equalsIgnoreCase(value) || "'null'".equalsIgnoreCase(value))//"null"字样
			return true;
		return false;
	}

	public static String getFullName(String catalog, String schema,String tablename,String preQuote, String postQuote) {
		String prefix = getPrefix(catalog, schema, preQuote, postQuote);
		// For example, catalog c, no schema, table t and quote ` give `c`.`t`.
		return (prefix.length() > 0 ? (prefix + ".") : "") + preQuote+tablename+postQuote;
	}

	public static String getFullName(String catalog, String schema,String tablename,String quote) {
		return getFullName(catalog, schema, tablename, quote, quote);
	}


}
