/*
 * Restores the repository from an XML stream while holding the HibernateUtil class lock. It opens
 * a connection through JNDI or the JDBC driver and gathers the target table names from Hibernate
 * class mappings, many-to-many element tables and backup tables. It then loads optional per-module
 * helpers and SAX-parses the stream into RestoreXmlHandler with that connection, table set and
 * helper list. Afterwards it tears down Hibernate and the cache, commits, lets each helper finish,
 * and reactivates the DAO module. Finally it either fires afterStartup on listening modules or
 * deactivates the framework when an upgrade is pending.
 */
package quararix.repository;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;

import quararix.cache.CacheBuilderFactory;
import quararix.framework.Framework;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.util.DBType;

/**
 * 恢复资源类
 *
 */
public class RestoreResources  {
	/**
	 * 恢复资源
	 * @param inputStream 资源的输入流
	 */
	@SuppressWarnings("unchecked")
	public void restore(InputStream inputStream) throws Exception {
		// From the usage here: index 0 is the driver class, 1 the URL or a "JNDI:"-prefixed name,
		// 2 the user and 3 the password.
		String[] info = DAOModule.getInstance().getRepository().
			getRepositoryInfo();
		Connection conn = null;		
		if(info[1].startsWith("JNDI:")) { // JNDI的方式连接数据库
			InitialContext cxt = new InitialContext();
			DataSource dataSource = (DataSource)cxt.lookup(info[1].substring("JNDI:".length())); // 数据源JNDI名
			conn = dataSource.getConnection();
		} else {
			Class.forName(info[0]);
			conn = DriverManager.getConnection(info[1], info[2], info[3]);	
		}
		try {
			synchronized(HibernateUtil.class) {
				Set<String> tables = new HashSet<String>();
				for(Iterator<RootClass> it = (Iterator) HibernateUtil.getCfg().getClassMappings();it.hasNext();) {
					RootClass clz = it.next();
					tables.add(clz.getTable().getName());
				}
				for(Iterator<Collection> iter = HibernateUtil.getCfg().getCollectionMappings();iter.hasNext();) {
					Collection col = iter.next();
					Value value = col.getElement();
					if (value instanceof ManyToOne){ //针对多对多关系设置表
						ManyToOne manyToOne = (ManyToOne)col.getElement();
						Table t = manyToOne.getTable();
						if (t != null){
							tables.add(t.getName());
						}
					}
				}
				for (BackupTable table : DAOModule.getInstance().getBackupTables()){
					tables.add(table.getName());
				}
				List<IModuleSpecialHelper> helperList = new ArrayList<IModuleSpecialHelper>();
				Map<String, IModule> modules = DAOModule.getInstance().getFramework().getModules();
				for(IModule module : modules.values()) {
					// The helper class name is the module's package plus
					// ".upgrade.ModuleSpecialHelper", loaded by the module's own class loader; for
					// module package a.b this is a.b.upgrade.ModuleSpecialHelper. Modules without
					// one are skipped silently.
					String packageName = getDBVersionKey(module);
					try {
						IModuleSpecialHelper helper = (IModuleSpecialHelper) module.getClass().getClassLoader().loadClass(
								packageName + ".upgrade.ModuleSpecialHelper").newInstance();
						helperList.add(helper);
					} catch(ClassNotFoundException ex) {
						//这里不做异常处理,模块不一定实现IModuleSpecialHelper的
					} catch(InstantiationException ex) {
						//这里不做异常处理,模块不一定实现IModuleSpecialHelper的
					} catch(IllegalAccessException ex) {
						//这里不做异常处理,模块不一定实现IModuleSpecialHelper的
					} catch(Exception e) {
						Logger.getLogger(this.getClass()).error(e.getMessage(),e);
					}
				}
				DBType type = DAOModule.getInstance().getRepository().
					getDatabaseType();
				// Sybase stays in auto-commit; every other type loads the whole restore in one
				// transaction that is committed after parsing.
				if (type != DBType.SYBASE) {
					conn.setAutoCommit(false);
				}
				// External entities and external DTD loading are turned off, so parsing reads only
				// the given stream.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.newSAXParser().parse(inputStream, 
						new RestoreXmlHandler(type, conn, tables, helperList));
				// Hibernate and the cache are shut down because the tables under them were
				// replaced.
				HibernateUtil.closeSession();
				HibernateUtil.destroy();
				CacheBuilderFactory.destroy();
				if (type != DBType.SYBASE) {
					conn.commit();
					conn.setAutoCommit(true);
				}
				for(IModuleSpecialHelper helper : helperList) {
					helper.finishRestore(type, conn);
				}
				conn.close();
				// Clearing conn after closing it keeps the finally block from rolling back a
				// finished restore.
				conn = null;
				DAOModule.getInstance().postActivate();
				if(!Framework.getInstance().isNeedUpgrade()) {
		            //调用模块afterStartup
		            for (IModule module : modules.values()) {
		                if (module instanceof IFrameworkListener){
		                    ((IFrameworkListener)module).afterStartup();
		                }
		            }
				} else {
					Framework.getInstance().setActived(false);
				}
			}
		} finally {
			// On early exit, a connection still outside auto-commit is rolled back and closed; any
			// error during this cleanup is ignored.
			try {
				if((conn != null)&&(!conn.getAutoCommit()))
					conn.rollback();
				conn.close();
			} catch(Exception e) {			
			}
		}
	}
	/**
	 * The key is the module's package name, which is also the prefix of its optional helper class.
	 */
	public static String getDBVersionKey(Object module) {
    	return module.getClass().getPackage().getName();
    }
}
