/*
 * Rewrites old chart behaviour-macro scripts, held as JavaScript text, into the newer form by
 * finding markers with indexOf, cutting or inserting text at those positions, and renaming
 * identifiers with String.replaceAll. convert picks a rewriter by type; the "TP_newMacro" and
 * "AP_newMacro" rewriters drop the old script head and prepend a main and callback header from
 * getNewInsertScript, which registers a menu item named after the alias read from the old script.
 * Positions found earlier feed later searches and replacements run in a fixed order, so each
 * rewriter depends on the old script's layout. file2String and main convert one script file from
 * the command line.
 */
package quararix.chart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

/**
 * 行为转换器
 * 
 * 从低版本转换到高版本时，使用此类对行为宏中的代码进行转换
 * 
 * 注：
 * <p>
 * 1.低版本中的chart对象与高版本中不一致 2.低版本中获取chart中当前类别的方法与高版本中不一致
 * <p>
 *
 */
public final class ConversionMacroTool {
    /** Logger对象 */
    private static final Logger LOGGER = Logger.getLogger(ConversionMacroTool.class);

    /** 构造方法 */
    private ConversionMacroTool() {
    }

    /**
     * 转换宏定义中的行为代码
     * 
     * @param script
     *            脚本代码
     * @param type
     *            定义类型
     * @return String String
     * @throws Exception
     *             Exception
     */
    public static String convert(String script, String type) throws Exception {
        // A type other than these four returns the script unchanged; a null type fails in equals
        // and, like any rewriter failure, is logged with the type (script at debug level) and
        // rethrown.
        String newDefine = script;
        try {
            if (type.equals("DP")) {
                newDefine = convertDp(script);
            } else if (type.equals("TP")) {
                newDefine = convertTp(script);
            } else if (type.equals("TP_newMacro")) {
                newDefine = tpNewScript(script);
            } else if (type.equals("AP_newMacro")) {
                newDefine = convertAp(script);
            }
            return newDefine;
        } catch (Exception e) {
            LOGGER.error(StringUtil.getLanguageValue("Errorwhenconvertingdata") + "(" + type + "): " + e.toString());
            LOGGER.debug(script);
            throw e;
        }
    }

    /**
     * 把旧版的type=DP内容转换为新版本的格式。
     * 
     * @param script
     *            旧版的脚本内容
     * @return String
     */
    private static String convertDp(String script) {
        String newScript = script;

        // Three quote searches: the label's opening and closing quotes, then the quote where the
        // next argument starts.
        int menuIndex = newScript.indexOf("addMenuItem");
        int firstQuote = newScript.indexOf("\"", menuIndex);
        int secondQuote = newScript.indexOf("\"", firstQuote + 1);

        int starIndex2 = newScript.indexOf("\"", secondQuote + 1);
        int endi = newScript.indexOf("callback", starIndex2);

        // Cuts from that quote up to "callback", so addMenuItem("Label","x",callback) becomes
        // addMenuItem("Label",callback).
        if (starIndex2 > -1 && endi > -1) {
            StringBuffer newS = new StringBuffer(newScript);
            newScript = newS.delete(starIndex2, endi).toString();
        }

        // These are regular expressions, so the dots below match any character. The longest list
        // goes first; otherwise "meterReport,page,pageContext" would match inside it and yield
        // "targetResId,chart,point".
        newScript = newScript.replaceAll("popupMenu", "chart");
        newScript = newScript.replaceAll("targetResId,meterReport,page,pageContext", "meterReport,targetResId,page,pageContext,point");
        newScript = newScript.replaceAll("meterReport,page,pageContext", "chart,point");
        newScript = newScript.replaceAll(",meterReport", ",point");
        newScript = newScript.replaceAll("!meterReport", "!point");
        newScript = newScript.replaceAll("meterReport.getCurrentFieldValue", "point.getCurrentPointValueObj");
        newScript = newScript.replaceAll("meterReport.current", "point.current");

        StringBuffer returnScript = new StringBuffer(newScript);
        // If "callback" is absent the search starts at 0 and the script's first brace is used; if
        // no brace follows, -1 + 1 inserts at index 0.
        int inserti = newScript.indexOf("{", newScript.indexOf("callback")) + 1;

        returnScript.insert(inserti, "\n    var meterReport = chart.getContext();\n    var pageContext = page.getContext();\n");

        return returnScript.toString();
    }

