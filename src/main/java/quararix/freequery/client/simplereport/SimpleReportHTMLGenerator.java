/*
 * Renders a simple tabular report as HTML: a grid header (one flat row or several merged
 * multi-header rows), grid body rows with merged cells, warning colours and border styling, and a
 * full page that wraps report header, parameter panel, grid, chart images and tail. setView pulls
 * the report business object from session state by client id and parses the report's client
 * config, and generateGridHeader calls it first, so header generation must come before the body
 * and page methods read simpleReportBO or clientConfig. Styling comes from the "gridProp" object
 * of the client config, merged with system defaults and the gridStyle JSON by processGridStyle.
 * Grid data can pass through filter and extension chains, loaded by class name on first use and
 * cached on the instance, before rows are written.
 */
package quararix.freequery.client.simplereport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import quararix.GbkJsp;
import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.config.ISystemConfig;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businessview.WarningBean;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.export.TemplateFunction;
import quararix.freequery.extension.ISDKGridDataFilter;
import quararix.freequery.extension.ISDKHTMLGeneratorEx;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.JumpStore;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.util.AggregateMethod;
import quararix.loader.JSONMergeTool;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONException;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * Instances keep per-render state that one call sets and later calls read: the view, report
 * business object, parsed client config, warnings, checked rows and the gridStyle string that
 * processGridStyle may overwrite.
 */
public class SimpleReportHTMLGenerator {
    /**
     * Matches strings made only of hex digits, in either case. Body cells use it to add a leading
     * '#' to bare colour values, so "FF0000" becomes "#FF0000", while values such as "#FF0000" or
     * "red" fail the match and are written unchanged.
     */
    public final static Pattern P_COLOR_CHAR = Pattern.compile(
            "^[0-9a-f]+$", Pattern.CASE_INSENSITIVE);

    private static final Logger log = Logger.getLogger(SimpleReportHTMLGenerator.class);

    /**
     * Column width in pixels, used when fieldProps has no entry for a field or the entry's width
     * is empty; it feeds both the COL elements and the header span widths.
     */
    private static final String FIELD_DEFAULT_WIDTH = "105";
    /**
     * Header aliases are cut into chunks of this many characters. An alias of 9 characters becomes
     * chunks of 5 and 4, each escaped, and non-Chrome browsers get a <wbr> break hint after every
     * chunk.
     */
    private static final int FF_WORD_BREAK_UNIT = 5;
    /**
     * Built on the first doFilter call from the configured class names and reused for later bodies
     * rendered by the same instance.
     */
    private List<ISDKGridDataFilter> gridDataFilterChain;
    /**
     * Built lazily by initHtmlGeneratorExtend; stays null until generateGridHeaderAndBody runs
     * with a data source present.
     */
    private List<ISDKHTMLGeneratorEx> htmlGeneratorExChain;
    private ClientReportView view;
    private SimpleReportBO simpleReportBO;
    /**
     * Reset on every generate call; generate writes one setCtrlInnerHTML script call per entry,
     * keyed by element id.
     */
    private Map<String, String> chartMap;
    /**
     * Parsed from the report bean's client config string; an empty string gives an empty object,
     * so every has() check on it returns false and the defaults below apply.
     */
    private JSONObject clientConfig;
    /**
     * Warning definitions from the view, searched by getWarningById when body rows carry warning
     * ids.
     */
    private List<WarningBean> allWarnings;

    /**
     * Parameter ids listed here are left out of the parameter panel by generateParameters; the
     * getter hands out this same set, so callers can add ids to it directly.
     */
    private Set<String> hiddenParamIdSet = new HashSet<String>();
    /**
     * When true, generate leaves out the DOCTYPE, head and body wrapper and returns only the
     * report content.
     */
    private boolean contentOnly = false;
    /**
     * JSON text of a page theme; it is merged into gridProp and also read directly for header and
     * data fonts and border styles.
     */
    private String gridStyle;
    /**
     * When equal to "value" (ignoring case), body cells show raw typed values instead of the
     * formatted display strings.
     */
    private String valueType;
    /**
     * "gridOnly" gives the grid cell a colSpan of 2 and, in single-page mode, suppresses chart
     * images.
     */
    private String contentType;

    /**
     * Comma-delimited row indexes that must start and end with a comma, because each row i is
     * matched as ",i,". For ",0,2," only rows 0 and 2 are rendered. The value is cleared after one
     * body render.
     */
    private String checkedRows;

    public String getCheckedRows() {
        return checkedRows;
    }

    public void setCheckedRows(String checkedRows) {
        this.checkedRows = checkedRows;
    }

    public String getGridStyle() {
        return gridStyle;
    }

