/*
 * Manages the "orderby" elements under a wrapped XML element and hands each one out as a new
 * OrderBy wrapper on every lookup. setOrderBy first removes any entry for the field. It then
 * either stops, for NONE or an unknown rule name, or inserts a new element at the front, so the
 * most recently set field comes first in document order. toList returns the entries in that order
 * but drops any whose type OrderRuleBO.isValidOrderRule rejects. Every lookup uses
 * getElementsByTagName, which also matches deeper descendants.
 */
package quararix.freequery.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.freequery.client.orderrule.OrderRuleBO;
import quararix.util.StringUtil;

public class OrderByList extends XmlObject implements Serializable {

	public OrderByList(Element elem) {
		super(elem);
	}

	/**
	 * 获取java.util.List格式的排序列表
	 */
	public List<OrderBy> toList() {
		List<OrderBy> rtn = new ArrayList<OrderBy>();
		int size = size();
		for (int i = 0; i < size; i++) {
			OrderBy orderby = getOrderBy(i);
			String orderByType = orderby.getOrderByType();
			boolean validOrderRule = OrderRuleBO.isValidOrderRule(orderByType);
			if(validOrderRule){
				rtn.add(getOrderBy(i));
			}
		}
		return rtn;
	}

	/**
	 * 移除排序字段
	 */
	public void removeOrderBy(String fieldId) {
		NodeList elems = elem.getElementsByTagName("orderby");
		int len = elems.getLength();
		for (int i = 0; i < len; i++) {
			Element tmpElem = (Element) elems.item(i);
			if (fieldId.equals(tmpElem.getAttribute("field-id"))) {
				elem.removeChild(tmpElem);
				// Only the first element with that field-id is removed; any later duplicates stay.
				break;
			}
		}
	}

	public OrderBy getOrderBy(String fieldId) {
		OrderBy rtn = null;
		NodeList elems = elem.getElementsByTagName("orderby");
		int len = elems.getLength();
		for (int i = 0; i < len; i++) {
			Element tmpElem = (Element) elems.item(i);
			if (fieldId.equals(tmpElem.getAttribute("field-id"))) {
				return new OrderBy(tmpElem);
			}
		}
		// Returns null when no element carries the field-id.
		return rtn;
	}

	public OrderBy getOrderBy(int index) {
		return new OrderBy((Element) elem.getElementsByTagName("orderby").item(
				index));
	}

	public int size() {
		return elem.getElementsByTagName("orderby").getLength();
	}

	public OrderBy createOrderBy() {
		Element tmpElem = elem.getOwnerDocument().createElement("orderby");
		// Inserting before the first child puts the new entry at index 0; on an empty list
		// getFirstChild is null, so insertBefore appends the element.
		elem.insertBefore(tmpElem, elem.getFirstChild());
		return new OrderBy(tmpElem);
	}

	/**
	 * 设置排序字段
	 * 
	 * @param fieldId
	 * @param orderByType
	 *            排序类型：升序、降序或排序规则名称
	 */
	public void setOrderBy(String fieldId,String orderByType) {
		// Removing first means this method leaves at most one entry per field. The removal also
		// happens when the type is rejected below, so a rejected type still clears the field's
		// previous ordering.
		removeOrderBy(fieldId);
		
		/** 如果排序类型为NONE，则直接移除排序项，不生成排序项元素（接口等同于removeOrderBy） **/
		if(StringUtil.equals(orderByType, OrderByType.NONE.toString())){
			return ;
		}
		
		//“升序”和“降序”为特殊排序
		if (!StringUtil.equals(orderByType, OrderByType.ASC.toString())
		&& !StringUtil.equals(orderByType, OrderByType.DESC.toString())) {

			String orderRuleName = orderByType;
			
			/** 若排序规则名称不存在，则不设置生效 **/
			if(OrderRuleBO.getOrderRule(orderRuleName)==null){
				return ;
			}
		}

		OrderBy tmpOrderBy = createOrderBy();

		tmpOrderBy.setFieldId(fieldId);
		tmpOrderBy.setOrderBy(orderByType);
	}

}
