/*
 * Keeps one static Hibernate configuration and SessionFactory, and gives each thread its own
 * session through a ThreadLocal slot. addPOJOClass registers entity classes on the configuration.
 * buildSessionFactory then adds cache, connection, repository and dialect settings and builds the
 * factory once. currentSession opens the thread's session lazily and begins its transaction, while
 * closeSession or rollbackSession ends it, closes it and empties the slot. A StickSession wrapper
 * in the slot makes those close calls do nothing until closeStickSession or rollbackStickSession
 * unwraps it.
 */
package quararix.repository;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

import quararix.QuararixException;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.util.DBType;

/**
 * HibernateUtil
 * 
 * 
 */
public class HibernateUtil
{
	private static final Logger log = Logger.getLogger(HibernateUtil.class);
	/**
	 * destroyAndClearCFG replaces this with a fresh instance; until then, classes and properties
	 * set on it accumulate across calls.
	 */
	private static AnnotationConfiguration cfg = new AnnotationConfiguration();

	private HibernateUtil()
	{
	}

	// 线程变量sessionLocal，它保存了session的值，即当前线程的session
	private static ThreadLocal<Session> sessionLocal = new ThreadLocal<Session>();

	/**
	 * Null until buildSessionFactory succeeds, and null again after destroy; while it is null,
	 * currentSession stores and returns null.
	 */
	private static SessionFactory sessionFactory;

	/**
	 * current session
	 * 
	 * @return Session
	 * @throws HibernateException
	 *             the hibernate exception
	 */
	public static Session currentSession() throws HibernateException
	{
		// 如果线程变量sessionLocal值为null(不存在)或它关联的对象不为null但是isOpen()不为true(失效)
		Session session = sessionLocal.get();
		if (session == null || !session.isOpen())
		{
			// 如果sessionFactory为null
			session = (sessionFactory != null) ? sessionFactory.openSession() : null;
			// 设置线程变量的值，也就是session
			sessionLocal.set(session);
		}
		// session 不为null， 判断当前线程的transaction是否有效
		if (session != null)
		{
			Transaction tran = null;
			try
			{
				// getTransaction may throw TransactionException. When its cause is a
				// ConfigurationException whose own cause is NameNotFoundException, tran stays null
				// and the session is returned with no transaction begun.
				tran = session.getTransaction();
			}
			catch(TransactionException ex)
			{
				boolean nameNotFound = false;
				if(ex.getCause() instanceof ConfigurationException)
				{
					if(((ConfigurationException)ex.getCause()).getCause() instanceof NameNotFoundException)
					{
						nameNotFound = true;
					}
				}
				// 没有配置 java:comp/UserTransaction 时(NameNotFoundException)不抛出异常，其他异常照常抛出
				if(!nameNotFound)
				{
					throw ex;						
				}
			}
			
			// 得到当前session的事务，如果这个tran无效，则设置这个事务开始
			if(tran != null &&!tran.isActive())
			{
				try
				{
					// Begins a transaction when none is active, so callers normally get a session
					// already inside one; a failure is reported as CONNECTION_POOL_NOT_INITIAL.
					tran.begin();
				}
				catch (HibernateException e)
				{
					throw new QuararixException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
				}
			}
		}
		return session;
	}

	/**
	 * get current session
	 */
	public static Session currentSessionWithTransaction()
			throws HibernateException
	{
		return currentSession();
	}

