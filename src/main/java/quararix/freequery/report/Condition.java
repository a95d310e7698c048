/*
 * Wraps one 'condition' XML element and reads and writes its type, field id, operator, value and
 * display value directly as attributes on that element. Each setter first calls modify, so an
 * attached modifier hears of the change before the attribute is written.
 */
package quararix.freequery.report;

import org.w3c.dom.Element;

public class Condition extends Conditionable {
    public static final String TYPE_SQL = "sql"; // 表示是sql语句
    public static final String TYPE_SIMPLE = "simple"; // 表示是除了函数、常量以外的元素组成的条件
	
	public Condition(Element elem) {
		super(elem);
	}
	
	/**
	 * DOM getAttribute returns an empty string, not null, when the attribute is missing; the same
	 * holds for the field id and operator getters.
	 */
	public String getType() {
		return this.elem.getAttribute("type");
	}
	
	public void setType(String conditonType) { 
		this.modify();
		this.elem.setAttribute("type", conditonType);
	}
	
	public String getFieldId() {
		return this.elem.getAttribute("field-id");
	}
	
	public void setFieldId(String fieldId) {
		this.modify();
		this.elem.setAttribute("field-id", fieldId);
	}
	
	public String getOperator() {
		return this.elem.getAttribute("operator");
	}
	
	public void setOperator(String operator) {
		this.modify();
		this.elem.setAttribute("operator", operator);
	}
	
	
	/**
	 * Returns null for a missing attribute, unlike the getters above, so an empty value and an
	 * absent one stay distinct.
	 */
	public String getValue() {
		return (this.elem.hasAttribute("value")) ? this.elem.getAttribute("value") : null;
	}
	
	public void setValue(String value) {
		this.modify();
		// Null removes the attribute, and getValue then reports null.
		if(value != null)
		{
			this.elem.setAttribute("value", value);
		}else{
			this.elem.removeAttribute("value");
		}
	}
	
	public void setDisplayValue(String displayValue){
		this.modify();
		// Null removes the attribute, and getDisplayValue then reports null.
		if(displayValue != null)
		{
			this.elem.setAttribute("display-value", displayValue);
		}else{
			this.elem.removeAttribute("display-value");
		}
	}
	
	public String getDisplayValue() {
		return (this.elem.hasAttribute("display-value")) ? this.elem.getAttribute("display-value") : null;
	}
	
	
}
