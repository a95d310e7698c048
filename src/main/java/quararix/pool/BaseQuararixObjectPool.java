/*
 * Wraps a keyed object pool so that each borrowed object is tied to the HTTP session and request
 * that took it, and is returned automatically when that request ends or the session is destroyed.
 * The borrow methods record a MyEntry in borrowList and a StuckBorrowTask, and borrowObject and
 * borrowRequestObject also record a stack snapshot. returnObject reverses that bookkeeping and
 * either hands the object back to the superclass or drops it. Resource changes from the DAO
 * module, removals from the shared pool cache and clear() all go through cleanInvalidateObjects.
 * It empties idle objects at once and queues borrowed ones in toBeInvalidateObjectList, to be
 * discarded when they come back. Most methods lock the pool instance, and returnObject relies on
 * that monitor to wake waiting borrowers.
 */
package quararix.pool;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.oltp.IDataSource;
import quararix.repository.DAOModule;
import quararix.repository.IObjectPoolChangeListener;
import quararix.repository.IResource;
import quararix.session.IQuararixHttpSessionListener;
import quararix.session.SessionListener;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;

public abstract class BaseQuararixObjectPool extends GenericKeyedObjectPool {
	/**
	 * 已被借出对象的列表
	 */
	protected List<MyEntry> borrowList;
	/**
	 * pool容器, Map<Object, LinkedList<PooledObject<V>>>
	 */
	protected Map poolMap = null;
	/**
	 * 归还时需作废的对象列表
	 */
	protected List toBeInvalidateObjectList = new ArrayList();
	/**
	 * active容器
	 */
	protected Map activeMap = null;
	/**
	 * This is the same factory passed to the superclass, kept with its own type to reach its
	 * alive-object list, cache identities and validation.
	 */
	protected BaseQuararixKeyedPoolableObjectFactory quararixPoolFactory = null;
	/**
	 * 借出但未归还的pool统计Map<key,List<stackinfo>>
	 */
	public Map<Object,List> poolStackMap=new ConcurrentHashMap<Object,List>();
	/**
	 * 借出但未归还的task Map<value,TimerTask>
	 */
	public Map<Object,TimerTask> poolTaskMap = new ConcurrentHashMap<Object,TimerTask>();
	public static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public BaseQuararixObjectPool(BaseQuararixKeyedPoolableObjectFactory factory) {
		super(factory);
		quararixPoolFactory = factory;
	   
			try {
				// The superclass keeps its idle and active maps in private fields, so they are
				// read by reflection. If a lookup fails, the error is only logged and the map
				// stays null.
				Field _poolMapField = GenericKeyedObjectPool.class.getDeclaredField("_poolMap");
				_poolMapField.setAccessible(true);
			    poolMap = (ConcurrentHashMap) _poolMapField.get(this);
			    
			    Field _activeMapField = GenericKeyedObjectPool.class.getDeclaredField("_activeMap");
				_activeMapField.setAccessible(true);
			    activeMap = (ConcurrentHashMap) _activeMapField.get(this);
			} catch (Exception e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}		
		    borrowList = new ArrayList();
		   
		// This calls the abstract getMaxActiveSetting and getMaxTotalSetting before the subclass
		// constructor has run, so overrides must not depend on subclass instance fields.
		initPoolConfig();

		// Each pool instance adds one listener to each module, which routes session end, request
		// end and resource changes back to this instance.
		SessionListener.getInstance().registerSessionListener(new DefaultSessionCleaner());
		FreeQueryModule.getInstance().getStateModule().registerRequestListener(new DefaultRequestCleaner());
		FreeQueryModule.getInstance().getDaoModule().registerObjectPoolChangeListener(new DefaultDAOChangeListener());

		BaseQuararixKeyedPoolableObjectFactory.getPoolCache().registerCacheEventListener(new CacheEventListener() {

			public Object clone() throws CloneNotSupportedException {
				throw new CloneNotSupportedException();
			}

			public void dispose() {

			}

			public void notifyElementEvicted(Ehcache cache, Element element) {
			}

			public void notifyElementExpired(Ehcache cache, Element element) {
			}

			public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
			}

			// The shared pool cache holds entries for all pools, with the owning factory's class
			// name as value, so removals for other factories are ignored. A matched identity is
			// mapped back to its pool key and cleaned only if that key still has idle or active
			// objects.
			public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
		
				String cacheIdentity = (String) element.getKey();
				if (!quararixPoolFactory.getClass().getName().equals(element.getValue()))
					return;
				Object key = quararixPoolFactory.getCacheIdentity2KeyMap().get(cacheIdentity);
				if (key != null && getKeySet().contains(key))
					cleanInvalidateObjects(key);
				
			}

			public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
			}