	/**
	 * get current stick session
	 */
	public static Session currentStickSession() throws HibernateException
	{
		Session session = currentSession();
		// A stored wrapper is returned unchanged. Otherwise the wrapper goes into the slot so that
		// later closeSession calls on this thread return early, and this call returns the plain
		// session.
		if(session instanceof StickSession)
		{
			return session;
		}
		else
		{
			StickSession stick = new StickSession(session);
			sessionLocal.set(stick);
		}			
		return session;
	}
	/**
	 * @api {JAVA} HibernateUtil.closeStickSession 关闭StickSession
	 * @apiName closeStickSession
	 * @apiGroup Bof
	 * @apiParam ##
	 * @apiParamExample 示例:
	 *   public void setAuthorsByUserName(String rosourceUserName, String rosourceUserId, Set<String> extraUserIds, Map<String, Integer> authMap)
	 *   {
	 *   	...
	 *   	BaseUserAuthorizationDAO.getInstance().setAllAuthToUser(rosourceUserName, rosourceUserId, authMap);
	 *
	 *   	HibernateUtil.closeStickSession();
	 *       AuthorizationCacheManager.getInstance().refreshAuthorizations();
	 *       ...
	 *   }
	*/
	public static void closeStickSession()
	{
		Session session = sessionLocal.get();
		if (session instanceof StickSession)
		{
			// The wrapped session has to go back first, because closeSession skips anything that
			// is still a StickSession; without this step nothing would be committed or closed.
			sessionLocal.set(((StickSession) session).session);
		}
		closeSession();
	}
	/**
	 * rollback StickSession
	 */
	public static void rollbackStickSession()
	{
		Session session = sessionLocal.get();
		if (session instanceof StickSession)
		{
			// Unwraps for the same reason as closeStickSession, then rolls back and closes instead
			// of committing.
			sessionLocal.set(((StickSession) session).session);
		}
		rollbackSession();
	}

	/**
	 * destroy
	 * 
	 * @throws HibernateException
	 *             the hibernate exception
	 */
	public static void destroy() throws HibernateException
	{
		// 首先检查sessionFactory是否为null,若不为null则关闭它
		if (sessionFactory != null)
		{
			sessionFactory.close();
			// Clearing the field lets a later buildSessionFactory build a new factory; otherwise
			// its null check skips the build.
			sessionFactory = null;
		}
	}

	/**
	 * Clear the config in session factory
	 * 
	 * @throws HibernateException
	 *             the hibernate exception
	 */
	public static void destroyAndClearCFG() throws HibernateException
	{
		destroy();
		// The new configuration has no registered classes or properties, so the addPOJOClass calls
		// must be repeated before the next build.
		cfg = new AnnotationConfiguration();
	}

	/**
	 * close session
	 * 
	 * @throws HibernateException
	 *             the hibernate exception
	 */
	public static void closeSession() throws HibernateException
	{
		closeSession(true);
	}
	
	public static void rollbackSession() {
		closeSession(false);
	}
	/**
	 * close session
	 * 
	 * @throws HibernateException
	 *             the hibernate exception
	 */
	@SuppressWarnings("deprecation")
	protected static void closeSession(boolean commit) throws HibernateException
	{
		Session session = sessionLocal.get();
		if (session instanceof StickSession)
		{
			return;
		}
		if (session != null && session.isOpen())
		{
			try{
				Transaction tran = null;
				try
				{
					tran = session.getTransaction();
				}
				catch(TransactionException ex)
				{	
					boolean nameNotFound = false;
					if(ex.getCause() instanceof ConfigurationException)
					{
						if(((ConfigurationException)ex.getCause()).getCause() instanceof NameNotFoundException)
						{
							nameNotFound = true;
						}
					}
					// 没有配置 java:comp/UserTransaction 时(NameNotFoundException)不抛出异常，其他异常照常抛出
					if(!nameNotFound)
					{
						throw ex;						
					}
				}
				// Only an active transaction is ended: the commit flag picks commit for
				// closeSession and rollback for rollbackSession.
				if (tran != null && tran.isActive())
				{
					try
					{
						if(commit)
						{
							tran.commit();
						}else
						{
							tran.rollback();
						}
					}
					catch(HibernateException e)
					{
						throw new QuararixException(DAOErrorCode.HIBERNATE_EXCEPTION, e);
					}
					finally
					{
						// If commit threw and left the transaction active, it is rolled back so it
						// is not left open when the session closes.
						if(tran.isActive())
						{
							tran.rollback();
						}
					}
				}
				if (session.isOpen())
					session.close();
			}finally{
				// Runs even when ending the transaction throws, so the slot is emptied and the
				// next currentSession on this thread opens a new session.
				sessionLocal.set(null);
				if (session.isOpen())
					session.close();
			}
		}
	}

	/**
	 * Get the AnnotationConfiguration
	 * 
	 * @return ac
	 */
	public static AnnotationConfiguration getCfg()
	{
		return cfg;
	}

	/**
	 * @return the sessionFactory
	 */
	public static SessionFactory getSessionFactory()
	{
		return sessionFactory;
	}

