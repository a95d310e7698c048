/*
 * Pretty-prints one or more SQL statements held as text. format splits the input with
 * SQLSplitRegex.SPLIT_REGEX_STRING, runs each piece through a Hibernate formatter found by
 * reflection, strips trailing spaces line by line and joins the pieces with a semicolon and
 * newline. The joined text then passes through getAdjustedFormatedSqlString, which rejoins ^F_
 * function markers split over several lines, and processRAWSQLQueryNode, which tidies what follows
 * ^R_ markers. Null input returns null.
 */
package quararix.freequery.format.sql;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.freequery.metadata.SQLSplitRegex;


public class SqlText {
    private String inputText = null;

    public SqlText(String sqlText) {
        this.inputText = sqlText;
    }

    /**
     * 格式化sql文本
     *
     * @return 格式化之后的sql文本
     */
    public String format() {
        if (inputText == null) {
            return null;
        }
        // The matched delimiters are dropped; only ";\n" is put back between pieces below.
        String[] sqls = inputText.split(SQLSplitRegex.SPLIT_REGEX_STRING);
        StringBuilder buf = new StringBuilder();
        int count = sqls.length;
        for (int i = 0; i < count; i++) {
            String formatSql = null;
            try {
                Object formatter = null;
    			// Loaded by name so this class compiles without Hibernate; this formatter takes
    			// the SQL in its constructor and its format method takes no arguments.
    			Class<?> formatterClass = Class.forName("org.hibernate.pretty.Formatter");
    			Constructor<?> constructor = formatterClass.getConstructor(String.class);
    			formatter = constructor.newInstance(sqls[i]);

    			Method format = formatterClass.getDeclaredMethod("format");
    			formatSql = (String) format.invoke(formatter);
            } catch(Exception e) {
            	Logger.getLogger(getClass()).error("format error :" + e);
            	// org.hibernate.pretty.Formatter 不可用时，使用org.hibernate.jdbc.util.BasicFormatterImpl处理
            	try {
            		Object formatter = null;
    				// Tried when the first formatter is missing or fails: it is built with no
    				// arguments and receives the SQL in format.
    				Class<?> formatterClass = Class.forName("org.hibernate.jdbc.util.BasicFormatterImpl");
    				formatter = formatterClass.newInstance();
    				Method format = formatterClass.getDeclaredMethod("format", String.class);
	    			formatSql = (String) format.invoke(formatter, sqls[i]);
            	} catch (Exception ex) {
	            	// With neither formatter usable the statement is kept as written.
	            	formatSql = sqls[i];
            	}
            }
            // Each line loses trailing blanks but keeps its leading indentation, and the lines are
            // rejoined with no final newline.
            String[] sqlLines = formatSql.split("\n");
            StringBuffer sqlSB = new StringBuffer();
            for(int j = 0; j < sqlLines.length; j++){
            	String sqlLine = sqlLines[j];
            	sqlSB.append(this.trimEndBlank(sqlLine));
           		if(j < sqlLines.length - 1){
           			sqlSB.append("\n");
           		}
            }

            buf.append(sqlSB.toString());
            // The separator goes only between statements, so a single statement gets no trailing
            // semicolon.
            if (i < count - 1) {
                buf.append(";\n");
            }
        }
        String result = buf.toString();
        // Function lines are merged before the RAW pass, so that pass works on already joined
        // lines.
        result = getAdjustedFormatedSqlString(result);
        result = processRAWSQLQueryNode(result);
        return result;
    }
    
    /**
     * 剪切后面空格
     */
    public String trimEndBlank(String input){
    	// Keeps the run of leading spaces and appends the trimmed text: "  a b  " counts 2 spaces
    	// and returns "  a b". Leading tabs are not counted, so trim removes them.
    	char[] cArray = input.toCharArray();
    	int count = 0;
    	for(int i = 0; i < cArray.length && cArray[i] == ' '; i++){
    		count++;
    	}
    	return input.substring(0, count) + input.trim();
    }

