/*
 * Performs the DAO layer's cleanup at shutdown. It logs a server-stop entry, closes the Hibernate
 * session and calls HibernateUtil.destroy, then cancels static timers held by the MySQL driver and
 * commons-pool classes. Finally it interrupts the cluster update thread and deletes this node's
 * row from t_cluster. Each cleanup block swallows its own failures so the later blocks still run.
 * A single shared instance is reached through getInstance.
 */
package quararix.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Timer;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.framework.IShutdownHook;
import quararix.repository.HibernateUtil;
import quararix.repository.OperationLogModule;
import quararix.repository.UpdateClusterThread;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class DAOShutdownHook implements IShutdownHook {
	
	private static final Logger log = Logger.getLogger(DAOShutdownHook.class);
	/**
	 * Created eagerly; the protected constructor still lets subclasses make other instances.
	 */
	private static DAOShutdownHook daoShutdownHook = new DAOShutdownHook();

	protected DAOShutdownHook() {
	}
	
	public static DAOShutdownHook getInstance() {
		return daoShutdownHook;
	}

	@Override
	public void shutdown() {
		// Written before HibernateUtil is closed below, so the stop message is recorded ahead of
		// the teardown.
		OperationLogModule.getInstance().addOperationLog("", "", StringUtil.getLanguageValue("Serverstop"), 
				StringUtil.getLanguageValue("Serverstop"), "");
		
		HibernateUtil.closeSession();
		HibernateUtil.destroy();
		
		// Cancel static timers of libraries loaded by this class loader
		try {
			Class clz = Class.forName("com.mysql.jdbc.Connection");
			// The timer is cancelled only when the class came from this hook's own class loader;
			// one loaded by another loader is left alone.
			if (clz.getClassLoader() == getClass().getClassLoader()) {
				Field f = clz.getDeclaredField("cancelTimer");
				f.setAccessible(true);
				// The field is static, so get(null) reads it without an instance; a missing field
				// or null timer ends in the empty catch.
				Timer timer = (Timer)f.get(null);
				timer.cancel();
			}
		} catch(Throwable t) {
		}
		
		try {
			Class clz = Class.forName("org.apache.commons.pool.impl.GenericObjectPool");
			if (clz.getClassLoader() == getClass().getClassLoader()) {
				Field f = clz.getDeclaredField("EVICTION_TIMER");
				f.setAccessible(true);
				Timer timer = (Timer)f.get(null);
				timer.cancel();
			}
		} catch(Throwable t) {
		}
		
		// Stop the cluster update thread and remove this node from the cluster table
		Connection conn = null;
		PreparedStatement deletePreStatement = null;
		try {
			// FrameworkConfiguration is reached by reflection, invoking its getInstance and then
			// getContext to obtain the ServletContext.
			Class<?> clz = Class.forName("quararix.framework.FrameworkConfiguration");
			Method getInstance = clz.getDeclaredMethod("getInstance");
			Object configuration = getInstance.invoke(null);
			Method getServletContext = clz.getDeclaredMethod("getContext");
			ServletContext context = (ServletContext)getServletContext.invoke(configuration);
			String uuid = (String)context.getAttribute("CLUSTER_UUID");
			// Without a stored cluster id a new one is generated and stored, and the delete below
			// targets that id.
			if (uuid == null) {
				uuid = UUIDGenerator.generate();
				context.setAttribute("CLUSTER_UUID", uuid);
			}
			UpdateClusterThread updateClusterThread = 
				(UpdateClusterThread)context.getAttribute("UPDATE_CLUSTER_THREAD");
			// interrupt only requests a stop and the thread is not joined, so it may still be
			// running when the row is deleted.
			if (updateClusterThread != null)
				updateClusterThread.interrupt();
			conn = DbUtil.getRepoConnection();
			deletePreStatement = conn.prepareStatement("delete from t_cluster where c_id = ?");
			deletePreStatement.setString(1, uuid);
			deletePreStatement.executeUpdate();
		} catch (Throwable e) {
		} finally {
			// The statement is closed before the connection, each in its own try so a failure
			// closing one does not skip the other.
			try {
				if (deletePreStatement != null)
					deletePreStatement.close();
			} catch (Exception ignored) {}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ignored) {}
		}
	}
}
