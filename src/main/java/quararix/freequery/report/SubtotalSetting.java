/*
 * Holds a report's subtotal and total options, the grouping field ids (xAxis) and the aggregated
 * value fields (yAxis), and converts them to and from a subtotals XML element. The Element
 * constructor parses the attributes and the xAxis/yAxis children, and saveToXml replaces any
 * earlier subtotals child of the parent with a freshly built one. The most recently built element
 * is remembered. equals and clone cover every option and both axes, while getCacheIdentity covers
 * only the six boolean flags, so a new option has to be added to each place that should see it.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 小计设置
 * 
 */
@JSONFields(fields = { "subtotal", "subtotalDesc", "total", "totalDesc","totalFirst", "showdetail","subtotalEveryLevel","allTotal","XAxis","YAxis" })
public class SubtotalSetting {
	/** 指定小计XML元素的元素名 */
	private static final String EL_SUBTOTALS = "subtotals";

	/** 指定小计XML元素的属性名 */
	private static final String ATTR_SUBTOTAL = "subtotal";

	/** 指定小计XML元素的属性名 */
	private static final String ATTR_TOTAL = "total";

	/** 指定小计XML元素的属性名 */
	private static final String ATTR_TOTAL_DESC = "totalDesc";

	/** 指定小计XML元素的属性名 */
	private static final String ATTR_SUBTOTAL_DESC = "subtotalDesc";
	
	/** 指定小计XML元素的属性名 */
	private static final String ATTR_TOTAL_FIRST = "totalFirst";
	
	/** 指定小计XML元素的属性名 */
	private static final String ATTR_SHOW_DETAIL = "showdetail";
	
	/** 是否每级都计算小计/总计**/
	private static final String ATTR_SUBTOTAL_EVERYLEVEL = "subtotalEveryLevel";

	/** 计算总计**/
	private static final String ATTR_TOTAL_TOTALALL = "totalAll";
	
	/** 指定小计XML元素的子元素名 */
	private static final String EL_XAXIS = "xAxis";

	/** 指定小计XML元素的子元素名 */
	private static final String EL_X = "x";

	/** 指定小计XML元素的子元素名 */
	private static final String EL_Y = "y";

	/** 指定小计XML元素的子元素名 */
	private static final String EL_YAXIS = "yAxis";

	/** 指定小计XML元素的属性名 */
	private static final String ATTR_ID = "id";

	// Holds the element this object was last read from or written to; equals, clone and
	// getCacheIdentity ignore it.
	private Element element;

	private boolean subtotal;

	private String subtotalDesc;

	private boolean total;

	private String totalDesc;

	private boolean totalFirst;

	private boolean showdetail;

	private boolean subtotalEveryLevel;

	private boolean alltotal;

	// Ids of the grouping fields, kept in XML order; equals ignores that order.
	private List<String> xAxis = new ArrayList<String>();

	private List<SubtotalFieldDefine> yAxis = new ArrayList<SubtotalFieldDefine>();

	public SubtotalSetting() {
	}

