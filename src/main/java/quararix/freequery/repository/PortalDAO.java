package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the layouts of portal pages, keyed by the page's catalog node id.
 */
public class PortalDAO extends AbstractDAO<Portal, String> {

	/**
	 * Package-private, so instances are created only inside this package.
	 */
	PortalDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
