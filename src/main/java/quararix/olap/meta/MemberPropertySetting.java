/*
 * Names one member property by hierarchy id, level name and property name. It carries that
 * property to and from a MemberPropertySetting DOM element whose three attributes mirror the three
 * fields.
 */
package quararix.olap.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.util.StringUtil;

public class MemberPropertySetting {
	public static final String ELEMENT_MEMBER_PROPERTY_SETTTING = "MemberPropertySetting";
	public static final String ATTR_HIERID = "HierId";
	public static final String ATTR_LEVELNAME = "LevelName";
	public static final String ATTR_PROPNAME = "PropName";
	
	private String hierId;
	private String levelName;
	private String propName;

	public MemberPropertySetting() {
	}
	
	/**
	 * Absent attributes come back from getAttribute as empty strings, so no field is null after
	 * this constructor.
	 */
	public MemberPropertySetting(Element node) {
		hierId = node.getAttribute(ATTR_HIERID);
		levelName = node.getAttribute(ATTR_LEVELNAME);
		propName = node.getAttribute(ATTR_PROPNAME);
	}

	/**
	 * The element is built in parenElement's document but left unattached. setAttr drops null or
	 * empty fields, which then read back as empty strings.
	 */
	public Node toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element settingNode = doc.createElement(ELEMENT_MEMBER_PROPERTY_SETTTING);
		setAttr(settingNode, ATTR_HIERID, getHierId());
		setAttr(settingNode, ATTR_LEVELNAME, getLevelName());
		setAttr(settingNode, ATTR_PROPNAME, getPropName());
		return settingNode;
	}

	private void setAttr(Element node, String name, String value) {
		if (!StringUtil.isNullOrEmpty(value)) {
			node.setAttribute(name, value);
		}
	}

	public String getHierId() {
		return hierId;
	}

	public void setHierId(String hierId) {
		this.hierId = hierId;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

}
