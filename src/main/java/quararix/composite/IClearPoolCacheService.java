/*
 * Declares clearing of pool caches, either all together or one pool by name, with string constants
 * naming four pools.
 */
package quararix.composite;

public interface IClearPoolCacheService {
	static final String BUSINESSVIEWBO_POOL = "BusinessViewBOPool";
	static final String FIXEDREPORT_POOL = "FixedReportPool";
	static final String EXECUTED_REPORT_POOL = "ExecutedReportPool";
	static final String DBSQLRESULT_STORE_POOL = "DBSQLResultStorePool";

	void clearCache();

	void clearByName(String name);

}
