/*
 * Wraps one "orderby" XML element and reads and writes its field-id, type and aggregate-method
 * attributes directly on that DOM element, so every change shows up in the owning document.
 * getXmlNode deep-copies the element into the given Document through importNode. The copy is not
 * attached to a parent, and later edits made through this wrapper do not reach it.
 */
package quararix.freequery.report;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.util.AggregateMethod;

public class OrderBy extends XmlObject {

	public OrderBy(Element elem) {
		super(elem);
	}
	
	/**
	 * 获取排序字段ID
	 */
	public String getFieldId() {
		return elem.getAttribute("field-id");
	}
	
	public String getOrderByType(){
		return elem.getAttribute("type");
	}
	
	/**
	 * 设置排序字段ID
	 */
	public void setFieldId(String fieldId) {
		elem.setAttribute("field-id", fieldId);
	}
	
	public void setOrderBy(String orderByType) {
		elem.setAttribute("type", orderByType);
	}
	
	public AggregateMethod getAggregateMethod() {
		if(elem.getAttribute("aggregatemethod") ==null||elem.getAttribute("aggregate-method").equals(""))
			return AggregateMethod.NULL;
		else
			return AggregateMethod.valueOf(elem.getAttribute("aggregate-method"));
	}
	
	public void setAggregateMethod(AggregateMethod aggregateMethod) {
		elem.setAttribute("aggregate-method", aggregateMethod.toString());
	}
	
	public Element getXmlNode(Document doc) {
		return (Element) doc.importNode(elem, true);
	}

}
