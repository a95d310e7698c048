/*
 * Tests GenericKeyedObjectPool through a factory that makes a StringBuilder per key. The factory
 * records each destroyed object in destroyed and fails validation for anything in invalid. Each
 * test builds its pool with pool(), and JUnit's fresh instance per test keeps both collections
 * empty at the start.
 */
package quararix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.junit.Test;

/**
 * The keyed pool under the object pools: idle objects are reused, the limits of a key and of all keys
 * hold (a borrow waits, then gives up; at the total limit an idle object of another key makes room),
 * an object failing validation is destroyed and replaced.
 */
public class GenericKeyedObjectPoolTest {
	private final List<Object> destroyed = new ArrayList<Object>();
	private final Set<Object> invalid = new HashSet<Object>();

	/**
	 * Sets the per-key limit (maxActive) and the all-keys limit (maxTotal); tests pass -1 for the
	 * limit they do not exercise.
	 */
	private GenericKeyedObjectPool pool(int maxActive, int maxTotal) {
		GenericKeyedObjectPool pool = new GenericKeyedObjectPool(new BaseKeyedPoolableObjectFactory() {
			public Object makeObject(Object key) {
				return new StringBuilder(key.toString());
			}

			public void destroyObject(Object key, Object obj) {
				destroyed.add(obj);
			}

			public boolean validateObject(Object key, Object obj) {
				return !invalid.contains(obj);
			}
		});
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxActive = maxActive;
		config.maxTotal = maxTotal;
		// A borrow at a limit blocks at most 50 ms before NoSuchElementException.
		config.maxWait = 50;
		// Validation runs on each borrow, so an object added to invalid is destroyed when next
		// taken.
		config.testOnBorrow = true;
		pool.setConfig(config);
		return pool;
	}

	@Test
	public void idleObjectsAreReusedAndInvalidOnesReplaced() throws Exception {
		// Trace: a is borrowed, returned and borrowed again as the same object. Once marked
		// invalid, the next borrow destroys it and makes b, leaving 1 destroyed, 1 active and 0
		// idle.
		GenericKeyedObjectPool pool = pool(2, -1);
		Object a = pool.borrowObject("k");
		pool.returnObject("k", a);
		assertSame(a, pool.borrowObject("k"));
		pool.returnObject("k", a);
		invalid.add(a);
		Object b = pool.borrowObject("k");
		assertNotSame(a, b);
		assertEquals(1, destroyed.size());
		assertEquals(1, pool.getNumActive());
		assertEquals(0, pool.getNumIdle());
	}

	@Test
	public void aBorrowAtTheKeysLimitWaitsThenGivesUp() throws Exception {
		GenericKeyedObjectPool pool = pool(1, -1);
		Object a = pool.borrowObject("k");
		// Key other has its own limit, so it is not blocked by k.
		pool.borrowObject("other");
		try {
			pool.borrowObject("k");
			fail();
		} catch (NoSuchElementException e) {
		}
		pool.invalidateObject("k", a);
		pool.decrementActiveCount("k");
		// With a invalidated and k's count lowered, k borrows again; active 2 is other plus the
		// new k object.
		pool.borrowObject("k");
		assertEquals(2, pool.getNumActive());
	}

	@Test
	public void atTheTotalLimitAnIdleObjectOfAnotherKeyMakesRoom() throws Exception {
		GenericKeyedObjectPool pool = pool(-1, 2);
		Object a = pool.borrowObject("a");
		Object b = pool.borrowObject("b");
		pool.returnObject("a", a);
		// With a and b borrowed the total of 2 was full; returned a is idle, so it is destroyed to
		// make room for c.
		pool.borrowObject("c");
		assertEquals(1, destroyed.size());
		assertSame(a, destroyed.get(0));
		try {
			// Now b and c are both active and nothing is idle, so d waits and fails.
			pool.borrowObject("d");
			fail();
		} catch (NoSuchElementException e) {
		}
		pool.returnObject("b", b);
		pool.clear();
		assertEquals(0, pool.getNumIdle());
	}
}