    /**
     * 获取当前定义的新版本的行为,添加参数
     * 
     * @param script
     *            旧版的脚本内容
     * @return String
     * @throws Exception
     *             Exception
     */
    private static String tpNewScript(String script) throws Exception {
        // Unlike convertTp, a script without the old markers yields null here rather than the
        // input.
        if (script.indexOf("addChartLink") == -1 || script.indexOf("var chartMenuItem") == -1) {
            return null;
        }

        String newScript = script;

        // 获得addChartMenuItem中的alias
        int beginIndex = newScript.indexOf("var chartMenuItem");
        int aliasBegin = newScript.indexOf("\"", newScript.indexOf("alias", beginIndex)) + 1;
        int aliaseEnd = newScript.indexOf("\"", aliasBegin);

        String alias = newScript.substring(aliasBegin, aliaseEnd);

        // 删除addChartMenuItem定义行
        StringBuffer mainScript = new StringBuffer(newScript);
        int endI = mainScript.indexOf("var me =");
        // Deletes from the script start through one character past the first "menuItem" after "var
        // me =".
        endI = mainScript.indexOf("menuItem", endI) + "menuItem".length() + 1;

        mainScript = mainScript.delete(0, endI);

        // 删除callback中的addChartMenuItem的实现
        beginIndex = mainScript.indexOf("var chartMenuItem");
        // Then removes from "var chartMenuItem" through the first "{" after the next "callback",
        // so the old callback body follows straight on.
        int mainEnd = mainScript.indexOf("{", mainScript.indexOf("callback", beginIndex)) + 1;
        mainScript = mainScript.delete(beginIndex, mainEnd);

        // 删除if(chartMenuItem.checked) javascript: function(){}复合语句
        int endI1 = mainScript.indexOf("var cme");
        int i;

        int lastI = 0;
        // The loop jumps from brace to brace, leaving lastI one past the last "}" before "var
        // cme"; with braces at 10 and 20 and "var cme" at 30, lastI is 21, so the deletion starts
        // at the brace at 20 and runs two characters past the next "chartMenuItem".
        for (i = 0; i < endI1; i++) {
            lastI = i;
            i = mainScript.indexOf("}", i);
            if (i == -1) {
                i = endI1;
            }
        }

        endI1 = mainScript.indexOf("chartMenuItem", endI1) + "chartMenuItem".length() + 2;
        mainScript = mainScript.delete(lastI - 1, endI1);
        newScript = mainScript.toString();

        newScript = newScript.replaceAll("simpleReport.getCurrentChartSeriesParamObj", "point.getCurrentPointValueObj");
        newScript = newScript.replaceAll("simpleReport.getCurrentFieldValue", "point.getCurrentPointValueObj");
        newScript = newScript.replaceAll("targetResId,simpleReport,simpleReportContext,page,pageContext",
                "targetResId,simpleReport,simpleReportContext,page,pageContext,point");
        newScript = newScript.replaceAll("simpleReport,simpleReportContext,page,pageContext", "simpleReport,simpleReportContext,page,pageContext,point");

        // The callback turns from an object-literal member into a function declaration; dropping
        // every "}," removes the commas between members, and calls through cme go straight to the
        // function.
        newScript = newScript.replaceAll("doOpenOlapCallBack: function", "function doOpenOlapCallBack");
        newScript = newScript.replaceAll(",realValue", ",realValue.value ? realValue.value : realValue");
        newScript = newScript.replaceAll("},", "}");
        newScript = newScript.replaceAll("cme.doOpenOlapCallBack", "doOpenOlapCallBack");

        StringBuffer returnScript = new StringBuffer(newScript);
        // The generated header leaves callback open; the remaining old callback body supplies its
        // closing brace.
        returnScript = returnScript.insert(0, getNewInsertScript(alias, "TP"));

        // The line goes after the "{" following the second "doOpenOlapCallBack"; with only one, -1
        // + 1 restarts the search at 0 and it lands after the script's first brace, inside main.
        int indertInd = returnScript.indexOf("doOpenOlapCallBack");
        if (-1 != indertInd) {
            indertInd = returnScript.indexOf("doOpenOlapCallBack", indertInd + 1) + 1;
            indertInd = returnScript.indexOf("{", indertInd) + 1;
            returnScript = returnScript.insert(indertInd, "\n    var point = this[4];\n");
        }

        return returnScript.toString();
    }

