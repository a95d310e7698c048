/*
 * Wraps a Hibernate Session so that one session can serve several DAO calls in a row. Each method
 * forwards to the wrapped session with the same arguments and returns its result unchanged, adding
 * no state or checks of its own. The same wrapped session serves every call until the wrapper is
 * removed, so any setting, cached entity or pending change made by one call is seen by the next.
 * The wrapper's type is what marks the session as stick, and the wrapped object is reached through
 * the session field.
 */
package quararix.repository;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.UnknownProfileException;
import org.hibernate.jdbc.Work;
import org.hibernate.stat.SessionStatistics;

/**
 * A session held open across several DAO calls: HibernateUtil.currentStickSession puts it in the
 * thread's slot, where closeSession leaves it alone until closeStickSession or rollbackStickSession
 * unwraps it. Every call goes to the wrapped session.
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public class StickSession implements Session {
	// Session is Serializable, so the wrapper declares its own serial version; serializing the
	// wrapper also writes out the wrapped session.
	private static final long serialVersionUID = 1L;

	// Package-private and final: code in quararix.repository can read the wrapped session
	// directly, and it never changes during the wrapper's lifetime.
	final Session session;

	// No null check is made here; a null session surfaces as a NullPointerException at the first
	// forwarded call.
	public StickSession(Session session) {
		this.session = session;
	}

	public boolean contains(Object object) {
		return session.contains(object);
	}
	public boolean isConnected() {
		return session.isConnected();
	}
	public boolean isDefaultReadOnly() {
		return session.isDefaultReadOnly();
	}
	public boolean isDirty() throws HibernateException {
		return session.isDirty();
	}
	public boolean isFetchProfileEnabled(String name) throws UnknownProfileException {
		return session.isFetchProfileEnabled(name);
	}
	public boolean isOpen() {
		return session.isOpen();
	}
	public boolean isReadOnly(Object entityOrProxy) {
		return session.isReadOnly(entityOrProxy);
	}
	public Serializable getIdentifier(Object object) throws HibernateException {
		return session.getIdentifier(object);
	}
	public Serializable save(Object object) throws HibernateException {
		return session.save(object);
	}
	public Serializable save(String entityName, Object object) throws HibernateException {
		return session.save(entityName, object);
	}
	// get returns null when no row has that id. The load overloads below may instead return an
	// uninitialized proxy that fails only on first access. Both go through the shared session's
	// first-level cache.
	public Object get(Class clazz, Serializable id) throws HibernateException {
		return session.get(clazz, id);
	}
	public Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
		return session.get(clazz, id, lockMode);
	}
	public Object get(Class clazz, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.get(clazz, id, lockOptions);
	}
	public Object get(String entityName, Serializable id) throws HibernateException {
		return session.get(entityName, id);
	}
	public Object get(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return session.get(entityName, id, lockMode);
	}
	public Object get(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.get(entityName, id, lockOptions);
	}
	public Object load(Class theClass, Serializable id) throws HibernateException {
		return session.load(theClass, id);
	}
	public Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
		return session.load(theClass, id, lockMode);
	}
	public Object load(Class theClass, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.load(theClass, id, lockOptions);
	}
	public Object load(String entityName, Serializable id) throws HibernateException {
		return session.load(entityName, id);
	}
	public Object load(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return session.load(entityName, id, lockMode);
	}
	public Object load(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.load(entityName, id, lockOptions);
	}
	// merge copies the given object's state onto the persistent instance and returns that
	// instance; the argument itself stays detached.
	public Object merge(Object object) throws HibernateException {
		return session.merge(object);
	}
	public Object merge(String entityName, Object object) throws HibernateException {
		return session.merge(entityName, object);
	}
	public String getEntityName(Object object) throws HibernateException {
		return session.getEntityName(object);
	}
	// close is forwarded like every other call, so it ends the wrapped session for everyone
	// sharing it. Callers that need the session to stay open must not call close on the wrapper.
	public Connection close() throws HibernateException {
		return session.close();
	}
	// Returns the JDBC connection of the wrapped session; statements run on it share that
	// connection and any transaction begun on it.
	public Connection connection() throws HibernateException {
		return session.connection();
	}
	// disconnect releases the session's connection while keeping its state; reconnect below
	// attaches a connection again before further work.
	public Connection disconnect() throws HibernateException {
		return session.disconnect();
	}
	public CacheMode getCacheMode() {
		return session.getCacheMode();
	}
	public Criteria createCriteria(Class persistentClass) {
		return session.createCriteria(persistentClass);
	}
	public Criteria createCriteria(Class persistentClass, String alias) {
		return session.createCriteria(persistentClass, alias);
	}
	public Criteria createCriteria(String entityName) {
		return session.createCriteria(entityName);
	}
	public Criteria createCriteria(String entityName, String alias) {
		return session.createCriteria(entityName, alias);
	}
	public EntityMode getEntityMode() {
		return session.getEntityMode();
	}
	public Filter enableFilter(String filterName) {
		return session.enableFilter(filterName);
	}
	public Filter getEnabledFilter(String filterName) {
		return session.getEnabledFilter(filterName);
	}
	public FlushMode getFlushMode() {
		return session.getFlushMode();
	}
	public LobHelper getLobHelper() {
		return session.getLobHelper();
	}
	public LockMode getCurrentLockMode(Object object) throws HibernateException {
		return session.getCurrentLockMode(object);
	}
	public Query createFilter(Object collection, String queryString) throws HibernateException {
		return session.createFilter(collection, queryString);
	}
	// Queries and criteria created here are bound to the wrapped session, so they run on its
	// connection and see its cached entities.
	public Query createQuery(String queryString) throws HibernateException {
		return session.createQuery(queryString);
	}
	public Query getNamedQuery(String queryName) throws HibernateException {
		return session.getNamedQuery(queryName);
	}
	public SQLQuery createSQLQuery(String queryString) throws HibernateException {
		return session.createSQLQuery(queryString);
	}
	// The child session returned here is not wrapped, so code that checks for this type does not
	// recognize it as stick.
	public Session getSession(EntityMode entityMode) {
		return session.getSession(entityMode);
	}
	public Session.LockRequest buildLockRequest(LockOptions lockOptions) {
		return session.buildLockRequest(lockOptions);
	}
	public SessionFactory getSessionFactory() {
		return session.getSessionFactory();
	}
	// Transactions begun here belong to the shared session, so the changes of several DAO calls
	// can commit or roll back together.
	public Transaction beginTransaction() throws HibernateException {
		return session.beginTransaction();
	}
	public Transaction getTransaction() {
		return session.getTransaction();
	}
	public TypeHelper getTypeHelper() {
		return session.getTypeHelper();
	}
	public SessionStatistics getStatistics() {
		return session.getStatistics();
	}
	// cancelQuery stops whatever query the shared session is running, whichever call started it.
	public void cancelQuery() throws HibernateException {
		session.cancelQuery();
	}
	// clear detaches every entity the shared session holds, including those loaded by earlier
	// calls, and drops their unflushed changes.
	public void clear() {
		session.clear();
	}
	public void delete(Object object) throws HibernateException {
		session.delete(object);
	}
	public void delete(String entityName, Object object) throws HibernateException {
		session.delete(entityName, object);
	}
	public void disableFetchProfile(String name) throws UnknownProfileException {
		session.disableFetchProfile(name);
	}
	public void disableFilter(String filterName) {
		session.disableFilter(filterName);
	}
	public void doWork(Work work) throws HibernateException {
		session.doWork(work);
	}
	public void enableFetchProfile(String name) throws UnknownProfileException {
		session.enableFetchProfile(name);
	}
	// evict detaches just one object, so the shared session stops tracking later changes to it.
	public void evict(Object object) throws HibernateException {
		session.evict(object);
	}
	// flush writes the pending changes of every call made through the shared session so far, not
	// only those of the current caller.
	public void flush() throws HibernateException {
		session.flush();
	}
	// This load overload copies the row's state into the given instance instead of returning a new
	// object.
	public void load(Object object, Serializable id) throws HibernateException {
		session.load(object, id);
	}
	public void lock(Object object, LockMode lockMode) throws HibernateException {
		session.lock(object, lockMode);
	}
	public void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
		session.lock(entityName, object, lockMode);
	}
	public void persist(Object object) throws HibernateException {
		session.persist(object);
	}
	public void persist(String entityName, Object object) throws HibernateException {
		session.persist(entityName, object);
	}
	public void reconnect() throws HibernateException {
		session.reconnect();
	}
	public void reconnect(Connection connection) throws HibernateException {
		session.reconnect(connection);
	}
	public void refresh(Object object) throws HibernateException {
		session.refresh(object);
	}
	public void refresh(Object object, LockMode lockMode) throws HibernateException {
		session.refresh(object, lockMode);
	}
	public void refresh(Object object, LockOptions lockOptions) throws HibernateException {
		session.refresh(object, lockOptions);
	}
	public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
		session.replicate(object, replicationMode);
	}
	public void replicate(String entityName, Object object, ReplicationMode replicationMode) throws HibernateException {
		session.replicate(entityName, object, replicationMode);
	}
	// saveOrUpdate lets Hibernate choose between insert and update, depending on whether it judges
	// the object unsaved.
	public void saveOrUpdate(Object object) throws HibernateException {
		session.saveOrUpdate(object);
	}
	public void saveOrUpdate(String entityName, Object object) throws HibernateException {
		session.saveOrUpdate(entityName, object);
	}
	public void setCacheMode(CacheMode cacheMode) {
		session.setCacheMode(cacheMode);
	}
	public void setDefaultReadOnly(boolean readOnly) {
		session.setDefaultReadOnly(readOnly);
	}
	// Flush mode, cache mode and read-only defaults set through these setters stay on the shared
	// session and apply to later calls until changed back.
	public void setFlushMode(FlushMode flushMode) {
		session.setFlushMode(flushMode);
	}
	public void setReadOnly(Object entityOrProxy, boolean readOnly) {
		session.setReadOnly(entityOrProxy, readOnly);
	}
	public void update(Object object) throws HibernateException {
		session.update(object);
	}
	public void update(String entityName, Object object) throws HibernateException {
		session.update(entityName, object);
	}
}
