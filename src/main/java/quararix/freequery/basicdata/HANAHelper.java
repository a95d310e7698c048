package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicTable;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * HANA calculation views with input parameters: a view of the schema _SYS_BIC is named
 * package/VIEW, and its parameters are listed in _SYS_BI.BIMC_VARIABLE_VIEW by package (CATALOG_NAME)
 * and view (CUBE_NAME). The parameter names of each view are kept until removeViewParameterCache.
 */
public class HANAHelper {
	/**
	 * ORDER is quoted, being a keyword; the names come in the parameters' order.
	 */
	private static final String VARIABLE_SQL = "SELECT VARIABLE_NAME FROM _SYS_BI.BIMC_VARIABLE_VIEW WHERE CATALOG_NAME = ? AND CUBE_NAME = ? ORDER BY \"ORDER\"";

	/**
	 * Keyed by the table's id, not the view name. An empty list is kept too, so a view without
	 * parameters isn't queried again.
	 */
	private static final Map<String, List<String>> parameterNames = new ConcurrentHashMap<String, List<String>>();

	/**
	 * A parameter of a view with the parameter it is bound to.
	 */
	public static class ViewParamBO {
		private String id;
		private String viewParamName;
		private String bindParamId;

		public ViewParamBO() {
		}

		public ViewParamBO(String viewParamName) {
			this.viewParamName = viewParamName;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getViewParamName() {
			return viewParamName;
		}

		public void setViewParamName(String viewParamName) {
			this.viewParamName = viewParamName;
		}

		public String getBindParamId() {
			return bindParamId;
		}

		public void setBindParamId(String bindParamId) {
			this.bindParamId = bindParamId;
		}
	}

	/**
	 * The first call for a table may query the database.
	 */
	public static boolean isParametersView(BasicTable table) {
		return !getParameterNames(table).isEmpty();
	}

	/**
	 * The parameters of the view, each a new object with no binding.
	 */
	public static List<ViewParamBO> getViewParameters(BasicTable table) {
		List<ViewParamBO> result = new ArrayList<ViewParamBO>();
		for (String name : getParameterNames(table))
			result.add(new ViewParamBO(name));
		return result;
	}

	public static void removeViewParameterCache(BasicTable table) {
		parameterNames.remove(table.getId());
	}

	/**
	 * The ids of the parameters a binding names: one id, or several separated by commas.
	 */
	public static List<String> getBindParamIds(String bindParamId) {
		// " a, ,b" gives [a, b].
		List<String> ids = new ArrayList<String>();
		if (StringUtil.isNullOrEmpty(bindParamId))
			return ids;
		for (String id : bindParamId.split(",")) {
			if (id.trim().length() > 0)
				ids.add(id.trim());
		}
		return ids;
	}

	private static List<String> getParameterNames(BasicTable table) {
		// Two threads missing at once both query; the last put wins.
		List<String> names = parameterNames.get(table.getId());
		if (names != null)
			return names;
		names = new ArrayList<String>();
		String viewName = table.getName();
		// A name without '/', or starting with it, counts as a view without parameters, and that
		// is kept.
		int index = viewName.lastIndexOf('/');
		if (index > 0) {
			Connection conn = null;
			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				conn = ConnectionPool.getInstance().getConnection(table.getDataSource());
				stat = conn.prepareStatement(VARIABLE_SQL);
				// "a/b/SALES" gives CATALOG_NAME "a/b" and CUBE_NAME "SALES".
				stat.setString(1, viewName.substring(0, index));
				stat.setString(2, viewName.substring(index + 1));
				rs = stat.executeQuery();
				while (rs.next())
					names.add(rs.getString(1));
			} catch (Exception e) {
				// A failure keeps nothing, so the next call queries again.
				throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail(viewName);
			} finally {
				DbUtil.closeDBObject(rs, stat, conn);
			}
		}
		parameterNames.put(table.getId(), names);
		return names;
	}
}
