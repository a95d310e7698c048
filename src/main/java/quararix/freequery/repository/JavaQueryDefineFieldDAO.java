/*
 * Data access for JavaQueryDefineField entities by String id, built on the free-query module's DAO
 * module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class JavaQueryDefineFieldDAO extends
		AbstractDAO<JavaQueryDefineField, String> {

	JavaQueryDefineFieldDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