    public void setGridStyle(String gridStyle) {
        this.gridStyle = gridStyle;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Upper bound on the total rows written when generate renders all pages; zero or a negative
     * value means no bound.
     */
    private int maxQueryRows;

    public int getMaxQueryRows()
    {
        return maxQueryRows;
    }

    public void setMaxQueryRows(int maxQueryRows)
    {
        this.maxQueryRows = maxQueryRows;
    }

    /**
     * Binds the view and reloads the report business object stored in session under the view's
     * client id, then parses the client config and takes the view's warnings. Every later method
     * depends on these fields.
     */
    private void setView(ClientReportView clientReportView) {
        this.view = clientReportView;
        simpleReportBO = (SimpleReportBO) FreeQueryModule.getInstance()
                .getStateModule()
                .getSessionAttribute(view.getClientId());
        String str = view.getReportBean().getClientConfig();
        if (str.equals("")) {
            clientConfig = new JSONObject();
        } else
            clientConfig = JSONObject.fromString(str);
        this.allWarnings = view.getWarnings();
    }

    /**
     * Builds the effective grid properties. If gridProp sets useSystemDefaultValue, it is merged
     * with values read from system config. The page theme JSON is merged next. A null gridProp
     * starts as an empty object, so the result is never null. Both merges pass gridProp as the
     * second argument, and the merge tool decides which side wins a conflicting key.
     */
    private JSONObject processGridStyle(JSONObject gridProp, String gridStyle) {
        // A non-null argument replaces the stored theme, so later calls that pass null (generate,
        // generateHTMLHeader, generateGridBody) reuse the theme seen by the last header render.
        if (gridStyle != null) {
            this.gridStyle = gridStyle;
        }

        if (null == gridProp) {
            gridProp = new JSONObject();

        }
        JSONMergeTool tool = new JSONMergeTool();
        boolean useSystemDefaultValue = false;
        // The system defaults below are used only when this flag is present and true; otherwise
        // gridProp goes on to the theme merge unchanged.
        if (gridProp.has("useSystemDefaultValue")) {
            useSystemDefaultValue = gridProp.getBoolean("useSystemDefaultValue");
        }
        if (useSystemDefaultValue) {
            JSONObject systemValue = new JSONObject();
            // Each setting is looked up by its config key. A missing entry falls back to a
            // literal: white for the border, "#EBF1DE" for row header background, empty string for
            // most colours. The two font sizes also fall back to "13" when the stored value is
            // empty.
            ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("REPORT_GRIDBORDER_COLOR");
            systemValue.put("gridBorderColor", config != null ? config.getValue() : "#FFFFFF");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_HEADERFONT");
            systemValue.put("headerFontStyle", config != null ? config.getValue() : "");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_HEADER_BACKGROUND");
            systemValue.put("headerBackgroundColor", config != null ? config.getValue() : "");

            config = ConfigClientService.getInstance().getSystemConfig("REPORT_HEADER_FONT_COLOR");
            systemValue.put("headerFontColor", config != null ? config.getValue() : "");

            config = ConfigClientService.getInstance().getSystemConfig("REPORT_HEADER_FONT_SIZE");
            systemValue.put("headerFontSize",
                    ((config != null) && !StringUtil.isNullOrEmpty(config.getValue())) ? config.getValue() : "13");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_GRIDDATA_BACKGROUND");
            systemValue.put("bgColor", config != null ? config.getValue() : "");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_SPACINGLINE_BACKGROUND");
            systemValue.put("spColor", config != null ? config.getValue() : "");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_DATA_FONT_SIZE");
            systemValue.put("fontSize",
                    ((config != null) && !StringUtil.isNullOrEmpty(config.getValue())) ? config.getValue() : "13");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_DATA_FONT_COLOR");
            systemValue.put("gridDataFontColor", config != null ? config.getValue() : "");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_ROW_HEADER_BACKGROUND");
            systemValue.put("rowHeaderBackgroundColor", config != null ? config.getValue() : "#EBF1DE");
            config = ConfigClientService.getInstance().getSystemConfig("REPORT_ROW_HEADER_FONT_COLOR");
            systemValue.put("rowHeaderFontColor", config != null ? config.getValue() : "");
            gridProp = tool.mergeObject(systemValue, gridProp);
        }
        // A null argument falls back to the stored theme, which may itself be null or empty, in
        // which case no theme merge happens.
        if (null == gridStyle) {
            gridStyle = this.gridStyle;
        }
        if (!StringUtil.isNullOrEmpty(gridStyle)) {
            JSONObject pageTheme = JSONObject.fromString(gridStyle);
            gridProp = tool.mergeObject(pageTheme, gridProp);
		}

		return gridProp;
	}
    
    /**
     * Builds the grid's TABLE element with its COLGROUP and header rows and returns it closed with
     * "</TABLE>". It binds the view first, reads styling from gridProp and visibility from the
     * layout's viewState, settles the field list (adding jump-store transmit fields), rebuilds any
     * stored multi-header layout to match that list, and then writes either one flat header row or
     * one row per multi-header level.
     */
    public String generateGridHeader(ClientReportView clientReportView) {
        Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
        // Must run before anything below, since simpleReportBO, clientConfig and allWarnings are
        // all set here.
        setView(clientReportView);
        StringBuilder buff = new StringBuilder();
        
        // The stored multi-header is a JSON array of columns, each an array of cells from top row
        // to bottom row, so it is indexed [column][row]; only bottom-row cells carry a real
        // fieldid.
        String multiHeadersStr = view.getMultiHeaders();
        JSONArray multiHeaders = null;
        // Never changed here, so the table always gets _headerRowIndex='0'.
        int headerRowIndex = 0;
        if (multiHeadersStr != null) {
            multiHeaders = JSONArray.fromString(multiHeadersStr);
        }
        
        JSONObject gridProp = null;
        JSONObject fieldProps = null;
        boolean tableWidthAuto = false;
        String gridBorderColor = null;
        String headerBackgroundColor = null;
        String headerFontColor = null;
        String headerFontSize = null;
        String headerFontStyle = null;
        boolean frozenCol = false;
        // Stays 0 in this method, so every frozen-row branch below is skipped.
        int frozenRow = 0;
        // Without a "gridProp" entry no styling is read, and every local above keeps its null or
        // false default.
        if (clientConfig.has("gridProp")) {
            gridProp = clientConfig.getJSONObject("gridProp");
            gridProp = processGridStyle(gridProp, gridStyle);
            if (gridProp != null) {
            if (gridProp.has("fieldProps")) {
                fieldProps = gridProp.getJSONObject("fieldProps");
            }
            if (gridProp.has("tableWidthAuto")) {
                tableWidthAuto = gridProp.getBoolean("tableWidthAuto");
            }
            if (gridProp.has("frozenCol")) {
                frozenCol = gridProp.getBoolean("frozenCol");
            }
                if (gridProp.has("gridBorderColor")) {
                gridBorderColor = gridProp.getString("gridBorderColor");
            }
            if (gridProp.has("headerBackgroundColor")) {
                headerBackgroundColor = gridProp.getString("headerBackgroundColor");
            }
            if (gridProp.has("headerFontColor")) {
                headerFontColor = gridProp.getString("headerFontColor");
            }
            if (gridProp.has("headerFontSize")) {
                headerFontSize = gridProp.getString("headerFontSize");
            }
            if (gridProp.has("headerFontStyle")) {
                headerFontStyle = gridProp.getString("headerFontStyle");
            }
        }
        }

        // Both default to visible; a layout viewState entry with id "_query_grid" can hide the
        // whole table, and one with id "grid_showBtn" sets the btnChecked attribute written on
        // each header's operation button.
        boolean _query_grid_checked = true;
        boolean grid_showBtn_checked = true;
        String layout = view.getReportBean().getLayout();
        if (null != layout && ! layout.trim().equals("")) {
            JSONObject joLayout = new JSONObject(layout);
            JSONArray jaViewState = joLayout.getJSONArray("viewState");
            for (int i = 0; i < jaViewState.length(); i++) {
                JSONObject joItem = jaViewState.getJSONObject(i);
                String id = joItem.getString("id");
                if ("_query_grid".equals(id)) {
                    _query_grid_checked = joItem.getBoolean("checked");
                }else if ("grid_showBtn".equals(id)) {
                    grid_showBtn_checked = joItem.getBoolean("checked");
                }
            }
        }

        // WriterUtils adds attributes and style entries to this tag text as the settings below are
        // applied.
        String tagTable = "<TABLE id='_baseGrid1111111' class='table-grid _query_grid simple-report-grid' cellSpacing=0 cellpadding='1'>";
        tagTable = WriterUtils.setAttributeValue(tagTable, "_headerRowIndex", Integer.toString(headerRowIndex));
        String styleValue = "";
        // Style entries are added in order: full width, hidden, top border cleared for frozen
        // columns, left border cleared for frozen rows, and left and top colours.
        if (tableWidthAuto) {
            styleValue = WriterUtils.setStyleValue(styleValue, "width", "100%");
        }
        if (!_query_grid_checked) {
            styleValue = WriterUtils.setStyleValue(styleValue, "display", "none");
        }
        if (frozenCol) {
            styleValue = WriterUtils.setStyleValue(styleValue, "border-top", "0px solid ");
        }
        if (frozenRow > 0) {
            styleValue = WriterUtils.setStyleValue(styleValue, "border-left", "0px solid ");
        }
        if (!StringUtil.isNullOrEmpty(gridBorderColor)) {
            styleValue = WriterUtils.setStyleValue(styleValue, "border-left-color", gridBorderColor);
            styleValue = WriterUtils.setStyleValue(styleValue, "border-top-color", gridBorderColor);
        }
        // When a non-empty border list is configured, the table border is reset and, if set,
        // queryViewBackgroundColor becomes the table background; the cells then draw their own
        // borders.
        if (hasGridBorderStyle(gridProp)) {
            styleValue = WriterUtils.setStyleValue(styleValue, "border", "1 none");
        	if(gridProp.has("queryViewBackgroundColor")){
        		String bgColor = gridProp.optString("queryViewBackgroundColor");
        		if(!StringUtil.isNullOrEmpty(bgColor)){
        			styleValue = WriterUtils.setStyleValue(styleValue, "background-color", bgColor);
        		}
        	}
            styleValue = WriterUtils.setStyleValue(styleValue, "border", "1 none");
        }
        // The style attribute is written only when at least one entry was added.
        if (!"".equals(styleValue)) {
            tagTable = WriterUtils.setAttributeValue(tagTable, "style", styleValue);
        }
        buff.append(tagTable);

        // Raw SQL views use their output fields; if that list is empty or the view is not raw SQL,
        // the report bean's fields are used.
        List<ReportField> fieldList = null;
        if (simpleReportBO.getBusinessView().isRawSqlView())
            fieldList = new ArrayList<ReportField>(simpleReportBO.getRawSqlOutputFields());
        if (fieldList == null || fieldList.size() == 0)
            fieldList = view.getReportBean().getFields();

        // Each transmit field id of the column jump store becomes an extra column. The list is
        // copied first so the source list is left as it was. The alias list is read at the same
        // positions, so it needs at least as many entries as the id list.
        JumpStore jumpStore = simpleReportBO.getColJumpStore();
        if (jumpStore != null && jumpStore.getTransmitFieldIdList()!=null && jumpStore.getTransmitFieldIdList().size() >0) {
            fieldList = new ArrayList<ReportField>(fieldList);
            // A new DOM document supplies the element each synthetic ReportField is built on.
            Document doc = XmlUtility.newDocument();
            for (int i = 0; i < jumpStore.getTransmitFieldIdList().size(); i++) {
                ReportField f = new ReportField(doc.createElement("t"));
                f.setId(jumpStore.getTransmitFieldIdList().get(i));
                f.setAlias(jumpStore.getTransmitFieldAliasList().get(i));
                fieldList.add(f);
            }
        }
        JSONArray newMultiHeaders = new JSONArray();
        JSONArray firstCol = new JSONArray();
        int rowCount = 0;
        int colCount = 0;
        boolean hasCustomOrderRule = simpleReportBO.hasValidCustomOrderRule();
        // First pass finds the next free numeric suffix for "_id_N" cell ids: with ids "_id_0" and
        // "_id_3", num ends at 4. An id that fails to parse leaves idNum at 0, which still raises
        // num to at least 1.
        if (multiHeaders != null) {
            firstCol = multiHeaders.getJSONArray(0);
            rowCount = firstCol.length();
            colCount = multiHeaders.length();
            int num = 0;
            for (int j=0;j<colCount;j++){
                JSONArray multiHeadersColArray = multiHeaders.getJSONArray(j);
                for (int i=0;i<rowCount;i++){
                    int idNum=0;
                    JSONObject jobj = multiHeadersColArray.getJSONObject(i);
                    try{
                         String idStr=jobj.getString("id");
                         idNum=Integer.parseInt(idStr.substring("_id_".length()));
                    }catch(Exception e){
                    }               
                    if (idNum>=num){
                        num=idNum+1;
                    }
                }
            }
            // Second pass rebuilds the columns in field-list order. A stored column whose bottom
            // cell names the field is kept as is. Columns for fields no longer in the list are
            // dropped. Fields with no column get a new one.
            for (ReportField field : fieldList) {
                boolean found = false;
                for (int j=0;j<colCount;j++){               
                    JSONArray multiHeadersColArray = multiHeaders.getJSONArray(j);
                    JSONObject jobj=multiHeadersColArray.getJSONObject(rowCount-1);
                    String fieldId=jobj.getString("fieldid");
                    if ( field.getId().equals(fieldId)) {
                        newMultiHeaders.put(multiHeadersColArray);
                        found=true;
                        break;
                    }
                }
                // A new column repeats one fresh id in every row, so the vertical-merge logic
                // below draws it as one tall cell. Only the bottom cell gets fieldid and
                // fieldlabel; upper cells get JSON nulls.
                if (!found){
                    JSONArray colArray=new JSONArray();
                    
                    String colId="_id_"+(num++);                    
                    for (int i = 0; i < rowCount; i++) {
                        boolean isLastRow=(i==rowCount-1);
                        JSONObject jObj = new JSONObject();
                        jObj.put("id", colId);
                        jObj.put("label",field.getAlias());
                        jObj.put("fieldid",  isLastRow?(Object)field.getId():(Object)(JSONNull.getInstance()));
                        jObj.put("fieldlabel", isLastRow?(Object)field.getAlias():(Object)(JSONNull.getInstance()));
                        colArray.put(jObj);
                    }
                    newMultiHeaders.put(colArray);
                }
            }
            multiHeaders = newMultiHeaders;
            // The rebuilt layout is stored on the report object so later steps see the same
            // columns as this header.
            simpleReportBO.setNewMultiHeader(newMultiHeaders);
        }
        // Multi-row headers are used only if every report-bean field appears as a non-null fieldid
        // somewhere in the layout; if any field is missing, the flat header is drawn instead.
        boolean useMultiHeaders = false;
        if (multiHeaders != null && multiHeaders.length() > 0) {
            useMultiHeaders = true;
            JSONArray multiHeadersFirstCol = multiHeaders.getJSONArray(0);
            int multiHeadersFirstColRowCount = multiHeadersFirstCol.length();
            int multiHeadersColCount = multiHeaders.length();
            Set<String> multiHeadersFieldSet = new HashSet<String>();
            for (int j = 0; j < multiHeadersFirstColRowCount; j++) {
                for (int i = 0; i < multiHeadersColCount; i++) {
                    JSONObject cell = multiHeaders.getJSONArray(i).getJSONObject(j);
                    if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
                        multiHeadersFieldSet.add(cell.getString("fieldid"));
                    }
                }
            }
            for (ReportField field : view.getReportBean().getFields()) {
                if (!multiHeadersFieldSet.contains(field.getId())) {
                    useMultiHeaders = false;
                    break;
                }
            }
        }
        // Hidden fields get no COL element, so the column widths line up with the visible columns
        // only.
        buff.append("<COLGROUP>");
        for (ReportField field : fieldList) {
            JSONObject prop = null;
            String width = "";
            boolean visible = true;
            if (fieldProps != null && fieldProps.has(field.getId())) {
                prop = fieldProps.getJSONObject(field.getId());
                width = prop.get("width").toString();
                if (prop.has("visible")) {
                    visible = prop.getBoolean("visible");
                }
            }
            if (StringUtil.isNullOrEmpty(width)) {
                width = FIELD_DEFAULT_WIDTH;
            }
            if(visible)
                buff.append("<COL style='width: " + width + "px' fid='" + field.getId() + "'/>");
        }
        buff.append("</COLGROUP>");
        // Never set to true in this method, so each multi-header header button div gets
        // display:none.
        boolean hasFuncOfTableColmButton=false;
        // Sorting markers for Java business views depend on the main Java query declaring order
        // support; other view types skip this check.
        final boolean isJava = (view.getReportBean().getBusinessViewType() == CatalogElementType.JAVA_BUSINESS_VIEW);
        final boolean orderSupport = (isJava ? ((JavaQuery) simpleReportBO
                .getBusinessView().getMainQuery()).isOrderSupport() : false);
        // A user-agent containing "chrome" (ignoring case) turns off the <wbr> hints between alias
        // chunks.
        String userAgent = FreeQueryModule.getInstance().getStateModule().getRequest().getHeader("user-agent");
        final boolean isChrome = userAgent != null && userAgent.toLowerCase().contains("chrome");
        // Flat header: one TR with one TD per field, used when there is no multi-header layout or
        // it does not cover all fields.
        if (multiHeaders == null || multiHeaders.length() < 1 || !useMultiHeaders) {
            buff.append("<TR isHeader=true class=table-grid-top>");
            int index = 0;
            int fieldColCount = fieldList.size();
            // index counts every field written so far; tmpCol counts only visible ones and is what
            // the border logic uses as the column position.
            int tmpCol = 0;
            for (ReportField field : fieldList) {
                index++;
                tmpCol++;
                JSONObject prop = null;

                String width = "";
                if (fieldProps != null && fieldProps.has(field.getId())) {
                    prop = fieldProps.getJSONObject(field.getId());
                    width = prop.get("width").toString();
                }
                if (StringUtil.isNullOrEmpty(width)) {
                    width = FIELD_DEFAULT_WIDTH;
                }
                String tagTd = "<TD nowrap class='table-grid-top-cell ";
                if (frozenCol) {
                    tagTd += " scrollCellColHead";
                }
                if (frozenRow > 0 && index <= frozenRow) {
                    tagTd += " scrollCellRowHead";
                }
                if (frozenCol && frozenRow > 0 && index <= frozenRow) {
                    tagTd += " scrollCR";
                }
                tagTd += "' isHeader=true _drag_=true>";
                tagTd = WriterUtils.setAttributeValue(tagTd, "id", field.getId());

                String tdStyleValue = "";
                // A field is hidden only if its props set visible to false; the alias "Deleted
                // Field" overrides this and stays shown.
                boolean displayNone = prop != null && prop.has("visible") && !prop.getBoolean("visible");
                String alias = field.getAlias();
                if (alias.equals("Deleted Field")) {
                    displayNone = false;
                }
                if (displayNone) {
                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "display", "none");
                    tmpCol--;
                } else {
                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "display", "");
                }
                if (null != gridBorderColor) {
                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-bottom-color", gridBorderColor);
                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-right-color", gridBorderColor);
                }

                // The header is treated as row 0 of a grid with a row count of 2 when border edges
                // are chosen.
                int herderRowCount = 2;
                String borderStyle = "";
                // With three visible fields the third has tmpCol 3 and passes column 2, which
                // equals the last index 2, so it gets the outer right border. A hidden field drops
                // tmpCol back, so it shares the position of the visible field before it.
                if (hasGridBorderStyle(gridProp)) {
                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border", "0 none");
                    if (tmpCol > 0) {
                        borderStyle = applyGridBorderStyle(0, tmpCol - 1, herderRowCount, fieldColCount - 1, gridProp);
                    }else {
                        borderStyle = applyGridBorderStyle(0, index - 1, herderRowCount, fieldColCount - 1, gridProp);
                    }
                }
                // The frozen-pane borders apply only when no configured border style produced
                // text.
                if("".equals(borderStyle)){
                    if (frozenCol) {
                        String borderColor = (null != gridBorderColor) ? gridBorderColor : "#FFFFFF";
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-top", "1px solid " + borderColor);
                    }
                    if (frozenRow > 0 && index == 1) {
                        String borderColor = (null != gridBorderColor) ? gridBorderColor : "#FFFFFF";
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-left", "1px solid " + borderColor);
                    }
                }
                tdStyleValue = tdStyleValue + borderStyle;

                tdStyleValue = applyHeaderSettings(tdStyleValue, headerBackgroundColor, headerFontColor,
                        headerFontSize, headerFontStyle);
                tagTd = WriterUtils.setAttributeValue(tagTd, "style", tdStyleValue);
                buff.append(tagTd);

                buff.append("<SPAN class='table-grid-top-span' style='");
                if(!tableWidthAuto){
                    buff.append("width:").append(width).append("px;");
                }
                else {
                    buff.append("width:100%;");
                }
                // Aggregated fields get an isAggregate marker and the aggregate method's
                // description as tooltip.
                boolean hasFormula = !AggregateMethod.NULL.equals(field
                        .getAggregateMethod());
                if (hasFormula) {
                    buff.append("' isAggregate=true title='");
                    buff.append(field.getAggregateMethod().getDesc());
                }
                buff.append("' name = 'header'");
                buff.append(">");
                buff.append("<FONT class='" + (tableWidthAuto ? "table-grid-top-noResizeDivClass" : "table-grid-top-resizeDivClass") + "' size='+0'></FONT>");
                // A filter icon is shown when the report has at least one auto condition on this
                // field.
                boolean hasFilter = simpleReportBO.getAutoConditon(field.getId()).size() > 0;

                buff.append("<SPAN class='table-grid-top-span-sp' style='white-space:normal;word-break:break-all;");
                buff.append("' name = 'headerCell'");
                buff.append(" alias = '");
                buff.append(escapeText(field.getAlias()));
                buff.append("'>");
                // The sort indicator span is written only for views other than stored-procedure
                // and raw SQL ones, only where Java views support ordering, and only without a
                // valid custom order rule. Its class shows the field's current ASC or DESC order.
                if (view.getReportBean().getBusinessViewType()!=CatalogElementType.PROC_BUSINESS_VIEW &&
                        view.getReportBean().getBusinessViewType()!=CatalogElementType.RAWSQL_BUSINESS_VIEW &&
                        (!isJava || orderSupport) &&
                        !hasCustomOrderRule){
                    String orderby = simpleReportBO.getOrderBy(field.getId());
                    String orderClass;
                    if (StringUtil.equals(orderby, OrderByType.ASC.toString())) {
                        orderClass = "table-grid-top-span-sp-asc' sort='ASC";
                    } else if (StringUtil.equals(orderby,OrderByType.DESC.toString())) {
                        orderClass = "table-grid-top-span-sp-desc' sort='DESC";
                    } else {
                        orderClass = "";
                    }
                    buff.append("<span");
                    if(!StringUtil.isNullOrEmpty(orderClass)){
                        buff.append(" style=\"width:8px;\"");
                        buff.append(" class='");
                        buff.append(orderClass);
                        buff.append("'");
                    }
                    buff.append(">");
                    buff.append("</span>"); 
                }

                buff.append("<span");
                if(hasFilter){
                    buff.append(" style=\"width:16px; height:16px; "+
                            "BACKGROUND-IMAGE: url(img/querygrid/opFilter2.gif); BACKGROUND-REPEAT: no-repeat; display:inline-block\"");
                }
                buff.append(">");
                buff.append("</span>");                

                // Splitting the escaped alias into fixed chunks lets long header text wrap in
                // browsers that honour <wbr>.
                String s = field.getAlias();
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < s.length(); k += FF_WORD_BREAK_UNIT) {
                    int end = k + FF_WORD_BREAK_UNIT;
                    sb.append(escapeText(s.substring(k, (end < s.length() ? end : s.length()))));
                    if (!isChrome) {
                        sb.append("<wbr>");
                    }
                }

