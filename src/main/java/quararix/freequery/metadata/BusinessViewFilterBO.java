/*
 * Holds a temporary filter of a business view, made of its name, alias, description and expression
 * text. It converts the filter to and from a "filter" XML element that is always tagged with type
 * TEMP. The element constructor and getXmlNode use the same attribute constants, so a round trip
 * keeps every value. When no id was loaded, getId derives one on its first call and caches it.
 */
package quararix.freequery.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BusinessViewFilterBO{
	
	private static final String VERSION = "$Revision: 1.1 $";
	
	private String ID;
	private String name;
	private String alias;
	private String desc;
	private String expText;
	private String businessViewID;
	
	public static final String ATTR_NAME="name";
	public static final String ATTR_ID="id";
	public static final String ATTR_ALIAS="alias";
	public static final String ATTR_DESC="desc";
	public static final String ATTR_TYPE="type";
	public static final String ATTR_BUSINESSVIEW_ID = "businessview-id";
	public static final String ATTR_FILTER = "filter";
	public static final String ATTR_EXPRESSION_TEXT = "expr-text";

	
	public BusinessViewFilterBO(String name, String businessViewID) {
		this.businessViewID = businessViewID;
		this.name = name;
	}
	
	public BusinessViewFilterBO(Element node) {
		this.ID = node.getAttribute(ATTR_ID);
		this.name = node.getAttribute(ATTR_NAME);
		this.alias = node.getAttribute(ATTR_ALIAS);
		this.desc = node.getAttribute(ATTR_DESC);
		this.businessViewID = node.getAttribute(ATTR_BUSINESSVIEW_ID);
		this.expText = node.getAttribute(ATTR_EXPRESSION_TEXT);
	}

	/**
	 * getId and getAlias are used here rather than the fields, so the written element carries a
	 * derived id when none was loaded. It also carries the name as the alias when the alias is
	 * null.
	 */
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(ATTR_FILTER);
		rtn.setAttribute(ATTR_TYPE, "TEMP");
		rtn.setAttribute(ATTR_ID, getId());
		rtn.setAttribute(ATTR_NAME, getName());
		rtn.setAttribute(ATTR_ALIAS, getAlias());
		rtn.setAttribute(ATTR_DESC, getDesc());
		rtn.setAttribute(ATTR_BUSINESSVIEW_ID, businessViewID);
		rtn.setAttribute(ATTR_EXPRESSION_TEXT, expText);
		return rtn;
	}
	
	public String getExpression(){
		return expText;
	}
	
	public void setExpression(String expText){
		this.expText = expText;
	}
	
	/**
	 * A null or blank id is replaced once with "TempFilter.<businessViewID>.<name>", for example
	 * "TempFilter.bv1.recent". It is stored in ID, so a later setName does not change it.
	 */
	public String getId() {
		if (ID == null || "".equals(ID.trim())) {
			ID = "TempFilter" + "." + businessViewID + "." + name;
		}
		return ID;
	}

	/**
	 * The argument is ignored, so the id comes only from the XML element or from the derivation in
	 * getId.
	 */
	public void setId(String id) {
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		// Only null falls back to the name. An empty alias, as read from an element without that
		// attribute, is returned as an empty string.
		if (alias == null){
			return getName();
		}
		else{
			return alias;
		}

	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
