/*
 * Subclass of SimpleReportBO that adds only constructors, one forwarding a report ID.
 */
package quararix.freequery.facade.impl;

import quararix.freequery.report.SimpleReportBO;

public class SimpleReportImpl extends SimpleReportBO {
	public SimpleReportImpl(String reportID) {
		super(reportID);
	}

	public SimpleReportImpl(){}
}
