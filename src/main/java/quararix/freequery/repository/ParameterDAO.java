/*
 * Looks up Parameter entities of one data source, or one by name within a data source, through
 * named queries run by the inherited AbstractDAO methods.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class ParameterDAO extends AbstractDAO<Parameter, String> {

	ParameterDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public List<Parameter> findObjectsByDsID(String dataSourceId) {
		return findByNamedQuery("Parameter.findObjectsByDsID", new Object[] { dataSourceId });
	}

	/**
	 * The bound values go in the order name, then data source id, and the unique lookup returns a
	 * single entity.
	 */
	public Parameter findObjectsByNameAndDsID(String name, String dataSourceId) {
		return findByNamedQueryUnique("Parameter.findObjectsByNameAndDsID", new Object[] { name, dataSourceId });
	}
}
