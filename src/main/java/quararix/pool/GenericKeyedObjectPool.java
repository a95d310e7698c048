package quararix.pool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.log4j.Logger;

/**
 * A keyed object pool: for each key the idle objects (_poolMap, oldest first) and the number of
 * objects borrowed and not yet returned (_activeMap, only keys with borrowed objects). A borrow
 * takes an idle object of its key, else the factory makes one while the limits allow (maxActive a
 * key, maxTotal over all keys, negative for no limit; at maxTotal the oldest idle object of another
 * key is destroyed to make room), else it waits on the pool until an object is returned or given up.
 * All methods lock the pool; a waiting borrow releases the lock.
 */
@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
public class GenericKeyedObjectPool {
	private static final Logger log = Logger.getLogger(GenericKeyedObjectPool.class);

	/**
	 * The settings of a pool.
	 */
	public static class Config {
		public int maxActive = 8;
		public int maxIdle = 8;
		/**
		 * -1 means no limit across keys.
		 */
		public int maxTotal = -1;
		/** milliseconds a borrow waits at the limits, negative to wait until an object is returned */
		public long maxWait = -1;
		public boolean testOnBorrow;
		public boolean testOnReturn;
	}

	private final KeyedPoolableObjectFactory _factory;
	private final ConcurrentHashMap<Object, LinkedList<Object>> _poolMap = new ConcurrentHashMap<Object, LinkedList<Object>>();
	// These are concurrent maps, but every access is made under the pool lock anyway.
	private final ConcurrentHashMap<Object, Integer> _activeMap = new ConcurrentHashMap<Object, Integer>();
	private Config config = new Config();
	// totalActive and totalIdle must equal the sum of _activeMap and of the idle list sizes, so
	// every path that moves an object updates both.
	private int totalActive;
	private int totalIdle;

	public GenericKeyedObjectPool(KeyedPoolableObjectFactory factory) {
		this._factory = factory;
	}

	public synchronized void setConfig(Config config) {
		this.config = config;
		notifyAll();
	}

	public synchronized Object borrowObject(Object key) throws Exception {
		// The start time is taken once, so all waits share one maxWait budget. With maxWait 500
		// and a wakeup after 300 ms, 200 ms are left.
		long start = System.currentTimeMillis();
		while (true) {
			LinkedList<Object> idle = _poolMap.get(key);
			if (idle != null && !idle.isEmpty()) {
				Object obj = idle.removeFirst();
				// An emptied list is removed, so every list in _poolMap holds at least one object;
				// destroyOldestIdle relies on this for removeFirst.
				if (idle.isEmpty())
					_poolMap.remove(key);
				totalIdle--;
				try {
					_factory.activateObject(key, obj);
					if (config.testOnBorrow && !_factory.validateObject(key, obj))
						throw new Exception("ValidateObject failed");
				} catch (Exception e) {
					// An idle object that fails activation or validation is destroyed, and the
					// loop tries the next idle object or a new one.
					destroy(key, obj);
					continue;
				}
				incrementActiveCount(key);
				return obj;
			}
			if (config.maxActive < 0 || getNumActive(key) < config.maxActive) {
				// This key has no idle objects at this point, so any idle object belongs to
				// another key and one is destroyed to make room.
				if (config.maxTotal >= 0 && totalActive + totalIdle >= config.maxTotal && totalIdle > 0)
					destroyOldestIdle(key);
				if (config.maxTotal < 0 || totalActive + totalIdle < config.maxTotal) {
					Object obj = _factory.makeObject(key);
					// The borrow is counted before activation, so the slot is held. On failure the
					// count is undone and the exception reaches the caller without a retry.
					incrementActiveCount(key);
					try {
						_factory.activateObject(key, obj);
						if (config.testOnBorrow && !_factory.validateObject(key, obj))
							throw new NoSuchElementException("Could not create a validated object");
					} catch (Exception e) {
						decrementActiveCount(key);
						destroy(key, obj);
						throw e;
					}
					return obj;
				}
			}
			if (config.maxWait < 0) {
				// Wakes on notifyAll from returnObject, clear or setConfig; the loop then tests
				// everything again.
				wait();
			} else {
				long left = config.maxWait - (System.currentTimeMillis() - start);
				if (left <= 0)
					throw new NoSuchElementException("Timeout waiting for idle object");
				// Early wakeups are harmless, because the remaining time is recomputed from start
				// on each pass.
				wait(left);
			}
		}
	}

