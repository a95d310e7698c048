/*
 * Gives RealExtractTable entities the generic String-keyed AbstractDAO operations, bound to the
 * FreeQueryModule DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class RealExtractTableDAO extends AbstractDAO<RealExtractTable, String> {

	RealExtractTableDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