    /**
     * 对RAW标识的SQL语句进行处理，去除其后多余的分号和空格
     *
     * @param formatedSql 被格式化的sql语句
     * @return 处理之后的语句
     */
    private String processRAWSQLQueryNode(String formatedSql) {
        // Group 1 runs from ^R_ to the next ^ with no whitespace inside; the semicolons and
        // whitespace after it become a newline plus four spaces, so "^R_x^;  from" becomes
        // "^R_x^", a newline and "    from".
        String regex = "(\\^R_\\S*?\\^)[;\\s]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(formatedSql);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1) + "\n    ");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 得到指定字符串中出现的字符的数量
     *
     * @param str        原始字符串
     * @param regex      要被计数的正则表达式
     * @param startIndex 开始匹配位置
     * @return 被计数的正则表达式出现的次数
     */
    private int getCharCount(String str, String regex, int startIndex) {
        int count = 0;
        // Every match is scanned but only those starting at startIndex or later are counted;
        // "(a(b)" with regex \( and startIndex 1 gives 1.
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()) {
            if (matcher.start() >= startIndex) {
                count++;
            }
        }
        return count;
    }

    /**
     * 把出现跨行的函数式合并为一行
     *
     * @param formatedSql 原始被格式化sql
     * @return 修正后的格式化过的字符串
     */
    private String getAdjustedFormatedSqlString(String formatedSql) {
        // tempBuf is non-empty while a function call begun on an earlier line is still open, and
        // index holds where its ^F_ marker was found on that line.
        String[] arr = formatedSql.split("\n");
        StringBuilder result = new StringBuilder();
        StringBuilder tempBuf = new StringBuilder();
        int index = -1;
        for (int i = 0; i < arr.length; i++) {
            /* 取得每一行文本 */
            String text = arr[i];
            /* 分析这一行文本是否属于跨行文本，检查这一行文本中是否包含^F_，失败则，这一行是独立行 */
            if (tempBuf.length() == 0) {
                index = text.indexOf("^F_");
                if (index != -1) {
                    /* 开始寻找)^结束字符串，失败则，这一行是独立行 */
                    int endIndex = text.indexOf(")^");
                    String funText = null;
                    // When the line has a closing )^, only the text from ^F_ through )^ is
                    // checked, unless more than two ^ occur from the marker on, in which case the
                    // whole line is checked.
                    if (endIndex != -1) {
                        endIndex += ")^".length();
                        funText = text.substring(index, endIndex);
                        int xorCount = this.getCharCount(text, "\\^", index);
                        if (xorCount > 2) {
                            funText = null;
                        }
                    }
                    int leftCount = this.getCharCount(funText != null ? funText : text, "\\(", index);
                    if (leftCount != 0) {
                        int rightCount = this.getCharCount(funText != null ? funText : text, "\\)", index);
                        // Unequal counts of ( and ) from index onward start buffering instead of
                        // emitting the line.
                        if (leftCount != rightCount) {
                            /* 赋值到temp中 */
                            tempBuf = new StringBuilder(text);
                            continue;
                        }
                    }
                }
                result.append(text).append("\n");
                index = -1;

            } else {
                    /* 这一行是temp一行，添加在其后 */
                tempBuf.append(text.trim());

                /* 检查是否跨行完成，即左右括号是否平衡 */
                int leftCount = this.getCharCount(tempBuf.toString(), "\\(", index);
                // Continuation lines are trimmed and glued on with no space, so "^F_sum(a," then
                // "b)^" becomes "^F_sum(a,b)^".
                int rightCount = this.getCharCount(tempBuf.toString(), "\\)", index);
                // The buffered call is emitted once its parentheses balance or at the last line,
                // so unclosed text is still written out.
                if (leftCount == rightCount || i >= arr.length - 1) {
                    result.append(tempBuf).append("\n");
                    tempBuf = new StringBuilder();
                    index = -1;
                }
            }
        }

        // Every emitted line ends with a newline, so a non-empty result always ends with one.
        return result.toString();
    }

}
