package quararix.freequery.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.DBType;

/**
 * DAO for the relational data sources.
 */
public class DataSourceDAO extends AbstractDAO<DataSource, String> {

	DataSourceDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	public DataSource getByName(String name) {
		return findByNamedQueryUnique("DataSource.getByName", new Object[] { name });
	}

	public DataSource getByNameIgnoreCase(String name) {
		return findByNamedQueryUnique("DataSource.getByNameIgnoreCase", new Object[] { name });
	}

	public DataSource getByAlias(String alias) {
		return findByNamedQueryUnique("DataSource.getByAlias", new Object[] { alias });
	}

	/**
	 * The data sources of one database type (a DBType name).
	 */
	@SuppressWarnings("unchecked")
	public List<DataSource> searchByType(String type) {
		// The type name goes through DBType.valueOf before the query runs, so an unknown name
		// throws IllegalArgumentException and a null name throws NullPointerException.
		Query q = (Query) daoModule.createQuery("from DataSource d where d.driverType = ? order by d.alias");
		q.setParameter(0, DBType.valueOf(type));
		return q.list();
	}

	/**
	 * The data sources that a union data source holds: their ids begin with its id and a dot.
	 */
	@SuppressWarnings("unchecked")
	public List<DataSource> searchInUnionDB(String unionDataSourceId) {
		// Pattern "u.%" for union id "u" matches member ids like "u.a", never the union's own id
		// "u", which has no trailing dot.
		Query q = (Query) daoModule.createQuery("from DataSource d where d.id like ? order by d.alias");
		q.setString(0, unionDataSourceId + ".%");
		return q.list();
	}
}
