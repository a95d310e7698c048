/*
 * Records which members of an axis are hidden, as an ordered list of unique names, and reads and
 * writes it as a HiddenSetting DOM element with Member children. Unlike GridFilter, the axis is
 * kept as the raw attribute string and is never parsed.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.util.StringUtil;

public class HiddenSetting {
	public static final String ELEMENT_HIDDEN_SETTING = "HiddenSetting";
	public static final String ELEMENT_MEMBER = "Member";
	public static final String ATTR_AXIS = "Axis";
	public static final String ATTR_UNIQUENAME = "UniqueName";

	/**
	 * Starts empty so the Element constructor can append to it directly. setMemberPath replaces
	 * the list itself, and a null list would fail in toXmlNode.
	 */
	private List<String> memberPath = new ArrayList<String>();
	private String axis;

	public HiddenSetting() {
	}
	
	public HiddenSetting(Element node) {
		axis = node.getAttribute(ATTR_AXIS);
		// Collects Member descendants at any depth, in document order, so the list order follows
		// the XML.
		NodeList memberNodeList = node.getElementsByTagName(ELEMENT_MEMBER);
		for (int i = 0; i < memberNodeList.getLength(); i++) {
			Element memberNode = (Element) memberNodeList.item(i);
			getMemberPath().add(memberNode.getAttribute(ATTR_UNIQUENAME));
		}
	}

	/**
	 * Builds the element but does not attach it, because parenElement only supplies the owner
	 * document. A null or empty axis or member name is written without its attribute.
	 */
	public Node toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element settingNode = doc.createElement(ELEMENT_HIDDEN_SETTING);
		setAttr(settingNode, ATTR_AXIS, getAxis());
		for (String memberName : getMemberPath()) {
			Element memberNode = doc.createElement(ELEMENT_MEMBER);
			setAttr(memberNode, ATTR_UNIQUENAME, memberName);
			settingNode.appendChild(memberNode);
		}
		return settingNode;
	}

	private void setAttr(Element node, String name, String value) {
		if (!StringUtil.isNullOrEmpty(value)) {
			node.setAttribute(name, value);
		}
	}

	public List<String> getMemberPath() {
		return memberPath;
	}

	public void setMemberPath(List<String> memberPath) {
		this.memberPath = memberPath;
	}

	public String getAxis() {
		return axis;
	}

	public void setAxis(String axis) {
		this.axis = axis;
	}

}
