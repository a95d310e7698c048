/*
 * Keeps a heartbeat row for this server node in t_cluster. Once a minute it ensures a node id is
 * stored in the servlet context, deletes rows older than one day, then updates this node's
 * timestamp or inserts its row. The servlet context is fetched reflectively from the framework
 * configuration when the thread is built, and the loop ends when the thread is interrupted.
 */
package quararix.repository;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;

import quararix.util.DbUtil;
import quararix.util.UUIDGenerator;

/**
 *更新集群表
 *
 */
public class UpdateClusterThread extends Thread {
	
	/**
	 * The shared servlet context where the node id is kept, so later runs and later threads in the
	 * same context reuse it.
	 */
	private ServletContext context;

	public UpdateClusterThread() {
		super("UpdateClusterThread");
		try {
			// The configuration class is loaded by name; any failure leaves context null.
			Class<?> clz = Class.forName("quararix.framework.FrameworkConfiguration");
			Method getInstance = clz.getDeclaredMethod("getInstance");
			Object configuration = getInstance.invoke(null);
			Method getServletContext = clz.getDeclaredMethod("getContext");
			context = (ServletContext) getServletContext.invoke(configuration);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void run() {
		while (!isInterrupted()) {
			String uuid = (String)context.getAttribute("CLUSTER_UUID");
			if (uuid == null) {
				uuid = UUIDGenerator.generate();
				try {
					InetAddress localHost = InetAddress.getLocalHost();
					String addr = localHost.getHostAddress();
					String name = localHost.getHostName();
					// The id has the form generated-uuid_address_hostname, or just the uuid if the
					// local host cannot be resolved.
					uuid = uuid + "_" + addr + "_" + name;
				} catch (UnknownHostException e) {
				}
				context.setAttribute("CLUSTER_UUID", uuid);
			}
			Connection conn = null;
			PreparedStatement deletePreStatement = null;
			PreparedStatement selectPreStatement = null;
			PreparedStatement updatePreStatement = null;
			ResultSet rs = null;
			try {
				conn = DbUtil.getRepoConnection();
				deletePreStatement = conn.prepareStatement("delete from t_cluster where c_time  < ?");
				Calendar calendar = Calendar.getInstance();
				// The cutoff is one day before now, so nodes that have not refreshed their row for
				// a day are removed.
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				deletePreStatement.setTimestamp(1, new Timestamp(calendar.getTime().getTime()));
				deletePreStatement.executeUpdate();
				selectPreStatement = conn.prepareStatement("select * from t_cluster where c_id = ?");
				selectPreStatement.setString(1, uuid);
				rs = selectPreStatement.executeQuery();
				// An existing row only gets its time refreshed; otherwise this node's row is
				// inserted.
				if (rs.next()) {
					updatePreStatement = conn.prepareStatement("update t_cluster set c_time = ? where c_id = ?");
					updatePreStatement.setString(2, uuid);
					updatePreStatement.setTimestamp(1, new Timestamp(new Date().getTime()));
					updatePreStatement.executeUpdate();
				} else {
					updatePreStatement = conn.prepareStatement("insert into t_cluster (c_id, c_time) values(?, ?)");
					updatePreStatement.setString(1, uuid);
					updatePreStatement.setTimestamp(2, new Timestamp(new Date().getTime()));
					updatePreStatement.executeUpdate();
				}
			} catch (Throwable e) {
			} finally {
				// Each resource is closed in its own try, so one failed close does not skip the
				// others.
				try {
					if (deletePreStatement != null) deletePreStatement.close();
				} catch (Throwable e) {
				}
				try {
					if (rs != null) rs.close();
				} catch (Throwable e) {
				}
				try {
					if (selectPreStatement != null) selectPreStatement.close();
				} catch (Throwable e) {
				}
				try {
					if (updatePreStatement != null) updatePreStatement.close();
				} catch (Throwable e) {
				}
				try {
					if (conn != null) conn.close();
				} catch (Throwable e) {
				}
			}
			try {
				// Waits 60,000 ms, one minute, between heartbeats.
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				// An interrupt during sleep clears the interrupted flag, so the loop test would
				// not see it; breaking here ends the thread.
				break;
			}
		}
	}
}
