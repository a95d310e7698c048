/*
 * String-keyed data access for cache field mappings, plus a named-query lookup of all mappings
 * that belong to one data set id.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class CacheFieldMappingDAO extends AbstractDAO<CacheFieldMapping, String>{
	protected CacheFieldMappingDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public List<CacheFieldMapping> findByDataSet(String dataSetId) {
		return findByNamedQuery("CacheFieldMapping.getByDataSet", new Object[] {dataSetId});
	}
}
