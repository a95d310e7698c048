package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从文本SQL（可含表达式项）中解析出查询的输出列：第一个顶层 select 与其 from 之间的各列。
 * <p>
 * 每列给出 {名称, 别名}：有 as 或列后跟名字时取这个名字，否则取列本身去掉表名限定（t.a 为 a）。
 * 名字无法确定的列（* 、函数或 case 表达式末尾的 ) 、end）按原样给出，由业务视图去自动探测输出列。
 */
public class TextQueryColumnParser {
	/**
	 * The greedy first group leaves the last " as " to the alias: "cast(a as int) as b" gives b.
	 */
	private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\S+)$");

	private TextQueryColumnParser() {
	}

	/**
	 * The output columns of the query, or null when the text holds no select.
	 */
	public static List<String[]> parseExpression(String text) {
		if (text == null)
			return null;
		int start = findKeyword(text, 0, "select");
		if (start < 0)
			return null;
		start += "select".length();
		int end = findKeyword(text, start, "from");
		// Without a top-level from, the rest of the text is the select list.
		String select = text.substring(start, end < 0 ? text.length() : end).trim();
		// A leading distinct is not a column, so it is cut off before the list is split.
		Matcher distinct = Pattern.compile("(?is)^distinct\\s+").matcher(select);
		if (distinct.find())
			select = select.substring(distinct.end());
		List<String[]> rtn = new ArrayList<String[]>();
		for (String column : splitTopLevel(select)) {
			column = column.trim();
			if (column.length() == 0)
				continue;
			String name = columnName(column);
			// Both entries hold the same derived name.
			rtn.add(new String[] { name, name });
		}
		return rtn;
	}

	private static String columnName(String column) {
		Matcher m = AS_ALIAS.matcher(column);
		if (m.find())
			return m.group(2);
		// With several words the last one is the alias (t.a x gives x); a single word starting
		// with ^ is an expression item and is kept whole.
		String[] tokens = column.split("\\s+");
		String last = tokens[tokens.length - 1];
		if (tokens.length > 1 || last.startsWith("^"))
			return last;
		int dot = last.lastIndexOf('.');
		// Only the part after the last dot is kept (s.t.a gives a); a trailing dot keeps the text
		// as it is, so t. stays t.
		return dot >= 0 && dot < last.length() - 1 ? last.substring(dot + 1) : last;
	}

	/**
	 * Index of the keyword as a whole word outside quotes, comments and parentheses, from start; -1
	 * when there is none.
	 */
	private static int findKeyword(String text, int start, String keyword) {
		// Only top-level positions are tried, so a select inside parentheses is never found; dots
		// and ^ count as word characters, so t.select and selected do not match.
		for (int i : topLevelIndexes(text, start)) {
			if (text.regionMatches(true, i, keyword, 0, keyword.length())
					&& (i == 0 || !isWordChar(text.charAt(i - 1)))
					&& (i + keyword.length() == text.length() || !isWordChar(text.charAt(i + keyword.length()))))
				return i;
		}
		return -1;
	}

	private static List<String> splitTopLevel(String text) {
		List<String> rtn = new ArrayList<String>();
		int from = 0;
		for (int i : topLevelIndexes(text, 0)) {
			// Only top-level commas split, so f(a, b) stays one column; n commas give n+1 pieces,
			// empty ones included.
			if (text.charAt(i) == ',') {
				rtn.add(text.substring(from, i));
				from = i + 1;
			}
		}
		rtn.add(text.substring(from));
		return rtn;
	}

	/**
	 * Indexes, from start, of the characters outside quotes, comments and parentheses.
	 */
	private static List<Integer> topLevelIndexes(String text, int start) {
		List<Integer> rtn = new ArrayList<Integer>();
		// An unmatched ) takes depth below zero, and nothing counts as top level until a ( brings
		// it back.
		int depth = 0;
		int i = start;
		while (i < text.length()) {
			int skip = skipQuotedOrComment(text, i);
			if (skip > i) {
				i = skip;
				continue;
			}
			char c = text.charAt(i);
			// Parentheses themselves are never listed, even at depth zero.
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0)
				rtn.add(i);
			i++;
		}
		return rtn;
	}

	/**
	 * The index after the quoted name, string literal or comment that begins at i; i when none does.
	 */
	private static int skipQuotedOrComment(String text, int i) {
		char c = text.charAt(i);
		if (c == '\'' || c == '"' || c == '`') {
			// An unclosed quote or comment runs to the end of the text.
			int end = text.indexOf(c, i + 1);
			return end < 0 ? text.length() : end + 1;
		}
		// A -- comment runs to the end of the line, the newline included.
		if (text.startsWith("--", i)) {
			int end = text.indexOf('\n', i);
			return end < 0 ? text.length() : end + 1;
		}
		if (text.startsWith("/*", i)) {
			int end = text.indexOf("*/", i + 2);
			return end < 0 ? text.length() : end + 2;
		}
		return i;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '^';
	}
}
