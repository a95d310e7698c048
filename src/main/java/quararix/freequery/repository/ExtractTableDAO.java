package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the extract tables of data sets, keyed by the data set id; the catalog tree deletes the
 * record of a data set with the data set.
 */
public class ExtractTableDAO extends AbstractDAO<ExtractTable, String> {

	ExtractTableDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Finds the data set a cache table was extracted for.
	 */
	public ExtractTable getOneByTableName(String tableName) {
		return findByNamedQueryUnique("ExtractTable.getByTableName", new Object[] { tableName });
	}
}
