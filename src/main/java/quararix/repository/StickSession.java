package quararix.repository;

import org.hibernate.Session;

/**
 * A session held open across several DAO calls: HibernateUtil.currentStickSession puts it in the
 * thread's slot, where closeSession leaves it alone until closeStickSession or rollbackStickSession
 * unwraps it. Every call goes to the wrapped session.
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public class StickSession implements Session {
	private static final long serialVersionUID = 1L;

	final Session session;

	public StickSession(Session session) {
		this.session = session;
	}

	public boolean contains(java.lang.Object p0) {
		return session.contains(p0);
	}
	public boolean isConnected() {
		return session.isConnected();
	}
	public boolean isDefaultReadOnly() {
		return session.isDefaultReadOnly();
	}
	public boolean isDirty() throws org.hibernate.HibernateException {
		return session.isDirty();
	}
	public boolean isFetchProfileEnabled(java.lang.String p0) throws org.hibernate.UnknownProfileException {
		return session.isFetchProfileEnabled(p0);
	}
	public boolean isOpen() {
		return session.isOpen();
	}
	public boolean isReadOnly(java.lang.Object p0) {
		return session.isReadOnly(p0);
	}
	public java.io.Serializable getIdentifier(java.lang.Object p0) throws org.hibernate.HibernateException {
		return session.getIdentifier(p0);
	}
	public java.io.Serializable save(java.lang.Object p0) throws org.hibernate.HibernateException {
		return session.save(p0);
	}
	public java.io.Serializable save(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		return session.save(p0, p1);
	}
	public java.lang.Object get(java.lang.Class p0, java.io.Serializable p1) throws org.hibernate.HibernateException {
		return session.get(p0, p1);
	}
	public java.lang.Object get(java.lang.Class p0, java.io.Serializable p1, org.hibernate.LockMode p2) throws org.hibernate.HibernateException {
		return session.get(p0, p1, p2);
	}
	public java.lang.Object get(java.lang.Class p0, java.io.Serializable p1, org.hibernate.LockOptions p2) throws org.hibernate.HibernateException {
		return session.get(p0, p1, p2);
	}
	public java.lang.Object get(java.lang.String p0, java.io.Serializable p1) throws org.hibernate.HibernateException {
		return session.get(p0, p1);
	}
	public java.lang.Object get(java.lang.String p0, java.io.Serializable p1, org.hibernate.LockMode p2) throws org.hibernate.HibernateException {
		return session.get(p0, p1, p2);
	}
	public java.lang.Object get(java.lang.String p0, java.io.Serializable p1, org.hibernate.LockOptions p2) throws org.hibernate.HibernateException {
		return session.get(p0, p1, p2);
	}
	public java.lang.Object load(java.lang.Class p0, java.io.Serializable p1) throws org.hibernate.HibernateException {
		return session.load(p0, p1);
	}
	public java.lang.Object load(java.lang.Class p0, java.io.Serializable p1, org.hibernate.LockMode p2) throws org.hibernate.HibernateException {
		return session.load(p0, p1, p2);
	}
	public java.lang.Object load(java.lang.Class p0, java.io.Serializable p1, org.hibernate.LockOptions p2) throws org.hibernate.HibernateException {
		return session.load(p0, p1, p2);
	}
	public java.lang.Object load(java.lang.String p0, java.io.Serializable p1) throws org.hibernate.HibernateException {
		return session.load(p0, p1);
	}
	public java.lang.Object load(java.lang.String p0, java.io.Serializable p1, org.hibernate.LockMode p2) throws org.hibernate.HibernateException {
		return session.load(p0, p1, p2);
	}
	public java.lang.Object load(java.lang.String p0, java.io.Serializable p1, org.hibernate.LockOptions p2) throws org.hibernate.HibernateException {
		return session.load(p0, p1, p2);
	}
	public java.lang.Object merge(java.lang.Object p0) throws org.hibernate.HibernateException {
		return session.merge(p0);
	}
	public java.lang.Object merge(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		return session.merge(p0, p1);
	}
	public java.lang.String getEntityName(java.lang.Object p0) throws org.hibernate.HibernateException {
		return session.getEntityName(p0);
	}
	public java.sql.Connection close() throws org.hibernate.HibernateException {
		return session.close();
	}
	public java.sql.Connection connection() throws org.hibernate.HibernateException {
		return session.connection();
	}
	public java.sql.Connection disconnect() throws org.hibernate.HibernateException {
		return session.disconnect();
	}
	public org.hibernate.CacheMode getCacheMode() {
		return session.getCacheMode();
	}
	public org.hibernate.Criteria createCriteria(java.lang.Class p0) {
		return session.createCriteria(p0);
	}
	public org.hibernate.Criteria createCriteria(java.lang.Class p0, java.lang.String p1) {
		return session.createCriteria(p0, p1);
	}
	public org.hibernate.Criteria createCriteria(java.lang.String p0) {
		return session.createCriteria(p0);
	}
	public org.hibernate.Criteria createCriteria(java.lang.String p0, java.lang.String p1) {
		return session.createCriteria(p0, p1);
	}
	public org.hibernate.EntityMode getEntityMode() {
		return session.getEntityMode();
	}
	public org.hibernate.Filter enableFilter(java.lang.String p0) {
		return session.enableFilter(p0);
	}
	public org.hibernate.Filter getEnabledFilter(java.lang.String p0) {
		return session.getEnabledFilter(p0);
	}
	public org.hibernate.FlushMode getFlushMode() {
		return session.getFlushMode();
	}
	public org.hibernate.LobHelper getLobHelper() {
		return session.getLobHelper();
	}
	public org.hibernate.LockMode getCurrentLockMode(java.lang.Object p0) throws org.hibernate.HibernateException {
		return session.getCurrentLockMode(p0);
	}
	public org.hibernate.Query createFilter(java.lang.Object p0, java.lang.String p1) throws org.hibernate.HibernateException {
		return session.createFilter(p0, p1);
	}
	public org.hibernate.Query createQuery(java.lang.String p0) throws org.hibernate.HibernateException {
		return session.createQuery(p0);
	}
	public org.hibernate.Query getNamedQuery(java.lang.String p0) throws org.hibernate.HibernateException {
		return session.getNamedQuery(p0);
	}
	public org.hibernate.SQLQuery createSQLQuery(java.lang.String p0) throws org.hibernate.HibernateException {
		return session.createSQLQuery(p0);
	}
	public org.hibernate.Session getSession(org.hibernate.EntityMode p0) {
		return session.getSession(p0);
	}
	public org.hibernate.Session.LockRequest buildLockRequest(org.hibernate.LockOptions p0) {
		return session.buildLockRequest(p0);
	}
	public org.hibernate.SessionFactory getSessionFactory() {
		return session.getSessionFactory();
	}
	public org.hibernate.Transaction beginTransaction() throws org.hibernate.HibernateException {
		return session.beginTransaction();
	}
	public org.hibernate.Transaction getTransaction() {
		return session.getTransaction();
	}
	public org.hibernate.TypeHelper getTypeHelper() {
		return session.getTypeHelper();
	}
	public org.hibernate.stat.SessionStatistics getStatistics() {
		return session.getStatistics();
	}
	public void cancelQuery() throws org.hibernate.HibernateException {
		session.cancelQuery();
	}
	public void clear() {
		session.clear();
	}
	public void delete(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.delete(p0);
	}
	public void delete(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		session.delete(p0, p1);
	}
	public void disableFetchProfile(java.lang.String p0) throws org.hibernate.UnknownProfileException {
		session.disableFetchProfile(p0);
	}
	public void disableFilter(java.lang.String p0) {
		session.disableFilter(p0);
	}
	public void doWork(org.hibernate.jdbc.Work p0) throws org.hibernate.HibernateException {
		session.doWork(p0);
	}
	public void enableFetchProfile(java.lang.String p0) throws org.hibernate.UnknownProfileException {
		session.enableFetchProfile(p0);
	}
	public void evict(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.evict(p0);
	}
	public void flush() throws org.hibernate.HibernateException {
		session.flush();
	}
	public void load(java.lang.Object p0, java.io.Serializable p1) throws org.hibernate.HibernateException {
		session.load(p0, p1);
	}
	public void lock(java.lang.Object p0, org.hibernate.LockMode p1) throws org.hibernate.HibernateException {
		session.lock(p0, p1);
	}
	public void lock(java.lang.String p0, java.lang.Object p1, org.hibernate.LockMode p2) throws org.hibernate.HibernateException {
		session.lock(p0, p1, p2);
	}
	public void persist(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.persist(p0);
	}
	public void persist(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		session.persist(p0, p1);
	}
	public void reconnect() throws org.hibernate.HibernateException {
		session.reconnect();
	}
	public void reconnect(java.sql.Connection p0) throws org.hibernate.HibernateException {
		session.reconnect(p0);
	}
	public void refresh(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.refresh(p0);
	}
	public void refresh(java.lang.Object p0, org.hibernate.LockMode p1) throws org.hibernate.HibernateException {
		session.refresh(p0, p1);
	}
	public void refresh(java.lang.Object p0, org.hibernate.LockOptions p1) throws org.hibernate.HibernateException {
		session.refresh(p0, p1);
	}
	public void replicate(java.lang.Object p0, org.hibernate.ReplicationMode p1) throws org.hibernate.HibernateException {
		session.replicate(p0, p1);
	}
	public void replicate(java.lang.String p0, java.lang.Object p1, org.hibernate.ReplicationMode p2) throws org.hibernate.HibernateException {
		session.replicate(p0, p1, p2);
	}
	public void saveOrUpdate(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.saveOrUpdate(p0);
	}
	public void saveOrUpdate(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		session.saveOrUpdate(p0, p1);
	}
	public void setCacheMode(org.hibernate.CacheMode p0) {
		session.setCacheMode(p0);
	}
	public void setDefaultReadOnly(boolean p0) {
		session.setDefaultReadOnly(p0);
	}
	public void setFlushMode(org.hibernate.FlushMode p0) {
		session.setFlushMode(p0);
	}
	public void setReadOnly(java.lang.Object p0, boolean p1) {
		session.setReadOnly(p0, p1);
	}
	public void update(java.lang.Object p0) throws org.hibernate.HibernateException {
		session.update(p0);
	}
	public void update(java.lang.String p0, java.lang.Object p1) throws org.hibernate.HibernateException {
		session.update(p0, p1);
	}
}
