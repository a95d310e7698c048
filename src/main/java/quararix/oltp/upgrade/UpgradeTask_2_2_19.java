/*
 * Adds the c_type and c_themeid columns to t_filter, then gives every t_restree node of the four
 * listed data-source and business-theme types a child node of type FILTERS, taking the schema to
 * 2.2.20. Each child gets an id from UUIDGenerator.generate(), the Filter text from getProperty as
 * its name and alias, a copy of its parent's c_perm, and order 700. The select and the batched
 * insert share one try, and the finally closes the result set and both statements.
 */
package quararix.oltp.upgrade;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * 2.2.19 —— 2.2.20
 * 
 */
public class UpgradeTask_2_2_19 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_19.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// 1.alter table t_filter add c_type
			sql = UpgradeHelper.getAddColumnSQL(type, "t_filter", "c_type", ValueType.STRING, false);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			prep = null;

			// 2.alter table t_filter add c_themeid
			sql = UpgradeHelper.getAddColumnSQL(type, "t_filter", "c_themeid", ValueType.STRING, true);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			prep.close();
			prep = null;
			
			// 3.fill t_filter
			String[] resTypes = { "DATASOURCE", "UNIONDATASOURCE"
					, "METRICDATASOURCE", "BUSINESS_THEME"
			};
			// The four placeholders are bound in order from resTypes, so the array length must
			// match the number of ? marks.
			sql = "select c_resid, c_perm from t_restree where c_restype=? or c_restype=? or c_restype=? or c_restype=?";
			prep = conn.prepareStatement(sql);
			for (int i = 0; i < resTypes.length; i++) {
				prep.setString(i + 1, resTypes[i]);
			}
			rs = prep.executeQuery();
			
			boolean hasRows = false;
			sql = "insert into t_restree (c_resid, c_resname, c_resalias, c_restype, c_perm, c_order, c_pid) values(?, ?, ?, ?, ?, ?, ?)";
			prep2 = conn.prepareStatement(sql);
			while (rs.next()) {
				String pid = rs.getString("c_resid");
				String pperm = rs.getString("c_perm");
				// A null parent permission becomes an empty byte array, so the stream bound below
				// has length 0; getBytes uses the platform default charset.
				byte[] bytes = pperm != null ? pperm.getBytes() : new byte[0];

				prep2.setString(1, UUIDGenerator.generate());
				prep2.setString(2, getProperty("Filter"));
				prep2.setString(3, getProperty("Filter"));
				prep2.setString(4, CatalogElementType.FILTERS.name());
				InputStream is = new ByteArrayInputStream(bytes);
				// The permission text is bound as an ASCII stream of its exact byte length, not
				// with setString.
				prep2.setAsciiStream(5, is, bytes.length);
				prep2.setInt(6, 700);
				// c_pid links the new child to the parent row just read.
				prep2.setString(7, pid);
				prep2.addBatch();

				hasRows = true;
			}
			// The batch runs only when at least one parent row was found, so an empty batch is
			// never sent.
			if (hasRows)
				prep2.executeBatch();

		} catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (prep != null)
					prep.close();
				if (prep2 != null)
					prep2.close();
				rs = null;
				prep = null;
				prep2 = null;
			} catch (SQLException e) {
			}
		}
		return true;
	}

	public String getNewVersion() {
		return "2.2.20";
	}
}
