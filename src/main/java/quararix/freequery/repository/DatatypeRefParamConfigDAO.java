package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class DatatypeRefParamConfigDAO extends AbstractDAO<DatatypeRefParamConfig, String> {

	DatatypeRefParamConfigDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * The configuration of one data type (a ValueType name such as "DOUBLE").
	 */
	public DatatypeRefParamConfig getOne(String type) {
		// Read as a unique result. One row per type has to be kept by the stored data, since type
		// is not the key.
		return findByNamedQueryUnique("DatatypeRefParamConfig.getByType", new Object[] { type });
	}
}
