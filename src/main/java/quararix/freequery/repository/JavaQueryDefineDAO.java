/*
 * Data access for JavaQueryDefine entities with String keys, built on the free-query module's DAO
 * module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class JavaQueryDefineDAO extends AbstractDAO<JavaQueryDefine, String> {
	JavaQueryDefineDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
