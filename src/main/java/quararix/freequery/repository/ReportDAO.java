package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the reports (t_report), keyed by the report's catalog node id.
 */
public class ReportDAO extends AbstractDAO<Report, String> {

	/**
	 * Package-private, so only classes in this package create it.
	 */
	ReportDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
