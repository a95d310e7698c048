/*
 * For each t_restree node whose c_restype is DATASOURCE, UNIONDATASOURCE or METRICDATASOURCE,
 * inserts one child node of type BUSINESSVIEWS. The child is named from the BusinessView property
 * and carries a copy of the parent's c_perm. Parents are read through prep while the inserts are
 * queued on prep2 and sent as one batch. A SQLException is logged with target version 2.2.50 and
 * makes doUpgrade return false.
 */
package quararix.oltp.upgrade;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;

public class UpgradeTask_2_2_49 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_49.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		ResultSet rs = null;
		String sql = null;
		try {
			String[] resTypes = new String[] {"DATASOURCE", "UNIONDATASOURCE", "METRICDATASOURCE"};
			sql = "select c_resid, c_perm from t_restree where c_restype=? or c_restype=? or c_restype=? ";
			prep = conn.prepareStatement(sql);
			// resTypes has exactly three entries, which fill the three placeholders as parameters
			// 1 to 3.
			for (int i = 0; i < resTypes.length; i++) {
				prep.setString(i+1, resTypes[i]);
			}
			rs = prep.executeQuery();
			boolean bs = false;
			sql = "insert into t_restree (c_resid, c_resname, c_resalias, c_restype, c_perm, c_order, c_pid) values(?, ?, ?, ?, ?, ?, ?)";
			prep2 = conn.prepareStatement(sql);
			while (rs.next()) {
				String pid = rs.getString("c_resid");
				String pperm = rs.getString("c_perm");
				// A null c_perm becomes an empty array, so the child gets a zero-length permission
				// stream. getBytes uses the platform default charset.
				byte[] bytes = pperm != null ? pperm.getBytes() : new byte[0];
				prep2.setString(1, UUIDGenerator.generate());
				prep2.setString(2, getProperty("BusinessView"));
				prep2.setString(3, getProperty("BusinessView"));
				prep2.setString(4, CatalogElementType.BUSINESSVIEWS.name());
				InputStream is = new ByteArrayInputStream(bytes);
				prep2.setAsciiStream(5, is, bytes.length);
				// Every inserted child gets c_order 600, and its c_pid is set to the parent's
				// c_resid.
				prep2.setInt(6, 600);
				prep2.setString(7, pid);
				prep2.addBatch();
				bs = true;
			}
			// bs records whether any row was queued, so executeBatch runs only when at least one
			// matching parent exists.
			if (bs) {
				prep2.executeBatch();
			}
		}
		catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
		finally {
			try {
				if (rs != null) {
					rs.close();	
				}
				if (prep != null) {
					prep.close();
				}
				if (prep2 != null) {
					prep2.close();
				}
				rs = null;
				prep = null;
				prep2 = null;
			} catch (SQLException se) {				
			}
		}
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.50";
	}
}