	// The copy shares the same xAxis and yAxis list objects with this instance, so adding or
	// removing an entry through either one changes both; element is not carried over.
	public SubtotalSetting clone() {
		SubtotalSetting ret = new SubtotalSetting();
		ret.setAllTotal(alltotal);
		ret.setShowdetail(showdetail);
		ret.setSubtotal(subtotal);
		ret.setSubtotalDesc(subtotalDesc);
		ret.setSubtotalEveryLevel(subtotalEveryLevel);
		ret.setTotal(total);
		ret.setTotalDesc(totalDesc);
		ret.setTotalFirst(totalFirst);
		ret.setXAxis(getXAxis());
		ret.setYAxis(getYAxis());
		return ret;
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof SubtotalSetting) {
			SubtotalSetting setting = (SubtotalSetting) obj;
			// A size check plus containment in one direction: with duplicates, [a, a, b] and [a,
			// b, b] still compare equal, because both have size 3 and every entry of the other
			// list is found here.
			if (setting.xAxis.size() != xAxis.size()) {
				return false;
			}
			for (int i = 0; i < setting.xAxis.size(); i++) {
				if (!xAxis.contains(setting.xAxis.get(i))) {
					return false;
				}
			}

			if (setting.yAxis.size() != yAxis.size()) {
				return false;
			}
			// Relies on SubtotalFieldDefine.equals, so both id and aggregate type must match.
			for (SubtotalFieldDefine define : setting.yAxis) {
				if (!yAxis.contains(define)) {
					return false;
				}
			}
			// StringUtil.equals compares the two descriptions.
			return setting.alltotal == alltotal && setting.showdetail == showdetail
					&& setting.subtotal == subtotal && setting.subtotalEveryLevel == subtotalEveryLevel
					&& setting.total == total && setting.totalFirst == totalFirst
					&& StringUtil.equals(setting.subtotalDesc, subtotalDesc)
					&& StringUtil.equals(setting.totalDesc, totalDesc);
		}
		return false;

	}
	
	// Concatenates the six flags as text in this fixed order; for example, all true except
	// totalFirst gives "truetruetruetruetruefalse". The descriptions and axes are not part of the
	// identity.
	public String getCacheIdentity() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.alltotal).append(this.showdetail).append(this.subtotal).append(this.subtotalEveryLevel);
		buf.append(this.total).append(this.totalFirst);
		return buf.toString();
	}

	public SubtotalSetting(Element node) {
		this.element = node;

		// These flags become true only for the exact text "true"; a missing attribute reads as an
		// empty string and gives false.
		subtotal = "true".equals(node.getAttribute(ATTR_SUBTOTAL));
		total = "true".equals(node.getAttribute(ATTR_TOTAL));
		totalFirst = "true".equals(node.getAttribute(ATTR_TOTAL_FIRST));
		// These two flags default the other way: anything but the exact text "false", including an
		// absent attribute, gives true.
		showdetail = !"false".equals(node.getAttribute(ATTR_SHOW_DETAIL));
		subtotalEveryLevel = !"false".equals(node.getAttribute(ATTR_SUBTOTAL_EVERYLEVEL));
		totalDesc = node.getAttribute(ATTR_TOTAL_DESC);
		// Missing descriptions become empty strings, which saveToXml then leaves out.
		if (StringUtil.isNullOrEmpty(totalDesc))
			totalDesc = "";
		subtotalDesc = node.getAttribute(ATTR_SUBTOTAL_DESC);
		if (StringUtil.isNullOrEmpty(subtotalDesc))
			subtotalDesc = "";
		alltotal = "true".equals(node.getAttribute(ATTR_TOTAL_TOTALALL));
		// getElementsByTagName searches all descendants and only the first xAxis is used; it must
		// exist, or xEl is null and the next call throws NullPointerException.
		NodeList nodeList = node.getElementsByTagName(EL_XAXIS);
		Element xEl = (Element) nodeList.item(0);
		nodeList = xEl.getElementsByTagName(EL_X);
		for (int i = 0; i < nodeList.getLength(); i++) {
			xAxis.add(((Element) nodeList.item(i)).getAttribute(ATTR_ID));
		}

		// The yAxis child is required in the same way; each y descendant becomes a
		// SubtotalFieldDefine, whose type attribute must parse.
		Element yEl = (Element) node.getElementsByTagName(EL_YAXIS).item(0);
		nodeList = yEl.getElementsByTagName(EL_Y);
		for (int i = 0; i < nodeList.getLength(); i++) {
			yAxis.add(new SubtotalFieldDefine((Element) nodeList.item(i)));
		}
	}

	void saveToXml(Element parent) {
		Document doc = parent.getOwnerDocument();

		// Only the first existing subtotals child is removed, so repeated saves to the same parent
		// keep a single block.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(EL_SUBTOTALS)) {
				parent.removeChild(node);
				break;
			}
		}

		element = doc.createElement(EL_SUBTOTALS);

		// Flags that default to false are written only when true, which matches the constructor
		// reading an absent attribute as false.
		if (subtotal) {
			element.setAttribute(ATTR_SUBTOTAL, "true");
		}
		if (total) {
			element.setAttribute(ATTR_TOTAL, "true");
		}
		if (totalFirst) {
			element.setAttribute(ATTR_TOTAL_FIRST, "true");
		}
		// These two flags are always written explicitly, because an absent attribute would be read
		// back as true.
		if (showdetail) {
			element.setAttribute(ATTR_SHOW_DETAIL, "true");
		} else {
			element.setAttribute(ATTR_SHOW_DETAIL, "false");
		}
		if (subtotalEveryLevel) {
			element.setAttribute(ATTR_SUBTOTAL_EVERYLEVEL, "true");
		}else {
			element.setAttribute(ATTR_SUBTOTAL_EVERYLEVEL, "false");
		}
		if (alltotal) {
			element.setAttribute(ATTR_TOTAL_TOTALALL, "true");
		}

		if (!StringUtil.isNullOrEmpty(totalDesc)) {
			element.setAttribute(ATTR_TOTAL_DESC, totalDesc);
		}
		if (!StringUtil.isNullOrEmpty(subtotalDesc)) {
			element.setAttribute(ATTR_SUBTOTAL_DESC, subtotalDesc);
		}
		
		parent.appendChild(element);

		// Both axis elements are written even when empty, since the constructor requires xAxis and
		// yAxis children.
		Element xAxisEl = doc.createElement(EL_XAXIS);
		element.appendChild(xAxisEl);
		for (String xId : xAxis) {
			Element xEl = doc.createElement(EL_X);
			xEl.setAttribute(ATTR_ID, xId);
			xAxisEl.appendChild(xEl);
		}

		Element yAxisEl = doc.createElement(EL_YAXIS);
		element.appendChild(yAxisEl);
		for (SubtotalFieldDefine define : yAxis) {
			define.saveToXml(yAxisEl);
		}
	}

	public boolean isSubtotalEveryLevel() {
		return subtotalEveryLevel;
	}

	public void setSubtotalEveryLevel(boolean subtotalEveryLevel) {
		this.subtotalEveryLevel = subtotalEveryLevel;
	}

	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}

	public boolean isSubtotal() {
		return subtotal;
	}

	public void setSubtotal(boolean subtotal) {
		this.subtotal = subtotal;
	}

	public boolean isTotal() {
		return total;
	}

	public void setTotal(boolean total) {
		this.total = total;
	}

	public List<String> getXAxis() {
		return xAxis;
	}

	// Stores the caller's list itself, so later changes made by the caller show through here.
	public void setXAxis(List<String> axis) {
		xAxis = axis;
	}

	public List<SubtotalFieldDefine> getYAxis() {
		return yAxis;
	}

	public void setYAxis(List<SubtotalFieldDefine> axis) {
		yAxis = axis;
	}

	public boolean isTotalFirst() {
		return totalFirst;
	}

	public void setTotalFirst(boolean totalFirst) {
		this.totalFirst = totalFirst;
	}

	public String getSubtotalDesc() {
		return subtotalDesc;
	}

	public void setSubtotalDesc(String subtotalDesc) {
		this.subtotalDesc = subtotalDesc;
	}

	public String getTotalDesc() {
		return totalDesc;
	}

	public void setTotalDesc(String totalDesc) {
		this.totalDesc = totalDesc;
	}

	public boolean isAllTotal() {
		return alltotal;
	}
	
	public void setAllTotal(boolean alltotal) {
		this.alltotal=alltotal;
	}
}