	/**
	 * Build a SessionFactory
	 */
	@SuppressWarnings("unchecked")
	public static void buildSessionFactory()
	{
		// Points Hibernate at this package's EhCacheProvider, so a running manager holding
		// BOF_OBJECT_POOL_CACHE is reused.
		cfg.setProperty("hibernate.cache.provider_class", EhCacheProvider.class.getName());
		if(null != DAOModule.getInstance().getCacheProviderConfigUrl())
		{
			cfg.setProperty("hibernate.cache.provider_configuration_file_resource_path",
					DAOModule.getInstance().getCacheProviderConfigUrl().toString());
		}
		
		// Set a implementation class:ConnectionProvider
		cfg.setProperty("hibernate.connection.provider_class", RepositoryConnectionProvider.class.getName());
		cfg.setProperty("hibernate.cache.use_query_cache", "true");
		// Repository properties are applied after the defaults and override them. For example,
		// hibernate.cache.use_query_cache=false replaces the true set above, but a
		// hibernate.dialect entry is overwritten by the switch below.
		if(DAOModule.getInstance().getRepository().getHibernate() != null){
			Map<String, String> props = DAOModule.getInstance().getRepository().getHibernate();
			for(Map.Entry<String, String> entry : props.entrySet()){
				cfg.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// Set a dialect
		DBType type = DAOModule.getInstance().getRepository().getDatabaseType();
		// Several types share a dialect: DB2_V9 uses DB2Dialect, SHENTONG uses OracleDialect, and
		// GBASE8S_V84 and GBASE8T use InformixDialect. Any type not listed throws
		// REPOSITORY_UNSUPPORT_TYPE with its name.
		switch (type)
		{
			case DB2_V9:
			case DB2:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2Dialect");
				break;
			case DB2_400:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2400Dialect");
				break;
			case SYBASE:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SybaseDialect");
				break;
			case ORACLE:
			case ORACLE_OCI:
			case SHENTONG:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
				break;
			case MSSQL:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
				break;
			case MYSQL:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLInnoDBDialect");
				break;
			case INFORMIX:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.InformixDialect");
				break;
			case HSQL:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
				break;
			case KINGBASE:
			case KINGBASE_V8:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.KingbaseDialect");
				break;
			case DAMENG:
			case DAMENG_V6:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DmDialect");
				break;
			case H2:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
				break;
			case GBASE8S_V84:
			case GBASE8T:
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.InformixDialect");
				break;
			default:
				throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE).setDetail(type.name());
		}
		// The properties above are set on every call, but the factory is built only once, so later
		// calls change only the configuration and not a factory already built.
		if (sessionFactory == null)
		{
			try
			{
				// 已有映射类时清空待注册的注解类，避免重复注册
				// Hibernate 3.6 keeps the pending annotated classes in the configuration's metadata queue
				Field queue = Configuration.class.getDeclaredField("metadataSourceQueue");
				queue.setAccessible(true);
				Field annotatedClasses = queue.getType().getDeclaredField("annotatedClasses");
				annotatedClasses.setAccessible(true);
				List<?> annotatedClassList = (List) annotatedClasses.get(queue.get(cfg));
				Field classes = Configuration.class.getDeclaredField("classes");
				classes.setAccessible(true);
				Map<?, ?> classMap = (Map) classes.get(cfg);
				// The pending list is cleared only when both collections hold entries; if either
				// one is empty, the pending classes are registered by the build.
				if(annotatedClassList.size() > 0 && classMap.size() > 0)
				{
					annotatedClassList.clear();
				}
				sessionFactory = cfg.buildSessionFactory();
			}
			catch(QuararixException e)
			{
				// QuararixException is rethrown as is so its own error code is kept; every other
				// failure is wrapped.
				throw e;
			}
			catch (Exception e)
			{
				throw new QuararixException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void addPOJOClass(Class clz)
	{
		// Only a factory built after this call maps the class, because buildSessionFactory does
		// not rebuild an existing one.
		cfg.addAnnotatedClass(clz);
	}
	
	public static void flush()
	{
		Session session = sessionLocal.get();
		// Does nothing when this thread has no session, and never opens one.
		if(session != null)
		{
			session.flush();
		}
	}
}
