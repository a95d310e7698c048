/*
 * Holds one grid filter (a member path, an integer axis, a group type and two operator/value
 * pairs) and converts it to and from a GridFilter DOM element. The Element constructor reads that
 * element, the setters adjust the object, and toXmlNode builds a fresh element. Both directions
 * use the same attribute and child-name constants, so those constants are the shared contract
 * between reading and writing. Equality and hashing depend on the member path, and equals also
 * compares the five string fields.
 */
package quararix.olap.meta;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.util.StringUtil;

public class GridFilter {

	public static final String ELEMENT_GRID_FILTER = "GridFilter";
	public static final String ATTR_AXIS = "Axis";
	public static final String ELEMENT_MEMBERPATH = "MemberPath";
	public static final String ELEMENT_MEMBER ="Member";
	public static final String ATTR_OPERATOR1 ="Operator1";
	public static final String ATTR_VALUE1 = "Value1";
	public static final String ATTR_OPERATOR2 = "Operator2";
	public static final String ATTR_VALUE2 = "Value2";
	public static final String ATTR_GROUPTYPE = "GroupType";
	public static final String ATTR_UNIQUENAME = "UniqueName";

	/**
	 * Axis takes no part in equals or hashCode, so two filters that differ only in axis compare
	 * equal and hash alike.
	 */
	private int axis;
	private String[] memberPath;
	private String operator1;
	private String value1;
	private String groupType;
	private String operator2;
	private String value2;
	
	public GridFilter() {
	}
	
	public GridFilter(Element node) {
		// Only the first MemberPath descendant is used. Without one, item(0) gives null and the
		// next call throws NullPointerException.
		Element memberPathNode = (Element) node.getElementsByTagName(ELEMENT_MEMBERPATH).item(0);
		// getElementsByTagName matches Member descendants at any depth in document order, so the
		// array keeps the order of the Member elements.
		NodeList gridFilterNodeList = memberPathNode.getElementsByTagName(ELEMENT_MEMBER);
		memberPath = new String[gridFilterNodeList.getLength()];
		for(int i = 0; i < gridFilterNodeList.getLength(); i++){
			Element memberNode = (Element)gridFilterNodeList.item(i);
			memberPath[i] = memberNode.getAttribute(ATTR_UNIQUENAME);
		}
		// An absent or non-numeric Axis attribute makes parseInt throw NumberFormatException.
		axis = Integer.parseInt(node.getAttribute(ATTR_AXIS));
		// getAttribute returns an empty string for an absent attribute, so none of these string
		// fields is null after this constructor.
		groupType = node.getAttribute(ATTR_GROUPTYPE);
		operator1 = node.getAttribute(ATTR_OPERATOR1);
		value1 = node.getAttribute(ATTR_VALUE1);
		operator2 = node.getAttribute(ATTR_OPERATOR2);
		value2 = node.getAttribute(ATTR_VALUE2);
	}

	public int getAxis() {
		return axis;
	}

	public void setAxis(int axis) {
		this.axis = axis;
	}

	public String[] getMemberPath() {
		return memberPath;
	}

	public void setMemberPath(String[] memberPath) {
		this.memberPath = memberPath;
	}

	public String getOperator1() {
		return operator1;
	}

	public void setOperator1(String operator1) {
		this.operator1 = operator1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getOperator2() {
		return operator2;
	}

	public void setOperator2(String operator2) {
		this.operator2 = operator2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	/**
	 * Only the owner document of parenElement is used, and the returned element is not appended to
	 * it, so the caller must attach it. memberPath must be set first, because a null array fails
	 * in the loop below.
	 */
	public Node toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element gridFilterNode = doc.createElement(ELEMENT_GRID_FILTER);
		// Axis is always written, since String.valueOf never gives an empty string. Null or empty
		// string fields are dropped by setAttr and read back as empty strings.
		setAttr(gridFilterNode, ATTR_AXIS, String.valueOf(getAxis()));
		setAttr(gridFilterNode, ATTR_GROUPTYPE, getGroupType());
		setAttr(gridFilterNode, ATTR_OPERATOR1, getOperator1());
		setAttr(gridFilterNode, ATTR_VALUE1, getValue1());
		setAttr(gridFilterNode, ATTR_OPERATOR2, getOperator2());
		setAttr(gridFilterNode, ATTR_VALUE2, getValue2());
		Element memberPathNode = doc.createElement(ELEMENT_MEMBERPATH);
		gridFilterNode.appendChild(memberPathNode);
		for(String member : getMemberPath()){
			Element memberNode = doc.createElement(ELEMENT_MEMBER);
			setAttr(memberNode, ATTR_UNIQUENAME, member);
			memberPathNode.appendChild(memberNode);
		}
		return gridFilterNode;
	}
	
	/**
	 * Skips null or empty values, so such fields produce no attribute at all rather than an empty
	 * one.
	 */
	private void setAttr(Element node, String name, String value){
		if (!StringUtil.isNullOrEmpty(value)){
			node.setAttribute(name, value);
		}
	}

	/**
	 * Hashes only the member path, which equals compares with Arrays.equals, so equal filters
	 * hash alike in hash-based collections.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(getMemberPath());
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof GridFilter){
			GridFilter other = (GridFilter)obj;
			// Arrays.equals compares element by element in order, so paths [A, B] and [B, A] make
			// different filters, while two null paths count as equal.
			return 	StringUtil.equals(getGroupType(), other.getGroupType()) 
					&& StringUtil.equals(getOperator1(), other.getOperator1()) 
					&& StringUtil.equals(getOperator2(), other.getOperator2())
					&& StringUtil.equals(getValue1(), other.getValue1())
					&& StringUtil.equals(getValue2(),other.getValue2())
					&& Arrays.equals(getMemberPath(), other.getMemberPath());
		}
		return false;
	}
}
