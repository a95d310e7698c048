/*
 * Wraps a DOM element as a serializable response object whose text form is that element serialized
 * by XmlUtility.save. It also defines the element and attribute names its subclasses share.
 */
package quararix.freequery.report;

import java.io.Serializable;

import org.w3c.dom.Element;

import quararix.util.XmlUtility;

/**
 * XML 应答对象
 * 
 */
public abstract class XmlObject implements Serializable {
	public static final String EL_FIELD = "field";

	public static final String ATTR_NAME = "name";

	public static final String ATTR_ID = "id";

	public static final String ATTR_FIELD_ID = "field-id";

	public static final String ATTR_OPERATOR = "operator";

	public static final String ATTR_VALUE = "value";

	public static final String ATTR_DISPLAYVALUE = "display-value";

	public static final String ATTR_VALUE_TYPE = "value-type";

	public static final String ATTR_ALIAS = "alias";

	public static final String ATTR_DESC = "desc";

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_AGGREGATE_METHOD = "aggregate-method";

	/**
	 * XML 应答元素的基对象
	 */
	protected Element elem;

	/**
	 * Keeps the element reference, so later DOM edits show up in toXml.
	 */
	protected XmlObject(Element elem) {
		this.elem = elem;
	}

	public String toXml() {
		return XmlUtility.save(elem);
	}

	public String toString() {
		return toXml();
	}

	/**
	 * 获取XML 应答对象体
	 * 
	 * @return 应答对象体
	 */
	public Element toElement() {
		return elem;
	}

	/**
	 * Two XmlObjects are equal when their serialized XML text matches exactly, even across
	 * different subclasses; each comparison serializes both elements.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof XmlObject) {
			return obj == this || obj.toString().equals(this.toString());
		}
		return false;

	}

}
