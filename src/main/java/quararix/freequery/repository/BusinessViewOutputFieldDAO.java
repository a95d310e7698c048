/*
 * Generic string-keyed data access for business view output fields, built on the free-query
 * module's DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * 业务视图输出字段DAO
 *
 */
public class BusinessViewOutputFieldDAO extends AbstractDAO<BusinessViewOutputField, String>{

	BusinessViewOutputFieldDAO(){
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
