/*
 * Runs a background thread that periodically writes one row to t_session with the number of live
 * sessions and the JVM memory figures in megabytes. It first waits one interval and then loops. On
 * its first pass it stops for good if the framework is missing or did not start successfully. Each
 * pass opens a repository connection, writes a row only when at least one session exists, and
 * closes the connection through closeRepoConn before pausing again. An interrupt ends the loop,
 * and any other error is logged before the thread goes on.
 */
package quararix.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.oltp.FreeQueryModule;
import quararix.state.SessionMsg;
import quararix.util.DbUtil;
import quararix.util.ServerUtil;
import quararix.util.UUIDGenerator;

public class SessionThread extends Thread {
	
	private static final Logger log = Logger.getLogger(SessionThread.class);

	public SessionThread() {
		super("SessionThread");
	}

	/**
	 * The pause length in minutes; each pause is 60000 ms times this value, so 5 gives 300000 ms,
	 * and a change takes effect at the next pause.
	 */
	private int interval = 1;
	

	public void run() {
        boolean needCheck = true;
		boolean sleeped;
		try {
			Thread.sleep(1 * 60 * 1000 * interval);
			sleeped = false;
		} catch (InterruptedException e1) {
			return;
		}
		
		while (true) {
			if (isInterrupted())
				break;
			sleeped = false;
			
			Connection conn = null;
			try {
				// The startup check is made only once, and after it passes later passes skip it.
				if (needCheck) {
					if (FreeQueryModule.getInstance().getFramework() == null
							|| !FreeQueryModule.getInstance().getFramework().isServerStartupSucceed()) {
						try {
							if (conn != null) closeRepoConn(conn);
						} catch (Exception ee) {/* ignore */}
						conn = null;
						break;
					}
					needCheck = false;
				}
				
				conn = DbUtil.getRepoConnection();
				if(DbUtil.supportsTransactions(conn))
		        {
		            conn.setAutoCommit(false);
		        }
				List<SessionMsg> sessionList = SessionService.getInstance()
						.getAllSessionMsg();
				// With no sessions, nothing is written and the thread just waits for the next
				// interval.
				if (sessionList.size() == 0) {
					try {
						if (conn != null) closeRepoConn(conn);
					} catch (Exception ee) {/* ignore */}
					conn = null;
					Thread.sleep(1 * 60 * 1000 * interval);
					continue;
				}
				// Once this is set, the general error handler below does not add a pause of its
				// own for this pass.
				sleeped = true;
				PreparedStatement stmt = conn
						.prepareStatement("insert into t_session(c_id, c_startuptime, c_currenttime, c_sessioncount,c_maxmemory,c_totalmemory,c_freememory) values(?, ?, ?, ?, ?, ?, ?)");
				stmt.setString(1, UUIDGenerator.generate());
				stmt.setTimestamp(2, new Timestamp(ServerUtil.getStartupTime().getTime()));
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setInt(4, sessionList.size());
				
				final Runtime r = Runtime.getRuntime();	
				// The byte counts are divided down to megabytes, so 536870912 bytes is stored as
				// 512.
				stmt.setInt(5, (int) (r.maxMemory() / 1024 / 1024));
				stmt.setInt(6, (int) (r.totalMemory() / 1024 / 1024));
				stmt.setInt(7, (int) (r.freeMemory() / 1024 / 1024));
				stmt.executeUpdate();
				stmt.close();
				try {
					if (conn != null) closeRepoConn(conn);
				} catch (Exception e) {/* ignore */}
				conn = null;
				Thread.sleep(1 * 60 * 1000 * interval);
			} catch (InterruptedException e) {
				try {
					if (conn != null) closeRepoConn(conn);
				} catch (Exception ee) {/* ignore */}
				conn = null;
				break;
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				try {
					if (!sleeped)
						Thread.sleep(1 * 60 * 1000 * interval);
				} catch (InterruptedException e1) {
				}
			} finally {
				try {
					if (conn != null) closeRepoConn(conn);
				} catch (Exception e) {/* ignore */}
				conn = null;
			}
		}
	}

	private void closeRepoConn(Connection conn) throws SQLException {
		// Work done in manual-commit mode is committed before the connection is closed.
		if(DbUtil.supportsTransactions(conn) && !conn.getAutoCommit())
        {
            conn.commit();
            conn.setAutoCommit(false);
        }
        if(!conn.isClosed())
        {
            conn.close();
        }
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	
}
