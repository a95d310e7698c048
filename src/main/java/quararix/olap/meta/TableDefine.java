/*
 * Holds the display style of a table (header, row-header and data-cell colours, fonts, sizes, row
 * height and padding) as plain strings, and moves it to and from the attributes of a single XML
 * element. An instance either starts from built-in defaults or is read from an existing element.
 * Setters then change single values, and toXmlNode writes back every non-empty value. Reading and
 * writing use the same attribute-name constants, so a value written by toXmlNode is read back into
 * the same field by the Element constructor.
 */
package quararix.olap.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.util.StringUtil;

public class TableDefine {
	/**
	 * Tag name of the element that toXmlNode creates; the Element constructor does not check the
	 * tag of the node it is given.
	 */
	public static final String ELEMENT_CHAR_DEFINE = "CharDefine";
	/**
	 * Each ATTR_ constant is one attribute key used by both the Element constructor and toXmlNode;
	 * renaming one changes the stored format, and existing XML would no longer be read for that
	 * field.
	 */
	public static final String ATTR_HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
	public static final String ATTR_HEADER_FONT_COLOR = "headerFontColor";
	public static final String ATTR_HEADER_FONT_STYLE = "headerFontStyle";
	public static final String ATTR_HEADER_FONT_SIZE = "headerFontSize";
	public static final String ATTR_ROW_HEADER_BACKGROUND_COLOR = "rowHeaderBackgroundColor";
	public static final String ATTR_ROW_HEADER_FONT_COLOR = "rowHeaderFontColor";
	public static final String ATTR_ROW_HEADER_FONT_STYLE = "rowHeaderFontStyle";
	public static final String ATTR_ROW_HEADER_FONT_SIZE = "rowHeaderFontSize";
	public static final String ATTR_DATA_FONT_SIZE = "dataFontSize";
	public static final String ATTR_ROW_HEIGHT = "rowHeight";
	public static final String ATTR_LEFT_PADDING = "leftPadding";
	public static final String ATTR_DATA_SPLIT_COLOR = "dataSplitColor";
	public static final String ATTR_DATA_COLOR = "dataColor";
	public static final String ATTR_BACKGROUND_COLOR = "backgroundColor";
	public static final String ATTR_BORDER_COLOR = "borderColor";
	public static final String ATTR_GRID_DATA_COLOR = "gridDataColor";
	public static final String USE_SYSTEM_DEFAULT_VALUE = "useSystemDefaultValue"; //是否使用系统默认值

	private String headerBackgroundColor; //表头背景色
	private String headerFontColor;       //表头字体颜色
	private String headerFontStyle;       //表头的字体样式，bold表示粗体，normal表示正常体
	private String headerFontSize;       //表头字体大小
	private String rowHeaderBackgroundColor; //表行头背景色
	private String rowHeaderFontColor;       //表行头字体颜色
	private String rowHeaderFontStyle;       //表行头的字体样式
	private String rowHeaderFontSize;       //表行头字体大小
	/**
	 * Sizes, heights and padding are kept as text, not numbers, so any string is accepted and
	 * nothing here checks that it parses; the defaults set below are "13", "28" and "10".
	 */
	private String dataFontSize;
	private String rowHeight;
	private String leftPadding;
	private String dataSplitColor;
	private String dataColor;
	private String backgroundColor;
	private String borderColor;
	private String gridDataColor;
	private String useSystemDefaultValue;

