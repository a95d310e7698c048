/*
 * Generic data access for cache field settings, keyed by the master field string.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class CacheFieldSettingDAO extends AbstractDAO<CacheFieldSetting, String>{

	protected CacheFieldSettingDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

}
