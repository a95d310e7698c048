/*
 * Singleton factory for the result store pool: it builds a DBSQLResultStore from a
 * DBSQLResultStoreKey's view id and state, closes the store when the pool destroys it, and takes
 * the cache identity from the key.
 */
package quararix.pool;

import quararix.QuararixException;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.util.CommonErrorCode;

public class DBSQLResultStorePoolFactory extends BaseQuararixKeyedPoolableObjectFactory {
    private static DBSQLResultStorePoolFactory _instance = new DBSQLResultStorePoolFactory();
    private DBSQLResultStorePoolFactory(){}

    public static DBSQLResultStorePoolFactory getInstance(){
        return _instance;
    }

    public void activateObject(Object key, Object value) throws Exception {
    }

    public void destroyObjectInternal(Object key, Object value) throws Exception {
        DBSQLResultStore store = (DBSQLResultStore) value;
        store.close();
    }

    public Object makeObjectInternal(Object key) throws Exception {
      if (key instanceof DBSQLResultStoreKey) {
        DBSQLResultStoreKey storeKey = (DBSQLResultStoreKey) key;
        return new DBSQLResultStore(storeKey.bizViewId, storeKey.businessViewState);
      }
      // Any other key type is rejected with an OBJECT_POOL_ERROR rather than a cast failure.
      throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR).setDetail("Invalid key type. Expect DBSQLResultStoreKey");
    }

    public void passivateObject(Object key, Object value) throws Exception {
    }

    public String getCacheIdentity(Object key) {
      if (key instanceof DBSQLResultStoreKey) {
          DBSQLResultStoreKey storeKey = (DBSQLResultStoreKey) key;
          return storeKey.getCacheIdentity();
      }
      // Objects that are not store keys have no identity and yield null.
      return null;
    }
}
