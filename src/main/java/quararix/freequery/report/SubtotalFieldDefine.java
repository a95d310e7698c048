/*
 * Describes one subtotal value field as an id paired with an aggregate method, and reads it from
 * or writes it to a y XML element with id and type attributes.
 */
package quararix.freequery.report;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.util.AggregateMethod;

public class SubtotalFieldDefine {

	private static final String EL_Y = "y";

	private static final String ATTR_ID = "id";

	private static final String ATTR_TYPE = "type";

	private String id;

	private AggregateMethod type;

	public SubtotalFieldDefine() {
	}

	/**
	 * The type attribute must hold the exact name of an AggregateMethod constant; a missing
	 * attribute reads as an empty string, and valueOf then throws IllegalArgumentException.
	 */
	public SubtotalFieldDefine(Element node) {
		id = node.getAttribute(ATTR_ID);
		type = AggregateMethod.valueOf(node.getAttribute(ATTR_TYPE));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AggregateMethod getType() {
		return type;
	}

	public void setType(AggregateMethod type) {
		this.type = type;
	}

	/**
	 * Both id and type must be set first; a null type throws here.
	 */
	void saveToXml(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element yEl = doc.createElement(EL_Y);
		yEl.setAttribute(ATTR_ID, id);
		yEl.setAttribute(ATTR_TYPE, type.name());

		parent.appendChild(yEl);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof SubtotalFieldDefine) {
			SubtotalFieldDefine define = (SubtotalFieldDefine) obj;
			// Both id and aggregate type must match; the id of this instance must be non-null.
			return id.equals(define.id) && type.equals(define.getType());
		}
		return false;
	}

}