	public String getRowHeight() {
		return rowHeight;
	}
	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
	}
	public String getLeftPadding() {
		return leftPadding;
	}
	public void setLeftPadding(String leftPadding) {
		this.leftPadding = leftPadding;
	}
	/**
	 * Fills every field with a built-in default, with useSystemDefaultValue set to "true"; the
	 * Element constructor falls back to these same literals for the colour and row-header fields
	 * it finds empty.
	 */
	public TableDefine(){
		this.useSystemDefaultValue = "true";
		this.headerBackgroundColor = "#CEDDF0";
		this.headerFontColor = "#000000";
		this.headerFontStyle = "normal";
		this.headerFontSize = "13";
		this.rowHeaderBackgroundColor = "#CEDDF0";
		this.rowHeaderFontColor = "#000000";
		this.rowHeaderFontStyle = "normal";
		this.rowHeaderFontSize = "13";
		this.dataFontSize = "13";
		this.rowHeight = "28";
		this.leftPadding = "10";
		this.dataColor = "#FCFAF6";
		this.dataSplitColor = "#E6EBFF";
		this.backgroundColor = "#FFFFFF";
		this.borderColor = "#FFFFFF";
		this.gridDataColor = "#000000";
	}
	/**
	 * Copies settings from the attributes of node in two groups: the first eight assignments take
	 * the attribute as is, while the rest replace a null or empty attribute with the literal used
	 * by the no-argument constructor.
	 */
	public TableDefine(Element node){
		// An absent attribute yields an empty string from getAttribute, so these fields keep ""
		// rather than a default; for example a node with no headerFontSize leaves headerFontSize
		// empty, and toXmlNode then omits it again.
		this.useSystemDefaultValue = node.getAttribute(USE_SYSTEM_DEFAULT_VALUE);
		this.headerBackgroundColor = node.getAttribute(ATTR_HEADER_BACKGROUND_COLOR);
		this.headerFontColor = node.getAttribute(ATTR_HEADER_FONT_COLOR);
		this.headerFontStyle = node.getAttribute(ATTR_HEADER_FONT_STYLE);
		this.headerFontSize = node.getAttribute(ATTR_HEADER_FONT_SIZE);
		this.dataFontSize = node.getAttribute(ATTR_DATA_FONT_SIZE);
		this.rowHeight = node.getAttribute(ATTR_ROW_HEIGHT);
		this.leftPadding = node.getAttribute(ATTR_LEFT_PADDING);		
		// Example: a missing or empty dataColor gives "#FCFAF6", while dataColor="red" is kept
		// verbatim; colour values get no format check.
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_DATA_COLOR))){
			this.dataColor = "#FCFAF6";
		}else{				
			this.dataColor = node.getAttribute(ATTR_DATA_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_DATA_SPLIT_COLOR))){
			this.dataSplitColor = "#E6EBFF";
		}else{				
			this.dataSplitColor = node.getAttribute(ATTR_DATA_SPLIT_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_BACKGROUND_COLOR))){
			this.backgroundColor = "#FFFFFF";
		}else{				
			this.backgroundColor = node.getAttribute(ATTR_BACKGROUND_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_BORDER_COLOR))){
			this.borderColor = "#FFFFFF";
		}else{				
			this.borderColor = node.getAttribute(ATTR_BORDER_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_GRID_DATA_COLOR))){
			this.gridDataColor = "#000000";
		}else{				
			this.gridDataColor = node.getAttribute(ATTR_GRID_DATA_COLOR);
		}
		// Row-header settings fall back exactly as in the no-argument constructor, whereas the
		// matching header settings above do not.
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_BACKGROUND_COLOR))){
			this.rowHeaderBackgroundColor = "#CEDDF0";
		}else{				
			this.rowHeaderBackgroundColor = node.getAttribute(ATTR_ROW_HEADER_BACKGROUND_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_COLOR))){
			this.rowHeaderFontColor = "#000000";
		}else{				
			this.rowHeaderFontColor = node.getAttribute(ATTR_ROW_HEADER_FONT_COLOR);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_STYLE))){
			this.rowHeaderFontStyle = "normal";
		}else{				
			this.rowHeaderFontStyle = node.getAttribute(ATTR_ROW_HEADER_FONT_STYLE);
		}
		if(StringUtil.isNullOrEmpty(node.getAttribute(ATTR_ROW_HEADER_FONT_SIZE))){
			this.rowHeaderFontSize = "13";
		}else{				
			this.rowHeaderFontSize = node.getAttribute(ATTR_ROW_HEADER_FONT_SIZE);
		}
	}

	/**
	 * Kept as a string ("true" by default) and not interpreted anywhere in this class; it is
	 * stored and written out like any other attribute.
	 */
	public String getUseSystemDefaultValue() {
		return useSystemDefaultValue;
	}

	public void setUseSystemDefaultValue(String useSystemDefaultValue) {
		this.useSystemDefaultValue = useSystemDefaultValue;
	}

	public String getHeaderBackgroundColor() {
		return headerBackgroundColor;
	}
	public void setHeaderBackgroundColor(String headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
	}
	public String getHeaderFontColor() {
		return headerFontColor;
	}
	public void setHeaderFontColor(String headerFontColor) {
		this.headerFontColor = headerFontColor;
	}
	public String getHeaderFontStyle() {
		return headerFontStyle;
	}
	public void setHeaderFontStyle(String headerFontStyle) {
		this.headerFontStyle = headerFontStyle;
	}
	
	public String getHeaderFontSize() {
		return headerFontSize;
	}

	public void setHeaderFontSize(String headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public String getDataFontSize() {
		return dataFontSize;
	}

	public void setDataFontSize(String dataFontSize) {
		this.dataFontSize = dataFontSize;
	}

	/**
	 * Builds a CharDefine element owned by the same Document as parenElement, so it can be
	 * appended there, but does not attach it; the caller must append the returned node. Attributes
	 * are written in a fixed order through setAttr, which drops empty values.
	 */
	public Node toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element settingNode = doc.createElement(ELEMENT_CHAR_DEFINE);
		this.setAttr(settingNode, USE_SYSTEM_DEFAULT_VALUE, this.getUseSystemDefaultValue());
		this.setAttr(settingNode, ATTR_HEADER_BACKGROUND_COLOR, this.getHeaderBackgroundColor());
		this.setAttr(settingNode, ATTR_HEADER_FONT_COLOR, this.getHeaderFontColor());
		this.setAttr(settingNode, ATTR_HEADER_FONT_STYLE, this.getHeaderFontStyle());
		this.setAttr(settingNode, ATTR_HEADER_FONT_SIZE, this.getHeaderFontSize());
		this.setAttr(settingNode, ATTR_ROW_HEADER_BACKGROUND_COLOR, this.getRowHeaderBackgroundColor());
		this.setAttr(settingNode, ATTR_ROW_HEADER_FONT_COLOR, this.getRowHeaderFontColor());
		this.setAttr(settingNode, ATTR_ROW_HEADER_FONT_STYLE, this.getRowHeaderFontStyle());
		this.setAttr(settingNode, ATTR_ROW_HEADER_FONT_SIZE, this.getRowHeaderFontSize());
		this.setAttr(settingNode, ATTR_DATA_FONT_SIZE, this.getDataFontSize());
		this.setAttr(settingNode, ATTR_ROW_HEIGHT, this.getRowHeight());
		this.setAttr(settingNode, ATTR_LEFT_PADDING, this.getLeftPadding());
		this.setAttr(settingNode, ATTR_DATA_COLOR, this.getDataColor());
		this.setAttr(settingNode, ATTR_DATA_SPLIT_COLOR, this.getDataSplitColor());
		this.setAttr(settingNode, ATTR_BACKGROUND_COLOR, this.getBackgroundColor());
		this.setAttr(settingNode, ATTR_BORDER_COLOR, this.getBorderColor());
		this.setAttr(settingNode, ATTR_GRID_DATA_COLOR, this.getGridDataColor());
		return settingNode;
	}
	
	/**
	 * Skips null and empty values, so the output never carries empty attributes; when read back by
	 * the Element constructor, a skipped header field becomes "" and a skipped colour or
	 * row-header field becomes its default.
	 */
	private void setAttr(Element node, String name, String value){
		if(!StringUtil.isNullOrEmpty(value)){
			node.setAttribute(name, value);
		}
	}

	public String getDataSplitColor() {
		return dataSplitColor;
	}
	public void setDataSplitColor(String dataSplitColor) {
		this.dataSplitColor = dataSplitColor;
	}
	public String getDataColor() {
		return dataColor;
	}
	public void setDataColor(String dataColor) {
		this.dataColor = dataColor;
	}
	public String getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public String getBorderColor() {
		return borderColor;
	}
	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}
	public String getGridDataColor() {
		return gridDataColor;
	}
	public void setGridDataColor(String gridDataColor) {
		this.gridDataColor = gridDataColor;
	}
	public String getRowHeaderBackgroundColor() {
		return rowHeaderBackgroundColor;
	}
	public void setRowHeaderBackgroundColor(String rowHeaderBackgroundColor) {
		this.rowHeaderBackgroundColor = rowHeaderBackgroundColor;
	}
	public String getRowHeaderFontColor() {
		return rowHeaderFontColor;
	}
	public void setRowHeaderFontColor(String rowHeaderFontColor) {
		this.rowHeaderFontColor = rowHeaderFontColor;
	}
	public String getRowHeaderFontStyle() {
		return rowHeaderFontStyle;
	}
	public void setRowHeaderFontStyle(String rowHeaderFontStyle) {
		this.rowHeaderFontStyle = rowHeaderFontStyle;
	}
	public String getRowHeaderFontSize() {
		return rowHeaderFontSize;
	}
	public void setRowHeaderFontSize(String rowHeaderFontSize) {
		this.rowHeaderFontSize = rowHeaderFontSize;
	}
	
}
