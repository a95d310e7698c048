package quararix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.state.StateModule;

/**
 * The object pools of business views and result stores (BaseQuararixObjectPool over the keyed pool),
 * in the server's requests: an object borrowed for a request is the same through the request and goes
 * back at its end; an object whose resource changed while borrowed is destroyed on its return; the
 * objects of a session go back when it ends.
 */
public class ObjectPoolTest {
	private static final List<Object> destroyed = new ArrayList<Object>();
	private static BaseQuararixObjectPool pool;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		pool = new BaseQuararixObjectPool(new BaseQuararixKeyedPoolableObjectFactory() {
			public String getCacheIdentity(Object key) {
				return "ObjectPoolTest." + key;
			}

			public Object makeObjectInternal(Object key) {
				return new StringBuilder(key.toString());
			}

			public void destroyObjectInternal(Object key, Object obj) {
				destroyed.add(obj);
			}

			public void activateObject(Object key, Object obj) {
			}

			public void passivateObject(Object key, Object obj) {
			}
		}) {
			// -1 sets no limit per key. 10 limits the objects of all keys together.
			protected int getMaxActiveSetting() {
				return -1;
			}

			protected int getMaxTotalSetting() {
				return 10;
			}
		};
	}

	/**
	 * doStartRequest binds the request and its session to StateModule, and the pool's request and
	 * session borrows are tied to them.
	 */
	private static FakeHttpRequest begin(FakeHttpSession session) {
		FakeHttpRequest request = new FakeHttpRequest(session);
		StateModule.getInstance().doStartRequest(request);
		return request;
	}

	@Test
	public void aRequestsObjectGoesBackAtItsEnd() {
		FakeHttpSession session = new FakeHttpSession();
		FakeHttpRequest request = begin(session);
		Object first = pool.borrowRequestObject("view1");
		// Within one request, a second borrow of the same key returns the object already taken.
		assertSame(first, pool.borrowRequestObject("view1"));
		StateModule.getInstance().doEndRequest(request);
		// Ending the request returns its objects, so none stays active.
		assertEquals(0, pool.getNumActive());
		request = begin(session);
		// The returned object waits idle and is reused by the next request.
		assertSame(first, pool.borrowRequestObject("view1"));
		StateModule.getInstance().doEndRequest(request);
	}

	@Test
	public void anObjectInvalidatedWhileBorrowedIsDestroyedOnReturn() {
		FakeHttpRequest request = begin(new FakeHttpSession());
		// A plain borrowObject is returned explicitly, not at the end of the request.
		Object borrowed = pool.borrowObject("view2");
		// The key's resource is marked changed while the object is out, so its return destroys it
		// instead of keeping it idle.
		pool.cleanInvalidateObjects("view2");
		pool.returnObject("view2", borrowed);
		StateModule.getInstance().doEndRequest(request);
		assertTrue(destroyed.contains(borrowed));
		request = begin(new FakeHttpSession());
		// With the old object destroyed, the next borrow makes a new one.
		assertNotSame(borrowed, pool.borrowRequestObject("view2"));
		StateModule.getInstance().doEndRequest(request);
	}

	@Test
	public void aSessionsObjectsGoBackWhenItEnds() {
		FakeHttpSession session = new FakeHttpSession();
		FakeHttpRequest request = begin(session);
		pool.borrowSessionObject("view3");
		StateModule.getInstance().doEndRequest(request);
		// A session object outlives the request's end. Only onSessionDestroyed returns it.
		assertEquals(1, pool.getNumActive());
		pool.onSessionDestroyed(session);
		assertEquals(0, pool.getNumActive());
	}

	/** A borrow outside any session fails before it takes an object, so no active slot is lost. */
	@Test
	public void aBorrowOutsideASessionTakesNothing() {
		// Clearing both request and session leaves the borrows below with no session.
		StateModule.getInstance().setRequest(null);
		StateModule.getInstance().setSession(null);
		// The count is compared with its value before the borrows, not with 0, since other tests
		// may leave objects active.
		int active = pool.getNumActive();
		try {
			pool.borrowObject("view4");
			fail();
		} catch (QuararixException e) {
		}
		try {
			pool.borrowSessionObject("view4");
			fail();
		} catch (QuararixException e) {
		}
		assertEquals(active, pool.getNumActive());
	}
}
