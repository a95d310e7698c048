/*
 * Settings for one subtotal: the dimension and hierarchy it applies to, its aggregation type,
 * name, display text, solve order, data type and format. All of these are strings except the
 * aggregation type. toXmlNode writes them as attributes of a SubTotalInfo element, and the Element
 * constructor reads the same attribute names back, so the two must be changed together.
 */
package quararix.olap.query.querydefine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.olap.util.AggregationType;
import quararix.util.StringUtil;

/**
 * 小计信息
 *
 */
public class SubtotalInfo {
	/**
	 * 维度的名称
	 */
	private String dimensionName;
	/**
	 * 层次的唯一名称
	 */
	private String hierUniqueName;
	
	/**
	 * 汇总类型
	 */
	private AggregationType calculateType;
	
	/**
	 * 小计的名称
	 */
	private String name;
	
	/**
	 * 层次显示的标题
	 */
	private String hierText;
	
	/**
	 * 求解顺序
	 */
	private String solveOrder;
	
	/**
	 * 数据类型
	 */
	private String dataType;
	
	/**
	 * 显示的格式
	 */
	private String formatType;
	
	/**
	 * 默认的构造函数
	 */
	public SubtotalInfo() {
	}
	
	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimName) {
		this.dimensionName = dimName;
	}

	public String getHierUniqueName() {
		return hierUniqueName;
	}

	public void setHierUniqueName(String hierUniqueName) {
		this.hierUniqueName = hierUniqueName;
	}

	public AggregationType getCalculateType() {
		return calculateType;
	}

	public void setCalculateType(AggregationType calculateType) {
		this.calculateType = calculateType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 将当前对象转换为Node对象，用来进行持久化
	 * @param parenElement 父元素，用于取得所属文档
	 * @return 新建的Node对象
	 */
	public Node toXmlNode(Element parenElement){
		
		// The element is created from the parent's owner document but not appended to it; the
		// caller must insert the returned node itself.
		Document doc = parenElement.getOwnerDocument();
		Element ele = doc.createElement("SubTotalInfo");
		
		setAttr(ele, "dimensionName", this.dimensionName);
		setAttr(ele, "hierUniqueName", this.hierUniqueName);
		// The aggregation type is written as its toString text, which the reading constructor
		// passes to AggregationType.valueOf.
		setAttr(ele, "calculateType", this.calculateType.toString());
		setAttr(ele, "name", this.name);
		setAttr(ele, "hierText", this.hierText);
		setAttr(ele, "solveOrder", this.solveOrder);
		setAttr(ele, "dataType", this.dataType);
		setAttr(ele, "formatType", this.formatType);
		
		return ele;
	}
	
	/**
	 * 设置属性值，值为空时不设置
	 */
	private void setAttr(Element node, String name, String value){
		if(!StringUtil.isNullOrEmpty(value))
			node.setAttribute(name, value);
	}
	
	/**
	 * 从持久化的元素构造
	 */
	public SubtotalInfo(Element node) {
		// DOM getAttribute returns an empty string for absent attributes, so a field saved as null
		// or empty reads back as "" rather than null.
		this.name = node.getAttribute("name");
		this.dimensionName = node.getAttribute("dimensionName");
		this.hierUniqueName = node.getAttribute("hierUniqueName");
		// valueOf needs the exact constant name; a missing or unknown calculateType attribute
		// makes it throw IllegalArgumentException, and construction fails.
		this.calculateType = AggregationType.valueOf(node.getAttribute("calculateType"));
		this.hierText = node.getAttribute("hierText");
		this.solveOrder = node.getAttribute("solveOrder");
		this.dataType = node.getAttribute("dataType");
		this.formatType = node.getAttribute("formatType");
	}

	public String getHierText() {
		return hierText;
	}

	public void setHierText(String hierText) {
		this.hierText = hierText;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}
}
