/*
 * Holds a list of ISQLLog records together with their paging totals, the monitoring maximum and
 * the HSQL monitoring flag, each exposed as a get/set property.
 */
package quararix.log;

import java.util.List;

import quararix.util.JSONFields;

@JSONFields(fields = { "sqlLogList", "sqlLogCount", "maxMonitorValue", "isMonitorHsql" })
public class SQLLogGroup {

	private List<ISQLLog> sqlLogList;

	private SQLLogCount sqlLogCount;

	private int maxMonitorValue;
	
	private boolean isMonitorHsql;
	
	public List<ISQLLog> getSqlLogList() {
		return sqlLogList;
	}

	// The list is stored as passed, not copied.
	public void setSqlLogList(List<ISQLLog> sqlLogList) {
		this.sqlLogList = sqlLogList;
	}

	public SQLLogCount getSqlLogCount() {
		return sqlLogCount;
	}

	public void setSqlLogCount(SQLLogCount sqlLogCount) {
		this.sqlLogCount = sqlLogCount;
	}

	public int getMaxMonitorValue() {
		return maxMonitorValue;
	}

	public void setMaxMonitorValue(int maxMonitorValue) {
		this.maxMonitorValue = maxMonitorValue;
	}

	// The name getIsMonitorHsql makes the bean property isMonitorHsql, which matches the name in
	// @JSONFields; an isMonitorHsql() getter would give monitorHsql.
	public boolean getIsMonitorHsql() {
		return isMonitorHsql;
	}

	public void setIsMonitorHsql(boolean isMonitorHsql) {
		this.isMonitorHsql = isMonitorHsql;
	}

}