    /**
     * 生成新版本行为的main与callback函数头部
     */
    private static String getNewInsertScript(String alias, String type) {
        // main returns early when chart or point is missing and registers a menu item labelled
        // alias, "_" and the localised "Chart" text, bound to callback. The callback header is
        // left open; types other than "AP" and "TP" get none.
        StringBuffer bf = new StringBuffer();
        bf.append("var jmUtils = use(\"system.utils.JMClientUtils\");\n").append("function main(chart,point) {\n").append("\tif(!chart || !point)\n")
                .append("\t\treturn;\n").append("\tvar aotuCmd = false;\n").append(" \tchart.addMenuItem(\"")
                .append(alias + "_" + StringUtil.getLanguageValue("Chart")).append("\",callback,aotuCmd);\n").append("}\n\n");
        if (type.equals("AP")) {
            bf.append("function callback(chart,point) {\n").append("\tvar olapQuery = chart.getContext();\n")
                    .append("\tif(typeof(page) == 'object'){var pageContext = page.getContext();}\n").append("\tvar cell = {} ;\n");
        } else if (type.equals("TP")) {
            bf.append("function callback(chart,point) {\n").append("\tvar simpleReport = chart.getContext();\n")
                    .append("\tvar simpleReportContext = simpleReport.queryNavigator;\n")
                    .append("\tif(typeof(page) == 'object'){var pageContext = page.getContext();}\n");
        }
        return bf.toString();
    }

    /**
     * 获取高轻版本rich的行为定义
     * 
     * @param script
     *            旧版的脚本内容
     * @return String
     * @throws Exception
     *             Exception
     */
    private static String convertTp(String script) throws Exception {

        // 判读是否是旧版本的script
        if (script.indexOf("addChartLink") == -1 || script.indexOf("var chartMenuItem") == -1) {
            return script;
        }

        String newScript = script;

        StringBuffer returnScript = new StringBuffer(newScript);

        // 替换添加menuitem语句
        // \n var chartMenuItem = cme.addMenuItem("标题",function(){},choose);
        int stari = newScript.indexOf("var chartMenuItem");
        // The search starts inside "var chartMenuItem", skipping its own name, so the cut runs
        // through one character past the next "chartMenuItem".
        int length = "chartMenuItem".length();
        int endi = newScript.indexOf("chartMenuItem", stari + length) + length + 1;

        if (stari != -1 && endi != -1) {
            returnScript.replace(stari, endi, "");
        }

        // 替换事件语句
        // if(simpleReport.charts){
        // if (chartMenuItem.checked) {
        // cme.doOpenOlap(this.id, page, pageContext,simpleReport,
        // simpleReportContext,simpleReportContext.form.fields[simpleReportContext.current.col],true,true);
        // cme.doUnCheckMouseEvent(this);
        // chartMenuItem.checked = true;
        // } else {
        // cme.doCheckMouseEvent(this);
        // cme.undoOpenOlap(this.id, page, pageContext,simpleReport, simpleReportContext, true);
        // chartMenuItem.checked = false;
        // }
        // }
        //
        // Positions are taken from the script the first replace has shortened.
        int charti = returnScript.indexOf("if (simpleReport.charts)");
        // The block ends one past the second "}" after the first "cme" that follows the if.
        int chartei = returnScript.indexOf("}", returnScript.indexOf("}", returnScript.indexOf("cme", charti)) + 1) + 1;

        if (charti != -1 && chartei != -1) {
            returnScript.replace(charti, chartei, "");
        }

        return returnScript.toString();
    }

