/*
 * Singleton pool factory that builds a BusinessViewBO from a String key; activation, passivation
 * and destruction do nothing, so pooled views carry no per-borrow state.
 */
package quararix.pool;

import quararix.freequery.metadata.BusinessViewBO;

public class BusinessViewBOPoolFactory extends BaseQuararixKeyedPoolableObjectFactory {
    private static BusinessViewBOPoolFactory _instance = new BusinessViewBOPoolFactory();
    private BusinessViewBOPoolFactory(){}

    public static BusinessViewBOPoolFactory getInstance(){
        return _instance;
    }

    @Override
    public void activateObject(Object key, Object value) throws Exception {
    }

    @Override
    public void destroyObjectInternal(Object key, Object value) throws Exception {
    }

    @Override
    public Object makeObjectInternal(Object key) throws Exception {
        // The key must be a String view id; any other type fails here with a ClassCastException.
        return new BusinessViewBO((String) key, false, true, true);
    }

    @Override
    public void passivateObject(Object key, Object value) throws Exception {
    }

    public String getCacheIdentity(Object key) {
        if (key instanceof String)
            return (String) key;
        return null;
    }
}
