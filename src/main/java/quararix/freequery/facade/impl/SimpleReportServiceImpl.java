/*
 * Facade over one shared instance that creates empty SimpleReportBO objects and deletes a report
 * by removing its catalog element through the catalog tree module.
 */
package quararix.freequery.facade.impl;

import quararix.freequery.report.SimpleReportBO;
import quararix.oltp.FreeQueryModule;

public class SimpleReportServiceImpl {

	private static SimpleReportServiceImpl _instance = new SimpleReportServiceImpl();

	private SimpleReportServiceImpl() {
		
	}

	/**
	 * _instance is assigned at class load, so callers normally get that same object.
	 */
	public static SimpleReportServiceImpl getInstance() {
		if (_instance == null) {
			return new SimpleReportServiceImpl();
		}
		return _instance;
	}

	public SimpleReportBO createReport() {
		
		return new SimpleReportBO();
	}

	public void deleteReportById(String id) {
		FreeQueryModule.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
	}
}
