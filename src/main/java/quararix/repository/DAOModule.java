/*
 * Serves as the single shared data-access entry point. activate loads common and repository
 * settings from the framework XML. postActivate then runs repository upgrades, builds the
 * Hibernate session factory, checks license and cluster limits, saves operation logs queued
 * earlier, and opens and closes the configured number of repository connections. The CRUD and
 * named-query methods then use HibernateUtil's current session, and objects implementing
 * IObjectPoolNotifier send update and delete events to the registered pool listeners. Commit and
 * rollback notify DAO listeners first and then close the session.
 */
package quararix.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Order;
import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.connectionpool.IConnectionInfo;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IModule;
import quararix.framework.IPostActivator;
import quararix.framework.IReActivator;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.DbUtil;
import quararix.util.PropertiesUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class DAOModule implements IDAOModule, IPostActivator, IFrameworkAware, IReActivator {

	private static final Logger log = Logger.getLogger(DAOModule.class);

	/**
	 * Eager static instance returned by getInstance; the protected constructor keeps other
	 * packages from creating their own.
	 */
	private static DAOModule daoModule = new DAOModule();

	/**
	 * When set, loadClass uses this loader and postActivate installs it as the thread context
	 * loader while building the session factory.
	 */
	public static ClassLoader classLoader;
	
	/**
	 * Cache from class name to loaded class; reads take no lock, and writes replace the whole map
	 * under a lock so a reader sees either the old map or the new one.
	 */
	private static Map<String, Class<?>> loadedClasses = new ConcurrentHashMap<String, Class<?>>();

	private Set<BackupTable> backupTables = new HashSet<BackupTable>();

	private Repository repository;
	
	private List<IDAOListener> daoListeners = new ArrayList<IDAOListener>();
	
	/**
	 * True only while restoreRepository runs; it is reset in a finally block.
	 */
	private boolean restoring;
	
	/**
	 * Guards both pending log lists below, which addOperationLog, addOperationLogDetail and
	 * postActivate share.
	 */
	private final Object OP_LOG_LOCK = new Object(); 

	/**
	 * Logs queued by addOperationLog; postActivate is the only method here that drains and saves
	 * them.
	 */
	private List<OperationLog> operationLogs = new ArrayList<OperationLog>();
	
	private List<OperationLogDetail> operationLogDetails = new ArrayList<OperationLogDetail>();
	
	

	private IFramework framework;

	/**
	 * Null means every module known to the framework, both here and in getModulesToUpgrade.
	 */
	private List<IModule> modulesToUpgrade;

	protected DAOModule() {
	}
	
	/**
	 * Pool listeners; each notification loops over a copy, so a listener that registers another
	 * during a callback does not break the loop.
	 */
	private List<IObjectPoolChangeListener> listeners = new ArrayList<IObjectPoolChangeListener>();

	public static DAOModule getInstance() {
		return daoModule;
	}
	
	public boolean isRestoring() {
		return restoring;
	}

	public void addPOJOClass(Class clz) {
		HibernateUtil.addPOJOClass(clz);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see quararix.framework.IActivator#activate()
	 */
	public void activate() {
		// Logs the JVM start arguments, each wrapped in double quotes, or "null" when the runtime
		// returns no list.
		StringBuilder logInfo = new StringBuilder();
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		if(runtimeMXBean!=null){
			logInfo.append("InputArguments:");
			List<String> args = runtimeMXBean.getInputArguments();
			if(args==null){
				logInfo.append("null");
			}else{
				for(String arg : args){
					logInfo.append('"').append(arg).append("\" ");
				}
			}
		}
		
		log.debug(logInfo.toString());
		
		// The "common" element is optional; when present its values are loaded into
		// CommonConfiguration before the repository is configured.
		Element commonElement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "common");
		if(commonElement!=null){
			XmlUtility.loadObject(commonElement, CommonConfiguration.getInstance());
		}
		
		// A fresh Repository is filled from the "dao" element, so settings from any earlier
		// instance do not carry over.
		repository = new Repository();
		Element el = framework.getFrameworkConfiguraion().getDocument().getDocumentElement();
		Element daoElement = XmlUtility.getChildElementByTagName(el, "dao");
		XmlUtility.loadObject(daoElement, repository);
		// the server's caches (CacheBuilderFactory) come from the same ehcache configuration as Hibernate's
		quararix.cache.EhCacheBuilderImpl.configXml = getCacheProviderConfigUrl();
		
		String info = repository.getConnectionInfo().toString();
		// The lazy pattern matches from "[password]=" to the next ";[", so
		// "[user]=a;[password]=x;[url]=b" is logged as "[user]=a;[password]=********;[url]=b".
		// Only the first match is replaced, and a password with no following ";[" does not match.
		Matcher matcher = Pattern.compile("\\[password\\]=(.*?);\\[", Pattern.CASE_INSENSITIVE).matcher(info);
		StringBuffer sb = new StringBuffer();
		if(matcher.find()){
			String replacement = "[password]=********;[";
			matcher.appendReplacement(sb, replacement);
		}
		matcher.appendTail(sb);
		log.debug("Repository Info: " + sb.toString());
		
		// Registers the built-in report entity here so it is included when postActivate builds the
		// session factory.
		addPOJOClass(BuiltInReports.class);
	}

	@Override
	public void reactivate() {
		try {
			// Session close and factory teardown run under the HibernateUtil class lock; a failure
			// is only logged, so the configuration is still reloaded.
			synchronized (HibernateUtil.class) {
				HibernateUtil.closeSession();
				HibernateUtil.destroy();
			}
		} catch(Exception e) {
			log.warn(e.getMessage());
		}
		
		// Reloads only the repository settings; the common configuration and the cache config URL
		// set by activate are left as they were.
		Element el = framework.getFrameworkConfiguraion().getDocument().getDocumentElement();
		Element daoElement = XmlUtility.getChildElementByTagName(el, "dao");
		repository = new Repository();
		XmlUtility.loadObject(daoElement, repository);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see quararix.framework.IPostActivator#postActivate()
	 */
	public void postActivate() {
		String label = "upgrade repository";
		StringUtil.profile(label);
		List<IModule> modules = null;
		if(null == modulesToUpgrade)
			modules = new ArrayList<IModule>(framework.getModules().values());
		else
			modules = modulesToUpgrade;

		ServletContext context = (ServletContext)Framework.getInstance().getServletContext();
		String propFile = ConfigHelper.getInstance().getConfigPropFileName();
		String confirmUpgradeKey = CommonUtil.getInstance().getConfigKeyName(context, "confirmUpgrade");
		PropertiesUtil propUtil = new PropertiesUtil(propFile);
		// Any value other than exactly "false", including a missing key (default ""), passes true
		// as the confirm flag.
		String confirmUpgrade = propUtil.getValue(confirmUpgradeKey, "");
		// When an upgrade is pending, the framework is flagged and a handler re-runs postActivate
		// after the upgrade. The early return skips the session factory build until then.
		if(RepositoryUpgradeHelper.getInstance().upgradeRepository(modules, !"false".equals(confirmUpgrade))){
			Framework.getInstance().setNeedPreUpgrade(true);
			Framework.getInstance().setNeedUpgrade(true);
			RepositoryUpgradeHelper.getInstance().addHandler(new IUpgradeHandler(){
				@Override
			    public boolean beforeUpgrade() {
			        return true;
			    }
				@Override
			    public boolean beforePostUpgrade() {
			        return true;
			    }
				@Override
			    public boolean afterUpgrade() {
					DAOModule.getInstance().postActivate();
			        return true;
			    }
				@Override
			    public boolean afterPostUpgrade() {
			        return true;
			    }
			});
			
			return;
		}
		StringUtil.profile(label);

		label = "init hibernate";
		StringUtil.profile(label);
		
		// The context loader is swapped so Hibernate resolves entity classes through the module
		// loader; the previous loader is put back afterwards.
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader != null) {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		Map<Integer,Integer> licenseMap = FrameworkConfiguration.getInstance().getLicenseMap();
		// With no license entries the session factory is not built at all.
		if(licenseMap != null && licenseMap.size() > 0) {
			HibernateUtil.buildSessionFactory();
		}
		Thread.currentThread().setContextClassLoader(prevLoader);
		StringUtil.profile(label);
		
		// The presence of this fixed license key selects one check with a null report type;
		// otherwise each registered report type is checked. Each check runs
		// assertLicenseValid(true) in the anonymous subclass's instance initializer, so building
		// the object is the check.
		Integer reportCount = licenseMap!=null ? licenseMap.get(-1336882327) : null;
		if(reportCount != null) {
			// check if license valid
			new AbstractReportDAO<OperationLog, String>(this) {
				{
					assertLicenseValid(true);
				}
				@Override
				protected String getReportType() {
					return null;
				}
			};
		} else if (licenseMap != null && licenseMap.size() > 0) { 
			for(final String type : AbstractReportDAO.getReportTypes().keySet()) {
				// check if license valid 
				new AbstractReportDAO<OperationLog, String>(this) {
					{
						assertLicenseValid(true);
					}
					@Override
					protected String getReportType() {
						return type;
					}
				};
			}
		}

		if(licenseMap != null && licenseMap.size() > 0) {
			assertClusterValid();
		}
		
		// Copies and clears both queues under the lock, then saves outside it, so concurrent
		// addOperationLog calls never wait on database writes.
		List<OperationLog> opLogs = new ArrayList<OperationLog>();
		List<OperationLogDetail> opLogDetails = new ArrayList<OperationLogDetail>();
		synchronized(OP_LOG_LOCK) {
			opLogs.addAll(operationLogs);
			opLogDetails.addAll(operationLogDetails);
			operationLogs.clear();
			operationLogDetails.clear();
		}
		
		for(OperationLog opLog : opLogs) {
			OperationLogDAO.getInstance().save(opLog);
		}
		for(OperationLogDetail opLogDetail : opLogDetails) {
			OperationLogDetailDAO.getInstance().save(opLogDetail);
		}
		
		OperationLogModule.getInstance().addOperationLog("", "", StringUtil.getLanguageValue("Serverstartup"), StringUtil.getLanguageValue("Serverstartup"), "");
		
		// Opens up to initCount connections and stops at the first failure. For example, with 5
		// configured and the third failing, connected is 2, and only conns[0] and conns[1] are
		// closed below.
		final int count = repository.getInitCount();
		int connected = 0;
		log.debug("init " + count + " repository connections...");
		Connection[] conns = new Connection[count];
		for(int i=0;i<count;i++){
			try {
				conns[i] = DbUtil.getRepoConnection();
				connected++;
				log.debug("init NO." + (i+1));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				break;
			}
		}
		for(int i=0;i<connected; i++){
			try {
				conns[i].close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		log.debug("init " + connected + " repository connections OK!");
	}

	private void assertClusterValid() {
		Connection conn = null;
		PreparedStatement selectPreStatement = null;
		ResultSet rs = null;
		Statement createTableStatement = null;
		try {
			// FrameworkConfiguration is reached through reflection here for its instance, servlet
			// context and license map.
			Class<?> clz = Class.forName("quararix.framework.FrameworkConfiguration");
			Method getInstance = clz.getDeclaredMethod("getInstance");
			Object configuration = getInstance.invoke(null);
			
			Method getServletContext = clz.getDeclaredMethod("getContext");
			ServletContext context = (ServletContext) getServletContext.invoke(configuration);
			
			// The node id is kept in the servlet context, so later calls in the same context reuse
			// it. It is a generated UUID plus "_address_host", or the bare UUID if the local host
			// cannot be resolved.
			String uuid = (String) context.getAttribute("CLUSTER_UUID");
			if(uuid == null) {
				uuid = UUIDGenerator.generate();
				try {
					InetAddress localHost = InetAddress.getLocalHost();
					String addr = localHost.getHostAddress();
					String name = localHost.getHostName();
					uuid = uuid + "_" + addr + "_" + name;
				} catch (UnknownHostException e) {}
				context.setAttribute("CLUSTER_UUID", uuid);
			}
			DAOModule daoModule = DAOModule.getInstance();
			Repository repository = daoModule.getRepository();
			IConnectionInfo info = repository.getConnectionInfo();
			
			// A URL such as "JNDI:name" is looked up in JNDI under "name". Otherwise the driver is
			// loaded from its driver catalog, falling back to Class.forName.
			if(info.getUrl().startsWith("JNDI:")){
				InitialContext cxt = new InitialContext();
				DataSource dataSource = (DataSource) cxt.lookup(info.getUrl().substring("JNDI:".length()));
				conn = dataSource.getConnection();
			}else{
				Class<?> clazz = null;
				try{
					clazz = DynamicLoadLibManager.loadClass(info.getDriverCatalog(),info.getDriver());
				}catch(ClassNotFoundException e){
					clazz = Class.forName(info.getDriver());
				}
				
				Driver jdbcDriver = (Driver)clazz.newInstance();
				java.util.Properties prop = new java.util.Properties();
				// DYNAMIC authentication uses the dynamic credentials; otherwise a null user or
				// password is sent as an empty string.
				if(StringUtil.equals(info.getAuthenticationType(),"DYNAMIC")){
					prop.setProperty("user", info.getDynamicUser());
					prop.setProperty("password", info.getDynamicPassword());
				}else{
					prop.setProperty("user", StringUtil.nullToEmpty(info.getUser()));
					prop.setProperty("password", StringUtil.nullToEmpty(info.getPassword()));
				}
				conn = jdbcDriver.connect(info.getUrl(), prop);
			}
			int count = 0;
			try {
				// Counts other nodes whose c_time falls within the last minute. Any SQLException
				// is taken to mean t_cluster is missing, so the table is created and count stays
				// 0.
				String selectCountSql = "select count(*) from t_cluster where c_time > ? and c_id <> ? ";
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, -1);
				selectPreStatement = conn.prepareStatement(selectCountSql);
				selectPreStatement.setTimestamp(1, new Timestamp(calendar.getTime().getTime()));
				selectPreStatement.setString(2, uuid);
				rs = selectPreStatement.executeQuery();
				if(rs.next()) {
					count = rs.getInt(1);
				}
			} catch (SQLException e) {
				createTableStatement = conn.createStatement();
				String createTableSql = UpgradeHelper.getCreateSQL(info.getDriverType(), "t_cluster", 
						new String[]{"c_id","c_time"}, 
						new ValueType[]{ValueType.STRING,ValueType.DATETIME}, 
						new boolean[]{false,false}, 
						new String[]{"c_id"}); 
				createTableStatement.executeUpdate(createTableSql);
			}
			
			// Adds this node. For example, two other recent nodes give count 3, which exceeds a
			// limit of 2.
			count++;
			
			Method getLicenseMap = clz.getDeclaredMethod("getLicenseMap");
			@SuppressWarnings("unchecked")
			Map<Integer, Integer> map = (Map<Integer, Integer>) getLicenseMap.invoke(configuration);
			if(map == null) {
				map = Collections.emptyMap();
			}
			
			// The limit under this fixed license key defaults to 1 when absent; -1 returns before
			// the check and before the update thread is started.
			Integer clusterCount = map.get(888043620);
			if(clusterCount == null) {
				clusterCount = 1;
			}
			if(clusterCount == -1) {
				return;
			}
			// Waits 70 seconds, longer than the one-minute window, so rows older than the window
			// drop out of the recount; it throws only if the limit is still exceeded.
			if(count > clusterCount) {
				Thread.sleep(70 * 1000);  // 70s
				
				try {
					String selectCountSql = "select count(*) from t_cluster where c_time > ? and c_id <> ? ";
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, -1);
					selectPreStatement = conn.prepareStatement(selectCountSql);
					selectPreStatement.setTimestamp(1, new Timestamp(calendar.getTime().getTime()));
					selectPreStatement.setString(2, uuid);
					rs = selectPreStatement.executeQuery();
					if(rs.next()) {
						count = rs.getInt(1);
					}
				} catch (SQLException e) {
					createTableStatement = conn.createStatement();
					String createTableSql = UpgradeHelper.getCreateSQL(info.getDriverType(), "t_cluster", 
							new String[]{"c_id","c_time"}, 
							new ValueType[]{ValueType.STRING,ValueType.DATETIME}, 
							new boolean[]{false,false}, 
							new String[]{"c_id"}); 
					createTableStatement.executeUpdate(createTableSql);
				}
				
				count++;
				
				if(count > clusterCount) {
					QuararixException e = new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("cluster count exceed");
					// The stack trace is emptied so that only the license error and its detail are
					// reported.
					e.setStackTrace(new StackTraceElement[0]);
					throw e;
				}
			}
			
			// Any UpdateClusterThread already stored in the servlet context is interrupted, and a
			// new one is stored and started.
			UpdateClusterThread updateClusterThread = (UpdateClusterThread) context.getAttribute("UPDATE_CLUSTER_THREAD");
			if(updateClusterThread != null) {
				updateClusterThread.interrupt();
			}
			updateClusterThread = new UpdateClusterThread();
			context.setAttribute("UPDATE_CLUSTER_THREAD", updateClusterThread);
			updateClusterThread.start();
			
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		} finally {
	         // Each close has its own try, so a null or failing resource does not skip closing the
	         // others.
	         try{
	   			rs.close();
	   		}catch(Exception e){
	   		}
	         try{
	   			selectPreStatement.close();
	   		}catch(Exception e){
	   		}
	         try{
	        	 createTableStatement.close();
		   		}catch(Exception e){
		   		}
	 		if(conn != null) {
		   		try{
			   		conn.close();
			   	}catch(Exception e){}
	 		}
		}
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}
	
	public Serializable save(Object object) {
		Session session = HibernateUtil.currentSessionWithTransaction();
		// Returns null instead of an id when HibernateUtil provides no session.
		if(session == null) // nullable
			return null;
		return session.save(object);
	}
	public Class loadClass(String className) throws ClassNotFoundException {
		Class clz = loadedClasses.get(className);
		if (clz != null) {
			return clz;
		}
		// On a cache miss, the class is loaded from classLoader, or from Class.forName when none
		// is set. Two threads may both load it, and the second write simply replaces the entry.
		if (classLoader == null) {
			clz = Class.forName(className);
		}
		else {
			clz = classLoader.loadClass(className);
		}
		// Copy-on-write: the map is rebuilt with the new entry and swapped in, so readers never
		// see it half updated.
		synchronized (this) {
			Map<String, Class<?>> tmpLoadedClasses = new HashMap<String, Class<?>>(loadedClasses);
			tmpLoadedClasses.put(className, clz);
			loadedClasses = tmpLoadedClasses;
		}
		return clz;
	}

	public List findAll(String className) {
		Class klass;
		try {
			klass = loadClass(className);
		}
		catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
			// Unlike load and findAllOrderByName, a missing class is thrown as a plain
			// RuntimeException.
			throw new RuntimeException(e);
		}
		return HibernateUtil.currentSession().createCriteria(klass)
			.setCacheable(true).list();
	}

	public Object load(String className, Serializable id) {
		Class klass;
		try {
			klass = loadClass(className);
		}
		catch (ClassNotFoundException e) {
			throw new QuararixException(DAOErrorCode.POJO_CLASS_ERROR, e);
		}
		// The class is resolved before the id is checked, so a bad class name is reported first;
		// an empty string id is rejected like null.
		if (id == null || "".equals(id))
			throw new QuararixException(DAOErrorCode.DAO_ID_IS_NULL);
		return HibernateUtil.currentSession().get(klass, id);
	}

	public void deleteById(String className, Serializable id) {
		// Pool listeners see the object before the delete is issued; a missing id does nothing.
		Object obj = load(className, id);
		if (obj != null) {
			if(obj instanceof IObjectPoolNotifier){
				for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners)){
					listener.delete(obj);
				}
			}
			HibernateUtil.currentSessionWithTransaction().delete(obj);
		}
	}

	public void delete(Object obj) {
		if(obj instanceof IObjectPoolNotifier){
			for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners)){
				listener.delete(obj);
			}
		}
		// Every object reaches the session's delete, but only IObjectPoolNotifier instances are
		// announced to listeners.
		HibernateUtil.currentSessionWithTransaction().delete(obj);
	}
	
	public void notifyPoolResourceChanged(IResource obj) {
		for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners)){
			listener.update(obj);
		}
	}
	
	public void addDAOListener(IDAOListener listener) {
		daoListeners.add(listener);
	}

	/**
	 * DAO listeners run before the session is closed with true; doRollback does the same with
	 * false.
	 */
	public void doCommit() {
		for (IDAOListener listener : daoListeners) {
			listener.doCommit();
		}
		HibernateUtil.closeSession(true);
	}

	public void doRollback() {
		for (IDAOListener listener : daoListeners) {
			listener.doRollback();
		}
		HibernateUtil.closeSession(false);
	}

	public Object findByNamedQueryUnique(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName)
				.setCacheable(true);
		// Values are bound to positional parameters 0, 1 and so on, in the order given.
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.uniqueResult();
	}

	public void update(Object object) {
		// Unlike delete, the session update comes first and listeners are notified after it.
		HibernateUtil.currentSessionWithTransaction().update(object);
		if(object instanceof IObjectPoolNotifier){
			for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners)){
				listener.update(object);
			}
		}
	}

	public void updateAll(Collection objList) {
		Session session = HibernateUtil.currentSessionWithTransaction();
		for (Object obj : objList) {
			session.update(obj);
			if(obj instanceof IObjectPoolNotifier){
				for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners)){
					listener.update(obj);
				}
			}
		}
	}

	public List findByNamedQuery(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName)
				.setCacheable(true);
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}

	public List findByNamedQueryLimit(String queryName, int max, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName)
				.setCacheable(true).setMaxResults(max);
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}

	/**
	 * Not cacheable, since it runs a bulk statement; the result is the affected row count.
	 */
	public int executeNamedQuery(String queryName, Object... values) {
		org.hibernate.Query query = HibernateUtil.currentSession()
				.getNamedQuery(queryName);
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.executeUpdate();
	}

	public List findAllOrderByName(String className) {
		Class klass;
		try {
			klass = loadClass(className);
		}
		catch (ClassNotFoundException e) {
			throw new QuararixException(DAOErrorCode.POJO_CLASS_ERROR, e);
		}
		// Sorts by alias and then name, so the entity needs both properties.
		return HibernateUtil.currentSession().createCriteria(klass)
				.addOrder(Order.asc("alias")).addOrder(Order.asc("name"))
				.setCacheable(true).list();
	}

	public org.hibernate.Query createQuery(String queryName) {
		return HibernateUtil.currentSession().createQuery(queryName);
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public List<IModule> getModulesToUpgrade() {
		// Returns a new list of every framework module on each call while no explicit list is set.
		if(null == modulesToUpgrade)
			return new ArrayList<IModule>(framework.getModules().values());
		else
			return modulesToUpgrade;
	}

	public void setModulesToUpgrade(List<IModule> modulesToUpgrade) {
		this.modulesToUpgrade = modulesToUpgrade;
	}
	
	public URL getCacheProviderConfigUrl() {
		// Returns null before the framework has been injected.
		if(null == getFramework())
			return null;
		// The file name takes the quararix.serverName system property as a suffix. For example, "A"
		// gives "ehcacheA.xml", and unset gives "ehcache.xml".
		return getFramework().getFrameworkConfiguraion().getConfigFileURL("ehcache" + System.getProperty("quararix.serverName", "") + ".xml");
	}
	
	public void flush() {
		HibernateUtil.currentSession().flush();
	}
	
	public void beginTransaction() {
		HibernateUtil.currentSessionWithTransaction();
	}
	
	public Serializable getIdentifier(Object obj) {
		return HibernateUtil.currentSession().getIdentifier(obj);
	}
	
	public void backupRepository(OutputStream os, String denyTables) throws Exception {
		new BackupResources().backup(os, denyTables);
	}
	
	public void restoreRepository(InputStream is) throws Exception {
		try {
			restoring = true;
			// The flag is set during the restore; buildNotWriteSet then runs only when no upgrade
			// is pending.
			new RestoreResources().restore(is);
			if(!Framework.getInstance().isNeedUpgrade() /*没有升级*/)
				OperationLogModule.getInstance().buildNotWriteSet();
		} finally {
			restoring = false;
		}
	}
	
	public void deleteAll(List objList) {
		if(objList == null)
			return;
		for(Object obj : objList) {
			delete(obj);
		}
	}
	
	public Map<String, String> getDBVersion() {
		// Keeps only the t_systemconfig keys that belong to the modules being upgraded; other keys
		// are ignored.
		List<IModule> modules = getModulesToUpgrade();
		Set<String> validKeys = new HashSet<String>();
		for(IModule module : modules)
			validKeys.add(RepositoryUpgradeHelper.getDBVersionKey(module));
		Map<String, String> map = new HashMap<String, String>();
		try {
			Connection conn = new RepositoryConnectionProvider().getConnection();
			PreparedStatement prep = null;
			ResultSet rs = null;
			// SQL and connection errors are swallowed, so a failure yields a partial or empty map
			// instead of an exception.
			try {
				prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
				rs = prep.executeQuery();
				while(rs.next()){
					String key = rs.getString(1);
					String value = rs.getString(2);
					if(validKeys.contains(key))
						map.put(key, value);
				}
			} catch (SQLException e) {
			} finally {
				try{
					if(rs != null) rs.close();
				} catch (SQLException e) {}
				try{
					if(prep != null) prep.close();
				} catch (SQLException e) {}
			}
			conn.close();
		} catch (Exception e) {
		}
		
		return map;
	}
	
	public void exportManualIndex(OutputStream os) throws Exception {
		new BackupResources().exportManualIndex(os);
	}

	public void exportDbFunctions(OutputStream os) throws Exception {
		new BackupResources().exportDbFunctions(os);
	}
	
	public Connection getConnection(){
		Session session = HibernateUtil.currentSession();
		// Returns null when HibernateUtil provides no session.
		return session == null ? null : session.connection();
	}
	
	/**
	 * 注册资源改变监听器
	 * */
	public void registerObjectPoolChangeListener(IObjectPoolChangeListener listener) {
		listeners.add(listener);
	}
	
	public void doStart() {
		// Called only so that the current session is opened; the connection itself is discarded.
		getConnection();
	}
	
	public void refresh(Object pojoObject) {
		HibernateUtil.currentSession().refresh(pojoObject);
	}
	
	public AnnotationConfiguration getHibernateAnnotationConfiguration() {
		return HibernateUtil.getCfg();
	}
	
	public Set<BackupTable> getBackupTables() {
		return backupTables;
	}
	
	public void addBackupTables(Collection<BackupTable> tables) {
		backupTables.addAll(tables);
	}
	
	public Set<String> getBuiltinReportIds() {
		Set<String> result = new HashSet<String>();
		// Uses the current session's connection, so only the statement and result set are closed
		// here.
		Connection conn = getConnection();
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = conn.prepareStatement("select c_id from t_builtin_reports");
			rs = stat.executeQuery();
			while(rs.next()) {
				String id = rs.getString(1);
				result.add(id);
			}
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			if(rs != null) {
				try{rs.close();}catch(SQLException e){}
			}
			if(stat != null) {
				try{stat.close();}catch(SQLException e){}
			}
		}
		return result;
	}
	
	public void addOperationLog(OperationLog operation) {
		// Entries are only held in memory until postActivate saves them.
		synchronized(OP_LOG_LOCK) {
			operationLogs.add(operation);
		}
	}

	public void addOperationLogDetail(OperationLogDetail opLogDetail) {
		synchronized(OP_LOG_LOCK){
			operationLogDetails.add(opLogDetail);
		}
	}
}