                buff.append(sb.toString());
   		
                
                // The operation button starts hidden; its btnChecked attribute carries the
                // grid_showBtn setting from the layout.
                buff.append("<span style=\"visibility:hidden;display:inline-block;width:15px;height:15px;\"");
                buff.append(" class=\"table-grid-button-sub-menu _OPBUTTON\"");
                buff.append(" bofclass=\"OPBUTTON\" id=\"OPBUTTON\"");
                buff.append(" btnChecked=\"");
                buff.append(grid_showBtn_checked);
                buff.append("\"");
                buff.append(" title=\"");
                buff.append(StringUtil.replaceLanguage("${Operation}",locale));
                buff.append("\">");
                buff.append("</span>");                
                
                
                buff.append("</SPAN></SPAN>");

                buff.append("</TD>");
            }
            buff.append("</TR>");
  
        }else {
            // Multi-row header: for each row j, cells are scanned left to right, and neighbouring
            // columns whose cells in that row share both id and label merge into one TD; i is
            // moved to the last merged column.
            firstCol = multiHeaders.getJSONArray(0);
            rowCount = firstCol.length();
            colCount = multiHeaders.length();
            for (int j = 0; j < rowCount; j++) {
                buff.append("<TR isHeader=true class=table-grid-top>");
                int index = 0;
                for (int i = 0; i < colCount; i++) {
                    index++;
                    JSONObject cell = multiHeaders.getJSONArray(i).getJSONObject(j);
                    String cellId = cell.getString("id");
                    String cellLabel = cell.getString("label");
                    // True when the cell below in the same column has the same id; the cell then
                    // loses its bottom border so the two read as one.
                    boolean nextRowIsSameId = (j + 1) < rowCount
                            && cellId.equals(multiHeaders.getJSONArray(i).getJSONObject(j + 1).get("id"));
                    int tmpCol = i;
                    int k = i + 1;
                    while (k < multiHeaders.length()
                            && multiHeaders.getJSONArray(k).getJSONObject(j).get("id").equals(cellId)
                            && multiHeaders.getJSONArray(k).getJSONObject(j).get("label").equals(cellLabel)) {
                        k++;
                        i++;
                    }
                    // colSpan counts only visible columns in the merged range, judged by the
                    // bottom cell's field props. If columns 1 to 3 merge and column 2 is hidden,
                    // colSpan is 2. prop ends as the last visible column's props, or the first
                    // column's when none is visible.
                    int colSpan = 0;
                    JSONObject prop = null;
                    for (k=tmpCol;k<=i;k++){
                        JSONObject tCell = multiHeaders.getJSONArray(k).getJSONObject(rowCount - 1);
                        JSONObject tProp = null;
                        if (tCell.has("fieldid") && !(tCell.get("fieldid") instanceof JSONNull)) {
                            String key = tCell.getString("fieldid");
                            if (fieldProps != null && fieldProps.has(key)) {
                                 tProp = fieldProps.getJSONObject(key);
                            }
                        }   
                        if (k == tmpCol){
                            prop = tProp;
                        }
                        if (tProp != null && tProp.has("visible") && ! tProp.getBoolean("visible")) {
                            continue;
                        }else {
                            colSpan++;
                            prop = tProp;
                        }
                          
                    }


                    buff.append("<TD class='table-grid-top-cell");
                    if (frozenCol) {
                        buff.append(" scrollCellColHead");
                    }
                    if (frozenRow > 0 && i < frozenRow) {
                        buff.append(" scrollCellRowHead");
                    }
                    if (frozenCol && frozenRow > 0 && i < frozenRow) {
                        buff.append(" scrollCR");
                    }
                    buff.append("'");

                    buff.append("style='");
                    String tdStyleValue = "";

                    String filedAlias = cell.get("label") == null ? "" : cell.get("label").toString();
                    boolean deletedF = filedAlias.equals("Deleted Field");
                    boolean visible = true;
                    if (prop != null && prop.has("visible")){
                        visible = prop.getBoolean("visible");
                    }
                    // The merged cell is hidden only when its props make it invisible and its
                    // label is not "Deleted Field"; index is then stepped back so the next visible
                    // cell is counted as first.
                    if (!visible && !deletedF) {
                        index--;
                        tdStyleValue += "display:none;";
                    }
                    // Defaults give every edge a white 1px solid line; a configured border style
                    // or gridBorderColor replaces them below.
                    String borderTopColor = "#FFFFFF";
                    String borderLeftColor = "#FFFFFF";
                    String borderRightColor = "#FFFFFF";
                    String borderBottomColor = "#FFFFFF";

                    String borderTopWidth = "1px";
                    String borderLeftWidth = "1px";
                    String borderRightWidth = "1px";
                    String borderBottomWidth = "1px";

                    String borderTopDashStyle = "solid";
                    String borderLeftDashStyle = "solid";
                    String borderRightDashStyle = "solid";
                    String borderBottomDashStyle = "solid";

                    String borderTopKey = "border-top";
                    String borderLeftKey = "border-left";
                    String borderRightKey = "border-right";
                    String innerVBorderKey = "all-border-left";
                    String innerBorderKey = "all-border-top";
                    // Edges are read from the configured border list. The rightmost column takes
                    // the outer right line and other columns the inner vertical line. Rows above
                    // the last take the inner horizontal line as their bottom, and the last header
                    // row gets a bottom width of "0".
                    if (hasGridBorderStyle(gridProp)) {
                    	JSONObject gridBorderStyle = gridProp.optJSONObject("gridBorderStyle");

                        borderTopColor = getBorderStyle(borderTopKey, "lineColor", gridBorderStyle);
                        borderTopWidth = getBorderStyle(borderTopKey, "lineWidth", gridBorderStyle) + "px";
                        borderTopDashStyle = getBorderStyle(borderTopKey, "dashStyle", gridBorderStyle);

                        borderLeftColor = getBorderStyle(borderLeftKey, "lineColor", gridBorderStyle);
                        borderLeftWidth = getBorderStyle(borderLeftKey, "lineWidth", gridBorderStyle) + "px";
                        borderLeftDashStyle = getBorderStyle(borderLeftKey, "dashStyle", gridBorderStyle);

                        if (i==colCount-1) {
                            borderRightColor = getBorderStyle(borderRightKey, "lineColor", gridBorderStyle);
                            borderRightWidth = getBorderStyle(borderRightKey, "lineWidth", gridBorderStyle) + "px";
                            borderRightDashStyle = getBorderStyle(borderRightKey, "dashStyle", gridBorderStyle);
                        } else {
                            borderRightColor = getBorderStyle(innerVBorderKey, "lineColor", gridBorderStyle);
                            borderRightWidth = getBorderStyle(innerVBorderKey, "lineWidth", gridBorderStyle) + "px";
                            borderRightDashStyle = getBorderStyle(innerVBorderKey, "dashStyle", gridBorderStyle);
                        } 
                        if ( j < rowCount - 1) {
                            borderBottomColor = getBorderStyle(innerBorderKey, "lineColor", gridBorderStyle);
                            borderBottomWidth = getBorderStyle(innerBorderKey, "lineWidth", gridBorderStyle) + "px";
                            borderBottomDashStyle = getBorderStyle(innerBorderKey, "dashStyle", gridBorderStyle);
                        } else if (j == rowCount - 1) {
                            borderBottomWidth = "0";
                        }
                    } else {
                        if (null != gridBorderColor) {
                            borderTopColor = gridBorderColor;
                            borderLeftColor = gridBorderColor;
                            borderRightColor = gridBorderColor;
                            borderBottomColor = gridBorderColor;
                        }
                        if (!frozenCol) {
                            borderTopWidth = "0px";
                        }
                        if (frozenRow <= 0) {
                            borderLeftWidth = "0px";
                        }
                    }

                    // Only the first header row draws a top border.
                    if (j == 0) {
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-top", borderTopWidth + " "
                                + borderTopDashStyle + " " + borderTopColor);
                    }

                    if (nextRowIsSameId) {
                        tdStyleValue += "; border-bottom-width:0px;";
                    }
                    if (!StringUtil.isNullOrEmpty(borderBottomColor)) {
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-bottom", borderBottomWidth + " "
                                + borderBottomDashStyle + " " + borderBottomColor);
                    }

                    if (!StringUtil.isNullOrEmpty(borderRightColor)) {
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-right", borderRightWidth + " "
                                + borderRightDashStyle + " " + borderRightColor);
                    }
                    // Only the first visible cell of each row draws a left border.
                    if (index == 1) {
                        tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "border-left", borderLeftWidth + " "
                                + borderLeftDashStyle + " " + borderLeftColor);
                    }

                    tdStyleValue = applyHeaderSettings(tdStyleValue, headerBackgroundColor, headerFontColor,
                            headerFontSize, headerFontStyle);

                    buff.append(tdStyleValue);
                    buff.append("'");
                    // Any span other than 1 is written as colSpan, even 0 when every merged column
                    // is hidden. A single-column cell instead gets the field id and the header and
                    // drag markers, if it has a field.
                    if (colSpan != 1) {
                        buff.append("colSpan='").append(colSpan).append('\'');
                    } else {
                        if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
                            buff.append("id='").append(cell.getString("fieldid")).append("' isHeader=true _drag_=true");
                        }
                    }

                    // startRow and endRow give the vertical run of cells in this column that share
                    // the id. The label is drawn only in the middle row, (startRow+endRow+1)/2:
                    // rows 0 to 2 put it in row 1, and rows 0 to 1 also put it in row 1, which
                    // then moves it up 12px because the run has an even number of rows.
                    int startRow = j;
                    int endRow = j;
                    int k1 = j - 1;
                    while ((k1 >= 0) && multiHeaders.getJSONArray(i).getJSONObject(k1).get("id").equals(cellId)) {
                        k1--;
                        startRow--;
                    }
                    k1 = j + 1;
                    while ((k1 < rowCount) && multiHeaders.getJSONArray(i).getJSONObject(k1).get("id").equals(cellId)) {
                        k1++;
                        endRow++;
                    }
                    // The middle row of a run that does not end on the bottom row is centred.
                    if (j != rowCount - 1 && (startRow + endRow + 1) / 2 == j) {
                        buff.append(" align='center'");
                    }
                    buff.append(">");
                    String fieldId = null;
                    String fieldWidth = "";
                    // The bottom row builds the full header cell: width from field props or the
                    // default, aggregate tooltip, sort and filter markers, label and operation
                    // button, like the flat header.
                    if (j == rowCount - 1) {
                        buff.append("<SPAN class='table-grid-top-span' ");
                        buff.append("' name = 'header'");
                        if (cell.has("fieldid") && !(cell.get("fieldid") instanceof JSONNull)) {
                            fieldId = cell.getString("fieldid");
                            if (fieldProps != null && fieldProps.has(fieldId)) {
                                fieldWidth = fieldProps.getJSONObject(fieldId).get("width").toString();
                            }
                            if (StringUtil.isNullOrEmpty(fieldWidth)) {
                                fieldWidth = FIELD_DEFAULT_WIDTH;
                            }
                            buff.append("style='WIDTH: ").append(fieldWidth).append('p')
                                    .append('x');
                            ReportField field = simpleReportBO.getReportFieldById(fieldId);
                            if (field != null) {
                                boolean hasFormula = !AggregateMethod.NULL.equals(field.getAggregateMethod());
                                if (hasFormula) {
                                    buff.append("' isAggregate=true title='");
                                    buff.append(field.getAggregateMethod().getDesc());
                                }
                            }
                            buff.append("'");
                            
                        }
                        buff.append('>');
                        buff.append("<FONT class='" + (tableWidthAuto ? "table-grid-top-noResizeDivClass" : "table-grid-top-resizeDivClass") + "' size='+0'></FONT>");
                        buff.append("<SPAN class='table-grid-top-span-sp' ");
                        if ((startRow + endRow + 1) / 2 == j) {
                            buff.append("' name = 'headerCell'");
                            buff.append(" style='white-space:normal;word-break:break-all;");
                            if ((endRow - startRow) % 2 == 1) {
                                buff.append("position: relative; top : -12px;");
                            }
                            boolean hasFilter = (fieldId != null) && simpleReportBO.getAutoConditon(fieldId).size() > 0;
                            buff.append("'>");

                            if (view.getReportBean().getBusinessViewType()!=CatalogElementType.PROC_BUSINESS_VIEW &&
                                    view.getReportBean().getBusinessViewType()!=CatalogElementType.RAWSQL_BUSINESS_VIEW &&
                                    (!isJava || orderSupport) &&
                                    !hasCustomOrderRule){
                                String orderby = simpleReportBO.getOrderBy(fieldId);
                                String orderClass;
                                if (StringUtil.equals(orderby, OrderByType.ASC.toString())) {
                                    orderClass = "table-grid-top-span-sp-asc' sort='ASC";
                                } else if (StringUtil.equals(orderby,OrderByType.DESC.toString())) {
                                    orderClass = "table-grid-top-span-sp-desc' sort='DESC";
                                } else {
                                    orderClass = "";
                                }
                                buff.append("<span");
                                if(!StringUtil.isNullOrEmpty(orderClass)){
                                    buff.append(" style=\"width:8px;\"");
                                    buff.append(" class='");
                                    buff.append(orderClass);
                                    buff.append("'");
                                }
                                buff.append(">");
                                buff.append("</span>"); 
                            }
                            
                            buff.append("<span");
                            if(hasFilter){
                                buff.append(" style=\"width:16px; height:16px; "+
                                        "BACKGROUND-IMAGE: url(img/querygrid/opFilter2.gif); BACKGROUND-REPEAT: no-repeat; display:inline-block\"");
                            }
                            buff.append(">");
                            buff.append("</span>");                             
      
                            buff.append(StringUtil.isNullOrEmpty(cell.get("label").toString()) ? "&nbsp;" : escapeText(cell.get("label").toString()));
                        } else {
                            buff.append(">&nbsp;");
                        }
                        buff.append("<span style=\"visibility:hidden;display:inline-block;width:15px;height:15px;\"");
                        buff.append(" class=\"table-grid-button-sub-menu _OPBUTTON\"");
                        buff.append(" bofclass=\"OPBUTTON\" id=\"OPBUTTON\"");
                        buff.append(" btnChecked=\"");
                        buff.append(grid_showBtn_checked);
                        buff.append("\"");
                        buff.append(" title=\"");
                        buff.append(StringUtil.replaceLanguage("${Operation}",locale));
                        buff.append("\">");
                        buff.append("</span>");
     
                        
                        buff.append("</SPAN></SPAN>");

                    } else {
                        buff.append("<SPAN");
                        if ((startRow + endRow + 1) / 2 == j) {
                            if ((endRow - startRow) % 2 == 1) {
                                buff.append(" style='position: relative; top : -12px;'");
                            }
                            buff.append("' name = 'headerCell'");
                            buff.append(">");
                            buff.append(StringUtil.isNullOrEmpty(cell.get("label").toString()) ? "&nbsp;" : escapeText(cell.get("label").toString()));
                        } else {
                            buff.append(">&nbsp");
                        }
                        buff.append("</SPAN>");
                    }
                    
                    // Each bottom-row cell ends with an empty button div for the field, sized to
                    // the field width; it is hidden whenever the show-button flag or
                    // hasFuncOfTableColmButton is false.
                    if (j == rowCount - 1) {
                        String tagHeaderBtnDiv = "<DIV id = 'headerBtnDiv_" + ((fieldId != null) ? fieldId : "")
                                + "'>";

                        if (grid_showBtn_checked && hasFuncOfTableColmButton) {
                            tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style", "width:"
                                    + fieldWidth + "px;");
                        } else {
                            tagHeaderBtnDiv = WriterUtils.setAttributeValue(tagHeaderBtnDiv, "style", "display:none;width:" + fieldWidth
                                    + "px;");
                        }
                        buff.append(tagHeaderBtnDiv);
                    }

                    buff.append("</TD>");
                }
                buff.append("</TR>");
            }
        }
        buff.append("</TABLE>");

        return buff.toString();
    }

    /**
     * Adds header colour and font settings to a cell style. If the theme has a gridHeaderFont
     * object, its keys become CSS properties and the method returns early, ignoring
     * headerFontColor, size and style. Otherwise the three header settings from gridProp are
     * applied.
     */
    private String applyHeaderSettings(String tdStyleValue, String headerBackgroundColor, String headerFontColor,
            String headerFontSize, String headerFontStyle) {
        if (null != headerBackgroundColor) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "background-color", headerBackgroundColor);
        }
        if (!StringUtil.isNullOrEmpty(gridStyle)) {
            JSONObject style = JSONObject.fromString(gridStyle);
            JSONObject gridHeaderFont = style.optJSONObject("gridHeaderFont");
            if (null != gridHeaderFont) {
                Iterator<String> iter = gridHeaderFont.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = gridHeaderFont.getString(key);
                    // Keys containing "font" become "font-" plus the rest after four characters:
                    // "fontSize" becomes "font-Size", which matches font-size ignoring case, so
                    // "14" becomes "14px". Keys without "font", such as "color", pass through
                    // unchanged.
                    if (key.indexOf("font") != -1) {
                        key = "font-" + key.substring(4);
                        if (key.equalsIgnoreCase("font-size") && value.matches("[\\d.]*")) {
                            value = value + "px";
                        }
                    }

                    tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, key, value);
                }
                return tdStyleValue;
            }
        }
        if (null != headerFontColor) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "color", headerFontColor);
        }
        if (null != headerFontSize) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-size", headerFontSize + "px");
        }
        // "bold", "italic" and "bi" (both) set weight and style; any other value, including null,
        // clears both.
        if (null == headerFontStyle) {
            headerFontStyle = "";
        }
        if ("bold".equals(headerFontStyle)) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "bold");
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "");
        } else if ("italic".equals(headerFontStyle)) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "");
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "italic");
        } else if ("bi".equals(headerFontStyle)) {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "bold");
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "italic");
        } else {
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-weight", "");
            tdStyleValue = WriterUtils.setStyleValue(tdStyleValue, "font-style", "");
        }
        return tdStyleValue;
    }

    /**
     * Renders the header and the given rows as one table for refreshing the grid alone. setView
     * runs only when no report object is bound yet, and configured extensions that accept this
     * data source, view and report may change the data before any markup is written.
     */
    public String generateGridHeaderAndBody(ClientReportView clientReportView, int pageNum, GridData gdata) {
        if (this.simpleReportBO == null)
            setView(clientReportView);
        if (simpleReportBO.getBusinessView().getDataSource() != null) {
            doHtmlGeneratorBeforeExtend(clientReportView, gdata, simpleReportBO.getBusinessView().getDataSourceID(),
                    simpleReportBO.getBusinessViewId(), simpleReportBO.getId(), simpleReportBO.getAlias());
        }
        StringBuffer buff = new StringBuffer();
        String gridHeader = generateGridHeader(clientReportView);
        // The header ends with "</TABLE>", the same 8 characters long as "</table>", so cutting
        // that many characters removes the closing tag and lets the body rows go inside; the tag
        // is added back after them.
        gridHeader = gridHeader.substring(0, gridHeader.length() - "</table>".length());
        buff.append(gridHeader);
        buff.append(generateGridBody(pageNum, gdata));
        buff.append("</table>");

        return buff.toString();
    }

    /**
     * Renders the full report page. A pageNum of -1 renders every page in turn, each in its own
     * content div, up to maxQueryRows rows; any other value renders just that page. The header is
     * generated first because it binds the view that the rest relies on.
     */
    public String generate(ClientReportView clientReportView, int pageNum) {
        String gridHeader = generateGridHeader(clientReportView);
        gridHeader = gridHeader.substring(0, gridHeader.length() - "</table>".length());
        int totalPages = simpleReportBO.getTotalPages();
        String reportHeader = generateReportHeader();
        String parameters = generateParameters();
        String reportTail = generateReportTail();
        StringBuilder buff = new StringBuilder();
        if (!contentOnly) {
            buff.append(generateHTMLHeader());
        }
        boolean tableWidthAuto = false;
        String bodyBgColor = "";
        if (clientConfig.has("gridProp")) {
            JSONObject gridProp = clientConfig.getJSONObject("gridProp");
            gridProp = processGridStyle(gridProp, null);
            if(gridProp != null){
                if (gridProp.has("tableWidthAuto")) {
                    tableWidthAuto = gridProp.getBoolean("tableWidthAuto");
                }
                if (gridProp.has("queryViewBackgroundColor")) {
                    bodyBgColor = gridProp.getString("queryViewBackgroundColor");
                }
            }
        }
        String chartAlign = clientConfig.optString("chartAlign", "bottom");
        // The grid spans both layout columns when charts sit below it or only the grid is wanted;
        // otherwise it takes one column and charts go beside it.
        int gridColSpan = (("bottom".equals(chartAlign) || "gridOnly".equals(contentType)) ? 2 : 1);
        String style = " style = \"";
        // Only the exact string "#FFFFFF" suppresses the background entry.
        if (!bodyBgColor.equals("#FFFFFF")) {
            style += "background: " + bodyBgColor + ";";
        }
        if (tableWidthAuto) {
            style += "width: 100%;";
        }
        style += "\"";
        buff.append("<table").append(style).append("><tbody><tr><td>");

        chartMap = new HashMap<String, String>();

        boolean showHeader = true;
        boolean showTail = true;
        boolean showParam = true;
        // The layout's viewState can hide the report header, tail or parameter rows with entries
        // "_trHeader", "_trTail" and "_trParam" whose checked value is false; an empty layout is
        // read as an empty viewState.
        String layoutJson = simpleReportBO.getLayout();
        JSONObject layoutObj = layoutJson.equals("") ? JSONObject.fromString("{viewState:[]}")
                : new JSONObject(layoutJson);
        JSONArray viewStateArray = (JSONArray) layoutObj.get("viewState");
        for (int i = 0; i < viewStateArray.length(); i++) {
            JSONObject e = viewStateArray.getJSONObject(i);
            if ("_trHeader".equals(e.getString("id")) && !e.getBoolean("checked")) {
                showHeader = false;
            }
            if ("_trTail".equals(e.getString("id")) && !e.getBoolean("checked"))
            {
                showTail = false;
            }
            if ("_trParam".equals(e.getString("id")) && !e.getBoolean("checked"))
            {
                showParam = false;
            }
        }

        if (pageNum == -1) {
            int rowsCount = 0;
            // No positive cap means Integer.MAX_VALUE, so only the last page or an empty page ends
            // the loop.
            int maxRows = maxQueryRows > 0 ? maxQueryRows : Integer.MAX_VALUE;
            boolean isLastPage = false;
            int rowsPerPage = simpleReportBO.getRowsPerPage();
            // The extra clause makes one pass when there are no pages, so the header, parameters
            // and empty grid still render.
            for (int pageIndex = 0; pageIndex < totalPages || totalPages < 1 && pageIndex == 0; pageIndex++) {
                if (pageIndex > 0)
                {
                    buff.append("<div class='PageNext'></div>");
                }

                buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");

                buff.append("<table width='100%' border='0'><tbody>");

                if (showHeader) {
                    buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>")
                            .append(reportHeader).append("</div></td></tr>");
                }

                if (showParam) {
                    buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>")
                            .append(parameters).append("</div></td></tr>");
                }

                if ("top".equals(chartAlign)) {
                    buff.append("</tr><tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
                    // Charts for a page are added only while the rows written so far have not
                    // passed the cap.
                    if (rowsCount <= maxRows)
                        buff.append(generateCharts(pageIndex));
                    buff.append("</div></td></tr>");
                }
                buff.append("<tr class='_trGrid'><td colSpan='" + gridColSpan + "'><div class='_grid'>").append(gridHeader);
                if (totalPages > 0) {
                    // Rows past the cap are removed from the end of the page. With a cap of 50, 40
                    // rows written and a page of 20, ten rows are dropped, rowsCount reaches 50
                    // and the loop stops after this page.
                    GridData gdata = simpleReportBO.getGridData(pageIndex).toClean();
                    List<List<CellData>> data = gdata.getData();
                    if (data.size() > 0) {
                        // A page shorter than rowsPerPage is taken as the last one.
                        if (data.size() < rowsPerPage)
                            isLastPage = true;
                        if (rowsCount + data.size() > maxRows) {
                            while (rowsCount + data.size() > maxRows && data.size() > 0)
                                data.remove(data.size() - 1);
                        }
                        rowsCount += data.size();
                        buff.append(generateGridBody(pageIndex, gdata));
                    } else {
                        // An empty page sets the count to the cap so the loop breaks after this
                        // page.
                        rowsCount = maxRows;
                    }
                }
                // Closes the grid table whose closing tag was cut from gridHeader.
                buff.append("</table>");
                buff.append("</div></td>");

                // With charts below, a new row holds them; otherwise they go in a second cell
                // beside the grid.
                if (!"top".equals(chartAlign)) {
                    if ("bottom".equals(chartAlign))
                        buff.append("</tr><tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
                    else
                        buff.append("<td aighn='left'><div class='_graph'>");
                    if (rowsCount <= maxRows)
                    {
                        buff.append(generateCharts(pageIndex));
                    }
                    buff.append("</div></td></tr>");
                }

                if (showTail) {
                    buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>")
                            .append(reportTail).append("</div></td></tr>");
                }
                buff.append("</tbody></table>");
                buff.append("</div>");
                // Stops after the page that reached the cap or was short; otherwise the next page
                // starts with a PageNext div.
                if (rowsCount >= maxRows || isLastPage) {
                    break;
                }
            }
        } else {
            // Single-page mode reads the page's rows through generateGridBody and places charts
            // below or beside the grid; "gridOnly" or zero pages leaves the chart area empty.
            int pageIndex = pageNum;

            buff.append("<div class='PageNext'></div>");

            buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");

            buff.append("<table width='100%' border='0'><tbody>");

            if (showHeader) {
                buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>").append(reportHeader)
                        .append("</div></td></tr>");
            }

            if (showParam) {
                buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>").append(parameters)
                        .append("</div></td></tr>");
            }

            buff.append("<tr class='_trGrid'><td colSpan='" + gridColSpan + "'><div class='_grid'>")
                    .append(gridHeader);
            if (totalPages > 0) {
                buff.append(generateGridBody(pageIndex, null));
            }
            buff.append("</table>");
            buff.append("</div></td></tr>");

            if ("bottom".equals(chartAlign))
                buff.append("</tr><tr class='_trGraph'><td colSpan='2'><div class='_graph'>");
            else
                buff.append("<td aighn='left'><div class='_graph'>");
            if (totalPages > 0 && !"gridOnly".equals(contentType))
                buff.append(generateCharts(pageIndex));
            buff.append("</div></td></tr>");

            if (showTail) {
                buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>")
                        .append(reportTail).append("</div></td></tr>");
            }
            buff.append("</tbody></table>");
            buff.append("</div>");

        }
        
        buff.append("</td></tr></tbody></table>");
        
        // Each chartMap entry becomes a script call that fills the element with that id.
        buff.append("<script type='text/javascript'>");
        for (String key : chartMap.keySet()) {
            buff.append("setCtrlInnerHTML(document.getElementById('").append(key).append("'), '")
                    .append(chartMap.get(key)).append("');");
        }
        buff.append("</script>");

        if (!contentOnly) {
            buff.append(generateHTMLTail());
        }
        return buff.toString();
    }

    /**
     * Renders all pages, the same as passing -1.
     */
    public String generate(ClientReportView clientReportView) {
        return generate(clientReportView, -1);
    }

    /**
     * Writes the TR rows of the grid body for one page. Data comes from the argument or, if null,
     * from the report object. It goes through the filter chain, a 2000-row limit and the
     * checked-row selection. Warnings and merges are then worked out on a cell matrix, and each
     * cell is written with its span, style and escaped value. An empty result gives an empty
     * string.
     */
    private String generateGridBody(int pageNum, GridData gdata) {
        StringBuilder buff = new StringBuilder();
        if (gdata == null)
            gdata = simpleReportBO.getGridData(pageNum).toClean();
        if (simpleReportBO.getBusinessView().getDataSource() != null) {
            doFilter(gdata, simpleReportBO.getBusinessView().getDataSourceID(), simpleReportBO.getBusinessViewId(),
                    simpleReportBO.getId(), simpleReportBO.getAlias());
        }
        List<List<CellData>> gridData = gdata.getData();
        // More than 2000 rows raises EXCEED_QUERY_MAX_ROW with the report id as detail instead of
        // rendering.
        if (gridData.size() > 2000) {
            throw new QuararixException(FreeQueryErrorCode.EXCEED_QUERY_MAX_ROW).setDetail(simpleReportBO.getId());
        }
        // Checked rows are read before being cleared, so the selection applies to this one render
        // only.
        if (!StringUtil.isNullOrEmpty(getCheckedRows())) {
            List<List<CellData>> newGidData = new ArrayList<List<CellData>>();
            String checkedRows = getCheckedRows();
            for (int i = 0; i < gridData.size(); i++) {
                if (checkedRows.indexOf("," + i + ",") != -1) {
                    newGidData.add(gridData.get(i));
                }
            }
            gridData = newGidData;
            setCheckedRows(null);
        }
        Map<Integer, String> warnings = gdata.getWarnings();
        int rowCount = gridData.size();
        if (rowCount == 0) {
            return buff.toString();
        }
        int colCount = gdata.getColumnsCount();

        int mergeMaxCol = 0;
        boolean mergeZ = false;
        boolean mergeH = false;
        String gridBorderColor = null;
        String bgColor = null;
        String spColor = null;
        JSONObject fieldProps = null;
        String rowHeight = null;
        String fontSize = null;
        String gridDataFontColor = null;
        String tmpGridDataFontColor = null;
        int frozenRow = 0;
        JSONObject gridProp = new JSONObject();
        if (clientConfig.has("gridProp")) {
            gridProp = clientConfig.getJSONObject("gridProp");
        }
        // Passing null reuses the stored theme, so the body styles match the last header render.
        gridProp = processGridStyle(gridProp, null);
        if (gridProp != null) {
            if (gridProp.has("mergeMaxCol")) {
                mergeMaxCol = gridProp.getInt("mergeMaxCol");
            }
            // mergeMaxCol is capped at the column count. Vertical merging needs at least one merge
            // column and horizontal merging at least two.
            if (mergeMaxCol > colCount) {
                mergeMaxCol = colCount;
            }
            if (mergeMaxCol > 0 && gridProp.has("mergeZ")) {
                mergeZ = gridProp.getBoolean("mergeZ");
            }
            if (mergeMaxCol > 1 && gridProp.has("mergeH")) {
                mergeH = gridProp.getBoolean("mergeH");
            }
            if (gridProp.has("gridBorderColor")) {
                gridBorderColor = gridProp.getString("gridBorderColor");
            }
            if (gridProp.has("bgColor")) {
                bgColor = gridProp.getString("bgColor");
            }
            if (gridProp.has("spColor")) {
                spColor = gridProp.getString("spColor");
            }
            if (gridProp.has("fontSize")) {
                fontSize = gridProp.getString("fontSize");
            }
            if (gridProp.has("gridDataFontColor")) {
                gridDataFontColor = gridProp.getString("gridDataFontColor");
                tmpGridDataFontColor = gridDataFontColor;
            }
            if (gridProp.has("fieldProps")) {
                fieldProps = gridProp.getJSONObject("fieldProps");
            }

            if (gridProp.has("rowHeight")) {
                rowHeight = gridProp.getString("rowHeight");
            }
        }

        // Only the first min(colCount, row size) cells of each row are wrapped. Cells within the
        // merge columns are marked as row headers and get the configured row-header background or
        // "#EBF1DE".
        CellWrapper cells[][] = new CellWrapper[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            List<CellData> rowData = gridData.get(i);
            int len = Math.min(colCount, rowData.size());
            for (int j = 0; j < len; j++) {
                cells[i][j] = new CellWrapper(rowData.get(j));
                if ((mergeZ || mergeH) && j < mergeMaxCol) {
                    if (gridProp.has("rowHeaderBackgroundColor")) {
                        cells[i][j].setHeaderBackColor(gridProp.getString("rowHeaderBackgroundColor"));
                    } else {
                        cells[i][j].setHeaderBackColor("#EBF1DE");
                    }
                    cells[i][j].setGridRowHerder(true);
                }
            }
        }

        // Warning colours go on before merging, so they stay with each cell's wrapper whether or
        // not it is later hidden.
        updateWarningColors(cells, warnings);
        // Vertical merge: grIndex marks the first row of the current run in column j. A row equal
        // to the one above joins the run, which grows the first cell's row span and hides this
        // cell. It does not join if a visible cell in column j-1 lies between the run start and
        // this row. Example: column 0 holds A,A,B and column 1 holds X,X,X. Column 0 merges rows
        // 0-1. Column 1 merges row 1, but row 2 starts a new run because column 0 row 2 is
        // visible.
        if (mergeZ) {
            for (int j = 0; j < mergeMaxCol; j++) {
                int grIndex = 0;
                for (int i = 1; i < rowCount; i++) {
                    if (cells[i][j].getCellData().getDisplayValue() != null
                            && cells[i - 1][j].getCellData().getDisplayValue() != null
                            && cells[i][j].getCellData().getDisplayValue()
                                    .equals(cells[i - 1][j].getCellData().getDisplayValue())) {
                        boolean hide = true;
                        for (int k = grIndex + 1; k <= i && j > 0; k++) {
                            if (cells[k][j - 1].isShow()) {
                                hide = false;
                                break;
                            }
                        }
                        if (hide) {
                            cells[grIndex][j].incRowSpan();
                            cells[i][j].setShow(false);
                        } else {
                            grIndex = i;
                        }
                    } else {
                        grIndex = i;
                    }
                }
            }
        }
        // Horizontal merge inside each row: a visible cell with the same row span and display
        // value as the current anchor is hidden and the anchor's column span grows. With values
        // A,A,B column 0 spans 2, column 1 is hidden and column 2 becomes the anchor.
        if (mergeH) {
            for (int i = 0; i < rowCount; i++) {
                int firstShowColIndex = 0;
                for (int j = 1; j < mergeMaxCol; j++) {
                    CellWrapper cwa = cells[i][j];
                    if (cwa.isShow()) {
                        CellWrapper cwb = cells[i][firstShowColIndex];
                        if (cwb.isShow() && cwa.getRowSpan() == cwb.getRowSpan()
                                && cwa.getCellData().getDisplayValue() != null
                                && cwb.getCellData().getDisplayValue() != null
                                && cwa.getCellData().getDisplayValue().equals(cwb.getCellData().getDisplayValue())) {
                            cwb.incColSpan();
                            cwa.setShow(false);
                        } else {
                            firstShowColIndex = j;
                        }
                    }
                }
            }
        }
        
        // Alignment and visibility per column come from fieldProps, found through the field at the
        // same position in the full field list; a missing entry means type-based alignment and
        // visible.
        String[] aligns = new String[colCount];
        boolean[] visibles = new boolean[colCount];
        for (int i = 0; i < colCount; i++) {
            String fieldId = getFieldIdByColumnIndex(i);
            if (fieldProps != null && fieldProps.has(fieldId)) {
                JSONObject prop = fieldProps.getJSONObject(fieldId);
                if (prop.has("align")) {
                    aligns[i] = prop.getString("align");
                } else {
                    aligns[i] = null;
                }
                if (prop.has("visible")) {
                    visibles[i] = prop.getBoolean("visible");
                } else {
                    visibles[i] = true;
                }
            } else {
                aligns[i] = null;
                visibles[i] = true;
            }
        }

        for (int i = 0; i < rowCount; i++) 
        {
            String rowClassName;
            String tempColor = null ;
            
            // Rows alternate two class names. The configured background is written inline unless
            // bgColor equals "#FCFAF6" on even rows or spColor equals "#E6EBFF" on odd rows
            // (ignoring case).
            if (i % 2 == 0) 
            {
                rowClassName = "table-grid-row-green table-grid-row";
                if (!"#FCFAF6".equalsIgnoreCase(bgColor))
                    tempColor = bgColor;
            }
            else 
            {
                rowClassName = "talbe-grid-row-blue table-grid-row";
                if (!"#E6EBFF".equalsIgnoreCase(spColor))
                    tempColor = spColor;
            }    
            
            buff.append("<tr class='").append(rowClassName).append("'");
            if(null != rowHeight || tempColor != null){
                buff.append(" style='");
                if(null != rowHeight){
                    buff.append(" height: ").append(rowHeight).append("px;");
                }
                if(tempColor != null)
                {
                    buff.append("background-color:").append(tempColor).append(";");
                }
                buff.append("' ");
            }  
            buff.append(">");
            // tmpCol follows the position among visible cells; it is stepped back for each hidden
            // cell so border edges fall on the visible outer columns.
            int tmpCol = -1;
            for (int j = 0; j < colCount; j++) {
                tmpCol++;
                CellWrapper cell = cells[i][j];
                CellData cellData = cell.getCellData();
                String align = aligns[j];
                boolean visible = visibles[j];

                buff.append("<td");
                if (frozenRow > 0 && j < frozenRow) {
                    buff.append(" class='scrollCellRowHead' ");
                }

                // Without a configured alignment, INTEGER and DOUBLE cells align right and all
                // other types left.
                if (align == null) {
                    ValueType vt = cellData.getType();
                    if (ValueType.INTEGER.equals(vt) || ValueType.DOUBLE.equals(vt))
                        align = "right";
                    else
                        align = "left";
                }
                buff.append(" align='").append(align).append("'");

                if (cell.getRowSpan() > 1) {
                    buff.append(" rowSpan='");
                    buff.append(cell.getRowSpan());
                    buff.append("'");
                }
                // Only a shown anchor cell adjusts its span: each hidden spanned column reduces
                // it. If the anchor's own column is hidden, one more is taken off, and the cell is
                // shown if any span remains. A span of 3 over a hidden second column becomes 2; if
                // the anchor column is hidden too it becomes 1 and the cell stays visible.
                int colSpan = cell.getColSpan();
                if (colSpan > 1) {
                    if (cell.isShow()) {
                        int len = colSpan;
                        for (int k = 1; k < len; k++) {
                            if (!visibles[j + k]) {
                                colSpan--;
                            }
                        }
                        if (!visible) {
                            if (--colSpan > 0) {
                                visible = true;
                            }
                        }
                    }
                    if (colSpan > 1) {
                        buff.append(" colSpan='");
                        buff.append(colSpan);
                        buff.append("'");
                    }
                }

                buff.append(" style='");
                StringBuffer style = new StringBuffer();
                if (!cell.isShow() || !visible) {
                    style.append("display:none");
                    tmpCol--;
                }
                style.append(";");
                style.append(" border-bottom-color:").append(gridBorderColor).append(";");
                style.append(" border-right-color:").append(gridBorderColor).append(";");

                if (j == 0 && frozenRow > 0) {
                    String borderColor = (null != gridBorderColor) ? gridBorderColor : "#FFFFFF";
                    style.append(" border-left:").append("1px solid " + borderColor).append(";");
                }
                // A warning background takes priority over the row-header background; bare hex
                // values gain a '#'.
                String backgroundColor = null;
                backgroundColor = (cell.getWarningBackColor() == null) ? cell.getHeaderBackColor() : cell
                        .getWarningBackColor();
                if (null != backgroundColor) {
                    if (P_COLOR_CHAR.matcher(backgroundColor).find()) {
                        backgroundColor = '#' + backgroundColor;
                    }
                    style.append("background-color:").append(backgroundColor).append(";");
                }
                
                // With a theme, fonts come from gridRowHeaderFont or gridDataFont. Only keys
                // containing "font" become CSS, renamed as in applyHeaderSettings. The colour is
                // the theme's "color", falling back to gridDataFontColor from gridProp.
                if (!StringUtil.isNullOrEmpty(gridStyle)) {
                    JSONObject gstyle = JSONObject.fromString(gridStyle);
                    String fontKey = "gridDataFont";
                    if (cell.isGridRowHerder()) {
                        fontKey = "gridRowHeaderFont";
                    }
                    JSONObject gridHeaderFont = gstyle.optJSONObject(fontKey);
                    if (null != gridHeaderFont) {
                        gridDataFontColor = gridHeaderFont.optString("color", tmpGridDataFontColor);
                        Iterator<String> iter = gridHeaderFont.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = gridHeaderFont.getString(key);
                            if (key.indexOf("font") != -1) {
                                key = "font-" + key.substring(4);
                                if (key.equalsIgnoreCase("font-size") && value.matches("[\\d.]*")) {
                                    value = value + "px";
                                }
                                style.append(key + ":" + value + ";");
                            }
                        }
                    } else {
                        gridDataFontColor = tmpGridDataFontColor;
                    }
                    String borderStyle = "";
                    // With a border list, all four edges are cleared and then the configured ones
                    // are added back. Data rows count from 1 because the header is row 0, so i+1
                    // reaches rowCount on the last row, which gets the outer bottom border.
                    if (hasGridBorderStyle(gridProp)) {
                        borderStyle = WriterUtils.setStyleValue(borderStyle, "border-top", "0 none");
                        borderStyle = WriterUtils.setStyleValue(borderStyle, "border-left", "0 none");
                        borderStyle = WriterUtils.setStyleValue(borderStyle, "border-right", "0 none");
                        borderStyle = WriterUtils.setStyleValue(borderStyle, "border-bottom", "0 none");
                        style.append(borderStyle);
                        
                        
                        if (tmpCol >= 0) {
                            borderStyle = applyGridBorderStyle(i + 1, tmpCol, rowCount, colCount - 1, gstyle);
                        }else {
                            borderStyle = applyGridBorderStyle(i + 1, j, rowCount, colCount - 1, gstyle);
                        }
                        style.append(borderStyle);
                    }
                } else {
                    if (cell.isGridRowHerder()) {
                        String tmp = gridProp.optString("rowHeaderFontColor", null);
                        if(tmp != null){
                            gridDataFontColor = tmp;
                        } 
                    } else {
                        String tmp = gridProp.optString("gridDataFontColor", null);
                        if(tmp != null){
                            gridDataFontColor = tmp;
                        } 
                    }
                    String cellFontSize = fontSize;
                    if (!StringUtil.isNullOrEmpty(cell.getWarningFontSize())) {
                        cellFontSize = cell.getWarningFontSize();
                    }
                    if (null != cellFontSize) {
                        style.append("font-size:" + cellFontSize + "px;");
                    }
                    if(StringUtil.equals(cell.getWarningFontStyle(), "bold") || StringUtil.equals(cell.getWarningFontStyle(), "bi")) {
                        style.append("FONT-WEIGHT:bold;");
                    }
                    if(StringUtil.equals(cell.getWarningFontStyle(), "italic") || StringUtil.equals(cell.getWarningFontStyle(), "bi")) {
                        style.append("FONT-Style:italic;");
                    }
                }

                // A warning font colour overrides the computed data colour.
                String dataColor = (cell.getWarningFontColor() != null) ? cell.getWarningFontColor()
                        : gridDataFontColor;
                if (dataColor != null) {
                    if (P_COLOR_CHAR.matcher(dataColor).find()) {
                        dataColor = '#' + dataColor;
                    }
                    style.append("color:").append(dataColor).append(";");
                }

                buff.append(style);
                buff.append("'");

                String text = "";
                // In "value" mode the cell shows the typed value: numbers unformatted (NaN doubles
                // as a single space) and dates as fixed-pattern strings; other types leave the
                // text empty. Otherwise the display value is used.
                if ("value".equalsIgnoreCase(valueType)) {
                    switch (cellData.getType()) {
                    case INTEGER:
                        text = "" + cellData.getIntValue();
                        break;
                    case LONG:
                        text = "" + cellData.getLongValue();
                        break;
                    case DOUBLE:
                        if (Double.isNaN(cellData.getDoubleValue())) {
                            text = " ";
                        } else {
                            double d = cellData.getDoubleValue();
                            text = "" + StringUtil.formatDoubleValue(d);
                        }
                        break;
                    case STRING:
                        text = cellData.getStringValue();
                        break;
                    case DATETIME:
                        text = StringUtil.DateToyyyyMMddHHmmss(cellData.getDateValue());
                        break;
                    case DATE:
                        text = StringUtil.DateToyyyyMMdd(cellData.getDateValue());
                        break;
                    case TIME:
                        text = StringUtil.DateToHHmmss(cellData.getDateValue());
                        break;
                    default:
                        break;
                    }

                } else {
                    text = cellData.getDisplayValue();
                }

                // When a transform rule applies, the untransformed typed value is kept as
                // realValue so the attribute holds the underlying value rather than the displayed
                // one.
                String realValue = null;
                if (cellData.isUseTransformRule()) {
                    switch (cellData.getType()) {
                    case INTEGER:
                        realValue = "" + cellData.getIntValue();
                        break;
                    case LONG:
                        realValue = "" + cellData.getLongValue();
                        break;
                    case DOUBLE:
                        if (Double.isNaN(cellData.getDoubleValue())) {
                            realValue = " ";
                        } else {
                            double d = cellData.getDoubleValue();
                            realValue = "" + StringUtil.formatDoubleValue(d);
                        }
                        break;
                    case STRING:
                        realValue = cellData.getStringValue();
                        break;
                    case DATETIME:
                        realValue = StringUtil.DateToyyyyMMddHHmmss(cellData.getDateValue());
                        break;
                    case DATE:
                        realValue = StringUtil.DateToyyyyMMdd(cellData.getDateValue());
                        break;
                    case TIME:
                        realValue = StringUtil.DateToHHmmss(cellData.getDateValue());
                        break;
                    default:
                        break;
                    }
                }
                Object value = cellData.getValue();
                String cellValue = null;
                if (value != null) {
                    cellValue = value.toString();
                } else {
                    cellValue = "";
                }
                // rv is the HTML-escaped realValue or, failing that, the raw value's text; it
                // becomes the realValue attribute and, in "value" mode or when text is null, also
                // the shown text.
                String rv = (realValue != null ? StringUtil.replaceHTML(realValue) : StringUtil.replaceHTML(cellValue));
                String val = null;
                if (!"value".equalsIgnoreCase(valueType) && text != null) {
                    val = StringUtil.replaceHTML3(text);
                } else {
                    val = rv;
                }
                buff.append(" realValue='" + rv + "'");
                buff.append(">");
                String cellDisplayValue = generateCellDisplayValue(val,cellData);
                buff.append(cellDisplayValue);
                buff.append("</td>");
            }
            buff.append("</tr>");
        }
        return buff.toString();
    }
    
    /**
     * An extend value, if present, replaces the cell text as is. Otherwise spaces become &ensp; so
     * runs of spaces are kept, and a null or empty value is returned unchanged.
     */
    private String generateCellDisplayValue(String val,CellData cellData){
        if(!StringUtil.isNullOrEmpty(cellData.getExtendValue())){
            return cellData.getExtendValue();
        }else if(!StringUtil.isNullOrEmpty(val)){
            return StringUtil.replace(val, " ", "&ensp;");
        }else{
            return val;
        }
    }

    /**
     * Builds a read-only parameter panel from the business view's parameter layout, a JSON array
     * of rows each holding cells with a parameter id. Each displayed parameter becomes a caption
     * and a read-only input showing its value; rows with no displayed parameter are left out.
     */
    private String generateParameters() {
        StringBuilder buff = new StringBuilder();
        String paramLayout = simpleReportBO.getBusinessView().getParamLayout();
        JSONArray rows = JSONArray.fromString(paramLayout);

        buff.append("<table class='layoutTable' cellSpacing='0' cellPadding='0' border='0'><tbody>");

        for (int i = 0, ii = rows.length(); i < ii; i++) {
            boolean isBlankRow = true;

            JSONArray cols = rows.getJSONArray(i);
            StringBuffer sb = new StringBuffer();

            for (int j = 0, jj = cols.length(); j < jj; j++) {
                JSONObject cell = cols.getJSONObject(j);
                String paramId = cell.getString("id");
                ReportParameterBO param = simpleReportBO.getParamById(paramId);
                boolean isDisplay = param == null ? false : param.isDisplay();
                // Parameters that are unknown, not displayed, the "EMPTY" placeholder id or listed
                // in hiddenParamIdSet are skipped.
                if (!isDisplay || "EMPTY".equals(paramId) || hiddenParamIdSet.contains(paramId)) {
                    continue;
                }
				String componentDefine = param.getComponentDefine();
				JSONObject componentDefineObj = new JSONObject(componentDefine);
				// A component definition with noTitle true leaves the caption empty; otherwise the
				// alias is used, or the name when the alias is empty.
				boolean noTitle = componentDefineObj.optBoolean("noTitle");
				String caption = "";
				if (!noTitle) {
					caption = param.getAlias();
					if (StringUtil.isNullOrEmpty(caption)) {
						caption = param.getName();
					}
				}
                String value = param.getDisplayValue();
                
                String[] parameterValue = null;
                if(simpleReportBO!=null && simpleReportBO.getParameterPanel()!=null)
                    parameterValue = simpleReportBO.getParameterPanel().getParameterValue(paramId);
                // An empty display value falls back to the parameter panel's value array: element
                // 1 first, then element 0.
                if(StringUtil.isNullOrEmpty(value)){
                    if(parameterValue!=null && parameterValue.length>1)
                        value = parameterValue[1];
                    if(StringUtil.isNullOrEmpty(value) && parameterValue !=null && parameterValue.length>0)
                        value = parameterValue[0];
                } 

                if(isBlankRow){
                    isBlankRow = false;
                }

                sb.append("<td class=' _mt_cell'><table class='cellTable' style='width:100%'><tbody><tr>");
                sb.append("<td class='cellAlias' style='width:50%'><span class='aliasSpan'>");
                sb.append(escapeText(caption));
                sb.append("</span></td>");
                sb.append("<td class='cellControl'><div class='combobox-panel' style='width:150px;height:16px'>");
                sb.append("<input class='combobox-edit' style='width:133px;height:16px' readOnly=true value='");
                sb.append(escapeText(value));
                sb.append("'/></div></td>");
                sb.append("</tr></tbody></table></td>");
            }
            if(!isBlankRow){
                buff.append("<tr>").append(sb).append("</tr>");
            }
        }
        buff.append("</tbody></table>");
        return buff.toString();
    }

    /**
     * Writes one IMG per chart of the report, pointing at a file named by chart id and page. Chart
     * "c1" on page 0 becomes "c1_0.png". Width and height come from the chart definition's "chart"
     * object, defaulting to 600 by 400.
     */
    private String generateCharts(int pageNum) {
        StringBuilder buff = new StringBuilder();
        List<IChartBO> charts = simpleReportBO.getCharts();
        if (charts != null && charts.size() > 0) {
            for (IChartBO chart : charts) {
                ChartDefine define = chart.getChartDefine();
                int width = 600, height = 400;
                JSONObject conf = define.getChartDefineJSONObject().optJSONObject("chart");
                if (conf != null) {
                    width = conf.optInt("width", width);
                    height = conf.optInt("height", height);
                }
                String fileName = define.getId() + "_" + pageNum + ".png";
                buff.append("<div>");
                buff.append("<img src=\"" + fileName + "\" width=\"" + width + "px\" height=\"" + height + "px\">");
                buff.append("</div>");
            }
        }
        return buff.toString();
    }

    /**
     * Returns the configured header text with template function calls replaced, or an empty string
     * when none is set.
     */
    public String generateReportHeader() {
        StringBuilder buff = new StringBuilder();
        if (clientConfig.has("header")) {
            String header = (String) clientConfig.get("header");
            if (header != null) {
                buff.append(replaceAllFunc(header));
            }
        }
        return buff.toString();
    }

    /**
     * Same as the header, for the "tail" entry of the client config.
     */
    public String generateReportTail() {
        StringBuilder buff = new StringBuilder();
        if (clientConfig.has("tail")) {
            String tail = (String) clientConfig.get("tail");
            if (tail != null) {
                buff.append(replaceAllFunc(tail));
            }
        }
        return buff.toString();
    }

    /**
     * Opens the HTML document: UTF-8 meta tag, title from the report alias (or a localised default
     * when blank), the querygrid.css contents inlined when the resource locator can supply them, a
     * base font size and a body tag whose background follows queryViewBackgroundColor.
     */
    private String generateHTMLHeader() {
        StringBuilder buff = new StringBuilder();

        buff.append("<!DOCTYPE html>");
        buff.append("<html>");
        buff.append("<head>");
        buff.append("<meta http-equiv=Content-Type content='text/html; charset=UTF-8'>");
        Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
        String name = view.getReportBean().getAlias() != null ? view.getReportBean().getAlias().trim() : null;
        if (StringUtil.isNullOrEmpty(name)){
        	name = StringUtil.replaceLanguage("${Newing}${Report}",locale);
        }
        buff.append("<title>").append(escapeText(name)).append("</title>");

        // A missing stylesheet or read error is skipped, so the page still renders without the
        // inlined CSS.
        if (GbkJsp.resourceLocator != null) {
            String[] cssNames = new String[] { "querygrid.css" };
            for (String cssName : cssNames) {
                try {
                    String path = "/vision/css/" + cssName;
                    InputStream stream = GbkJsp.resourceLocator.getResourceAsStream(path);
                    if (stream != null) {
                        buff.append("<style type=\"text/css\">");
                        buff.append(StringUtil.readFromStream(stream, "UTF-8"));
                        buff.append("</style>");
                    }
                } catch (IOException e) {
                }
            }
        }

        buff.append("<style>");
        buff.append("body,td{font-size:12px;}");
        buff.append("</style>");

        buff.append("</head>");

        String bodyBgColor = "";
        if (clientConfig.has("gridProp")) {
            JSONObject gridProp = clientConfig.getJSONObject("gridProp");
            gridProp = processGridStyle(gridProp, null);
            if ((gridProp != null) && (gridProp.has("queryViewBackgroundColor"))) {
                bodyBgColor = gridProp.getString("queryViewBackgroundColor");
            }
        }
        // The body tag is written only when the background differs from "#FFFFFF".
        if (!bodyBgColor.equals("#FFFFFF")) {
			buff.append("<body style=\"background: " + bodyBgColor+ "\">");
        }
        return buff.toString();
    }

    private String generateHTMLTail() {
        StringBuilder buff = new StringBuilder();
        buff.append("</body>");
        buff.append("</html>");
        return buff.toString();
    }

    /**
     * Runs the configured grid data filters over the rows in place. The chain is built once from
     * class names in the module configuration, each with a no-argument constructor. A class that
     * fails to load or construct is logged and left out. Each filter that accepts the data source,
     * view, report id and name first gets the client id, then filters.
     */
    private void doFilter(GridData gdata, String dataSourceId,
            String bizViewId, String reportId, String reportName) {
        if (null == gridDataFilterChain) {
            gridDataFilterChain = new ArrayList<ISDKGridDataFilter>();
            List<String> classNames = FreeQueryModule.getInstance()
                    .getConfiguration().getGridDataFilterChain();
            if (classNames != null) {
                Iterator<String> iter = classNames.iterator();
                while (iter.hasNext()) {
                    try {
                        Class cls = DAOModule.getInstance().loadClass(
                                iter.next());
                        Constructor constructor = cls
                                .getConstructor(new Class[] {});
                        ISDKGridDataFilter filter = (ISDKGridDataFilter) constructor
                                .newInstance(new Object[] {});
                        gridDataFilterChain.add(filter);
                    } catch (Exception e) {
                        log.error(StringUtil.getLanguageValue(
                                        "Errorcreatingreportdatafilter"), e);
                    }
                }
            }
        }
        Iterator<ISDKGridDataFilter> iter = gridDataFilterChain.iterator();
        while (iter.hasNext()) {
            ISDKGridDataFilter filter = iter.next();
            if (filter.accept(dataSourceId, bizViewId, reportId, reportName)) {
                filter.doFilterClientId(view.getClientId());
                filter.doFilter(gdata);
            }
        }
    }

    /**
     * Runs each configured HTML generator extension that accepts this data source, view and report
     * on the view and grid data before any markup is produced.
     */
    private void doHtmlGeneratorBeforeExtend(ClientReportView clientReportView, GridData gdata,
            String dataSourceId, String bizViewId, String reportId, String reportName) {
        initHtmlGeneratorExtend();
        Iterator<ISDKHTMLGeneratorEx> iter = htmlGeneratorExChain.iterator();
        while (iter.hasNext()) {
            ISDKHTMLGeneratorEx extend = iter.next();
            if (extend.accept(dataSourceId, bizViewId, reportId, reportName)) {
                extend.doHtmlGeneratorBeforeExtend(clientReportView, gdata);
            }
        }
    }

    /**
     * Builds the extension chain once from the configured class names, the same way as the filter
     * chain; failures are logged and skipped, and a missing list leaves the chain empty.
     */
    private void initHtmlGeneratorExtend() {
        if (null == htmlGeneratorExChain) {
            htmlGeneratorExChain = new ArrayList<ISDKHTMLGeneratorEx>();
            List<String> classNames = FreeQueryModule.getInstance()
                    .getConfiguration()
                    .getHtmlGeneratorExtendChain();
            if (classNames != null) {
                Iterator<String> iter = classNames.iterator();
                while (iter.hasNext()) {
                    try {
                        Class cls = DAOModule.getInstance().loadClass(
                                iter.next());
                        Constructor constructor = cls
                                .getConstructor(new Class[] {});
                        ISDKHTMLGeneratorEx extend = (ISDKHTMLGeneratorEx) constructor
                                .newInstance(new Object[] {});
                        htmlGeneratorExChain.add(extend);
                    } catch (Exception e) {
                        log.error(StringUtil.getLanguageValue("Createreportdataextensionmethod"), e);
                    }
                }
            }
        }
    }

    /**
     * Replaces template function calls in header or tail text. Each listed function name is
     * matched as name, optional spaces and the shortest bracketed text. Every match is evaluated
     * by TemplateFunction with this report as context. "Printed CurrentDate() by
     * CurrentUserName()" has both calls replaced by their results. A null result leaves the call
     * text in place.
     */
    private String replaceAllFunc(String text) {
        String result = text;
        String[] funcList = new String[] { "CurrentUserAlias", "CurrentUserName", "CurrentReportName",
                "CurrentUserGroupName", "CurrentUserID", "CurrentTime", "CurrentDate",
                "CurrentUserDefaultDepartmentName", "GetParamValue" };
        TemplateFunction template = new TemplateFunction();
        template.setCurrentReport(simpleReportBO);
        for (String func : funcList) {
            Pattern pat = Pattern.compile(func + "\\s*\\(.*?\\)");
            Matcher mat = pat.matcher(result);
            while (mat.find()) {
                String oldText = mat.group();
                String newText = template.execute(oldText);
                // String.replace swaps every identical occurrence at once; the matcher keeps
                // scanning the text as it was, so later repeats of the same call find nothing left
                // to replace.
                if (newText != null)
                    result = result.replace(oldText, newText);
            }
        }
        return result;
    }

    /**
     * Applies warning formats to cells. The warnings map links row indexes to comma-separated
     * warning ids. Each id's format gives back and front colours, optional font style and size,
     * and an optional "columns" object naming fields. Matched columns get the format; the whole
     * row is coloured when no column matched, "columns" is missing, or applyToRow is true.
     */
    private void updateWarningColors(CellWrapper[][] cells, Map<Integer, String> warnings) {
        int rows = cells.length;
        Map<String, Integer> fieldId2IndexMap = new HashMap<String, Integer>();
        for (int i = 0; i < rows; i++) {
            if (warnings.containsKey(i)) {
                String[] warningIds = warnings.get(i).split(",");
                for (String id : warningIds) {
                    WarningBean warning = getWarningById(id);
                    if (warning != null) {
                        JSONObject format = JSONObject.fromString(warning.getFormat());
                        JSONObject columns = null;
                        // A format without "columns" is logged and then treated as a whole-row
                        // warning.
                        try{
                            columns = format.getJSONObject("columns");
                        }catch (JSONException e) {
                            Logger.getLogger(getClass()).error(e.getMessage(), e);
                        }
                        String backColor = format.getString("backColor");
                        String fontColor = format.getString("frontColor");
                        boolean applyToRow = format.optBoolean("applyToRow", false);
                        String fontStyle = null;
                        if(format.has("fontStyle")){
                            fontStyle = format.getString("fontStyle");
                        }
                        String fontSize = null;
                        if(format.has("fontSize")){
                            fontSize = format.getString("fontSize");
                        }
                        if (columns != null) {
                            boolean isEmpty = true;
                            Iterator it = columns.keys();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                String fieldId = columns.getJSONObject(key).getString("id");
                                int colIndex;
                                // Column indexes are cached per field id for this call, and -1 is
                                // cached too for fields not in the list.
                                if (fieldId2IndexMap.containsKey(fieldId)) {
                                    colIndex = fieldId2IndexMap.get(fieldId);
                                } else {
                                    colIndex = getColumnIndexByFieldId(fieldId);
                                    fieldId2IndexMap.put(fieldId, colIndex);
                                }
                                if (colIndex != -1) {
                                    CellWrapper cell = cells[i][colIndex];
                                    cell.setWarningBackColor(backColor);
                                    cell.setWarningFontColor(fontColor);
                                    cell.setWarningFontStyle(fontStyle);
                                    cell.setWarningFontSize(fontSize);
                                    isEmpty = false;
                                }
                            }
                            // When at least one named column was found and applyToRow is false,
                            // the row-wide loop is skipped.
                            if (!isEmpty && !applyToRow) {
                                continue;
                            }
                        }
                        for (int col = 0; col < cells[i].length; col++) {
                            CellWrapper cell = cells[i][col];
                            cell.setWarningBackColor(backColor);
                            cell.setWarningFontColor(fontColor);
                            cell.setWarningFontStyle(fontStyle);
                            cell.setWarningFontSize(fontSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a warning by id, ignoring case; returns null when none matches.
     */
    private WarningBean getWarningById(String id) {
        for (WarningBean warn : this.allWarnings) {
            if (warn.getId().equalsIgnoreCase(id)) {
                return warn;
            }
        }
        return null;
    }

    /**
     * Column position is the field's index in the full field list, so the body's column order must
     * match that list; -1 means not found.
     */
    private int getColumnIndexByFieldId(String fieldId) {
        List<ReportField> allFields = getAllFields();
        for (int i = 0; i < allFields.size(); i++) {
            if (allFields.get(i).getId().equals(fieldId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an index outside the field list, which makes the fieldProps lookup miss and
     * the column use defaults.
     */
    private String getFieldIdByColumnIndex(int colIndex) {
        List<ReportField> allFields = getAllFields();
        if (colIndex > -1 && colIndex < allFields.size()) {
            return allFields.get(colIndex).getId();
        }
        return null;
    }

    /**
     * Raw SQL reports use their output fields; all other reports use the full field list of the
     * report object.
     */
    private List<ReportField> getAllFields() {
        if (simpleReportBO.isRawSqlReport()){
            return simpleReportBO.getRawSqlOutputFields();
        }
        return simpleReportBO.getAllFields();
    }

    /**
     * Reads one property (lineColor, lineWidth or dashStyle) of one edge from the border list. It
     * returns an empty string when the list or the edge is missing; with a null gridBorderStyle it
     * reads an empty object.
     */
    private String getBorderStyle(String borderKey, String styleType, JSONObject gridBorderStyle) {
        JSONObject borderStyle = new JSONObject();

        if (gridBorderStyle != null) {
            JSONObject borderList = gridBorderStyle.optJSONObject("borderList");
            if (null == borderList) {
                return "";
            }
            borderStyle = borderList.optJSONObject(borderKey);
        }

        if (borderStyle != null) {
            return borderStyle.optString(styleType);
        }

        return "";
    }

    /**
     * Builds border CSS for a cell at a row and column, where rowCount and colCount are the last
     * row and column positions. Keys containing "all" are inner lines: "all-border-top" is drawn
     * as border-top on rows other than 0, and "all-border-left" as border-right on columns other
     * than the last. Other keys are outer edges, drawn only on the matching outer row or column.
     * Each value is "colour widthpx dash", such as "#000 1px solid".
     */
    private String applyGridBorderStyle(int curentRow, int curentCol, int rowCount, int colCount, JSONObject gstyle) {
        StringBuffer style = new StringBuffer("");
        if (hasGridBorderStyle(gstyle)) {         
            JSONObject gridBorderStyle = gstyle.optJSONObject("gridBorderStyle");
            JSONObject borderList = gridBorderStyle.optJSONObject("borderList");
            if (null == borderList) {
                return style.toString();
            }

            Iterator it = borderList.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject borderStyle = (JSONObject) borderList.get(key);
                String dashStyle = borderStyle.optString("lineColor") + " " + borderStyle.optString("lineWidth")
                        + "px " + borderStyle.optString("dashStyle");
                if (key.indexOf("all") != -1) {
                    if (key.indexOf("top") != -1 && (curentRow != 0)) {
                        style.append("border-top:" + dashStyle + ";");
                    }
                    if (key.indexOf("left") != -1 && (curentCol != colCount)) {
                        style.append("border-right:" + dashStyle + ";");
                    }
                } else {
                    if (curentCol == colCount && key.indexOf("right") != -1) {
                        style.append(key + ":" + dashStyle + ";");
                    } else if (curentRow == rowCount && key.indexOf("bottom") != -1) {
                        style.append(key + ":" + dashStyle + ";");
                    } else if (curentRow == 0 && key.indexOf("top") != -1) {
                        style.append(key + ":" + dashStyle + ";");
                    } else if (curentCol == 0 && key.indexOf("left") != -1) {
                        style.append(key + ":" + dashStyle + ";");
                    }
                }
            }
        }
        return style.toString();
    }

    /**
     * Null passes through as null; other text is HTML-escaped by StringUtil.
     */
    private static String escapeText(String text) {
        return text == null ? null : StringUtil.replaceHTML(text);
    }

    /**
     * True only when gridProp has a gridBorderStyle object whose borderList is present and not
     * empty.
     */
    private boolean hasGridBorderStyle(JSONObject gridProp) {
        String key = "gridBorderStyle";
        String subKey = "borderList";
            JSONObject gridBS = gridProp==null?null: gridProp.optJSONObject(key);
            JSONObject borderList = gridBS==null?null:gridBS.optJSONObject(subKey);
            if (null != borderList && ! borderList.isEmpty()) {
                return true;
            }
        return false;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getHiddenParamIdSet() {
        return hiddenParamIdSet;
    }

    public void setHiddenParamIdSet(Set<String> hiddenParamIdSet) {
        this.hiddenParamIdSet = hiddenParamIdSet;
    }

    public boolean isContentOnly() {
        return contentOnly;
    }

    public void setContentOnly(boolean contentOnly) {
        this.contentOnly = contentOnly;
    }
}