    /**
     * 更换script
     * 
     * @param script
     *            旧版的脚本内容
     * @return String
     * @throws Exception
     *             Exception
     */
    private static String convertAp(String script) throws Exception {
        if (script.indexOf("addMenuItem") == -1) {
            return script;
        }

        String newScript = script;

        // 获得设置的alias
        int aliassi = newScript.indexOf("\"", newScript.indexOf("addMenuItem")) + 1;
        int aliasei = newScript.indexOf("\"", aliassi);

        String alias = newScript.substring(aliassi, aliasei);

        // 截取正文
        int stari = newScript.indexOf("{", newScript.indexOf("function callback")) + 1;
        newScript = newScript.substring(stari);

        // The targetResId list is rewritten before "page,pageContext,olapQuery" becomes
        // "chart,point", and "cell," is stripped only after the lists holding it are rewritten.
        newScript = newScript.replaceAll("targetResId,cell,page,pageContext,olapQuery", "targetResId,page,pageContext,point,olapQuery");
        newScript = newScript.replaceAll("olapQuery.getMemberObj", "point.getMemberObj");
        newScript = newScript.replaceAll("cell.data", "point.y");
        newScript = newScript.replaceAll("page,pageContext,olapQuery", "chart,point");
        newScript = newScript.replaceAll("cell,", "");

        // The check is literal, while the pattern matches the parentheses with [(][)]; its leading
        // dot is still a wildcard.
        if (newScript.indexOf(".value.toString()") != -1) {
            newScript = newScript.replaceAll(".value.toString[(][)]", "");
        }

        StringBuffer returnScript = new StringBuffer(newScript);
        returnScript.insert(0, getNewInsertScript(alias, "AP"));

        return returnScript.toString();
    }

    /**
     * 读取文件内容为字符串，失败时返回null
     */
    private static String file2String(File file, String encoding) {
        // A null or blank encoding uses the platform default charset. Reads 5120-character chunks
        // until -1; any failure is logged and gives null, and a created reader is closed in
        // finally.
        InputStreamReader reader = null;
        StringWriter writer = new StringWriter();
        try {
            if (encoding == null || "".equals(encoding.trim())) {
                reader = new InputStreamReader(new FileInputStream(file));
            } else {
                reader = new InputStreamReader(new FileInputStream(file), encoding);
            }
            char[] buffer = new char[5 * 1024];
            int n = 0;
            while (-1 != (n = reader.read(buffer))) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Logger.getLogger(ConversionMacroTool.class).error(e.getMessage(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.getLogger(ConversionMacroTool.class).error(e.getMessage(), e);
                }
            }
        }
        return writer.toString();
    }

    /**
     * Converts the behaviour script of the file the first argument names (else the setting, system
     * property, quararix.chart.conversion.file), read as UTF-8, as a "TP_newMacro" and logs the
     * result.
     */
    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : System.getProperty("quararix.chart.conversion.file");
        if (StringUtil.isNullOrEmpty(path)) {
            throw new IllegalArgumentException("usage: ConversionMacroTool <file> (or -Dquararix.chart.conversion.file=<file>)");
        }
        // If the file cannot be read, script is null and the conversion fails on its first search,
        // which convert logs and rethrows.
        String script = file2String(new File(path), "UTF-8");

        String newDefine = null;
        newDefine = convert(script, "TP_newMacro");

        Logger.getLogger(ConversionMacroTool.class).info(newDefine);
    }

}
