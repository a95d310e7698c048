/*
 * Converts stored chart definitions of several legacy kinds into the nested JSON option objects
 * used by the chart code. AP, DP, TP and MAP definitions are XML, APEX is XML turned into an OLAP
 * extension object, and HIGHMAP takes JSON text and reshapes it. convert dispatches on the kind to
 * one private converter. The AP, DP and TP converters map legacy type names through
 * convertOldType, split attributes between the chart and chartex sections, and build
 * chartDatas.fieldList from the field elements; AP and DP then run processFont, and all three end
 * with afterProcessing. Nested keys are created on demand by tryConvertValue and tryToBuildJson,
 * which walk dot-separated paths, and the class keeps no state besides its logger.
 */
package quararix.chart.util;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartTypeEnum;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public final class ConversionTool {

    /**
     * Shared by convert and convertOldType to record conversion failures; main logs its result
     * through a logger it fetches separately for the same class.
     */
    private static final Logger LOGGER = Logger.getLogger(ConversionTool.class);

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private ConversionTool() {
    }

    /**
     * 图形定义升级
     *
     * @param xmlDefine 原始图形定义
     * @param type      原始图形类型
     * @return 原始图形定义，已转换为新的JSON定义
     */
    public static JSONObject convert(String xmlDefine, String type) throws Exception {
        // Stays null when type matches none of the six kinds, so an unrecognised kind yields null
        // rather than an exception. The AP and DP converters can also return null, when
        // convertOldType maps the stored chart type to null.
        JSONObject newDefine = null;
        try {
            // Kinds are compared case-sensitively with equals. A null type throws
            // NullPointerException here, inside the try, so the catch below logs and rethrows it
            // like any converter failure.
            if (type.equals("AP")) {
                newDefine = convertAP(xmlDefine);
            } else if (type.equals("APEX")) {
                newDefine = convertAPEX(xmlDefine);
            } else if (type.equals("DP")) {
                newDefine = convertDP(xmlDefine);
            } else if (type.equals("TP")) {
                newDefine = convertTP(xmlDefine);
            } else if (type.equals("MAP")) {
                newDefine = convertMap(xmlDefine);
            } else if (type.equals("HIGHMAP")) {
                newDefine = convertMapToHighmap(xmlDefine);
            }
        } catch (Exception e) {
            // The message text comes from a language key lookup, with the kind appended so the log
            // shows which converter failed. The full source definition is written only at debug
            // level, and then the original exception propagates unchanged to the caller.
            LOGGER.error(StringUtil.getLanguageValue("Errorwhenconvertingdata") + "(" + type + "): " + e.toString());
            LOGGER.debug(xmlDefine);
            throw e;
        }
        return newDefine;
    }

    /**
     * Maps a legacy chart type name onto ChartTypeEnum, mostly by prefix, so any name starting
     * with Bar, such as Bar_Chart, gives BAR. Null or empty input and the unsupported families
     * tested first return null, which callers treat as no type. Any other unmatched name is logged
     * and throws. Example: " Doughnut_Chart " is trimmed, misses the excluded prefixes and every
     * earlier branch, and returns DONUT.
     */
    public static ChartTypeEnum convertOldType(String chartType) throws Exception {
        if (StringUtil.isNullOrEmpty(chartType)) {
            return null;
        }
        // Trimmed before any test, so surrounding whitespace in the stored XML does not make a
        // known type look unknown.
        chartType = chartType.trim();
        // These families have no counterpart and are reported as null, not as an error. For the
        // main chart type this makes convertAP and convertDP return null for the whole chart; for
        // a field sub-type it only leaves that field's chartType unset.
        if (chartType.startsWith("Funnel") || chartType.startsWith("Pyramid")
            || chartType.startsWith("Thermometer") || chartType.startsWith("Cylinder")
            || chartType.startsWith("None") || chartType.startsWith("True3DCombination_Chart"))
            return null;
        // Checked before the main chain, so any name starting with Map becomes MAP.
        if (chartType.startsWith("Map")) {
            return ChartTypeEnum.MAP;
        }

        if (chartType.startsWith("DualYCombination")) {
            return ChartTypeEnum.DUALYCOMBINATION;
        } else if (chartType.startsWith("Combination")) {
            return ChartTypeEnum.COMBINATION;
        } else if (chartType.startsWith("Column")) {
            return ChartTypeEnum.COLUMN;
        } else if (chartType.startsWith("Bar")) {
            return ChartTypeEnum.BAR;
        } else if (chartType.startsWith("Line")) {
            return ChartTypeEnum.LINE;
        } else if (chartType.startsWith("Area")) {
            return ChartTypeEnum.AREA;
        } else if (chartType.startsWith("Pie")) {
            return ChartTypeEnum.PIE;
        } else if (chartType.startsWith("Doughnut")) {
            return ChartTypeEnum.DONUT;
        } else if (chartType.startsWith("Scatter")) {
            return ChartTypeEnum.SCATTER;
        } else if (chartType.equals("DYRight")) {
            return ChartTypeEnum.LINE;
        } else if (chartType.equals("DYLeft")) {
            return ChartTypeEnum.COLUMN;
        } else if (chartType.equals("StackColumn")) {
            return ChartTypeEnum.COLUMN;
        } else if (chartType.startsWith("Bubble")) {
            return ChartTypeEnum.BUBBLE;
        } else if (chartType.startsWith("Waterfall")) {
            return ChartTypeEnum.WATERFALL;
        } else if (chartType.startsWith("Angular") || chartType.startsWith("Gauge")) {
            return ChartTypeEnum.GAUGE;
        } else if (chartType.startsWith("Radar")) {
            return ChartTypeEnum.RADAR;
        } else {
            // Unknown names fail loudly instead of returning null, so a single unrecognised field
            // sub-type aborts the whole conversion through convert's catch.
            LOGGER.error(StringUtil.getLanguageValue("Unknowncharttype") + ": " + chartType);
            throw new Exception(StringUtil.getLanguageValue("Unknowncharttype"));
        }
    }

    /**
     * Converts an AP XML definition in a fixed sequence: chart type, chart and chartex attributes,
     * fields, metric colours, trend lines, data processing, then font fallbacks and per-type
     * fixes. The sequence matters because processFont reads the chart section built earlier and
     * fills only font keys not yet set, and afterProcessing overrides legend and margin values
     * produced before it. Returns null when the stored chart type maps to null.
     */
    private static JSONObject convertAP(String xmlDefine) throws Exception {
        JSONObject optionsJson = new JSONObject();
        Document defineDoc = XmlUtility.parse(xmlDefine);
        Element root = defineDoc.getDocumentElement();
        // The chartType child holds the legacy name. A null mapping means the chart family is
        // unsupported, and no options are produced at all.
        String chartType = getChildTextByTag(root, "chartType");
        ChartTypeEnum newChartType = convertOldType(chartType);
        //funel or pyramid
        if (newChartType == null) {
            return null;
        }
        //1. chartType：
        optionsJson.put("chartType", newChartType.toString());
        //2. chart：chartAttributes
        convertAPChartAttributes(root, optionsJson);
        //3. chartDatas
        //field
        Element fieldsElem = getChildByTag(root, "fields");
        // The fields child must exist, since it is dereferenced directly. getElementsByTagName
        // matches field elements at any depth below it, in document order.
        NodeList allFields = fieldsElem.getElementsByTagName("field");
        JSONObject chartDatasJson = new JSONObject();
        JSONArray fieldListJsonArray = new JSONArray();
        chartDatasJson.put("fieldList", fieldListJsonArray);
        for (int i = 0; i < allFields.getLength(); i++) {
            Element fieldElem = (Element) allFields.item(i);
            JSONObject fieldJson = new JSONObject();
            String id = fieldElem.getAttribute("id");
            String alias = fieldElem.getAttribute("alias");
            String type = fieldElem.getAttribute("type");
            String subChartType = fieldElem.getAttribute("renderAs");
            // Fields with a missing or blank type attribute are dropped from fieldList entirely,
            // before any key is written for them.
            if (type == null || "".equals(type.trim())) {
                continue;
            }
            fieldJson.put("id", id);
            fieldJson.put("alias", alias);
            // An empty parentYAxis means only the single-letter codes are rewritten: x becomes the
            // categories axis, y the y axis and z the z axis. Any other type text, such as syAxis,
            // is kept as written.
            String axisType = convertAxisType(newChartType, type, "");
            fieldJson.put("axisType", axisType);
            //双Y轴组合图中有字段位于syAxis时，初始化yAxis和syAxis两个轴
            if (newChartType.equals(ChartTypeEnum.DUALYCOMBINATION) && "syAxis".equals(axisType)) {
                JSONObject axisJson = tryToBuildJson(new String[]{"axis"}, optionsJson);
                axisJson.put("yAxis", new JSONObject());
                axisJson.put("syAxis", new JSONObject());
                optionsJson.put("axis", axisJson);
            }
            // renderAs is the per-field legacy type. When it maps to null no chartType is written
            // for the field, but an unknown value throws from convertOldType and aborts the
            // conversion.
            ChartTypeEnum subType = convertOldType(subChartType);
            if (subType != null) {
                fieldJson.put("chartType", subType.toString());
            }
            fieldListJsonArray.put(fieldJson);
        }
        optionsJson.put("chartDatas", chartDatasJson);
        //4. colors：mtriColor
        Element mtricColorsElem = getChildByTag(root, "mtricColors");
        // Colours apply only when the mtricColors element exists. With entries, each colour and
        // alpha pair becomes one element of colors, in document order. With no entries, the
        // chartex colour theme id is set instead. Without the element, neither key is written.
        if (mtricColorsElem != null) {
            NodeList allMtricColor = mtricColorsElem.getElementsByTagName("mtricColor");
            if (allMtricColor.getLength() > 0) {
                JSONArray colorsJsonArray = new JSONArray();
                for (int i = 0; i < allMtricColor.getLength(); i++) {
                    Element mtricColorElem = (Element) allMtricColor.item(i);
                    String color = mtricColorElem.getAttribute("color");
                    String alpha = mtricColorElem.getAttribute("alpha");
                    colorsJsonArray.put(ColorTool.hex2RGB(color, alpha));
                }
                optionsJson.put("colors", colorsJsonArray);
            } else {
                // chartex may already exist from convertAPChartAttributes, so it is reused rather
                // than replaced, keeping flags such as is3D.
                JSONObject chartex = optionsJson.optJSONObject("chartex");
                if (null == chartex) {
                    chartex = new JSONObject();
                    optionsJson.put("chartex", chartex);
                }
                chartex.put("colorThemeId", "DEFAULT_CHART_COLORS_FC");
            }
        }
        //5. trendLines：trendlines
        Element trendLinesElem = getChildByTag(root, "trendLines");
        if (trendLinesElem != null) {
            NodeList allTrendLines = trendLinesElem.getElementsByTagName("trendLine");
            if (allTrendLines.getLength() > 0) {
                JSONObject trendLines = new JSONObject();
                JSONArray plotBandsJsonArray = new JSONArray();
                for (int i = 0; i < allTrendLines.getLength(); i++) {
                    Element trendLineElem = (Element) allTrendLines.item(i);
                    JSONObject plotBandJson = new JSONObject();
                    String color = trendLineElem.getAttribute("color");
                    String displayValue = trendLineElem.getAttribute("displayValue");
                    String value = trendLineElem.getAttribute("value");
                    String endValue = trendLineElem.getAttribute("endValue");
                    String alpha = trendLineElem.getAttribute("alpha");
                    String isTrendZone = trendLineElem.getAttribute("isTrendZone");
                    String parentYAxis = trendLineElem.getAttribute("parentYAxis");
                    // parentYAxis holds a localised axis label. The left and right labels, looked
                    // up through the language keys, become P and S; any other text, including an
                    // empty value, passes through unchanged.
                    if (StringUtil.getLanguageValue("Leftaxis").equals(parentYAxis)) {
                        parentYAxis = "P";
                    } else if (StringUtil.getLanguageValue("Therightaxis").equals(parentYAxis)) {
                        parentYAxis = "S";
                    }
                    plotBandJson.put("color", color);
                    plotBandJson.put("alpha", alpha);
                    plotBandJson.put("displayValue", displayValue);
                    // The legacy value attribute is the band start and endValue the band end. A
                    // line with only value set gets an empty endValue, because getAttribute
                    // returns an empty string for a missing attribute.
                    plotBandJson.put("startValue", value);
                    plotBandJson.put("endValue", endValue);
                    plotBandJson.put("parentYAxis", parentYAxis);
                    // isTrendZone is written only when non-empty, unlike the other band keys,
                    // which are always present, even as empty strings.
                    if (!StringUtil.isNullOrEmpty(isTrendZone)) {
                        plotBandJson.put("isTrendZone", isTrendZone);
                    }

                    plotBandsJsonArray.put(plotBandJson);
                }
                trendLines.put("line", plotBandsJsonArray);
                optionsJson.put("trendLines", trendLines);
            }
        }

        //6. dataProcess
        Element dataProcessingElem = getChildByTag(root, "DataProcessing");
        // DataProcessing settings are optional; when present they are mapped into nested
        // dataProcessing.sort and dataProcessing.percent objects.
        if (dataProcessingElem != null) {
            convertDataProcess(dataProcessingElem, optionsJson);
        }

        // Runs after the chart attributes are in place because it reads the font attributes copied
        // into chart. It also runs after caption_fontsize and caption_fontcolor were written into
        // chartex, so those explicit caption values win over the base fonts.
        processFont(newChartType, optionsJson);

        //常规图处理
        afterProcessing(newChartType, optionsJson);

        return optionsJson;
    }

    /**
     * Splits the root attributes and the attributes child of an AP definition between chart, which
     * holds display options, and chartex, which holds extension flags and caption styles. Each
     * attribute of the attributes element is handled on its own. Some keys are written by more
     * than one attribute, such as yAxisMinValue by both autoLimit and yaxisMinValue, and
     * NamedNodeMap defines no order, so which value ends up stored depends on the order the parser
     * returns.
     */
    private static void convertAPChartAttributes(Element root, JSONObject optionsJson) {
        JSONObject chartJson = new JSONObject();
        JSONObject chartExJSON = new JSONObject();

        String caption = root.getAttribute("caption");

        String width = root.getAttribute("width");
        String height = root.getAttribute("height");
        chartJson.put("caption", caption);
        // width and height must be integer text. A missing attribute reads as an empty string,
        // Integer.parseInt then throws NumberFormatException, and convert logs and rethrows it.
        chartJson.put("width", Integer.parseInt(width));
        chartJson.put("height", Integer.parseInt(height));


        Element attributesElem = getChildByTag(root, "attributes");
        if (attributesElem != null) {
            NamedNodeMap attributes = attributesElem.getAttributes();
            boolean isHasLegendPosition = false;
            if (attributes.getLength() > 0) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node node = attributes.item(i);
                    String nodeName = node.getNodeName();
                    String nodeValue = node.getNodeValue();
                    // Names in the AP chartex set go to chartex. chartPurpose is split into flags;
                    // for example, 3DStacked sets both isStacked and is3D to 1, and an
                    // unrecognised purpose adds nothing.
                    if (isAPChartExAttribute(nodeName)) {
                        if ("chartPurpose".equals(nodeName)) {
                            if ("is3D".equals(nodeValue) || "3D".equals(nodeValue)) {
                                chartExJSON.put("is3D", "1");
                            } else if ("Stacked".equals(nodeValue)) {
                                chartExJSON.put("isStacked", "1");
                            } else if ("Scroll".equals(nodeValue)) {
                                chartExJSON.put("isScroll", "1");
                            } else if ("3DStacked".equals(nodeValue)) {
                                chartExJSON.put("isStacked", "1");
                                chartExJSON.put("is3D", "1");
                            }
                        } else if ("caption_fontcolor".equals(nodeName)) {
                            tryConvertValue(nodeValue, "style.font.caption.color", chartExJSON, "normal");
                        } else if ("caption_fontsize".equals(nodeName)) {
                            tryConvertValue(nodeValue, "style.font.caption.size", chartExJSON, "int");
                        } else {
                            // Boolean text is stored as 1 or 0, so these chartex flags use the
                            // same form as the chartPurpose flags above; other values are copied
                            // unchanged.
                            if ("true".equals(nodeValue)) {
                                nodeValue = "1";
                            } else if ("false".equals(nodeValue)) {
                                nodeValue = "0";
                            }
                            chartExJSON.put(nodeName, nodeValue);
                        }
                    } else if ("labelDirection".equals(nodeName)) {
                        // labelDirection 0 and 1 both become ROTATE and differ only in
                        // slantLabels, with 0 stored as text and 1 as a number. An empty value
                        // becomes WRAP, and any other value is copied into labelDisplay as
                        // written.
                        if ("0".equals(nodeValue)) {
                            nodeValue = "ROTATE";
                            chartJson.put("slantLabels", "0");
                        } else if ("1".equals(nodeValue)) {
                            nodeValue = "ROTATE";
                            chartJson.put("slantLabels", 1);
                        } else if ("".equals(nodeValue)) {
                            nodeValue = "WRAP";
                        }
                        chartJson.put("labelDisplay", nodeValue);
                    } else if ("autoLimit".equals(nodeName)) {
                        // With autoLimit 1, the axis limits are percentages taken from two sibling
                        // attributes, each gaining a percent sign if it lacks one. For example,
                        // smallerPercent 10 and largerPercent 20 give yAxisMinValue 10% and
                        // yAxisMaxValue 20%. A missing or empty sibling passes null for its key.
                        if (nodeValue != null && nodeValue.trim().equals("1"))
                        {
                            String smallerPercent = tryToGetAttributeValue(attributesElem, "smallerPercent");
                            if (!StringUtil.isNullOrEmpty(smallerPercent) && !smallerPercent.endsWith("%")) smallerPercent = smallerPercent + "%";
                            chartJson.put("yAxisMinValue", smallerPercent);
                            String largerPercent = tryToGetAttributeValue(attributesElem, "largerPercent");
                            if (!StringUtil.isNullOrEmpty(largerPercent) && !largerPercent.endsWith("%")) largerPercent = largerPercent + "%";
                            chartJson.put("yAxisMaxValue", largerPercent);
                        }
                    } else if ("yaxisMinValue".equals(nodeName)) {
                        chartJson.put("yAxisMinValue", nodeValue);
                    } else if ("yaxisMaxValue".equals(nodeName)) {
                        chartJson.put("yAxisMaxValue", nodeValue);
                    } else if ("bgColor".equals(nodeName)) {
                        // A two-colour background is stored as one comma-joined string, so FFFFFF
                        // and EEEEEE give FFFFFF,EEEEEE; when only one colour is set, that one is
                        // used. bgColor2 itself matches no branch, so when non-empty it is also
                        // copied to chart under its own name by the final else.
                        String bgColor2 = attributesElem.getAttribute("bgColor2");
                        if (!StringUtil.isNullOrEmpty(nodeValue) && !StringUtil.isNullOrEmpty(bgColor2)) {
                            chartJson.put("bgColor", nodeValue + "," + bgColor2);
                        } else if (!StringUtil.isNullOrEmpty(nodeValue)) {
                            chartJson.put("bgColor", nodeValue);
                        } else if (!StringUtil.isNullOrEmpty(bgColor2)) {
                            chartJson.put("bgColor", bgColor2);
                        }
                    } else if ("bgAlpha".equals(nodeName)) {
                        // A single alpha is doubled to pair with the two background colours, so 80
                        // becomes 80,80. An empty value is still written, as an empty string.
                        if (!StringUtil.isNullOrEmpty(nodeValue)) {
                            nodeValue = nodeValue + "," + nodeValue;
                        }
                        chartJson.put("bgAlpha", nodeValue);
                    } else if ("canvasBgAlpha".equals(nodeName)) {
                        if (!StringUtil.isNullOrEmpty(nodeValue)) {
                            nodeValue = nodeValue + "," + nodeValue;
                        }
                        chartJson.put("canvasBgAlpha", nodeValue);
                    } else if ("canvasBgColor".equals(nodeName)) {
                        String canvasBgColor2 = attributesElem.getAttribute("canvasBgColor2");
                        if (!StringUtil.isNullOrEmpty(nodeValue) && !StringUtil.isNullOrEmpty(canvasBgColor2)) {
                            chartJson.put("canvasBgColor", nodeValue + "," + canvasBgColor2);
                        } else if (!StringUtil.isNullOrEmpty(nodeValue)) {
                            chartJson.put("canvasBgColor", nodeValue);
                        } else if (!StringUtil.isNullOrEmpty(canvasBgColor2)) {
                            chartJson.put("canvasBgColor", canvasBgColor2);
                        }
                    } else if ("legendPosition".equals(nodeName)) {
                        isHasLegendPosition = true;
                        // none or null, in any letter case, hides the legend. Every other value,
                        // including an empty one, is kept as the position and shows the legend.
                        if (!StringUtil.isNullOrEmpty(nodeValue) && (nodeValue.toLowerCase().equals("none") || nodeValue.toLowerCase().equals("null"))) {
                            chartJson.put("showLegend", "0");
                        } else {
                            chartJson.put("legendPosition", nodeValue);
                            chartJson.put("showLegend", "1");
                        }
                    } else if ("captionFontcolor".equals(nodeName)) {
                        tryConvertValue(nodeValue, "style.font.caption.color", chartExJSON, "normal");
                    } else if ("captionFontsize".equals(nodeName)) {
                        tryConvertValue(nodeValue, "style.font.caption.size", chartExJSON, "int");
                    } else if ("divLineType".equals(nodeName)) {
                        // Legacy divLineType 0 gives divLineIsDashed 1; any other value, including
                        // empty, gives 0.
                        if ("0".equals(nodeValue)) {
                            chartJson.put("divLineIsDashed", 1);
                        } else {
                            chartJson.put("divLineIsDashed", 0);
                        }
                    }else if ("xaxisName".equals(nodeName))
                    {
                        chartJson.put("xAxisName",nodeValue);
                    }else if ("yaxisName".equals(nodeName)){
                        chartJson.put("yAxisName",nodeValue);
                    }
                    else {
                        // Unmapped attributes are copied to chart under their own names, and empty
                        // values are skipped.
                        if (!"".equals(nodeValue)) chartJson.put(nodeName, nodeValue);
                    }
                }
            }
            // These defaults apply only when an attributes element exists. With no legendPosition
            // attribute, the legend is placed at the bottom and shown; labelDisplay falls back to
            // WRAP when no labelDirection set it.
            if (!isHasLegendPosition) {
                chartJson.put("legendPosition", "bottom");
                chartJson.put("showLegend", "1");
            }
            if (chartJson != null && !chartJson.has("labelDisplay")) {
                chartJson.put("labelDisplay", "WRAP");
            }
        }
        if (!chartJson.isEmpty()) {
            optionsJson.put("chart", chartJson);
        }
        // chartex is attached only when some flag or style was written, so definitions without any
        // have no chartex key until later steps add one.
        if (!chartExJSON.isEmpty()) {
            optionsJson.put("chartex", chartExJSON);
        }
    }

    /**
     * Reads AP data-processing attributes into optionsJson.dataProcessing, writing each key only
     * when its attribute is present and non-empty. bool values become true for 1 or true in any
     * case and false otherwise, and topN must be integer text or parseInt throws.
     */
    private static void convertDataProcess(Element attributesElem, JSONObject optionsJson) {
        tryConvertAttribute(attributesElem, "isSortValue", "dataProcessing.sort.enableSort", optionsJson, "bool");
        tryConvertAttribute(attributesElem, "sortingType", "dataProcessing.sort.sortType", optionsJson, "normal");
        tryConvertAttribute(attributesElem, "sortingField", "dataProcessing.sort.sortField", optionsJson, "normal");
        tryConvertAttribute(attributesElem, "topN", "dataProcessing.sort.topN", optionsJson, "int");
        tryConvertAttribute(attributesElem, "isShowPercent", "dataProcessing.percent.showPercent", optionsJson, "bool");
        // The returned object is the dataProcessing.percent node, or null when showPercentPosition
        // is absent or empty. A stored value of showPercentAfter becomes after and anything else
        // becomes replace. Whenever a position is set, showInDataLable is forced to true.
        JSONObject targetJson = tryConvertAttribute(attributesElem, "showPercentPosition", "dataProcessing.percent.showPercentPosition", optionsJson, "normal");
        if (targetJson != null) {
            if (targetJson.getString("showPercentPosition").equals("showPercentAfter")) {
                targetJson.put("showPercentPosition", "after");
            } else {
                targetJson.put("showPercentPosition", "replace");
            }
            targetJson.put("showInDataLable", true);
        }
        tryConvertAttribute(attributesElem, "percentValueType", "dataProcessing.percent.percentValueType", optionsJson, "normal");
    }


    /**
     * Maps a legacy field axis code to the new one. With a parentYAxis of P or S, yAxis moves to
     * the primary or secondary y axis; the single letters x, y and z are mapped to the categories,
     * y and z axes; every other code is returned as is. Example: (yAxis, S) returns the SYAXIS
     * text, while (x, S) returns the CATEGORIES text. oldAxisType must be non-null.
     */
    private static String convertAxisType(ChartTypeEnum newChartType, String oldAxisType, String parentYAxis) {
        String newAxisType = oldAxisType;
        if (!StringUtil.isNullOrEmpty(parentYAxis) && oldAxisType.equals("yAxis")) {
            if (parentYAxis.equals("P")) {
                newAxisType = AxisTypeEnum.YAXIS.toString();
            } else if (parentYAxis.equals("S")) {
                newAxisType = AxisTypeEnum.SYAXIS.toString();
            }
        }
        if (oldAxisType.equals("x")) {
            newAxisType = AxisTypeEnum.CATEGORIES.toString();
        } else if (oldAxisType.equals("y")) {
            newAxisType = AxisTypeEnum.YAXIS.toString();
        } else if (oldAxisType.equals("z")) {
            newAxisType = AxisTypeEnum.ZAXIS.toString();
        }

        return newAxisType;
    }

    /**
     * Same mapping as the three-argument form; convertDP uses it, passing each field's own
     * parentYAxis attribute.
     */
    private static String convertAxisType(String oldAxisType, String parentYAxis) {
        String newAxisType = oldAxisType;
        if (!StringUtil.isNullOrEmpty(parentYAxis) && oldAxisType.equals("yAxis")) {
            if (parentYAxis.equals("P")) {
                newAxisType = AxisTypeEnum.YAXIS.toString();
            } else if (parentYAxis.equals("S")) {
                newAxisType = AxisTypeEnum.SYAXIS.toString();
            }
        }
        if (oldAxisType.equals("x")) {
            newAxisType = AxisTypeEnum.CATEGORIES.toString();
        } else if (oldAxisType.equals("y")) {
            newAxisType = AxisTypeEnum.YAXIS.toString();
        } else if (oldAxisType.equals("z")) {
            newAxisType = AxisTypeEnum.ZAXIS.toString();
        }
        return newAxisType;
    }

    /**
     * Converts an APEX definition into a single olapChartExtendDefine object rather than chart
     * options. Two root attributes are copied as text when present and non-empty. Each OlapField
     * element found anywhere under the root adds an entry with its id, a lower-cased renderAs, and
     * leftOrRight when set.
     */
    private static JSONObject convertAPEX(String xmlDefine) {
        JSONObject externalDefineJson = new JSONObject();
        JSONObject olapExternalDefineJson = new JSONObject();
        externalDefineJson.put("olapChartExtendDefine", olapExternalDefineJson);

        Document defineDoc = XmlUtility.parse(xmlDefine);
        Element root = defineDoc.getDocumentElement();

        tryConvertAttribute(root, "DrawSubTotal", "DrawSubTotal", olapExternalDefineJson, "normal");
        tryConvertAttribute(root, "RenderType", "RenderType", olapExternalDefineJson, "normal");

        NodeList allOlapFields = root.getElementsByTagName("OlapField");
        JSONArray fieldListJsonArray = new JSONArray();
        for (int i = 0; i < allOlapFields.getLength(); i++) {
            Element fieldElem = (Element) allOlapFields.item(i);
            JSONObject fieldJson = new JSONObject();
            String id = fieldElem.getAttribute("id");
            fieldJson.put("id", id);
            fieldListJsonArray.put(fieldJson);
            String renderAs = fieldElem.getAttribute("renderAs");
            if (!StringUtil.isNullOrEmpty(renderAs)) {
                fieldJson.put("renderAs", renderAs.toLowerCase());
            }
            String leftOrRight = fieldElem.getAttribute("leftOrRight");
            if (!StringUtil.isNullOrEmpty(leftOrRight)) {
                fieldJson.put("leftOrRight", leftOrRight);
            }
        }
        olapExternalDefineJson.put("fieldList", fieldListJsonArray);
        return externalDefineJson;
    }


    /**
     * Converts a TP definition. Fields are read first because the chart type and the y-axis limit
     * keys depend on them: any DYLeft or DYRight field makes the chart dual-Y, more than one
     * distinct sub-type makes it a combination, and a column sub-type turns on 3D. Root attributes
     * are then mapped into chart and chartex, and afterProcessing applies the per-type fixes; no
     * font fallback runs for this kind.
     */
    private static JSONObject convertTP(String xmlDefine) throws Exception {
        JSONObject optionsJson = new JSONObject();
        JSONObject chartExJSON = new JSONObject();

        // Set when any y field is DYLeft or DYRight. It later switches the chart type and routes
        // the y-axis limits to the pyAxis keys.
        boolean rawIsDY = false;
        // Set when any y field maps to COLUMN, which includes DYLeft and StackColumn fields; it
        // makes chartex.is3D 1.
        boolean hasColumn = false;

        Document defineDoc = XmlUtility.parse(xmlDefine);
        Element root = defineDoc.getDocumentElement();

        JSONObject chartDatasJson = new JSONObject();
        JSONArray fieldListJsonArray = new JSONArray();
        chartDatasJson.put("fieldList", fieldListJsonArray);
        //Categories轴的field
        Element xaxisElem = getChildByTag(root, "xAxis");
        NodeList allXFields = xaxisElem.getElementsByTagName("x");
        for (int i = 0; i < allXFields.getLength(); i++) {
            Element xfieldElem = (Element) allXFields.item(i);
            JSONObject fieldJson = new JSONObject();
            String id = xfieldElem.getAttribute("id");
            String alias = xfieldElem.getAttribute("alias");
            fieldJson.put("id", id);
            fieldJson.put("alias", alias);
            fieldJson.put("axisType", "categories");
            fieldListJsonArray.put(fieldJson);
        }

        //yAxis的field
        Set<ChartTypeEnum> subTypes = new HashSet<ChartTypeEnum>();
        Element yaxisElem = getChildByTag(root, "yAxis");
        NodeList allYFields = yaxisElem.getElementsByTagName("y");
        for (int i = 0; i < allYFields.getLength(); i++) {
            Element yfieldElem = (Element) allYFields.item(i);
            JSONObject fieldJson = new JSONObject();
            String id = yfieldElem.getAttribute("id");
            String alias = yfieldElem.getAttribute("alias");
            String type = yfieldElem.getAttribute("type");
            fieldJson.put("id", id);
            fieldJson.put("alias", alias);
            // Each y field starts on the primary axis, and DYRight moves it to the secondary axis.
            // StackColumn also sets plotOptions.series.stacking to normal and chartex.isStacked to
            // 1, once per such field, with the same result each time.
            fieldJson.put("axisType", "yAxis");
            if (type.equals("DYRight")) {
                rawIsDY = true;
                fieldJson.put("axisType", "syAxis");
            } else if (type.equals("DYLeft")) {
                rawIsDY = true;
                fieldJson.put("axisType", "yAxis");
            } else if (type.equals("StackColumn")) {
                JSONObject seriesJson = tryToBuildJson(new String[]{"plotOptions", "series"}, optionsJson);
                seriesJson.put("stacking", "normal");
                chartExJSON.put("isStacked", "1");
            }
            // The field's type also gives its own chartType; convertOldType throws for an unknown
            // type, which aborts the conversion. The set keeps distinct types only, so two fields
            // with the same type count once.
            ChartTypeEnum subType = convertOldType(type);
            if (subType != null) {
                if (!hasColumn && subType == ChartTypeEnum.COLUMN) {
                    //含柱图时记录标识，之后按立体显示
                    hasColumn = true;
                }
                subTypes.add(subType);
                fieldJson.put("chartType", subType.toString());
            }
            fieldListJsonArray.put(fieldJson);
        }
        optionsJson.put("chartDatas", chartDatasJson);

        //1. chartType：dualycombination、combination、的确认；
        if (rawIsDY) {
            optionsJson.put("chartType", ChartTypeEnum.DUALYCOMBINATION.toString());
            JSONObject axisJson = tryToBuildJson(new String[]{"axis"}, optionsJson);
            axisJson.put("yAxis", new JSONObject());
            axisJson.put("syAxis", new JSONObject());
            optionsJson.put("axis", axisJson);
        } else if (subTypes.size() > 1) {
            optionsJson.put("chartType", ChartTypeEnum.COMBINATION.toString());
        } else if (subTypes.size() == 1) {
            optionsJson.put("chartType", subTypes.iterator().next().toString());
        }

        //2. chart：属性转化
        JSONObject chartJson = new JSONObject();
        if (root != null) {
            // showLegend is preset to 1 before the loop, so a root attribute named showLegend with
            // a non-empty value replaces it through the final else.
            chartJson.put("showLegend", "1");
            NamedNodeMap attributes = root.getAttributes();
            if (attributes.getLength() > 0) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node node = attributes.item(i);
                    String nodeName = node.getNodeName();
                    String nodeValue = node.getNodeValue();
                    if (isTPChartExAttribute(nodeName)) {
                        if ("true".equals(nodeValue)) {
                            nodeValue = "1";
                        } else if ("false".equals(nodeValue)) {
                            nodeValue = "0";
                        }
                        chartExJSON.put(nodeName, nodeValue);
                    } else if ("title".equals(nodeName)) {
                        chartJson.put("caption", nodeValue);
                    } else if ("yCustomVlaueMinValue".equals(nodeName)) {
                        if (rawIsDY) {
                            chartJson.put("pyAxisMinValue", nodeValue);
                        } else {
                            chartJson.put("yAxisMinValue", nodeValue);
                        }
                    } else if ("yCustomVlaueRangeMaxValue".equals(nodeName)) {
                        if (rawIsDY) {
                            chartJson.put("pyAxisMaxValue", nodeValue);
                        } else {
                            chartJson.put("yAxisMaxValue", nodeValue);
                        }
                    } else if ("syCustomVlaueMinValue".equals(nodeName)) {
                        // Secondary-axis limits are written only when non-empty, under the
                        // SYAxisMinValue and SYAxisMaxValue keys.
                        if (!"".equals(nodeValue)) chartJson.put("SYAxisMinValue", nodeValue);
                    } else if ("syCustomVlaueRangeMaxValue".equals(nodeName)) {
                        if (!"".equals(nodeValue)) chartJson.put("SYAxisMaxValue", nodeValue);
                    } else if ("showValues".equals(nodeName)) {
                        // Only the exact text true shows values; any other value, including empty,
                        // gives 0.
                        if ("true".equals(nodeValue)) {
                            nodeValue = "1";
                        } else {
                            nodeValue = "0";
                        }
                        chartJson.put("showValues", nodeValue);
                    }else {
                        if (!"".equals(nodeValue)) chartJson.put(nodeName, nodeValue);
                    }
                }
            }
            if (hasColumn) {
                chartExJSON.put("is3D", "1");
            }
            if (!chartJson.isEmpty()) {
                optionsJson.put("chart", chartJson);
            }

            // The colour theme id is set for every TP chart, so chartex is never empty here and
            // the check below always attaches it.
            chartExJSON.put("colorThemeId", "DEFAULT_CHART_COLORS_FC");
            if (!chartExJSON.isEmpty()) {
                optionsJson.put("chartex", chartExJSON);
            }

            //常规图处理
            afterProcessing(ChartTypeEnum.parseValue(optionsJson.optString("chartType", "line")), optionsJson);
        }

        return optionsJson;
    }


    /**
     * Converts a DP definition. Chart attributes are converted before the fields, but the advanced
     * data-processing attributes after them, because sorting on the X axis needs the field list.
     * Gauges take their bands from colorRanges and write them to colorRange.color; other types
     * take trendLines into trendLines.line. Vertical trend lines, series colours, font fallbacks
     * and per-type fixes follow. Returns null when the stored chart type maps to null.
     */
    private static JSONObject convertDP(String xmlDefine) throws Exception {
        JSONObject optionsJson = new JSONObject();

        Document defineDoc = XmlUtility.parse(xmlDefine);
        Element root = defineDoc.getDocumentElement();
        String chartType = getChildTextByTag(root, "chartType");
        //1. 得到chartType
        ChartTypeEnum newChartType = convertOldType(chartType);
        if (newChartType == null) {
            return null;
        }

        //得到XML中的elem
        Element fieldsElem = getChildByTag(root, "fields");
        Element trendLinesElem = getChildByTag(root, "trendLines");
        Element vtrendLinesElem = getChildByTag(root, "vTrendlines");
        Element dataSeriesElem = getChildByTag(root, "dataSeries");
        Element colorRangesElem = getChildByTag(root, "colorRanges");


        //2. chart：属性转化
        convertDPChartAttributes(root, optionsJson);
        //1. chartType：
        optionsJson.put("chartType", newChartType.toString());

        //3. fields：chartDatas
        //field
        NodeList allFields = fieldsElem.getElementsByTagName("field");
        JSONObject chartDatasJson = new JSONObject();
        JSONArray fieldListJsonArray = new JSONArray();
        chartDatasJson.put("fieldList", fieldListJsonArray);
        for (int i = 0; i < allFields.getLength(); i++) {
            Element fieldElem = (Element) allFields.item(i);
            JSONObject fieldJson = new JSONObject();
            String id = fieldElem.getAttribute("id");
            String alias = fieldElem.getAttribute("alias");
            String type = fieldElem.getAttribute("type");
            // Unlike AP, each field's parentYAxis is passed along, so a yAxis field marked S lands
            // on the secondary axis.
            String parentYAxis = fieldElem.getAttribute("parentYAxis");
            String subChartType = fieldElem.getAttribute("subChartType");
            fieldJson.put("id", id);
            fieldJson.put("alias", alias);
            fieldJson.put("axisType", convertAxisType(type, parentYAxis));
            ChartTypeEnum subType = convertOldType(subChartType);
            if (subType != null) {
                fieldJson.put("chartType", subType.toString());
            }
            fieldListJsonArray.put(fieldJson);
        }
        optionsJson.put("chartDatas", chartDatasJson);

        //advAttributes
        convertDPAdvAttributes(root, optionsJson);

        //5. trendLines：trendlines
        boolean isGauge = newChartType == ChartTypeEnum.GAUGE;
        Element bandsParentElem = isGauge ? colorRangesElem : trendLinesElem;
        if (bandsParentElem != null) {
            String tagName = isGauge ? "colorRange" : "trendLine";
            NodeList bandNodes = bandsParentElem.getElementsByTagName(tagName);
            if (bandNodes.getLength() > 0) {
                JSONObject trendLines = new JSONObject();
                JSONArray plotBandsJsonArray = new JSONArray();
                String minKey = isGauge ? "minValue" : "value";
                String maxKey = isGauge ? "maxValue" : "endValue";
                String optionName = isGauge ? "color" : "line";
                for (int i = 0; i < bandNodes.getLength(); i++) {
                    Element bandNodeElem = (Element) bandNodes.item(i);
                    JSONObject plotBandJson = new JSONObject();
                    String color = bandNodeElem.getAttribute("color");
                    String displayValue = bandNodeElem.getAttribute("displayValue");
                    String fromValue = bandNodeElem.getAttribute(minKey);
                    String toValue = bandNodeElem.getAttribute(maxKey);
                    String alpha = bandNodeElem.getAttribute("alpha");

                    // Gauge ranges keep no alpha, isTrendZone or axis, and the colour is stored
                    // under code.
                    if (isGauge) {
                        plotBandJson.put("code", color);
                        plotBandJson.put("minValue", fromValue);
                        plotBandJson.put("maxValue", toValue);
                        plotBandJson.put("displayValue", displayValue);
                    } else {
                        String isTrendZone = bandNodeElem.getAttribute("isTrendZone");
                        String parentYAxis = bandNodeElem.getAttribute("parentYAxis");
                        // Same localised left and right axis labels as in AP, turned into P and S.
                        if (StringUtil.getLanguageValue("Leftaxis").equals(parentYAxis)) {
                            parentYAxis = "P";
                        } else if (StringUtil.getLanguageValue("Therightaxis").equals(parentYAxis)) {
                            parentYAxis = "S";
                        }
                        plotBandJson.put("color", color);
                        plotBandJson.put("alpha", alpha);
                        plotBandJson.put("displayValue", displayValue);
                        plotBandJson.put("startValue", fromValue);
                        plotBandJson.put("endValue", toValue);
                        plotBandJson.put("parentYAxis", parentYAxis);
                        if (!StringUtil.isNullOrEmpty(isTrendZone)) {
                            plotBandJson.put("isTrendZone", isTrendZone);
                        }
                    }

                    plotBandsJsonArray.put(plotBandJson);
                }
                trendLines.put(optionName, plotBandsJsonArray);
                optionsJson.put(isGauge ? "colorRange" : "trendLines", trendLines);
            }
        }

        //6. vtrendLines：
        if (vtrendLinesElem != null) {
            NodeList allVTrendlines = vtrendLinesElem.getElementsByTagName("vTrendLine");
            if (allVTrendlines.getLength() > 0) {
                JSONObject vtrendLines = new JSONObject();
                JSONArray plotBandsJsonArray = new JSONArray();
                for (int i = 0; i < allVTrendlines.getLength(); i++) {
                    Element vtrendlineElem = (Element) allVTrendlines.item(i);
                    JSONObject plotBandJson = new JSONObject();
                    String color = vtrendlineElem.getAttribute("color");
                    String displayValue = vtrendlineElem.getAttribute("displayValue");
                    String value = vtrendlineElem.getAttribute("value");
                    String endValue = vtrendlineElem.getAttribute("endValue");
                    String alpha = vtrendlineElem.getAttribute("alpha");
                    plotBandJson.put("color", color);
                    plotBandJson.put("alpha", alpha);
                    plotBandJson.put("displayValue", displayValue);
                    plotBandJson.put("startValue", value);
                    plotBandJson.put("endValue", endValue);
                    plotBandsJsonArray.put(plotBandJson);
                }
                vtrendLines.put("line", plotBandsJsonArray);
                optionsJson.put("vTrendLines", vtrendLines);
            }
        }

        //7. colors：dataSeries
        if (dataSeriesElem != null) {
            NodeList allSeries = dataSeriesElem.getElementsByTagName("series");
            if (allSeries.getLength() > 0) {
                JSONArray colorsJsonArray = new JSONArray();
                for (int i = 0; i < allSeries.getLength(); i++) {
                    Element seriesElem = (Element) allSeries.item(i);
                    String color = seriesElem.getAttribute("color");
                    String alpha = seriesElem.getAttribute("alpha");
                    colorsJsonArray.put(ColorTool.hex2RGB(color, alpha));
                }
                optionsJson.put("colors", colorsJsonArray);
            } else {
                JSONObject chartex = optionsJson.optJSONObject("chartex");
                if (null == chartex) {
                    chartex = new JSONObject();
                    optionsJson.put("chartex", chartex);
                }
                chartex.put("colorThemeId", "DEFAULT_CHART_COLORS_FC");
            }
        }

        processFont(newChartType, optionsJson);

        //常规图处理
        afterProcessing(newChartType, optionsJson);

        return optionsJson;
    }


    /**
     * Reads DP data-processing attributes from the attributes child into
     * optionsJson.dataProcessing. A missing attributes element is tolerated:
     * tryToGetAttributeValue returns null for a null element, so no keys are written. Here
     * showPercentInDisplayValue supplies showInDataLable as a boolean, where AP forces it to true.
     */
    private static void convertDPAdvAttributes(Element root, JSONObject optionsJson) {
        Element attributesElem = getChildByTag(root, "attributes");
        tryConvertAttribute(attributesElem, "sortValue", "dataProcessing.sort.enableSort", optionsJson, "bool");
        tryConvertAttribute(attributesElem, "sortingType", "dataProcessing.sort.sortType", optionsJson, "normal");

        String sortingField = null;
        // When sortingAxis is X, the sort field is the id of the first field whose axisType is
        // categories or xAxis; with no such field, sortField stays null and is not written. Any
        // other sortingAxis, or none, uses the sortingField attribute.
        String sortingAxis = tryToGetAttributeValue(attributesElem, "sortingAxis");
        if ("X".equals(sortingAxis)) {
            JSONObject chartDatas = optionsJson.getJSONObject("chartDatas");
            JSONArray fieldList = chartDatas.getJSONArray("fieldList");
            for (int i = 0; i < fieldList.length(); i++) {
                JSONObject fieldJson = fieldList.getJSONObject(i);
                String axisType = fieldJson.getString("axisType");
                if ("categories".equals(axisType) || "xAxis".equals(axisType)) {
                    sortingField = fieldJson.getString("id");
                    break;
                }
            }
        } else {
            sortingField = tryToGetAttributeValue(attributesElem, "sortingField");
        }
        tryConvertValue(sortingField, "dataProcessing.sort.sortField", optionsJson, "normal");
        tryConvertAttribute(attributesElem, "topN", "dataProcessing.sort.topN", optionsJson, "int");
        tryConvertAttribute(attributesElem, "showPercent", "dataProcessing.percent.showPercent", optionsJson, "bool");
        tryConvertAttribute(attributesElem, "showPercentInDisplayValue", "dataProcessing.percent.showInDataLable", optionsJson, "bool");
        // showPercentAfter 1 becomes after, and any other value becomes replace.
        JSONObject targetJson = tryConvertAttribute(attributesElem, "showPercentAfter", "dataProcessing.percent.showPercentPosition", optionsJson, "normal");
        if (targetJson != null) {
            if (targetJson.getString("showPercentPosition").equals("1")) {
                targetJson.put("showPercentPosition", "after");
            } else {
                targetJson.put("showPercentPosition", "replace");
            }
        }
        tryConvertAttribute(attributesElem, "percentValueType", "dataProcessing.percent.percentValueType", optionsJson, "normal");
    }

    /**
     * Builds chart and chartex for DP from the width and height children and from each attribute
     * of the attributes child. It delegates the per-attribute mapping to convertDPChartAttribute,
     * then normalises labelDisplay and applies the legend and null-display defaults.
     */
    private static void convertDPChartAttributes(Element root, JSONObject optionsJson) {
        JSONObject chartJson = new JSONObject();
        JSONObject chartExJSON = new JSONObject();

        String width = getChildTextByTag(root, "width");
        String height = getChildTextByTag(root, "height");
        // width and height are child element texts that must parse as integers, or
        // Integer.parseInt throws and the conversion fails.
        chartJson.put("width", Integer.parseInt(width));
        chartJson.put("height", Integer.parseInt(height));


        Element attributesElem = getChildByTag(root, "attributes");
        if (attributesElem != null) {
            NamedNodeMap attributes = attributesElem.getAttributes();
            if (attributes.getLength() > 0) {
                // The legacy chart type name is passed to each attribute so that Bubble, Scatter,
                // Pie and Doughnut charts can be treated differently.
                String chartType = getChildTextByTag(root, "chartType");
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node node = attributes.item(i);
                    convertDPChartAttribute(attributesElem, node, chartJson, chartExJSON, chartType);
                }
                String labelDisplay = chartJson.optString("labelDisplay");
                // After all attributes: a labelDisplay of wrap, normal or none at all becomes AUTO
                // for Bar_Chart and WRAP otherwise, and other values are kept.
                if ("wrap".equals(labelDisplay) || "normal".equals(labelDisplay) || "".equals(labelDisplay)) {
                    if ("Bar_Chart".equals(chartType)){
                        chartJson.put("labelDisplay", "AUTO");
                    }else{
                        chartJson.put("labelDisplay", "WRAP");
                    }

                }

            }
            // The legend defaults key off showLegend rather than legendPosition, because the
            // legendPosition branch always writes showLegend. These defaults and nullShow 1 apply
            // only when an attributes element exists.
            if (!chartJson.has("showLegend")) {
                chartJson.put("legendPosition", "bottom");
                chartJson.put("showLegend", "1");
            }
            if (!chartJson.has("nullShow")) {
                chartJson.put("nullShow", "1");
            }
        }
        if (!chartJson.isEmpty()) {
            optionsJson.put("chart", chartJson);
        }

        if (!chartExJSON.isEmpty()) {
            optionsJson.put("chartex", chartExJSON);
        }
    }

    /**
     * Maps one DP attribute into chart or chartex, reading sibling attributes through
     * attributesElem where needed. Because NamedNodeMap order is not defined, attributes that
     * write the same key can override one another in either order: yLimitType and a direct
     * yAxisMinValue attribute, for example, or xAxisUnit and numVDivLines.
     */
    private static void convertDPChartAttribute(Element attributesElem, Node node, JSONObject chartJson, JSONObject chartExJSON, String chartType) {
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();
        if ("isAnimation".equals(nodeName)) {
            if (!"".equals(nodeValue)) {
                chartJson.put("animation", nodeValue);
            }
        } else if ("bgColor".equals(nodeName)) {
            String bgColor2 = attributesElem.getAttribute("bgColor2");
            if (!StringUtil.isNullOrEmpty(nodeValue) && !StringUtil.isNullOrEmpty(bgColor2)) {
                chartJson.put("bgColor", nodeValue + "," + bgColor2);
            } else if (!StringUtil.isNullOrEmpty(nodeValue)) {
                chartJson.put("bgColor", nodeValue);
            } else if (!StringUtil.isNullOrEmpty(bgColor2)) {
                chartJson.put("bgColor", bgColor2);
            }
        } else if ("bgAlpha".equals(nodeName)) {
            if (!StringUtil.isNullOrEmpty(nodeValue)) {
                nodeValue = nodeValue + "," + nodeValue;
            }
            chartJson.put("bgAlpha", nodeValue);
        } else if ("canvasBgColor".equals(nodeName)) {
            String canvasBgColor2 = attributesElem.getAttribute("canvasBgColor2");
            if (!StringUtil.isNullOrEmpty(nodeValue) && !StringUtil.isNullOrEmpty(canvasBgColor2)) {
                chartJson.put("canvasBgColor", nodeValue + "," + canvasBgColor2);
            } else if (!StringUtil.isNullOrEmpty(nodeValue)) {
                chartJson.put("canvasBgColor", nodeValue);
            } else if (!StringUtil.isNullOrEmpty(canvasBgColor2)) {
                chartJson.put("canvasBgColor", canvasBgColor2);
            }

        } else if ("canvasBgAlpha".equals(nodeName)) {
            // Unlike bgAlpha, an empty canvasBgAlpha writes nothing.
            if (!StringUtil.isNullOrEmpty(nodeValue)) {
                nodeValue = nodeValue + "," + nodeValue;
                chartJson.put("canvasBgAlpha", nodeValue);
            }

        } else if ("plotFillRatio".equals(nodeName)) {
            // Ratios 0, 100, 0,100 and 100,0 also set plotGradientColor to an empty string; the
            // ratio itself is copied in every case.
            if (nodeValue.equals("0") || nodeValue.equals("100") || nodeValue.equals("0,100") || nodeValue.equals("100,0")) {
                chartJson.put("plotGradientColor", "");
            }
            chartJson.put(nodeName, nodeValue);
        } else if ("yAxisValueForceDecimals".equals(nodeName)) {
            if (!"".equals(nodeValue)) {
                chartJson.put("forceYAxisValueDecimals", nodeValue);
            }
        } else if ("sYAxisValueForceDecimals".equals(nodeName)) {
            if (!"".equals(nodeValue)) {
                chartJson.put("forceSYAxisValueDecimals", nodeValue);
            }
        } else if ("numVDivLines".equals(nodeName)) {
            // Bubble and scatter charts drop numVDivLines, and empty values are skipped.
            if (!StringUtil.isNullOrEmpty(nodeValue) && !"Bubble_Chart".equals(chartType) && !"Scatter_Chart".equals(chartType)) {
                chartJson.put("numVDivLines", nodeValue);
            }
        } else if ("yLimitType".equals(nodeName)) {
            // yLimitType chooses where the limits come from. CUSTOM reads yAxisMinValue and
            // yAxisMaxValue; AUTO reads smallerPercent and largerPercent and appends a percent
            // sign, so 15 becomes 15%; FIELD reads lowerLimitField and upperLimitField. Bubble and
            // scatter charts take none of these, and an empty yLimitType removes any limits
            // already written. A missing or empty source attribute passes null.
            String value = nodeValue;
            if ("CUSTOM".equals(value) && !"Bubble_Chart".equals(chartType) && !"Scatter_Chart".equals(chartType)) {
                String yaxisMinValue = tryToGetAttributeValue(attributesElem, "yAxisMinValue");
                chartJson.put("yAxisMinValue", yaxisMinValue);
                String yaxisMaxValue = tryToGetAttributeValue(attributesElem, "yAxisMaxValue");
                chartJson.put("yAxisMaxValue", yaxisMaxValue);
            } else if ("AUTO".equals(value) && !"Bubble_Chart".equals(chartType) && !"Scatter_Chart".equals(chartType)) {
                String smallerPercent = tryToGetAttributeValue(attributesElem, "smallerPercent");
                if (!StringUtil.isNullOrEmpty(smallerPercent) && !smallerPercent.endsWith("%")) smallerPercent = smallerPercent + "%";
                chartJson.put("yAxisMinValue", smallerPercent);
                String largerPercent = tryToGetAttributeValue(attributesElem, "largerPercent");
                if (!StringUtil.isNullOrEmpty(largerPercent) && !largerPercent.endsWith("%")) largerPercent = largerPercent + "%";
                chartJson.put("yAxisMaxValue", largerPercent);
            } else if ("FIELD".equals(value) && !"Bubble_Chart".equals(chartType) && !"Scatter_Chart".equals(chartType)) {
                String lowerLimitField = tryToGetAttributeValue(attributesElem, "lowerLimitField");
                chartJson.put("yAxisMinValue", lowerLimitField);
                String upperLimitField = tryToGetAttributeValue(attributesElem, "upperLimitField");
                chartJson.put("yAxisMaxValue", upperLimitField);
            } else if ("".equals(value)) {
                chartJson.remove("yAxisMinValue");
                chartJson.remove("yAxisMaxValue");
            }
        } else {
            // The helper attributes that yLimitType reads are not copied on their own. A name is
            // skipped when the name followed by a comma occurs in this list.
            if ("smallerPercent,largerPercent,lowerLimitField,upperLimitField,".indexOf(nodeName + ",") >= 0) {
                return;
            }
            // Here only none, in any case, hides the legend; an empty position shows the legend
            // without writing a position.
            if ("legendPosition".equals(nodeName)) {
                if (!StringUtil.isNullOrEmpty(nodeValue) && nodeValue.toLowerCase().equals("none")) {
                    chartJson.put("showLegend", "0");
                } else {
                    if (!"".equals(nodeValue)) chartJson.put("legendPosition", nodeValue);
                    chartJson.put("showLegend", "1");
                }
            } else if ("divLineType".equals(nodeName)) {
                if ("0".equals(nodeValue)) {
                    chartJson.put("divLineIsDashed", 1);
                } else {
                    chartJson.put("divLineIsDashed", 0);
                }
            } else if ("toolTipSepCharStr".equals(nodeName)) {
                boolean todo = false;
                if ("Pie_Chart".equals(chartType) || "Doughnut_Chart".equals(chartType)) {
                    todo = true;
                }

                // The attribute text is compared with a backslash followed by n, and in that case
                // both separators become {br}. Otherwise the tooltip separator comes from the
                // toolTipSepCharText attribute when that is non-empty, and pie and doughnut labels
                // use the raw value.
                if ("\\n".equals(nodeValue)) {
                    chartJson.put("toolTipSepChar", "{br}");
                    if (todo) chartJson.put("labelSepChar", "{br}");
                } else {
                    String toolTipSepCharText = tryToGetAttributeValue(attributesElem, "toolTipSepCharText");
                    if (!StringUtil.isNullOrEmpty(toolTipSepCharText)) {
                        chartJson.put("toolTipSepChar", toolTipSepCharText);
                    }
                    if (todo) chartJson.put("labelSepChar", nodeValue);
                }
            } else if ("adjustDiv".equals(nodeName)) {
                // Any adjustDiv attribute, whatever its value, is written as the number 0.
                chartJson.put("adjustDiv", 0);
            } else if ("xAxisUnit".equals(nodeName) && !StringUtil.isNullOrEmpty(nodeValue)) {
                // numVDivLines is xAxisUnit minus one, stored as a number, so 5 gives 4;
                // non-integer text makes parseInt throw.
                int vlineNum = Integer.parseInt(nodeValue) - 1;
                chartJson.put("numVDivLines", vlineNum);
            } else if (isDPChartExAttribute(nodeName)) {
                // isSpline is renamed to lineEffect before the generic chartex handling, with 1
                // giving spline and any other value giving line.
                if ("isSpline".equals(nodeName)) {
                    nodeName = "lineEffect";
                    nodeValue = "1".equals(nodeValue) ? "spline" : "line";
                }
                if ("caption_fontcolor".equals(nodeName)) {
                    tryConvertValue(nodeValue, "style.font.caption.color", chartExJSON, "normal");
                } else if ("caption_fontsize".equals(nodeName)) {
                    tryConvertValue(nodeValue, "style.font.caption.size", chartExJSON, "int");
                } else {
                    if ("true".equals(nodeValue)) {
                        nodeValue = "1";
                    } else if ("false".equals(nodeValue)) {
                        nodeValue = "0";
                    }
                    chartExJSON.put(nodeName, nodeValue);
                }
            }else {
                // Remaining attributes go to chart under their own names unless empty.
                if ("".equals(nodeValue)) {
                    return;
                }
                chartJson.put(nodeName, nodeValue);
            }
        }
    }

    /**
     * Copies the legacy font attributes in chart into chartex.style.font entries for the text
     * objects each chart type shows. Keys already present are never overwritten, so the order of
     * passes sets precedence: caption values written earlier beat the outside-canvas base font,
     * which beats the inside-canvas base font, which beats the white default for gauge style 2.
     * Example: a pie with outCnvBaseFontSize 12 gets size 12 under caption and legend only.
     */
    private static void processFont(ChartTypeEnum newChartType, JSONObject optionsJson) {
        // Without a chart section there are no legacy font attributes, so nothing is done.
        if (optionsJson == null || optionsJson.optJSONObject("chart") == null) return;
        JSONObject chartJson = optionsJson.optJSONObject("chart");

        // optString gives an empty string for absent keys, so each missing attribute simply skips
        // its part below.
        String outCnvBaseFont = chartJson.optString("outCnvBaseFont");
        String outCnvBaseFontSize = chartJson.optString("outCnvBaseFontSize");
        String outCnvBaseFontColor = chartJson.optString("outCnvBaseFontColor");
        String baseFont = chartJson.optString("baseFont");
        String baseFontSize = chartJson.optString("baseFontSize");
        String baseFontColor = chartJson.optString("baseFontColor");
        String valueFontColor = chartJson.optString("valueFontColor");
        String valueFontSize = chartJson.optString("valueFontSize");

        //基本字体
        if (!StringUtil.isNullOrEmpty(outCnvBaseFont) || !StringUtil.isNullOrEmpty(outCnvBaseFontSize) || !StringUtil.isNullOrEmpty(outCnvBaseFontColor)) {
            // The outside-canvas font targets depend on chart type: radar has no axis names,
            // scatter and bubble also style x-axis values, pie and doughnut style only caption and
            // legend, and gauges style caption, tick and limit values; other types use the default
            // list.
            String outCnvObjects = "caption,legend,xAxisName,dataLabels,yAxisName,yAxisValues";
            if (ChartTypeEnum.RADAR.equals(newChartType)) {
                outCnvObjects = "caption,legend,dataLabels,yAxisValues";
            } else if (ChartTypeEnum.SCATTER.equals(newChartType) || ChartTypeEnum.BUBBLE.equals(newChartType)) {
                //scatter和bubble轴的字体一样；
                outCnvObjects = "caption,legend,xAxisName,xAxisValues,yAxisName,yAxisValues";
            } else if (ChartTypeEnum.PIE.equals(newChartType) || ChartTypeEnum.DONUT.equals(newChartType)) {
                outCnvObjects = "caption,legend";
            } else if (ChartTypeEnum.GAUGE.equals(newChartType)) {
                outCnvObjects = "caption,tickValues,limitValues";
            }
            String[] outCnvObjA = outCnvObjects.split(",");
            for (int i = 0; i < outCnvObjA.length; i++) {
                String stylePath = "chartex.style.font." + outCnvObjA[i];
                // tryToBuildJson creates chartex, style, font and the object node as needed, so
                // the entry exists even when no chartex was created before.
                JSONObject styleO = tryToBuildJson(stylePath.split("\\u002E"), optionsJson);
                if (!StringUtil.isNullOrEmpty(outCnvBaseFont) && !styleO.has("font")) {
                    styleO.put("font", outCnvBaseFont);
                }
                if (!StringUtil.isNullOrEmpty(outCnvBaseFontSize) && !styleO.has("size")) {
                    styleO.put("size", outCnvBaseFontSize);
                }
                if (!StringUtil.isNullOrEmpty(outCnvBaseFontColor) && !styleO.has("color")) {
                    styleO.put("color", outCnvBaseFontColor);
                }
            }
        }

        //内置字体
        if (!StringUtil.isNullOrEmpty(baseFont) || !StringUtil.isNullOrEmpty(baseFontSize) || !StringUtil.isNullOrEmpty(baseFontColor)) {
            // Inside-canvas targets are data values and tooltip by default, and data labels and
            // tooltip for pie and doughnut. For gauges the list equals the outside one, so where
            // both fonts are set, the outside values, applied first, win.
            String cnvObjes = "dataValues,tooltip";
            if (ChartTypeEnum.PIE.equals(newChartType) || ChartTypeEnum.DONUT.equals(newChartType)) {
                cnvObjes = "dataLabels,tooltip";
            } else if (ChartTypeEnum.GAUGE.equals(newChartType)) {
                cnvObjes = "caption,tickValues,limitValues";
            }
            String[] cnvObjA = cnvObjes.split(",");
            for (int i = 0; i < cnvObjA.length; i++) {
                String stylePath = "chartex.style.font." + cnvObjA[i];
                JSONObject styleO = tryToBuildJson(stylePath.split("\\u002E"), optionsJson);
                if (!StringUtil.isNullOrEmpty(baseFont) && !styleO.has("font")) {
                    styleO.put("font", baseFont);
                }
                if (!StringUtil.isNullOrEmpty(baseFontSize) && !styleO.has("size")) {
                    styleO.put("size", baseFontSize);
                }
                if (!StringUtil.isNullOrEmpty(baseFontColor) && !styleO.has("color")) {
                    styleO.put("color", baseFontColor);
                }
            }
        }

        // Gauges also get a value style from valueFontColor and valueFontSize when either one is
        // set.
        if (ChartTypeEnum.GAUGE.equals(newChartType) && (!StringUtil.isNullOrEmpty(valueFontColor) || !StringUtil.isNullOrEmpty(valueFontSize))) {
            String stylePath = "chartex.style.font.value";
            JSONObject styleO = tryToBuildJson(stylePath.split("\\u002E"), optionsJson);
            if (!StringUtil.isNullOrEmpty(valueFontColor) && !styleO.has("color")) {
                styleO.put("color", valueFontColor);
            }
            if (!StringUtil.isNullOrEmpty(valueFontSize) && !styleO.has("size")) {
                styleO.put("size", valueFontSize);
            }
        }
        //gaugeStyle为2时刻度和极值文字默认白色
        if ("2".equals(chartJson.optString("gaugeStyle"))) {
            String styleKeys = "tickValues,limitValues";
            String[] styleKeysA = styleKeys.split(",");
            String color = "#ffffff";
            for (int i = 0; i < styleKeysA.length; i++) {
                String stylePath = "chartex.style.font." + styleKeysA[i];
                JSONObject styleO = tryToBuildJson(stylePath.split("\\u002E"), optionsJson);
                if (!styleO.has("color")) {
                    styleO.put("color", color);
                }
            }
        }
    }

    /**
     * Applies final per-type fixes to a converted definition. Pie and doughnut always hide the
     * legend and, when values are hidden, set chartex.showValueType to none. Gauges get fixed
     * margins that replace any converted ones. Every other type with a chart section has
     * chartLeftMargin raised to at least 8.
     */
    private static void afterProcessing(ChartTypeEnum chartType, JSONObject resultJson) {
        // Null, JSON-null or empty results are left unchanged.
        if (resultJson == null || resultJson.isNullObject() || resultJson.isEmpty()) return;

        JSONObject chartJson = resultJson.optJSONObject("chart");
        //饼图、环图不显示图例
        if (ChartTypeEnum.PIE.equals(chartType) || ChartTypeEnum.DONUT.equals(chartType)) {
            if (chartJson != null) {
                String showValues = chartJson.optString("showValues");
                if ("0".equals(showValues)) {
                    JSONObject chartexJson = resultJson.optJSONObject("chartex");
                    if (chartexJson == null) {
                        chartexJson = new JSONObject();
                        resultJson.put("chartex", chartexJson);
                    }
                    chartexJson.put("showValueType", "none");
                }
            }
            if (chartJson == null) {
                chartJson = new JSONObject();
                resultJson.put("chart", chartJson);
            }
            // Set in every case, so any legend settings converted earlier are overridden for these
            // types.
            chartJson.put("showLegend", "0");
        } else if (ChartTypeEnum.GAUGE.equals(chartType)) {
            if (chartJson == null) {
                chartJson = new JSONObject();
                resultJson.put("chart", chartJson);
            }
            // Default gauge margins are 60 left and right, 5 top and 35 bottom; gaugeStyle 2 uses
            // 5 on all four sides.
            String chartLeftMargin = "60";
            String chartRightMargin = "60";

            String chartTopMargin = "5";
            String chartBottomMargin = "35";
            if ("2".equals(chartJson.optString("gaugeStyle"))) {
                chartLeftMargin = "5";
                chartRightMargin = "5";
                chartTopMargin = "5";
                chartBottomMargin = "5";
            }
            chartJson.put("chartLeftMargin", chartLeftMargin);
            chartJson.put("chartRightMargin", chartRightMargin);
            chartJson.put("chartTopMargin", chartTopMargin);
            chartJson.put("chartBottomMargin", chartBottomMargin);
        } else if (chartJson != null) {
            String chartLeftMargin = chartJson.optString("chartLeftMargin");
            // A left margin below 8 is raised to 8, so 5 becomes 8 while 12 stays; a non-integer
            // value makes parseInt throw.
            if (!StringUtil.isNullOrEmpty(chartLeftMargin) && Integer.parseInt(chartLeftMargin) < 8) {
                chartJson.put("chartLeftMargin", "8");
            }
        }
    }

    /**
     * Reads one attribute through tryToGetAttributeValue and writes it at jsonPath. Returns the
     * innermost object on the path, or null when the attribute was missing or empty and nothing
     * was written.
     */
    private static JSONObject tryConvertAttribute(Element attributesElem, String attributeName, String jsonPath, JSONObject rootJson, String valueType) {
        String value = tryToGetAttributeValue(attributesElem, attributeName);
        return tryConvertValue(value, jsonPath, rootJson, valueType);
    }

    /**
     * 如果可以转换，手动构造JSON路径
     * 例如path为A.B.C，则先检查rootJson中是否存在A，存在则检查A中是否存在B，否则新建B，再检查C
     * 最终在C中建立自己制定的属性
     */
    private static JSONObject tryConvertValue(String value, String jsonPath, JSONObject rootJson, String valueType) {
        // The path is split at its dots: every segment but the last names an object to walk or
        // create, and the last is the key written. For dataProcessing.sort.topN and value 10,
        // dataProcessing and sort are created under rootJson if absent, topN is set to the number
        // 10, and the sort object is returned. A single-segment path writes straight into
        // rootJson.
        String[] paths = jsonPath.trim().split("\\u002E");
        String[] subpaths = new String[paths.length - 1];
        System.arraycopy(paths, 0, subpaths, 0, paths.length - 1);
        String lastPathName = paths[paths.length - 1];
        JSONObject result = null;
        // A null value writes nothing, creates no objects and returns null; empty strings are not
        // filtered here.
        if (value != null) {
            result = tryToBuildJson(subpaths, rootJson);
            if (valueType.equals("normal")) {
                result.put(lastPathName, value);
            } else if (valueType.equals("color")) {
                result.put(lastPathName, ColorTool.hex2RGB(value, ""));
            } else if (valueType.equals("int")) {
                // int, double and percent parse the text and throw NumberFormatException on bad
                // input; percent also divides by 100, so 25 becomes 0.25.
                result.put(lastPathName, Integer.parseInt(value));
            } else if (valueType.equals("double")) {
                result.put(lastPathName, Double.parseDouble(value));
            } else if (valueType.equals("percent")) {
                result.put(lastPathName, Double.parseDouble(value) / 100);
            } else if (valueType.equals("bool")) {
                // bool is true only for exactly 1, or for true in any case after trimming; every
                // other text gives false.
                if (!(value.equals("1") || value.trim().equalsIgnoreCase("true"))) {
                    result.put(lastPathName, false);
                } else {
                    result.put(lastPathName, true);
                }
            } else {
                // Unknown type names fall back to storing the text unchanged, as normal does.
                result.put(lastPathName, value);
            }
        }
        return result;
    }

    /**
     * Walks rootJson along paths, creating an empty object for each missing key, and returns the
     * object at the end; an empty array returns rootJson itself. Each existing key on the path
     * must hold an object.
     */
    private static JSONObject tryToBuildJson(String[] paths, JSONObject rootJson) {
        JSONObject result = null;
        JSONObject currentJson = rootJson;
        for (String path : paths) {
            if (currentJson.has(path)) {
                currentJson = currentJson.getJSONObject(path);
            } else {
                JSONObject newJson = new JSONObject();
                currentJson.put(path, newJson);
                currentJson = newJson;
            }
        }
        result = currentJson;
        return result;
    }

    /**
     * Returns the attribute's text, or null when the element is null, lacks the attribute, or
     * holds an empty value, so callers can treat all three cases alike.
     */
    private static String tryToGetAttributeValue(Element attributesElem, String attributeName) {
        String attributeValue = null;
        if (attributesElem != null && attributesElem.hasAttribute(attributeName)) {
            attributeValue = attributesElem.getAttribute(attributeName);
            if (StringUtil.isNullOrEmpty(attributeValue)) {
                attributeValue = null;
            }
        }
        return attributeValue;
    }

    /**
     * Names of AP attributes that go to chartex instead of chart. The set is rebuilt on each call,
     * and a null name is never a member.
     */
    private static boolean isAPChartExAttribute(String attributeName) {
        boolean result = false;
        Set<String> attrs = new HashSet<String>(Arrays.asList(new String[]{"clickEvent", "chartPurpose", "onlyDataValueInToolTip", "caption_fontsize", "caption_fontcolor"}));
        if (attributeName != null) {
            result = attrs.contains(attributeName);
        }
        return result;
    }

    /**
     * Same test for DP attributes; this set adds the 3D, stack, scroll, spline and value-display
     * flags.
     */
    private static boolean isDPChartExAttribute(String attributeName) {
        boolean result = false;
        Set<String> attrs = new HashSet<String>(Arrays.asList(new String[]{"is3D", "isStacked", "isScroll", "isSpline", "caption_fontsize", "caption_fontcolor", "clickEvent", "onlyDataValueInToolTip", "showNameInValue", "showValueType"}));
        if (attributeName != null) {
            result = attrs.contains(attributeName);
        }
        return result;
    }

    /**
     * TP variant, a linear scan over five names.
     */
    private static boolean isTPChartExAttribute(String attributeName) {
        boolean result = false;
        String[] chartExAttributes = new String[]{"clickEvent", "showGridData", "showSubTotal",
            "showGridFormat", "yCustomVlaueRangeEnabled"};
        if (attributeName != null) {
            for (int i = 0; i < chartExAttributes.length; i++) {
                if (attributeName.equals(chartExAttributes[i])) return true;
            }
        }

        return result;
    }

    /**
     * 升级地图定义
     */
    private static JSONObject convertMap(String xmlDefine) throws Exception {
        JSONObject optionsJson = new JSONObject();
        Document defineDoc = XmlUtility.parse(xmlDefine);
        Element root = defineDoc.getDocumentElement();

        String width = getChildTextByTag(root, "width");
        String height = getChildTextByTag(root, "height");
        JSONObject chartJson = new JSONObject();
        if (!StringUtil.isNullOrEmpty(width))
            chartJson.put("width", Integer.parseInt(width));
        if (!StringUtil.isNullOrEmpty(height))
            chartJson.put("height", Integer.parseInt(height));
        chartJson.put("type", "map");
        optionsJson.put("chart", chartJson);

        Element attributesElem = getChildByTag(root, "attributes");
        String legendPosition = tryToGetAttributeValue(attributesElem, "legendPosition");
        if (null != legendPosition) {
            JSONObject legendJson = new JSONObject();
            // HIDE writes enabled as the text false. RIGHT and ABS_RIGHT give floating vertical
            // legends with the alignments below. Any other position writes an empty legend object.
            if ("HIDE".equals(legendPosition)) {
                legendJson.put("enabled", "false");
            } else if ("RIGHT".equals(legendPosition)) {
                legendJson.put("enabled", true);
                legendJson.put("align", "left");
                legendJson.put("verticalAlign", "bottom");
                legendJson.put("layout", "vertical");
                legendJson.put("floating", true);
            } else if ("ABS_RIGHT".equals(legendPosition)) {
                legendJson.put("enabled", true);
                legendJson.put("align", "right");
                legendJson.put("verticalAlign", "middle");
                legendJson.put("layout", "vertical");
                legendJson.put("floating", true);
            }
            optionsJson.put("legend", legendJson);
        }
        JSONObject chartDatasJson = new JSONObject();
        String mapSelectType = getChildTextByTag(root, "mapSelectType");
        String mapId = getChildTextByTag(root, "mapId");
        String mapParams = getChildTextByTag(root, "mapParams");
        String mapTitle = getChildTextByTag(root, "mapTitle");
        // mapSelectType 0 keeps mapId and marks it mapId. 1 takes the id from mapParams and marks
        // it paramId. Any other value also marks it paramId but keeps the mapId text.
        chartDatasJson.put("mapIdType", "0".equals(mapSelectType) ? "mapId" : "paramId");
        if ("1".equals(mapSelectType)) {
            mapId = mapParams;
        }
        chartDatasJson.put("mapId", mapId);
        chartDatasJson.put("mapDisplayName", mapTitle);
        JSONArray fieldListJsonArray = new JSONArray();
        chartDatasJson.put("fieldList", fieldListJsonArray);
        Element fieldsElem = getChildByTag(root, "fields");
        if (fieldsElem != null) {
            NodeList allFields = fieldsElem.getElementsByTagName("field");
            for (int i = 0; i < allFields.getLength(); i++) {
                Element fieldElem = (Element) allFields.item(i);
                JSONObject fieldJson = new JSONObject();
                String id = fieldElem.getAttribute("id");
                String alias = fieldElem.getAttribute("alias");
                String type = fieldElem.getAttribute("type");
                String flagId = fieldElem.getAttribute("flagId");

                JSONObject seriesOptionsJson = new JSONObject();
                fieldJson.put("id", id);
                fieldJson.put("alias", alias);

                // mapAreaId fields become areaId fields. areaColor fields become map series with a
                // map marker. areaFlag fields become mapscatter series whose marker symbol comes
                // from flagId. Other types get no axisType or chartType.
                if ("mapAreaId".equals(type)) {
                    fieldJson.put("axisType", "areaId");
                } else if ("areaColor".equals(type)) {
                    fieldJson.put("axisType", "value");
                    fieldJson.put("chartType", "map");
                    JSONObject symbolJson = new JSONObject();
                    symbolJson.put("symbol", "map");
                    seriesOptionsJson.put("marker", symbolJson);
                } else if ("areaFlag".equals(type)) {
                    fieldJson.put("axisType", "value");
                    fieldJson.put("chartType", "mapscatter");
                    JSONObject symbolJson = new JSONObject();
                    symbolJson.put("symbol", flagToSymbol(flagId));
                    seriesOptionsJson.put("marker", symbolJson);
                }
                seriesOptionsJson.put("systemValueRangeId", "");
                JSONArray valueRangesJsonArray = new JSONArray();
                // Every field must have a mapColorRanges child, since it is dereferenced directly.
                // Each mapColorRange becomes a range with name, from and to, and the colour gains
                // a leading #, so FF0000 becomes #FF0000.
                Element valueRangesElem = getChildByTag(fieldElem, "mapColorRanges");
                NodeList valueRanges = valueRangesElem.getElementsByTagName("mapColorRange");
                for (int j = 0; j < valueRanges.getLength(); j++) {
                    Element valueRangeElem = (Element) valueRanges.item(j);
                    JSONObject valueRangesJson = new JSONObject();
                    String name = valueRangeElem.getAttribute("displayValue");
                    String color = valueRangeElem.getAttribute("color");
                    String to = valueRangeElem.getAttribute("maxValue");
                    String from = valueRangeElem.getAttribute("minValue");
                    valueRangesJson.put("name", name);
                    valueRangesJson.put("from", from);
                    valueRangesJson.put("to", to);
                    valueRangesJson.put("color", "#" + color);
                    valueRangesJsonArray.put(valueRangesJson);
                }
                seriesOptionsJson.put("valueRanges", valueRangesJsonArray);
                fieldJson.put("seriesOptions", seriesOptionsJson);
                fieldListJsonArray.put(fieldJson);
            }
        }
        optionsJson.put("chartDatas", chartDatasJson);
        return optionsJson;
    }

    /**
     * Looks up flagId in two parallel arrays, matched index for index: f17 sits at index 5 and
     * gives triangle. Unknown ids give an empty string, and flagId must be non-null.
     */
    private static String flagToSymbol(String flagId) {
        String[] flags = new String[]{"f01", "f02", "f03", "f04", "f05", "f17", "f20", "f24", "f09", "f10", "f11", "f12", "f13"};
        String[] symbols = new String[]{"triangle-banner", "banner", "square-banner", "figure", "balloon", "triangle", "star", "bulb", "diamond", "square", "circle", "square-star", "heart"};
        for (int i = 0; i < flags.length; i++) {
            if (flagId.equals(flags[i])) return symbols[i];
        }
        return "";
    }

    /**
     * Reworks a JSON map definition, not XML. showPanAndZoom moves from chart to
     * mapNavigation.enabled as a boolean, and the marker object under plotOptions.map is merged
     * into plotOptions.map itself, after a true hoverBrighten has become states.hover.brightness
     * 0.1 there. Empty input returns null.
     */
    private static JSONObject convertMapToHighmap(String chartDefine) {
        if (StringUtil.isNullOrEmpty(chartDefine)) return null;
        JSONObject options = JSONObject.fromString(chartDefine);
        JSONObject chartOptions = options.optJSONObject("chart");
        if (chartOptions != null) {
            String navKey = "showPanAndZoom";
            if (chartOptions.has(navKey)) {
                tryConvertValue(chartOptions.optString(navKey), "mapNavigation.enabled", options, "bool");
                chartOptions.remove(navKey);
            }
        }
        // plotOptions.map is created even when absent, so the result always has it.
        JSONObject plotMapOptions = tryToBuildJson("plotOptions.map".split("\\u002E"), options);
        String markerKey = "marker";
        String hoverBrightenKey = "hoverBrighten";
        JSONObject markerOptions = plotMapOptions.optJSONObject(markerKey);
        if (markerOptions != null) {
            if (markerOptions.has(hoverBrightenKey)) {
                boolean hoverBrighten = markerOptions.optBoolean(hoverBrightenKey);
                if (hoverBrighten)
                    tryConvertValue("0.1", "states.hover.brightness", plotMapOptions, "double");
                markerOptions.remove(hoverBrightenKey);
            }
            // The deep merge lifts every marker setting, nested objects included, up to
            // plotOptions.map before marker is removed.
            extend(plotMapOptions, markerOptions, true);
            plotMapOptions.remove(markerKey);
        }
        // other holds another definition as JSON text; it is converted by the same rules and
        // stored back as text.
        String other = options.optString("other");
        if (!StringUtil.isNullOrEmpty(other)) {
            options.put("other", convertMapToHighmap(other).toString());
        }
        return options;
    }

    //json的拷贝后合并
    @SuppressWarnings("unchecked")
    private static void extend(JSONObject json1, JSONObject json2, boolean deep) {
        // Copies every key of json2 into json1. With deep set, object values are merged
        // recursively into json1's object under the same key, which is created when missing, so
        // keys json1 already holds there survive; all other values replace json1's. Example:
        // merging {a:{x:1}} into {a:{y:2}} gives {a:{y:2,x:1}}.
        JSONArray sa = json2.names();
        if (sa == null) return;
        Iterator<String> i = sa.iterator();
        while (i.hasNext()) {
            String key = i.next();
            Object value = json2.opt(key);
            if (deep) {
                if (value instanceof JSONObject) {
                    JSONObject tempJson = json1.optJSONObject(key);
                    if (tempJson == null) {
                        tempJson = new JSONObject();
                        json1.put(key, tempJson);
                    }
                    extend(tempJson, (JSONObject) value, deep);
                } else {
                    json1.putOpt(key, value);
                }
            } else {
                json1.putOpt(key, value);
            }
        }
    }

    /**
     * **********************************XML BASIC OPERATION*********************************************
     */

    private static Element getChildByTag(Element parentElem, String tagName) {
        return XmlUtility.getChildElementByTagName(parentElem, tagName);
    }

    private static String getChildTextByTag(Element parentElem, String tagName) {
        // Text of the named child element; the converters read chartType, width, height and the
        // map settings through it.
        return XmlUtility.getTextContent(getChildByTag(parentElem, tagName));
    }

    /**
     * Converts one DP definition read from a file and logs the result: the file the first argument
     * names, else the setting (system property) quararix.chart.conversion.file. It throws if the
     * conversion returns null.
     */
    public static void main(String[] args) throws Exception {
        // The first argument takes precedence over the system property.
        String path = args.length > 0 ? args[0] : System.getProperty("quararix.chart.conversion.file");
        if (StringUtil.isNullOrEmpty(path)) {
            throw new IllegalArgumentException("usage: ConversionTool <file> (or -Dquararix.chart.conversion.file=<file>)");
        }
        FileInputStream fis = new FileInputStream(path);
        // Parsing the file and saving it back gives convert the XML as a String, the form it
        // takes.
        Document testDoc = XmlUtility.parse(fis);
        String xmlDefine = XmlUtility.save(testDoc);
        JSONObject newDefine = null;
        // The file is always converted as a DP definition.
        newDefine = convert(xmlDefine, "DP");
        Logger.getLogger(ConversionTool.class).info(newDefine.toString());
    }
}
