package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the extract marks of data sets, keyed by the data set id; the catalog tree deletes the mark
 * of a data set with the data set.
 */
public class DatasetExtractMarkDAO extends AbstractDAO<DatasetExtractMark, String> {

	DatasetExtractMarkDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Removes all marks of the data set at once through the bulk delete query, not one entity at a
	 * time.
	 */
	public int delByDatasetId(String datasetId) {
		return executeNamedQuery("DatasetExtractMark.deleteByDatasetId", new Object[] { datasetId });
	}
}