	public synchronized void returnObject(Object key, Object obj) throws Exception {
		// The count drops even if the object is then destroyed, so a waiting borrow may create a
		// replacement.
		decrementActiveCount(key);
		try {
			if (config.testOnReturn && !_factory.validateObject(key, obj)) {
				destroy(key, obj);
				return;
			}
			_factory.passivateObject(key, obj);
			LinkedList<Object> idle = _poolMap.get(key);
			// With maxIdle 8 and 8 objects already idle under the key, the returned object is
			// destroyed.
			if (config.maxIdle >= 0 && idle != null && idle.size() >= config.maxIdle) {
				destroy(key, obj);
				return;
			}
			if (idle == null) {
				idle = new LinkedList<Object>();
				_poolMap.put(key, idle);
			}
			idle.addLast(obj);
			totalIdle++;
		} finally {
			// The notify is in finally, so waiters wake even if validation or passivation throws.
			notifyAll();
		}
	}

	/**
	 * Destroys a borrowed object; its borrow is still counted until decrementActiveCount.
	 */
	public synchronized void invalidateObject(Object key, Object obj) throws Exception {
		_factory.destroyObject(key, obj);
	}

	protected synchronized void incrementActiveCount(Object key) {
		Integer count = _activeMap.get(key);
		_activeMap.put(key, count == null ? 1 : count + 1);
		totalActive++;
	}

	/**
	 * One borrow of the key fewer; a key without borrows leaves the active map.
	 */
	protected synchronized void decrementActiveCount(Object key) {
		Integer count = _activeMap.get(key);
		// An unknown key is ignored, so totalActive never drops below the per-key sum.
		if (count == null)
			return;
		if (count <= 1)
			_activeMap.remove(key);
		else
			_activeMap.put(key, count - 1);
		totalActive--;
	}

	/**
	 * Destroys every idle object.
	 */
	public synchronized void clear() {
		for (Object key : new ArrayList<Object>(_poolMap.keySet()))
			clear(key);
	}

	/**
	 * Destroys the idle objects of the key.
	 */
	public synchronized void clear(Object key) {
		LinkedList<Object> idle = _poolMap.remove(key);
		if (idle == null)
			return;
		// Destroy failures are only logged, so the count can be lowered for all of them before
		// destroying.
		totalIdle -= idle.size();
		for (Object obj : idle)
			destroy(key, obj);
		notifyAll();
	}

	public synchronized int getNumActive() {
		return totalActive;
	}

	public synchronized int getNumIdle() {
		return totalIdle;
	}

	public synchronized int getNumActive(Object key) {
		Integer count = _activeMap.get(key);
		return count == null ? 0 : count;
	}

	public synchronized int getNumIdle(Object key) {
		List<Object> idle = _poolMap.get(key);
		return idle == null ? 0 : idle.size();
	}

	private void destroyOldestIdle(Object exceptKey) {
		for (Iterator<Map.Entry<Object, LinkedList<Object>>> it = _poolMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, LinkedList<Object>> entry = it.next();
			if (entry.getKey().equals(exceptKey))
				continue;
			Object obj = entry.getValue().removeFirst();
			if (entry.getValue().isEmpty())
				it.remove();
			totalIdle--;
			destroy(entry.getKey(), obj);
			return;
		}
	}

	private void destroy(Object key, Object obj) {
		try {
			// Failures are logged, not thrown, so the callers' counts, already adjusted, stay
			// consistent.
			_factory.destroyObject(key, obj);
		} catch (Exception e) {
			log.warn("Destroying a pooled object failed: " + e.getMessage(), e);
		}
	}
}
