/*
 * Declares the data-access contract a framework module offers. It covers lookup by entity name,
 * saving, updating and deleting objects, named queries, explicit transaction control, repository
 * backup and restore, and access to the JDBC connection and Hibernate annotation configuration.
 * Code that changes pooled resources reports it through notifyPoolResourceChanged, and listeners
 * join through registerObjectPoolChangeListener.
 */
package quararix.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.cfg.AnnotationConfiguration;

import quararix.framework.IFramework;
import quararix.framework.IModule;

public interface IDAOModule extends IModule{

    boolean isRestoring();
	void addPOJOClass(Class clazz);
    List findAll(String entityName);
    List findAllOrderByName(String entityName);
    Object load(String entityName,Serializable id);
    Serializable save(Object object);
    void update(Object object);
    void updateAll(Collection objects);
    void deleteById(String entityName,Serializable id);
    public void delete(Object object);
    
    public void doStart();
    /**
     * TransactionListener in this package forwards framework commit and rollback callbacks to
     * doCommit and doRollback.
     */
    public void doCommit();
    public void doRollback();
    
    public Object findByNamedQueryUnique(String queryName, Object ... params);
    List findByNamedQuery(String queryName, Object ... params);
    List findByNamedQueryLimit(String queryName,int length,Object ... params);
    public int executeNamedQuery(String queryName, Object ... params);
    
    public Object createQuery(String hql);
    public void flush();
    
    public void beginTransaction();
    
    public Serializable getIdentifier(Object entity);
    
    void backupRepository(OutputStream currentout,String password) throws Exception;
    void restoreRepository(InputStream currentin) throws Exception;
    IRepository getRepository();
    void deleteAll(java.util.List objects);
    Map<String,String> getDBVersion();
    void exportManualIndex(OutputStream out) throws Exception;
    void exportDbFunctions(OutputStream out) throws Exception;
    
    Connection getConnection();
    /**
     * Listeners registered here implement update and delete callbacks that receive the affected
     * object.
     */
    void registerObjectPoolChangeListener(IObjectPoolChangeListener listener);
    void notifyPoolResourceChanged(IResource resource);
    void refresh(Object object);
    
    public Class loadClass(java.lang.String className) throws java.lang.ClassNotFoundException;
    public AnnotationConfiguration getHibernateAnnotationConfiguration();
    void addBackupTables(Collection<BackupTable> addBackupTables);
	public IFramework getFramework();
}
