package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the Excel templates of business views, keyed by the view id.
 */
public class ExcelTemplateDAO extends AbstractDAO<ExcelTemplate, String> {

	/**
	 * Binds to the free-query module's DAO module, as the other DAOs here do.
	 */
	ExcelTemplateDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