			// Emptying the whole cache clears this pool and then commits through the DAO module.
			public void notifyRemoveAll(Ehcache cache) {
				BaseQuararixObjectPool.this.clear();
				DAOModule.getInstance().doCommit();
				
			}
		});
		
	}

	
	/**
	 * Records the borrower's stack, thread name and time per key for printPoolTask. A later borrow
	 * of the same key overwrites the earlier record. The session must exist, or
	 * getSession().getId() throws before anything is taken from the pool.
	 */
	public  synchronized Object borrowObject(Object key) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		List<Object> objs = new ArrayList<Object>();
		objs.add(trace);
		objs.add(Thread.currentThread().getName());
		objs.add(df.format(new Date()));
		poolStackMap.put(key, objs);
		try {
			String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
			Object value = super.borrowObject(key);
			MyEntry entry = new MyEntry(key, value, sessionId, FreeQueryModule.getInstance().getStateModule().getRequest());
			borrowList.add(entry);
			// The timer task is keyed by the borrowed object, so returnObject, clear and
			// onEndRequest can cancel it from the value alone.
			poolTaskMap.put(value, new StuckBorrowTask(key,value,trace));
			return value;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}
	
	/**
	 * Dumps poolStackMap as text. It writes a total line, then for each key a key line and a
	 * thread-name line, followed by one class.method(line) line per stack frame, each prefixed
	 * with the borrow time. Keys whose object was returned are absent, since returnObject removes
	 * their record.
	 */
	public synchronized String printPoolTask(){
        String result = null;
    	if(poolStackMap!= null){
    		String lineSeprator = System.getProperty("line.separator");  
            StringBuffer sb = new StringBuffer();
            Set keys =poolStackMap.keySet();
            int total = keys.size();
            Iterator it = keys.iterator();
            sb.append("poolStackMap total:"+total);
            sb.append(lineSeprator);
            StackTraceElement[] trace ;
            while (it.hasNext()) {
            	Object key = it.next();
            	List<Object> objs = poolStackMap.get(key);
            	trace = (StackTraceElement[])objs.get(0);
            	String threadName = (String)objs.get(1);
            	String date = (String)objs.get(2);
            	sb.append(date+"::key "+key);  
                sb.append(lineSeprator);  
            	sb.append(date+"::Thread name:"+threadName);  
                sb.append(lineSeprator);  
            	
            	String className;
            	String methodName;
            	String fileName;
            	int lineNumber;
                for(int i=0;i<trace.length;i++){
                	StackTraceElement stackTraceElement = trace[i];
            		className = stackTraceElement.getClassName();
            		methodName = stackTraceElement.getMethodName();
            		fileName = stackTraceElement.getFileName();
            		lineNumber = stackTraceElement.getLineNumber();
            		sb.append(date+"::"+className + "." + methodName + "(" + lineNumber + ")");  
                    sb.append(lineSeprator);  
                    
                }
            }
            result = sb.toString();
    	}
    	return result;
    }

	/**
	 * Returns are matched to borrowList by key and object (MyEntry's equality leaves the session and
	 * request out).
	 */
	public  synchronized void returnObject(Object key, Object obj) {
		try {
		
			boolean invalidate = false;

			// Objects queued by cleanInvalidateObjects are matched by identity and taken off the
			// queue. invalidateObject runs before the borrowList check below, so it applies even
			// to objects not recorded as borrowed.
			Iterator it = toBeInvalidateObjectList.iterator();
			while (it.hasNext()) {
				if (it.next() == obj) {
					it.remove();
					invalidateObject(key, obj);
					invalidate = true;
				}
			}

			if (!invalidate) {
				// An object that was not queued is still discarded if the factory's validation
				// fails.
				invalidate = !quararixPoolFactory.validateObject(key, obj);
			}
			// The stuck-borrow timer is cancelled for every returned object, whether or not it is
			// found in borrowList.
			if(obj!= null){
	 			TimerTask task = poolTaskMap.remove(obj);
				if(task != null ){
					task.cancel();
				}
    		}
			
			// Entries match by key and object; a return when a session ends runs outside any session.
			HttpSession session = FreeQueryModule.getInstance().getStateModule().getSession();
			MyEntry tmpEntry = new MyEntry(key, obj, session == null ? null : session.getId(), FreeQueryModule.getInstance().getStateModule().getRequest());

			// An object missing from borrowList, for example one already returned, gets no further
			// handling, so a second return of the same object does nothing more here.
			if (borrowList.contains(tmpEntry)) {
				
				// An object leaves the pool when it is invalid or the factory no longer lists it
				// as alive. Then only the active count is reduced instead of handing the object
				// back, and notifyAll wakes threads waiting on this pool's monitor for capacity.
				if (invalidate || (!quararixPoolFactory.getAliveObjects().contains(tmpEntry))) {
					quararixPoolFactory.getAliveObjects().remove(tmpEntry);
					super.decrementActiveCount(key);
					this.notifyAll(); // _activeCount减少，所以要通知其它等待的线程
				} else
					super.returnObject(key, obj);
				// poolStackMap is keyed by pool key only, so this drops the record even while
				// another borrower of the same key still holds an object.
				poolStackMap.remove(key);
				borrowList.remove(tmpEntry);
			}

		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}

	/**
	 * The order matters. cleanInvalidateObjects first clears idle objects and queues borrowed ones
	 * for every key. The loops then cancel all stuck-borrow timers, forget borrow entries the
	 * factory no longer lists as alive, and keep queued objects only if an alive entry still holds
	 * them, so objects still out are discarded on return. super.clear runs last.
	 */
	public synchronized void clear() {

		for (Object key : getKeySet()) {
			cleanInvalidateObjects(key);
		}

		List aliveObjects = quararixPoolFactory.getAliveObjects();
		for (Iterator borrowit = borrowList.iterator(); borrowit.hasNext();) {
			MyEntry myEntry = (MyEntry) borrowit.next();
			Object value = myEntry.getValue();
			TimerTask task = poolTaskMap.remove(value);
			if(task != null){
				task.cancel();
			}
			if (!aliveObjects.contains(myEntry)) {
				borrowit.remove();
			}
		}

		for (Iterator it = toBeInvalidateObjectList.iterator(); it.hasNext();) {
			Object value = it.next();
			boolean found = false;
			for (Iterator aliveObjectIt = aliveObjects.iterator(); aliveObjectIt.hasNext();) {
				MyEntry myEntry = (MyEntry) aliveObjectIt.next();
				if (myEntry.getValue() == value) {
					found = true;
					break;
				}
			}
			if (!found)
				it.remove();
		}

		super.clear();
	}

	/**
	 * Builds JSON with the borrowList size, the active and idle counts, and the string form of
	 * each idle list. A value whose toString fails with BUSINESSVIEW_VIEW_DELETED is skipped, and
	 * any other QuararixException propagates.
	 */
	public String getDebugInfo() {
		JSONObject buff = new JSONObject();
		buff.put("borrowList", borrowList.size());
		buff.put("active", getNumActive());
		buff.put("idle", getNumIdle());

		StringBuilder allitemStr = new StringBuilder();
		for (Object item : poolMap.values()) {
			try {
				allitemStr.append(item.toString());
				allitemStr.append(" ");
			} catch (QuararixException e) {
				if (e.getErrorCode() == FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED)
					continue;
				throw e;
			}
		}
		buff.put("items", allitemStr.toString());

		return buff.toString();
	}

	/**
	 * Returns the union of keys that have active or idle objects, copied into a new set so callers
	 * such as clear can clean keys while iterating over it.
	 */
	@SuppressWarnings("unchecked")
	protected synchronized Set getKeySet() {
		Set set = new HashSet();
		set.addAll(activeMap.keySet());
		set.addAll(poolMap.keySet());
		return set;
	}
	
	/**
	 * 根据key获取在request线程向pool中借出的对象
	 */
	protected Object getRequestObject(Object key) {
		return getRequestObjectMap().get(key);
	}

	/**
	 * 
	 * 将在request线程中从pool借出的对象,以key、value键值对形式存入map中,并保持在request中
	 * 
	 * @param key
	 * @param value
	 */
	protected Object putRequestObject(Object key, Object value) {
		return getRequestObjectMap().put(key, value);
	}

	/**
	 * Keeps a per-request map in a request attribute named after the pool's runtime class, created
	 * on first use. Outside a request a fresh empty map is returned, so puts are lost and gets
	 * return null.
	 */
	protected Map<Object, Object> getRequestObjectMap() {
		HttpServletRequest request = FreeQueryModule.getInstance().getStateModule().getRequest();
		if (request == null)
			return new HashMap<Object, Object>();

		Map<Object, Object> requestObjectPool = (Map<Object, Object>) request.getAttribute(this.getClass().getName());
		if (requestObjectPool == null) {
			requestObjectPool = new HashMap<Object, Object>();
			request.setAttribute(this.getClass().getName(), requestObjectPool);
		}
		return requestObjectPool;
	}

	protected Object getSessionObject(Object key) {
		return getSessionObjectMap().get(key);
	}

	protected Object putSessionObject(Object key, Object value) {
		return getSessionObjectMap().put(key, value);
	}

	/**
	 * Works like getRequestObjectMap but keeps the map in the HTTP session, so entries last as
	 * long as the session. Without a session the map is a throwaway.
	 */
	protected Map<Object, Object> getSessionObjectMap() {
		HttpSession session = FreeQueryModule.getInstance().getStateModule().getSession();
		if (session == null)
			return new HashMap<Object, Object>();

		Map<Object, Object> sessionObjectPool = (Map<Object, Object>) session.getAttribute(this.getClass().getName());
		if (sessionObjectPool == null) {
			sessionObjectPool = new HashMap<Object, Object>();
			session.setAttribute(this.getClass().getName(), sessionObjectPool);
		}
		return sessionObjectPool;
	}

	/**
	 * maxIdle is set equal to maxActive, and testOnBorrow and testOnReturn ask the superclass to
	 * validate objects on both borrow and return.
	 */
	private void initPoolConfig() {
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxActive = getMaxActiveSetting();
		config.maxIdle = config.maxActive;
		config.maxTotal = getMaxTotalSetting();
		config.testOnBorrow = true;
		config.testOnReturn = true;
		BaseQuararixObjectPool.this.setConfig(config);
	}

	/**
	 * DefaultDAOChangeListener calls these hooks for resources that are not data sources, after
	 * the resource's key has been cleaned. The base versions do nothing.
	 */
	protected synchronized void updateResource(IResource resource) {
	}

	protected synchronized void deleteResource(IResource resource) {
	}

	/**
	 * Logs the pool counts and whether getNumIdle matches the total size of the idle lists in
	 * poolMap. For example, idle 4 against lists of sizes 3 and 1 logs true.
	 */
	protected void printBorrowList(String s) {
		int idle = this.getNumIdle();
		int totalPoolMap = getPoolMapTotal();
		boolean ok = idle == totalPoolMap;
		Logger.getLogger(this.getClass()).debug(s + "\ttotalActive:" + this.getNumActive() + "\ttotalIdle:" + idle + "\tpoolMap:" + poolMap.size() + "\tpoolMapTotal:" + totalPoolMap + "\t" + ok);
	}

	/**
	 * Sums over a copy of poolMap so the iteration sees a stable snapshot. Each value is expected
	 * to be a LinkedList.
	 */
	private int getPoolMapTotal() {
		int ret = 0;
		Map poolCopy = new HashMap();
		poolCopy.putAll(poolMap);
		for (Object pooled : poolCopy.values()) {
			LinkedList list = (LinkedList) pooled;
			ret += list.size();
		}
		return ret;
	}

	/**
	 * Works like borrowObject, but the entry has no request, so onEndRequest skips it. The object
	 * stays out until it is returned explicitly or the session is destroyed, and no poolStackMap
	 * record is made. A session must exist.
	 */
	public synchronized Object borrowSessionObject(Object key) {
		try {
			String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
			Object value = super.borrowObject(key);
			MyEntry entry = new MyEntry(key, value, sessionId, null);
			borrowList.add(entry);
			poolTaskMap.put(value, new StuckBorrowTask(key,value,Thread.currentThread().getStackTrace()));
			return value;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}

	public synchronized Object borrowRequestObject(Object key) {
		try {
			// Within one request the same key yields the object already borrowed, with no second
			// borrowList entry or timer, so it is returned only once when the request ends.
			Object value = getRequestObject(key);
			if (value != null)
				return value;

			String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
			value = super.borrowObject(key);
			MyEntry entry = new MyEntry(key, value, sessionId, FreeQueryModule.getInstance().getStateModule().getRequest());
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			List<Object> objs = new ArrayList<Object>();
			objs.add(trace);
			objs.add(Thread.currentThread().getName());
			objs.add(df.format(new Date()));
			
			poolStackMap.put(key, objs);
			borrowList.add(entry);
			poolTaskMap.put(value, new StuckBorrowTask(key,value,Thread.currentThread().getStackTrace()));
			// Storing the object in the request map is what lets the lookup above and onEndRequest
			// find it.
			putRequestObject(key, value);
			return value;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}

	public synchronized void cleanInvalidateObjects(Object key) {

		try{
			
			String cacheIdentity = quararixPoolFactory.getCacheIdentity(key);
			// When the key has no idle list but its identity is still cached, only the cache entry
			// and the identity mapping are removed, and the method returns. Removing the cache
			// entry can reach the listener registered in the constructor, which calls this method
			// again if the key still has active objects. By then the cache no longer holds the
			// identity, so the full cleanup below runs.
			if (key != null && cacheIdentity != null && poolMap.get(key)==null) {
				if (BaseQuararixKeyedPoolableObjectFactory.getPoolCache().get(cacheIdentity) != null) {
					BaseQuararixKeyedPoolableObjectFactory.getPoolCache().remove(cacheIdentity);
					BaseQuararixKeyedPoolableObjectFactory.getCacheIdentity2KeyMap().remove(cacheIdentity);
					return;
				}
			}
			
			// Idle objects for the key are discarded at once. Borrowed ones cannot be, so they are
			// queued and dropped when returnObject sees them.
			super.clear(key);
			
			for (int i = borrowList.size() - 1; i >= 0; i--) {
				MyEntry entry = borrowList.get(i);
				if (entry.getKey().equals(key)) {
					toBeInvalidateObjectList.add(entry.getValue());
				}
			}
			
			// Forgets the key in the current request's map, so a later borrowRequestObject in this
			// request takes a fresh object.
			getRequestObjectMap().remove(key);
		}catch (Exception e) {
			throw new QuararixException(CommonErrorCode.OBJECT_POOL_ERROR, e);
		}
	}

	/**
	 * Cleans the resource's own id synchronously. It then schedules a task on the shared
	 * stuckTimer, 10 ms later, that searches metadata for documents referencing the resource,
	 * restricted by filters, and cleans each document id. If the resource is not in the catalog
	 * tree nothing is cleaned, and if there is no timer the referencing documents are left as they
	 * are. This method takes no lock itself; each cleanInvalidateObjects call does.
	 */
	public void cleanInvalidateObjects(IResource resource,List<String> filters) {
		CatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(resource.getId());
		if (elem == null)
			return;
		final CategoryResource categoryResource = new CategoryResource(elem.getId(), elem.getName(), elem.getAlias(), elem.getDesc(), elem.getType());
		final List<String> filterCopy = filters;
		String id = categoryResource.getId();
		cleanInvalidateObjects(id);
		Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
    	//异步清空引用该资源的对象
    	if(stuckTimer!=null){
    		TimerTask task = new TimerTask() {
    			@Override
    			public void run() {
    				List<IDocument> docs = FreeQueryModule.getInstance().getMetadataModule().searchByReferenced(categoryResource,filterCopy);
    				if (docs != null) {
    					for (IDocument doc : docs) {
    						cleanInvalidateObjects(doc.getId());
    					}
    				}
    			}
    		};
    		try{
    			stuckTimer.schedule(task, 10);
    		}catch (Exception e) {
    			CommonUtil.getInstance().initStuckTimer();
    			stuckTimer = CommonUtil.getInstance().stuckTimer;
    			stuckTimer.schedule(task, 10);
			}
    	}
		
	}

	/**
	 * Walks borrowList from the end because returnObject removes the matching entry, which would
	 * shift later indices in a forward loop. The first failing return aborts the rest.
	 */
	public synchronized void onSessionDestroyed(HttpSession session) {
		for (int i = borrowList.size() - 1; i >= 0; i--) {
			MyEntry entry = borrowList.get(i);
			if (entry.getSessionId().equals(session.getId())) {
				try {
					this.returnObject(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
		}
	}

	/**
	 * Returns every entry borrowed with this request object. For each one it first removes the
	 * object from the request's attribute map, matched by identity, and cancels its timer. Entries
	 * borrowed for a session have no request and are skipped.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void onEndRequest(Object request) {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		Map<Object, Object> requestObjectPool = (Map<Object, Object>) httpRequest.getAttribute(this.getClass().getName());
		for (int i = borrowList.size() - 1; i >= 0; i--) {

			MyEntry entry = borrowList.get(i);
			if (entry.getRequest() != null && entry.getRequest().equals(request)) {
				try {
					if (requestObjectPool != null) {
						for (Iterator<Map.Entry<Object, Object>> it = requestObjectPool.entrySet().iterator(); it.hasNext();) {
							Map.Entry<Object, Object> mapEntry = it.next();
							if (mapEntry.getValue() == entry.getValue()) {
								TimerTask task = poolTaskMap.remove(entry.getValue());
								if(task != null){
									task.cancel();
								}
								it.remove();
								break;
							}
						}
					}
					this.returnObject(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
		}
	}

	/**
	 * The subclass supplies the pool limits, which are read once during construction; maxActive
	 * also becomes maxIdle.
	 */
	protected abstract int getMaxActiveSetting();

	protected abstract int getMaxTotalSetting();

	class DefaultSessionCleaner implements IQuararixHttpSessionListener {

		public void sessionCreated(final HttpSession session) {

		}

		/**
		 * Cleanup is handed to the sessionDestroyService executor, so the returns run on another
		 * thread with no current session, which returnObject allows for.
		 */
		public void sessionDestroyed(final HttpSession session) {
			FreeQueryModule.sessionDestroyService.submit(new Runnable() {
				public void run() {
					onSessionDestroyed(session);
				}
			});
		}
	}

	class DefaultRequestCleaner implements IRequestListener {
		public void doEndRequest(Object request) {
			onEndRequest(request);
		}

		public void doStartRequest(Object request) {
		}
	}

	/**
	 * DAO的监听器
	 */
	class DefaultDAOChangeListener implements IObjectPoolChangeListener {

		/**
		 * A changed or deleted resource first has its own key cleaned. For a data source the whole
		 * pool is then cleared; otherwise the subclass hook runs. These methods lock the listener
		 * instance, while the pool methods they call lock the pool.
		 */
		public synchronized void delete(Object object) {
			if (object instanceof IResource) {
				IResource rs = (IResource) object;
				cleanInvalidateObjects(rs.getId());
				if (object instanceof IDataSource)
					clear();
				else
					deleteResource(rs);
			}
		}

		public synchronized void update(Object object) {
			if (object instanceof IResource) {
				IResource rs = (IResource) object;
				cleanInvalidateObjects(rs.getId());
				if (object instanceof IDataSource)
					clear();
				else
					updateResource(rs);
			}
		}
	}
}
