/*
 * Carries a span count and two flags, all set together by the constructor.
 */
package quararix.freequery.export;

class CellProp {

	int span;
	boolean rowSpanChange;
	boolean hidder;
	
	CellProp(int span, boolean rowSpanChange, boolean hidder) {
		this.span = span;
		this.rowSpanChange = rowSpanChange;
		this.hidder = hidder;
	}
}
