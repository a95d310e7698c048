/*
 * Singleton pool of DBSQLResultStore objects keyed by DBSQLResultStoreKey and created through
 * DBSQLResultStorePoolFactory, with limits read from system configuration on each call. It can
 * also invalidate every store of a business view, both in memory and, when HSQL file mode is on,
 * in the file cache.
 */
package quararix.pool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.util.StringUtil;

public class DBSQLResultStorePool extends BaseQuararixObjectPool {
    private static DBSQLResultStorePool _instance = new DBSQLResultStorePool();

    private DBSQLResultStorePool() {
        super(DBSQLResultStorePoolFactory.getInstance());
    }

    public static DBSQLResultStorePool getInstance() {
        return _instance;
    }

    public synchronized void clearInvalidateByBizViewId(String bizViewid) {
        // Keys are gathered from the borrowed entries and the idle pool map first and cleaned
        // afterwards, outside both loops; a key present in both is passed twice.
        List<DBSQLResultStoreKey> keys = new ArrayList<DBSQLResultStoreKey>();
        for (MyEntry e : borrowList) {
            DBSQLResultStoreKey key = (DBSQLResultStoreKey) e.getKey();
            if (key.bizViewId.equals(bizViewid)) {
                keys.add(key);
            }
        }
        Iterator<DBSQLResultStoreKey> i = poolMap.keySet().iterator();
        while (i.hasNext()) {
            DBSQLResultStoreKey key = i.next();
            if (key.bizViewId.equals(bizViewid)) {
                keys.add(key);
            }
        }

        for (DBSQLResultStoreKey key : keys) {
            super.cleanInvalidateObjects(key);
        }
        
        // HSQLDBFileManager.clear with refresh calls back into this method, and this branch then
        // clears the view's file caches without refresh, which ends the cycle.
        if(DBSQLResultStore.isHsqlUseFile()) {
            HSQLDBFileManager.getInstance().clearInvalidateByBizViewId(bizViewid);
        }
    }

    protected DBSQLResultStore getRequestObject(Object key) {
        DBSQLResultStore store = (DBSQLResultStore) getRequestObjectMap().get(key);
        // A closed store counts as absent, so callers get null rather than an unusable store.
        if (store != null && store.isClosed()) {
            return null;
        }
        return store;
    }

    public synchronized DBSQLResultStore borrowRequestObject(Object key) {
        return (DBSQLResultStore) super.borrowRequestObject(key);
    }

    protected int getMaxActiveSetting() {
        String maxActive = FreeQueryModule.getInstance().getSystemConfigService().
                getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXACTIVE.name());
        // -1 is the fallback passed for when the setting yields no number, and 50 is the fallback
        // for the total below.
        return StringUtil.parseIntWithDefault(maxActive, -1);
    }

    protected int getMaxTotalSetting() {
        String maxTotal = FreeQueryModule.getInstance().getSystemConfigService().
                getValue(SysParams.DBSQLRESULTSTOREPOOL_MAXTOTAL.name());
        return StringUtil.parseIntWithDefault(maxTotal, 50);
    }
}
