package quararix.composite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.pool.BaseQuararixKeyedPoolableObjectFactory;
import quararix.sdk.ClientConnector;

/**
 * The composite module's pool maintenance: its remote service ClearPoolCacheService clears the pool cache
 * that the object pools share, so that every pooled object fails its next validation and is made anew.
 */
public class ClearPoolCacheServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void clearingThePoolCacheInvalidatesEveryPooledObject() throws Exception {
		BaseQuararixKeyedPoolableObjectFactory factory = new BaseQuararixKeyedPoolableObjectFactory() {
			public String getCacheIdentity(Object key) {
				return "composite-test-" + key;
			}

			public Object makeObjectInternal(Object key) {
				return new Object();
			}

			public void destroyObjectInternal(Object key, Object obj) {
			}

			public void activateObject(Object key, Object obj) {
			}

			public void passivateObject(Object key, Object obj) {
			}
		};
		Object pooled = factory.makeObject("a");
		assertTrue(factory.validateObject("a", pooled));
		// The second check shows that validating by itself does not spoil the object; only the
		// cache clearing below may.
		assertTrue(factory.validateObject("a", pooled));

		ClientConnector admin = new ClientConnector(TestServer.url());
		assertTrue(admin.open("admin", TestServer.ADMIN_PASSWORD));
		// The false result after this call relies on the server started in this JVM sharing the
		// pool cache with the factory made above.
		assertTrue(admin.remoteInvoke("ClearPoolCacheService", "clearCache", new Object[0]).isSucceed());
		admin.close();
		assertFalse(factory.validateObject("a", pooled));
	}
}
