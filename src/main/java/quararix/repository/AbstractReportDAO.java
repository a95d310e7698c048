package quararix.repository;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.util.CommonErrorCode;

/**
 * The base of the DAOs of licensed report types. Each report type is counted against the limit that the
 * licence grants for it; the built-in reports (t_builtin_reports) are not counted. Without a limit in the
 * licence no report is allowed.
 */
public abstract class AbstractReportDAO<T, ID extends Serializable> extends AbstractDAO<T, ID> {

	/**
	 * The licence entry that limits the reports of every type together.
	 */
	static final int ALL_REPORTS_LICENSE_KEY = -1336882327;

	/**
	 * The licensed report types, each with the licence entry that limits it.
	 */
	private static final Map<String, Integer> reportTypes = new ConcurrentHashMap<String, Integer>();

	protected AbstractReportDAO(IDAOModule daoModule) {
		super(daoModule);
	}

	public static Map<String, Integer> getReportTypes() {
		return reportTypes;
	}

	/**
	 * The report type of the resource tree that this DAO counts, or null for every licensed type.
	 */
	protected abstract String getReportType();

	/**
	 * Throws a licence error when the reports of this type exceed the licensed limit; with adding, one
	 * more report must still fit.
	 */
	protected void assertLicenseValid(boolean adding) {
		String type = getReportType();
		// A null type checks the shared limit of all report types together. A type missing from
		// reportTypes has no key and is refused.
		Integer key = type == null ? Integer.valueOf(ALL_REPORTS_LICENSE_KEY) : reportTypes.get(type);
		Integer limit = key == null ? null : FrameworkConfiguration.getInstance().getLicenseMap().get(key);
		if (limit == null)
			throw licenseError(type);
		// A limit of -1 means no limit, so no count query runs.
		if (limit.intValue() == -1)
			return;
		// With a limit of 10 and 10 reports, checking while adding counts 11 and fails, while
		// checking without adding counts 10 and passes.
		int count = countReports(type) + (adding ? 1 : 0);
		if (count > limit.intValue())
			throw licenseError(type);
	}

	private int countReports(String type) {
		// Rows whose c_resid is a built-in report id count toward no limit.
		StringBuilder sql = new StringBuilder("select count(*) from t_restree where c_resid not in (select c_id from t_builtin_reports)");
		if (type != null)
			sql.append(" and c_restype = ?");
		else {
			sql.append(" and c_restype in (");
			for (int i = 0; i < reportTypes.size(); i++)
				sql.append(i == 0 ? "?" : ",?");
			// With no licensed types the list holds one empty string, because "in ()" is not valid
			// SQL.
			sql.append(reportTypes.isEmpty() ? "'')" : ")");
		}
		Connection conn = daoModule.getConnection();
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = conn.prepareStatement(sql.toString());
			// JDBC parameters start at 1.
			int index = 1;
			if (type != null)
				stat.setString(index, type);
			else
				for (String t : reportTypes.keySet())
					stat.setString(index++, t);
			rs = stat.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stat != null)
					stat.close();
			} catch (SQLException e) {
			}
		}
	}

	private static QuararixException licenseError(String type) {
		QuararixException e = new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail(type == null ? "report count exceed" : type + " count exceed");
		// The error is returned with an empty stack trace.
		e.setStackTrace(new StackTraceElement[0]);
		return e;
	}
}
